package com.galmelix.qrtaggame.host

import com.galmelix.qrtaggame.game.GamePlayer

/**
 * Orders by the previous comparator first; ties are broken by handle,
 * falling back to the player id when the handle is blank.
 */
class AndroidHostLobbyThenHandleComparator<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val order = previous.compare(a, b)
        if (order != 0) return order
        // Elements are cast only on ties, so the casts never run when the previous comparator
        // already decides.
        val firstPlayer = a as GamePlayer
        val secondPlayer = b as GamePlayer
        return (firstPlayer.handle.ifBlank { firstPlayer.playerId } compareTo
            secondPlayer.handle.ifBlank { secondPlayer.playerId })
    }
}
