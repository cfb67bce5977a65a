package com.galmelix.qrtaggame.host

import com.galmelix.qrtaggame.game.SignalRLocationPingMessage

/**
 * Pairs a player with a location ping and meters moved.
 */
internal data class AndroidHostGhostHunterSnapshot(
    val player: AndroidHostLobbyPlayer,
    val location: SignalRLocationPingMessage,
    val movedMeters: Double,
)
