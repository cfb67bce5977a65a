/*
 * Breaks ties left by the wrapped comparator by comparing display names lowercased under the US
 * locale, so names differing only in case compare equal.
 */
package com.galmelix.qrtaggame.host

import java.util.Locale

internal class BalancedLobbyDisplayNameComparator(
    private val thenBy: Comparator<AndroidHostLobbyPlayer>,
) : Comparator<AndroidHostLobbyPlayer> {
    override fun compare(a: AndroidHostLobbyPlayer, b: AndroidHostLobbyPlayer): Int {
        val byPrevious = thenBy.compare(a, b)
        if (byPrevious != 0) return byPrevious
        return compareValues(
            a.displayName.lowercase(Locale.US),
            b.displayName.lowercase(Locale.US),
        )
    }
}
