package com.galmelix.qrtaggame.game

/**
 * Private at top level, so only this file can use this type.
 */
private data class LocalLifetimeMovementSample(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double,
    val recordedAtMillis: Long,
)
