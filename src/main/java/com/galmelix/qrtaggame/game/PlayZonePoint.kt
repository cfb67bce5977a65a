/*
 * One latitude and longitude pair, defaulting to zero.
 */
package com.galmelix.qrtaggame.game

data class PlayZonePoint(
    val latitude: Double = 0.0,
    val longitude: Double = 0.0
)
