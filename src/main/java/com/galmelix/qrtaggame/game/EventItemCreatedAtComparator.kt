/*
 * Orders game event items oldest first by ascending createdAtMillis.
 */
package com.galmelix.qrtaggame.game

private class EventItemCreatedAtComparator : Comparator<GameEventItem> {
    override fun compare(left: GameEventItem, right: GameEventItem): Int =
        compareValues(left.createdAtMillis, right.createdAtMillis)
}
