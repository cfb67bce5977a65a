/*
 * Immutable record of one player's stat increments, per-game stats and achievements for a game,
 * with two server-applied flags and a creation time.
 */
package com.galmelix.qrtaggame.game

/**
 * Every property has a default, so Kotlin also generates a no-argument constructor.
 */
data class PlayerLifetimeUpdate(
    val updateId: String = "",
    val playerId: String = "",
    val gameId: String = "",
    val reason: String = "",
    val increments: Map<String, Double> = emptyMap(),
    val gameStats: Map<String, Double> = emptyMap(),
    val achievementIds: List<String> = emptyList(),
    val achievementTitles: Map<String, String> = emptyMap(),
    val statsAppliedByServer: Boolean = false,
    val achievementsAppliedByServer: Boolean = false,
    val createdAtMillis: Long = 0L
)
