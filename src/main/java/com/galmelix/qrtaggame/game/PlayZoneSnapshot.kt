/*
 * Holds a play zone as a list of boundary points or as a center and radius.
 */
package com.galmelix.qrtaggame.game

data class PlayZoneSnapshot(
    val zoneId: String = "",
    val name: String = "",
    val boundaryPoints: List<PlayZonePoint> = emptyList(),
    val centerLat: Double = 0.0,
    val centerLng: Double = 0.0,
    val radiusMeters: Double = 0.0,
    val isPolygon: Boolean = false
) {
    /**
     * Counts as a boundary with at least three points or any positive radius.
     */
    val hasBoundary: Boolean
        get() = boundaryPoints.size >= 3 || radiusMeters > 0.0
}
