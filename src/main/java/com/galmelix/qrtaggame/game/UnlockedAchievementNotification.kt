/*
 * Pairs an unlocked achievement's id with its title, both defaulting empty.
 */
package com.galmelix.qrtaggame.game

data class UnlockedAchievementNotification(
    val achievementId: String = "",
    val title: String = ""
)
