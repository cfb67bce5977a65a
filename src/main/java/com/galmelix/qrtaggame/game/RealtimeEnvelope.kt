/*
 * The same ids and send time as a snapshot, without any players.
 */
package com.galmelix.qrtaggame.game

data class RealtimeEnvelope(
    val serverId: String = "",
    val gameId: String = "",
    val playerId: String = "",
    val messageId: String = "",
    val sentAtUtcMillis: Long = System.currentTimeMillis()
)
