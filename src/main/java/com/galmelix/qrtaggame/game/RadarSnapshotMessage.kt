/*
 * A radar update's player list and its ids; sentAtUtcMillis defaults to when the object is built.
 */
package com.galmelix.qrtaggame.game

data class RadarSnapshotMessage(
    val serverId: String = "",
    val gameId: String = "",
    val playerId: String = "",
    val messageId: String = "",
    val sentAtUtcMillis: Long = System.currentTimeMillis(),
    val players: List<RadarPlayerMessage> = emptyList()
)
