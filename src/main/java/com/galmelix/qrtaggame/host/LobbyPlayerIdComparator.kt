/*
 * Orders lobby players by player id alphabetically, ignoring case by lowercasing both ids with US
 * locale rules.
 */
package com.galmelix.qrtaggame.host

import java.util.Locale

private class LobbyPlayerIdComparator<T> : Comparator<AndroidHostLobbyPlayer> {
 override fun compare(a: AndroidHostLobbyPlayer, b: AndroidHostLobbyPlayer): Int = compareValues(a.playerId.lowercase(Locale.US), b.playerId.lowercase(Locale.US))
}
