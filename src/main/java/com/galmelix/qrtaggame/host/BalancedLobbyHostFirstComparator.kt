/*
 * Ranks lobby hosts ahead of every other player and calls any other pair equal, leaving their
 * order to later comparators.
 */
package com.galmelix.qrtaggame.host

internal class BalancedLobbyHostFirstComparator(
    private val session: AndroidHostSession,
) : Comparator<AndroidHostLobbyPlayer> {
    override fun compare(a: AndroidHostLobbyPlayer, b: AndroidHostLobbyPlayer): Int {
        // A player counts as host when flagged so or when its id matches the session owner,
        // ignoring case.
        val aIsHost = a.isHost || a.playerId.equals(session.ownerUserId, ignoreCase = true)
        val bIsHost = b.isHost || b.playerId.equals(session.ownerUserId, ignoreCase = true)
        // False sorts before true, so negating the flags puts hosts first.
        return compareValues(!aIsHost, !bIsHost)
    }
}
