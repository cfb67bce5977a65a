/*
 * Sorts AndroidHostFinalPlayer values highest score first by swapping the operands; other types
 * fail the cast.
 */
package com.galmelix.qrtaggame.host

import kotlin.comparisons.compareValues

class ScoreDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val playerA = a as AndroidHostFinalPlayer
        val playerB = b as AndroidHostFinalPlayer
        return compareValues(playerB.score, playerA.score)
    }
}
