/*
 * Orders game objectives by ascending objectiveType as compareValues defines it.
 */
package com.galmelix.qrtaggame.game

internal class GameObjectiveTypeComparator : Comparator<GameObjective> {
    override fun compare(left: GameObjective, right: GameObjective): Int =
        compareValues(left.objectiveType, right.objectiveType)
}
