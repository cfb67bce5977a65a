/*
 * Describes one radar objective with a position and radius, its ghost's type, state and round, and
 * the seconds it must be held.
 */
package com.galmelix.qrtaggame.game

/**
 * Unless given, it is active, needs a five-second hold, and sits at coordinates 0,0 with zero
 * radius.
 */
data class SignalRGhostRadarUpdate(
    val objectiveId: String = "",
    val name: String = "",
    val ghostType: String = "",
    val ghostDisplayName: String = "",
    val ghostState: String = "",
    val ghostRoundId: String = "",
    val active: Boolean = true,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val radiusMeters: Double = 0.0,
    val holdSecondsRequired: Int = 5,
    val updatedAtUnixMillis: Long = 0L,
)
