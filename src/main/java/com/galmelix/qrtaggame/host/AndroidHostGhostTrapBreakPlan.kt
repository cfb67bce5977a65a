package com.galmelix.qrtaggame.host

/**
 * Visible only in this file; holds break and attack times and a break chance for one objective.
 */
private data class AndroidHostGhostTrapBreakPlan(
    val action: AndroidHostGameplayAction,
    val playerId: String,
    val objectiveId: String,
    val ghostName: String,
    val breakAtMillis: Long,
    val attackAtMillis: Long,
    val breakChance: Double,
)
