/*
 * Orders lobby players by raw join time ascending, so a zero time sorts ahead of any positive one.
 */
package com.galmelix.qrtaggame.host

internal class LobbyJoinedAtComparator : Comparator<AndroidHostLobbyPlayer> {
    override fun compare(a: AndroidHostLobbyPlayer, b: AndroidHostLobbyPlayer): Int {
        return compareValues(a.joinedAtMillis, b.joinedAtMillis)
    }
}
