/*
 * Holds one immutable snapshot of a zombie extraction round: counts, beacon progress, survivor
 * tallies, an optional extraction zone, round and arena-shrink timing, and objective and effect
 * lists.
 */
package com.galmelix.qrtaggame.game

/**
 * With no arguments, an instance starts in phase foundation, with the arena at 100 percent, a
 * 60-second shrink interval and null extraction zone fields.
 */
data class SignalRZombieExtractionLiveState(
    val roundId: String = "",
    val phase: String = "foundation",
    val startingZombieCount: Int = 0,
    val supplyCrateCount: Int = 0,
    val beaconPartCount: Int = 0,
    val activeZombieCount: Int = 0,
    val beaconPartsCollected: Int = 0,
    val beaconPartsRequired: Int = 0,
    val livingSurvivorCount: Int = 0,
    val eligibleSurvivorCount: Int = 0,
    val extractionActive: Boolean = false,
    val extractionLatitude: Double? = null,
    val extractionLongitude: Double? = null,
    val extractionRadiusMeters: Double? = null,
    val extractionSecondsRemaining: Int? = null,
    val remainingRoundSeconds: Int = 0,
    val currentArenaPercent: Int = 100,
    val nextArenaShrinkAtUnixMillis: Long = 0L,
    val shrinkTickIntervalSeconds: Int = 60,
    val shrinkStartDelaySeconds: Int = 0,
    val zombieReleaseDelaySeconds: Int = 0,
    val roundStartsAtUnixMillis: Long = 0L,
    val objectives: List<SignalRZombieExtractionObjectiveLive> = emptyList(),
    val effects: List<SignalRZombieExtractionTemporaryEffect> = emptyList(),
    val updatedAtUnixMillis: Long = 0L,
)
