/*
 * A single timestamped event; toMap reapplies the 80/200-char caps and leaves out blank screen and
 * details.
 */
package com.galmelix.qrtaggame.bugreport

data class BugReportRecentEvent(
    val clientAtMillis: Long,
    val name: String,
    val screen: String = "",
    val details: String = "",
) {
    fun toMap(): Map<String, Any?> = buildMap {
        put("clientAtMillis", clientAtMillis)
        put("name", name.take(80))
        if (screen.isNotBlank()) put("screen", screen.take(80))
        if (details.isNotBlank()) put("details", details.take(200))
    }
}
