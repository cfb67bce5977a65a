package com.galmelix.qrtaggame.host

/**
 * Holds break and attack times and a break chance for one objective.
 */
internal data class AndroidHostGhostTrapBreakPlan(
    val action: AndroidHostGameplayAction,
    val playerId: String,
    val objectiveId: String,
    val ghostName: String,
    val breakAtMillis: Long,
    val attackAtMillis: Long,
    val breakChance: Double,
)
