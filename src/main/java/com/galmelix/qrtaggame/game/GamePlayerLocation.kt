package com.galmelix.qrtaggame.game

/**
 * Every property has a default, so an instance can be built with no arguments; isAlive and
 * playerState default independently.
 */
data class GamePlayerLocation(
    val playerId: String = "",
    val handle: String = "",
    val teamId: String = "",
    val teamName: String = "",
    val teamColorHex: String = "",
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
    val updatedAtMillis: Long = 0L,
)
