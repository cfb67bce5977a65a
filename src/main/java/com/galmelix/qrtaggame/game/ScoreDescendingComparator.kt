/*
 * Orders GamePlayer instances by score, highest score first.
 */
package com.galmelix.qrtaggame.game

import java.util.Comparator
import kotlin.comparisons.compareValues

class ScoreDescendingComparator<T> : Comparator<GamePlayer> {

    /**
     * Passing b before a reverses natural order.
     */
    override fun compare(a: GamePlayer, b: GamePlayer): Int = compareValues(b.score, a.score)
}
