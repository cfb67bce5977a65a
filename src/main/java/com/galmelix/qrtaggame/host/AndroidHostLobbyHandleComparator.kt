/*
 * Orders lobby players by handle in case-sensitive string order, using the player id when a handle
 * is blank.
 */
package com.galmelix.qrtaggame.host

import com.galmelix.qrtaggame.game.GamePlayer

class AndroidHostLobbyHandleComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Elements must be GamePlayer instances, or the cast throws.
        val firstPlayer = a as GamePlayer
        val secondPlayer = b as GamePlayer
        return (firstPlayer.handle.ifBlank { firstPlayer.playerId } compareTo
            secondPlayer.handle.ifBlank { secondPlayer.playerId })
    }
}
