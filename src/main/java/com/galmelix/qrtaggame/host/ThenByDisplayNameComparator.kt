/*
 * Wraps another comparator and, only when it returns zero, orders AndroidHostFinalPlayer values by
 * display name lowercased under US locale rules, so ties sort alphabetically, e.g. "bob" before
 * "Carl".
 */
package com.galmelix.qrtaggame.host

import java.util.Locale
import kotlin.comparisons.compareValues

class ThenByDisplayNameComparator<T>(
    private val baseComparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val baseCompare = baseComparator.compare(a, b)
        if (baseCompare != 0) return baseCompare
        val playerA = a as AndroidHostFinalPlayer
        val playerB = b as AndroidHostFinalPlayer
        return compareValues(
            playerA.displayName.lowercase(Locale.US),
            playerB.displayName.lowercase(Locale.US),
        )
    }
}
