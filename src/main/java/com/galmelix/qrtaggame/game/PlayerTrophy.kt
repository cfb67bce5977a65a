/*
 * Immutable trophy record pairing an achievement's display text and unlock state with a stat key,
 * target and current value.
 */
package com.galmelix.qrtaggame.game

data class PlayerTrophy(
    val achievementId: String = "",
    val title: String = "",
    val description: String = "",
    val iconEmoji: String = "🏆",
    val unlocked: Boolean = false,
    val unlockedAtMillis: Long = 0L,
    val statKey: String = "",
    val targetValue: Double = 0.0,
    val currentValue: Double = 0.0
)
