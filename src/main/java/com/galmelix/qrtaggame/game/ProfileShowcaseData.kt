/*
 * Bundles named lifetime stats with earned and locked trophy lists, all empty by default.
 */
package com.galmelix.qrtaggame.game

data class ProfileShowcaseData(
    val lifetimeStats: Map<String, Double> = emptyMap(),
    val earnedTrophies: List<PlayerTrophy> = emptyList(),
    val lockedTrophies: List<PlayerTrophy> = emptyList()
)
