/*
 * Holds one temporary effect as a circle (latitude, longitude, radius in meters) with an end time
 * in Unix milliseconds and the players and labels tied to it.
 */
package com.galmelix.qrtaggame.game

/**
 * Every field has a default, so a no-argument instance has state "active" and every other field
 * empty or zero.
 */
data class SignalRZombieExtractionTemporaryEffect(
    val effectId: String = "",
    val effectType: String = "",
    val state: String = "active",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val radiusMeters: Double = 0.0,
    val endsAtUnixMillis: Long = 0L,
    val sourcePlayerId: String = "",
    val sourcePlayerName: String = "",
    val playerId: String = "",
    val playerName: String = "",
    val handle: String = "",
    val displayName: String = ""
)
