/*
 * Holds an action id together with a reported-at time in epoch milliseconds.
 */
package com.galmelix.qrtaggame.host

internal data class AndroidHostReportCooldownStamp(
    val actionId: String,
    val reportedAtMillis: Long
)
