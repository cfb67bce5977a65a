/*
 * Wraps a game objective comparator and falls back to ascending teamId only when the primary
 * comparator reports a tie.
 */
package com.galmelix.qrtaggame.game

internal class GameObjectiveTeamIdThenComparator(
    private val primaryComparator: Comparator<GameObjective>,
) : Comparator<GameObjective> {
    override fun compare(left: GameObjective, right: GameObjective): Int {
        val primary = primaryComparator.compare(left, right)
        return if (primary != 0) {
            primary
        } else {
            compareValues(left.teamId, right.teamId)
        }
    }
}
