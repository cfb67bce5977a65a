package com.galmelix.qrtaggame.game

/**
 * clientSubmittedAtUtcMillis defaults to the time this object is constructed, not when it is sent.
 */
data class SignalRActionSubmittedMessage(
    val serverId: String = "",
    val gameId: String = "",
    val playerId: String = "",
    val actionId: String = "",
    val actionType: String = "",
    val clientSubmittedAtUtcMillis: Long = System.currentTimeMillis(),
)
