/*
 * Immutable snapshot of one player's game state: health, status, carried item, shield expiry and
 * per-player counters.
 */
package com.galmelix.qrtaggame.host

/**
 * Defaults describe a fresh player: health 3 of 3, state "alive", nothing carried, shield expiry
 * at 0 millis and every counter zero.
 */
data class AndroidHostZombiePlayerRuntime(
    val playerId: String = "",
    val health: Int = 3,
    val maxHealth: Int = 3,
    val playerState: String = "alive",
    val carriedItem: String = "",
    val shieldUntilMillis: Long = 0L,
    val averageMovingSpeedKmh: Double = 0.0,
    val beaconPartsCollected: Int = 0,
    val supplyCratesOpened: Int = 0,
    val damageTaken: Int = 0,
    val supplyItemsUsed: Int = 0,
    val alarmClockTargetsMax: Int = 0,
    val contributionScore: Int = 0
)
