package com.galmelix.qrtaggame.game

import kotlin.comparisons.compareValues

// Orders objectives by ascending draw priority.
class ObjectiveDrawPriorityComparator : Comparator<GameObjective> {
    override fun compare(a: GameObjective, b: GameObjective): Int {
        // Equal priorities compare as zero, so a stable sort keeps their input order.
        return compareValues(objectiveDrawPriority(a), objectiveDrawPriority(b))
    }
}
