/*
 * Orders final players by score, highest first, because the arguments are compared in reversed
 * order.
 */
package com.galmelix.qrtaggame.host

internal class EliminationScoreComparator : Comparator<AndroidHostFinalPlayer> {
    override fun compare(a: AndroidHostFinalPlayer, b: AndroidHostFinalPlayer): Int {
        return compareValues(b.score, a.score)
    }
}
