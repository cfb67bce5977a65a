/*
 * Nearby player target whose RSSI is mapped to a coarse signal label.
 */
package com.galmelix.qrtaggame.game

data class ProximityTagTarget(
    val playerId: String = "",
    val handle: String = "",
    val rssi: Int = Int.MIN_VALUE,
    val lastSeenMillis: Long = 0L,
    val teamId: String = ""
) {
    val signalLabel: String
        get() = when {
            // Thresholds are checked top-down: -65 misses -60 but meets -70, so it is good; the
            // default MIN_VALUE gives weak.
            rssi >= -60 -> "strong"
            rssi >= -70 -> "good"
            rssi >= -75 -> "nearby"
            else -> "weak"
        }
}
