/*
 * Describes one lobby player as an immutable value: identity, avatar, team, host flag, score, life
 * state and the flag objective being carried.
 */
package com.galmelix.qrtaggame.host

/**
 * Every field has a default, so a no-argument instance can be built; avatarIndex defaults to -1.
 */
data class AndroidHostLobbyPlayer(
    val playerId: String = "",
    val displayName: String = "",
    val avatarType: String = "",
    val avatarPackId: String = "",
    val avatarPackUrl: String = "",
    val avatarIndex: Int = -1,
    val teamId: String = "",
    val teamName: String = "",
    val teamColorHex: String = "",
    val isHost: Boolean = false,
    val joinedAtMillis: Long = 0L,
    val lastJoinRequestId: String = "",
    val score: Int = 0,
    val isAlive: Boolean = true,
    val playerState: String = "alive",
    val ctfCarryingFlagObjectiveId: String = "",
    val ctfCarryingFlagTeamId: String = "",
    val ctfCarryingFlagTeamName: String = ""
)
