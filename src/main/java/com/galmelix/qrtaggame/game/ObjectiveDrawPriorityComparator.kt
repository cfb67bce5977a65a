package com.galmelix.qrtaggame.game

import kotlin.comparisons.compareValues

// Orders objectives by ascending draw priority.
class ObjectiveDrawPriorityComparator : Comparator<GameObjective> {
    override fun compare(a: GameObjective, b: GameObjective): Int {
        // Equal priorities compare as zero, so a stable sort keeps their input order.
        return compareValues(objectiveDrawPriority(a), objectiveDrawPriority(b))
    }
}

/**
 * Lower values are drawn first, so areas sit under markers and moving threats end on top.
 */
internal fun objectiveDrawPriority(objective: GameObjective): Int = when {
    objective.isZombieExtractionZone || objective.isZombieTemporaryEffect -> 0
    objective.isBase -> 1
    objective.isZombieSupplyCrate || objective.isZombieBeaconPart -> 2
    objective.isFlag -> 3
    objective.isGhost -> 4
    objective.isZombie -> 5
    else -> 2
}
