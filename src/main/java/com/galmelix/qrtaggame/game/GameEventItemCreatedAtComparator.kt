package com.galmelix.qrtaggame.game

// Orders event log items by creation time, oldest first.
class GameEventItemCreatedAtComparator :
    Comparator<GameEventItem> {
    /**
     * Equal timestamps compare as 0, so their order depends on the sort used.
     */
    override fun compare(first: GameEventItem, second: GameEventItem): Int =
        compareValues(first.createdAtMillis, second.createdAtMillis)
}
