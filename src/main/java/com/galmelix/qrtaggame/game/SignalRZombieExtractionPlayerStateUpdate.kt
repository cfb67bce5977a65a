/*
 * Holds one player's per-round health, state, carried item and running tallies as an immutable
 * value. Every property has a default, so a partial set of fields still builds a valid instance.
 * Changes are made by copying with new values.
 */
package com.galmelix.qrtaggame.game

data class SignalRZombieExtractionPlayerStateUpdate(
    val serverId: String = "",
    val gameId: String = "",
    val playerId: String = "",
    val roundId: String = "",
    val health: Int = 0,
    val maxHealth: Int = 0,
    val playerState: String = "alive",
    val carriedItem: String = "",
    val shieldUntilUnixMillis: Long = 0L,
    val averageMovingSpeedKmh: Double = 0.0,
    val beaconPartsCollected: Int = 0,
    val supplyCratesOpened: Int = 0,
    val supplyItemsUsed: Int = 0,
    val damageTaken: Int = 0,
    val contributionScore: Int = 0,
    val updatedAtUnixMillis: Long = 0L
)
