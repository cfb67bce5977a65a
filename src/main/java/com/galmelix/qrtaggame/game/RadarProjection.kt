/*
 * A player's projected radar point and distance, and whether it lies out of range.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.ui.geometry.Offset

internal data class RadarProjection(
    val point: Offset,
    val distanceMeters: Double,
    val outOfRange: Boolean,
)
