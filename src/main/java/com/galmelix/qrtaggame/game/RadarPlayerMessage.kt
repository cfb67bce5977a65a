/*
 * Carries one player's radar data: identity, team, alive state, position, distance, bearing and a
 * location timestamp that defaults to construction time.
 */
package com.galmelix.qrtaggame.game

data class RadarPlayerMessage(
    val playerId: String = "",
    val displayName: String = "",
    val teamId: String = "",
    val isAlive: Boolean = true,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val distanceMeters: Double = 0.0,
    val bearingDegrees: Double = 0.0,
    val locationTimeUtcMillis: Long = System.currentTimeMillis(),
)
