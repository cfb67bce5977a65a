/*
 * Carries the reported outcome of one player action: identifiers, action type, status, result,
 * message, error code and processing time in Unix milliseconds.
 */
package com.galmelix.qrtaggame.game

data class SignalRActionResultNoticeMessage(
    val serverId: String = "",
    val gameId: String = "",
    val playerId: String = "",
    val actionId: String = "",
    val actionType: String = "",
    val status: String = "",
    val result: String = "",
    val message: String = "",
    val errorCode: String = "",
    val processedUnixMillis: Long = 0L,
    val joinRequestId: String = "",
)
