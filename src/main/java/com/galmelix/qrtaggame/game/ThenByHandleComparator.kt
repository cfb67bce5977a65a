/*
 * Uses a wrapped player comparator first, then breaks ties lexicographically by handle.
 */
package com.galmelix.qrtaggame.game

import java.util.Comparator
import kotlin.comparisons.compareValues

class ThenByHandleComparator<T>(private val previous: Comparator<GamePlayer>) : Comparator<GamePlayer> {

    override fun compare(a: GamePlayer, b: GamePlayer): Int {
        val p = previous.compare(a, b)
        // A blank handle falls back to the player id, so handle "" with id "p7" compares as "p7".
        return if (p != 0) p else compareValues(a.handle.ifBlank { a.playerId }, b.handle.ifBlank { b.playerId })
    }
}
