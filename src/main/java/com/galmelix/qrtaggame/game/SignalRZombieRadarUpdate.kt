/*
 * Holds one zombie position report: a point with contact radius in meters, its round, state,
 * active flag and update time.
 */
package com.galmelix.qrtaggame.game

data class SignalRZombieRadarUpdate(
    val entityId: String = "",
    val zombieState: String = "active",
    val roundId: String = "",
    val active: Boolean = true,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val contactRadiusMeters: Double = 0.0,
    val updatedAtUnixMillis: Long = 0L
)
