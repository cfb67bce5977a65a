/*
 * Holds one objective's position, radius and status as an immutable value, and every property has
 * a default so an instance can be built from any subset of fields.
 */
package com.galmelix.qrtaggame.game

data class SignalRZombieExtractionObjectiveLive(
    val objectiveId: String = "",
    val role: String = "",
    val state: String = "available",
    val active: Boolean = true,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val radiusMeters: Double = 0.0,
    val updatedAtUnixMillis: Long = 0L
)
