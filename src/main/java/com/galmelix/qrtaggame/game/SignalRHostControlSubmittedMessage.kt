/*
 * Data holder for a host-control notice; actionType defaults to "host_control" and
 * clientUnixMillis defaults to the time the object is created.
 */
package com.galmelix.qrtaggame.game

data class SignalRHostControlSubmittedMessage(
    val serverId: String = "",
    val gameId: String = "",
    val playerId: String = "",
    val requesterUserId: String = "",
    val actionId: String = "",
    val actionType: String = "host_control",
    val clientUnixMillis: Long = System.currentTimeMillis()
)
