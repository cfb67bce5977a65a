/*
 * Immutable achievement record in which every field has a default, so it can be built with no
 * arguments, giving operator ">=" and target 0.0.
 */
package com.galmelix.qrtaggame.game

internal data class ClientAchievementDefinition(
    val achievementId: String = "",
    val title: String = "",
    val description: String = "",
    val iconEmoji: String = "🏆",
    val scope: String = "",
    val statKey: String = "",
    val operator: String = ">=",
    val targetValue: Double = 0.0,
    val sortOrder: Int = 0,
)
