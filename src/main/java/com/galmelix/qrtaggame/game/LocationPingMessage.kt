/*
 * Immutable location report pairing a fix's coordinates, accuracy, heading and speed with server,
 * game, player and message IDs.
 */
package com.galmelix.qrtaggame.game

/**
 * Every field has a default, and both timestamps default to System.currentTimeMillis() at
 * construction.
 */
data class LocationPingMessage(
    val serverId: String = "",
    val gameId: String = "",
    val playerId: String = "",
    val messageId: String = "",
    val sentAtUtcMillis: Long = System.currentTimeMillis(),
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val accuracyMeters: Double = 0.0,
    val headingDegrees: Double = 0.0,
    val speedMetersPerSecond: Double = 0.0,
    val locationTimeUtcMillis: Long = System.currentTimeMillis(),
)
