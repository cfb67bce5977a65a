/*
 * Arena size as a percent plus a radius in meters; nextShrinkAtMillis defaults to zero.
 */
package com.galmelix.qrtaggame.host

internal data class AndroidHostZombieTagArena(
    val percent: Int,
    val radiusMeters: Double,
    val nextShrinkAtMillis: Long = 0L
)
