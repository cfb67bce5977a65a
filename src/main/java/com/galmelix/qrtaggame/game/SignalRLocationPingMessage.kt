/*
 * Data holder for one GPS ping to the relay; optional readings stay null when unknown, and
 * clientUnixMillis defaults to the time the object is created.
 */
package com.galmelix.qrtaggame.game

data class SignalRLocationPingMessage(
    val serverId: String = "",
    val gameId: String = "",
    val playerId: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val accuracyMeters: Double? = null,
    val speedMetersPerSecond: Double? = null,
    val bearingDegrees: Double? = null,
    val clientUnixMillis: Long = System.currentTimeMillis(),
    val sequence: Int? = null
)
