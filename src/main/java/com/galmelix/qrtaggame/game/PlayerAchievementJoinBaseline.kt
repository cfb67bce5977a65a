/*
 * Pairs a player's lifetime stats with ids of achievements already earned.
 */
package com.galmelix.qrtaggame.game

data class PlayerAchievementJoinBaseline(
    val lifetimeStats: Map<String, Any> = emptyMap(),
    val earnedAchievementIds: List<String> = emptyList()
)
