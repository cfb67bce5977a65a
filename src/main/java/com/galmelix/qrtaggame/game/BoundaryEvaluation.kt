/*
 * Pairs a play-zone boundary state with the time the player went outside, or null.
 */
package com.galmelix.qrtaggame.game

internal data class BoundaryEvaluation(
    val state: PlayZoneBoundaryState,
    val outsideSinceMillis: Long?
)
