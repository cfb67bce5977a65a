/*
 * Bundles objectives with a flag marking whether held ghost objectives are in use.
 */
package com.galmelix.qrtaggame.game

data class StableGameplayObjectives(
    val objectives: List<GameObjective>,
    val usingHeldGhostObjectives: Boolean = false
)
