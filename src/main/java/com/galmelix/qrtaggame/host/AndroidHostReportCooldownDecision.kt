/*
 * Result of a report cooldown check; wait times default to zero milliseconds.
 */
package com.galmelix.qrtaggame.host

internal data class AndroidHostReportCooldownDecision(
    val allowed: Boolean,
    val remainingMillis: Long = 0L,
    val cooldownMillis: Long = 0L,
    val playerId: String = ""
)
