/*
 * Immutable snapshot of one trap charge, pairing the trap's and the ghost's coordinates with the
 * hold time and timing.
 */
package com.galmelix.qrtaggame.game

/**
 * Unless given, the duration is 2200 ms and the start time is the wall-clock time when the object
 * is built.
 */
internal data class GhostTrapChargeState(
    val ghostId: String,
    val trapLatitude: Double,
    val trapLongitude: Double,
    val trapAccuracyMeters: Double?,
    val holdSeconds: Int,
    val ghostLatitude: Double,
    val ghostLongitude: Double,
    val durationMillis: Long = 2200L,
    val startedAtMillis: Long = System.currentTimeMillis(),
)
