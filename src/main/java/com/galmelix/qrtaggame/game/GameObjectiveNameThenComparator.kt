/*
 * Wraps a game objective comparator and, only when it returns zero, breaks the tie by name with
 * plain case-sensitive ordering.
 */
package com.galmelix.qrtaggame.game

internal class GameObjectiveNameThenComparator(
    private val primaryComparator: Comparator<GameObjective>,
) : Comparator<GameObjective> {
    override fun compare(left: GameObjective, right: GameObjective): Int {
        val primary = primaryComparator.compare(left, right)
        return if (primary != 0) {
            primary
        } else {
            compareValues(left.name, right.name)
        }
    }
}
