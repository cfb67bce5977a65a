/*
 * Pairs a player id with the latitude and longitude of their spawn point.
 */
package com.galmelix.qrtaggame.host

internal data class AndroidHostPlayerSpawnLocation(
    val playerId: String,
    val latitude: Double,
    val longitude: Double
)
