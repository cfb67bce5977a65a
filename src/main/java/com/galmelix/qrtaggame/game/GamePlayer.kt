/*
 * Holds one player's state within a game as an immutable record: identity and game references,
 * team and avatar choice, score and liveness, plus ghost-hunt heart and capture counters and the
 * flag being carried in capture-the-flag.
 */
package com.galmelix.qrtaggame.game

/**
 * Every property has a default, so the class can be built with no arguments; avatarIndex defaults
 * to -1. isAlive and playerState are independent fields, so changes made with copy() must set
 * both.
 */
data class GamePlayer(
    val playerId: String = "",
    val serverId: String = "",
    val gameId: String = "",
    val gameStatus: String = "",
    val lobbyGenerationUnixMillis: Long = 0L,
    val updatedAtMillis: Long = 0L,
    val lastJoinRequestId: String = "",
    val pendingPlayerUpdateId: String = "",
    val pendingPlayerUpdateIds: List<String> = emptyList(),
    val handle: String = "",
    val teamId: String = "",
    val teamName: String = "",
    val teamColorHex: String = "",
    val avatarUrl: String = "",
    val avatarType: String = "",
    val avatarPackId: String = "",
    val avatarPackUrl: String = "",
    val avatarIndex: Int = -1,
    val score: Int = 0,
    val isAlive: Boolean = true,
    val playerState: String = "alive",
    val ghostHuntHearts: Int = 0,
    val ghostHuntMaxHearts: Int = 0,
    val ghostCapturesThisGame: Int = 0,
    val ghostDamageTakenThisGame: Int = 0,
    val ghostHuntInvulnerableUntilUtc: String = "",
    val ctfCarryingFlagObjectiveId: String = "",
    val ctfCarryingFlagTeamId: String = "",
    val ctfCarryingFlagTeamName: String = ""
)
