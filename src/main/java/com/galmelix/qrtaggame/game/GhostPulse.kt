/*
 * Bundles a pulse's interval, duration and amplitude as immutable values.
 */
package com.galmelix.qrtaggame.game

internal data class GhostPulse(
    val intervalMillis: Long,
    val durationMillis: Long,
    val amplitude: Int
)
