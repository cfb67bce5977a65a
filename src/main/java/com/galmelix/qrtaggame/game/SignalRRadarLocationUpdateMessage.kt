/*
 * Holds one radar update for a single player: identity, team, avatar, alive state, carried flag,
 * position with optional accuracy and sequence, game status and start delay, plus ghost, zombie
 * and extraction data.
 */
package com.galmelix.qrtaggame.game

/**
 * Every property has a default, so the class can be built with no arguments; missing text becomes
 * empty, avatarIndex -1, coordinates 0.0, accuracy, sequence and extraction null.
 */
data class SignalRRadarLocationUpdateMessage(
    val serverId: String = "",
    val gameId: String = "",
    val playerId: String = "",
    val handle: String = "",
    val teamId: String = "",
    val teamName: String = "",
    val avatarUrl: String = "",
    val avatarType: String = "",
    val avatarPackId: String = "",
    val avatarPackUrl: String = "",
    val avatarIndex: Int = -1,
    val isAlive: Boolean = true,
    val playerState: String = "alive",
    val ctfCarryingFlagObjectiveId: String = "",
    val ctfCarryingFlagTeamId: String = "",
    val ctfCarryingFlagTeamName: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val accuracyMeters: Double? = null,
    val updatedAtUnixMillis: Long = 0L,
    val sequence: Int? = null,
    val gameStatus: String = "",
    val gameMode: String = "",
    val gameplayStartDelayEndsAtMillis: Long = 0L,
    val gameplayStartDelaySeconds: Int = 0,
    val ghosts: List<SignalRGhostRadarUpdate> = emptyList(),
    val zombies: List<SignalRZombieRadarUpdate> = emptyList(),
    val zombieExtraction: SignalRZombieExtractionLiveState? = null
)
