/*
 * Holds optional base and flag coordinates for the red and blue teams, each null until set.
 */
package com.galmelix.qrtaggame.host

data class CtfPlacementSet(
    val redBaseLat: Double? = null,
    val redBaseLng: Double? = null,
    val redFlagLat: Double? = null,
    val redFlagLng: Double? = null,
    val blueBaseLat: Double? = null,
    val blueBaseLng: Double? = null,
    val blueFlagLat: Double? = null,
    val blueFlagLng: Double? = null
)
