/*
 * Once the wrapped comparator ties, orders lobby players by join time, earliest first.
 */
package com.galmelix.qrtaggame.host

internal class BalancedLobbyJoinedAtComparator(
    private val thenBy: Comparator<AndroidHostLobbyPlayer>,
) : Comparator<AndroidHostLobbyPlayer> {
    override fun compare(a: AndroidHostLobbyPlayer, b: AndroidHostLobbyPlayer): Int {
        val byPrevious = thenBy.compare(a, b)
        if (byPrevious != 0) return byPrevious
        // A join time of zero or below becomes Long.MAX_VALUE, so players without a positive time
        // sort last.
        return compareValues(
            a.joinedAtMillis.takeIf { it > 0L } ?: Long.MAX_VALUE,
            b.joinedAtMillis.takeIf { it > 0L } ?: Long.MAX_VALUE,
        )
    }
}
