/*
 * Records a trap animation; startedAtMillis defaults to the wall-clock time at construction.
 */
package com.galmelix.qrtaggame.game

internal data class GhostTrapAnimationState(
    val ghostName: String,
    val holdSeconds: Int,
    val durationMillis: Long = 2200L,
    val startedAtMillis: Long = System.currentTimeMillis()
)
