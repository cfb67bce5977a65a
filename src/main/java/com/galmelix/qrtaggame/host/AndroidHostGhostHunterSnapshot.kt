package com.galmelix.qrtaggame.host

import com.galmelix.qrtaggame.game.SignalRLocationPingMessage

/**
 * File-private: pairs a player with a location ping and meters moved.
 */
private data class AndroidHostGhostHunterSnapshot(
    val player: AndroidHostLobbyPlayer,
    val location: SignalRLocationPingMessage,
    val movedMeters: Double,
)
