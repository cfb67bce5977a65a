/*
 * Orders team score entries by ascending teamId, with no tie-breaker.
 */
package com.galmelix.qrtaggame.game

internal class TeamIdComparator : Comparator<TeamScoreEntry> {
    override fun compare(left: TeamScoreEntry, right: TeamScoreEntry): Int =
        compareValues(left.teamId, right.teamId)
}
