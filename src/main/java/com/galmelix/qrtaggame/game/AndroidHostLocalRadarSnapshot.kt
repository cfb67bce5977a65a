package com.galmelix.qrtaggame.game

/**
 * Radar state held locally by an Android host for one server and game.
 */
internal data class AndroidHostLocalRadarSnapshot(
    val serverId: String,
    val gameId: String,
    /** Radar location updates keyed by player id. */
    val radarUpdatesByPlayerId: Map<String, SignalRRadarLocationUpdateMessage> = emptyMap(),
    val ghosts: Map<String, SignalRGhostRadarUpdate> = emptyMap(),
    val zombies: Map<String, SignalRZombieRadarUpdate> = emptyMap(),
    /** Latest Zombie extraction state, or `null` when none is known. */
    val zombieExtraction: SignalRZombieExtractionLiveState? = null,
    /** Zombie extraction player states keyed by player id. */
    val zombiePlayerStatesByPlayerId: Map<String, SignalRZombieExtractionPlayerStateUpdate> = emptyMap(),
    val updatedAtMillis: Long,
)
