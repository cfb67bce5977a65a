/*
 * Breaks ties from the wrapped comparator by player id lowercased under the US locale, so ids
 * differing only in case still compare equal.
 */
package com.galmelix.qrtaggame.host

import java.util.Locale

internal class BalancedLobbyPlayerIdComparator(
    private val thenBy: Comparator<AndroidHostLobbyPlayer>,
) : Comparator<AndroidHostLobbyPlayer> {
    override fun compare(a: AndroidHostLobbyPlayer, b: AndroidHostLobbyPlayer): Int {
        val byPrevious = thenBy.compare(a, b)
        if (byPrevious != 0) return byPrevious
        return compareValues(
            a.playerId.lowercase(Locale.US),
            b.playerId.lowercase(Locale.US),
        )
    }
}
