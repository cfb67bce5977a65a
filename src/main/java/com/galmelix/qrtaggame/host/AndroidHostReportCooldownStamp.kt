package com.galmelix.qrtaggame.host

/**
 * Value type: two stamps are equal only when both fields match.
 */
private data class AndroidHostReportCooldownStamp(
    val actionId: String,
    val reportedAtMillis: Long
)
