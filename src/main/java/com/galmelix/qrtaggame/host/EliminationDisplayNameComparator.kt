/*
 * Orders final players by the wrapped comparator, then on a tie by display name lowercased under
 * the US locale, giving case-insensitive alphabetical order.
 */
package com.galmelix.qrtaggame.host

import java.util.Locale

internal class EliminationDisplayNameComparator(
    private val thenBy: Comparator<AndroidHostFinalPlayer>,
) : Comparator<AndroidHostFinalPlayer> {
    override fun compare(a: AndroidHostFinalPlayer, b: AndroidHostFinalPlayer): Int {
        val byPrevious = thenBy.compare(a, b)
        if (byPrevious != 0) return byPrevious
        return compareValues(
            a.displayName.lowercase(Locale.US),
            b.displayName.lowercase(Locale.US),
        )
    }
}
