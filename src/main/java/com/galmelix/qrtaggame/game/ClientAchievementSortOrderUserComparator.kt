/*
 * Orders client achievement definitions by ascending sortOrder only, and returns zero for equal
 * values.
 */
package com.galmelix.qrtaggame.game

internal class ClientAchievementSortOrderUserComparator : Comparator<ClientAchievementDefinition> {
    override fun compare(left: ClientAchievementDefinition, right: ClientAchievementDefinition): Int =
        compareValues(left.sortOrder, right.sortOrder)
}
