/*
 * Declares one immutable data class whose every field has a default: empty strings, false, zero,
 * and an action type of "tag_player".
 */
package com.galmelix.qrtaggame.host

/**
 * Because every parameter has a default, it can be built with no arguments or only named ones, and
 * copy keeps unnamed fields unchanged.
 */
data class AndroidHostTagProcessResult(
    val actionId: String = "",
    val actionType: String = "tag_player",
    val playerId: String = "",
    val accepted: Boolean = false,
    val message: String = "",
    val errorCode: String = "",
    val sourcePlayerId: String = "",
    val serverId: String = "",
    val gameId: String = "",
    val targetPlayerId: String = "",
    val sourceDisplayName: String = "",
    val targetDisplayName: String = "",
    val targetEliminated: Boolean = false,
    val targetShieldUntilMillis: Long = 0L,
    val gameFinished: Boolean = false,
    val winnerTeamId: String = "",
    val winnerTeamName: String = "",
    val ghostObjectiveId: String = "",
    val ghostTrapWillBreakFree: Boolean = false,
    val ghostTrapBreakAtMillis: Long = 0L,
    val ghostTrapAttackAtMillis: Long = 0L,
    val ghostTrapBreakChance: Double = 0.0,
    val ghostTrapBreakMessage: String = ""
)
