/*
 * Orders client achievement definitions by ascending sortOrder alone, so equal values compare as
 * ties.
 */
package com.galmelix.qrtaggame.game

internal class ClientAchievementSortOrderComparator : Comparator<ClientAchievementDefinition> {
    override fun compare(left: ClientAchievementDefinition, right: ClientAchievementDefinition): Int =
        compareValues(left.sortOrder, right.sortOrder)
}
