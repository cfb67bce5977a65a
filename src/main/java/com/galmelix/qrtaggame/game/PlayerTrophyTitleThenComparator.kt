/*
 * Wraps a trophy comparator and breaks its ties by title after root-locale lowercasing, so letter
 * case never separates two otherwise equal trophies.
 */
package com.galmelix.qrtaggame.game

import java.util.Locale

internal class PlayerTrophyTitleThenComparator(
    private val primaryComparator: Comparator<PlayerTrophy>,
) : Comparator<PlayerTrophy> {
    override fun compare(left: PlayerTrophy, right: PlayerTrophy): Int {
        val primary = primaryComparator.compare(left, right)
        return if (primary != 0) {
            primary
        } else {
            compareValues(left.title.lowercase(Locale.ROOT), right.title.lowercase(Locale.ROOT))
        }
    }
}
