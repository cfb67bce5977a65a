/*
 * Sorts game event items newest first by comparing createdAtMillis with the arguments swapped.
 */
package com.galmelix.qrtaggame.game

internal class EventLogDescendingComparator<T> : Comparator<GameEventItem> {
    override fun compare(first: GameEventItem, second: GameEventItem): Int {
        return compareValues(second.createdAtMillis, first.createdAtMillis)
    }
}
