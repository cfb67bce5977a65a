/*
 * Orders player trophies newest first by comparing unlockedAtMillis with the arguments swapped.
 */
package com.galmelix.qrtaggame.game

internal class PlayerTrophyUnlockedAtDescendingComparator : Comparator<PlayerTrophy> {
    override fun compare(left: PlayerTrophy, right: PlayerTrophy): Int =
        compareValues(right.unlockedAtMillis, left.unlockedAtMillis)
}
