package com.galmelix.qrtaggame.game

/**
 * One GPS fix counted toward local lifetime distance.
 */
internal data class LocalLifetimeMovementSample(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double,
    val recordedAtMillis: Long,
)
