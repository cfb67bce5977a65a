/*
 * Immutable record of whether one content item, keyed by type and id, is enabled, plus its release
 * state, minimum versions and message.
 */
package com.galmelix.qrtaggame.host

data class AndroidHostCloudContentAvailability(
    val availabilityId: String,
    val contentType: String,
    val contentId: String,
    val enabled: Boolean = true,
    val releaseState: String = "available",
    val minimumAndroidVersionCode: Int = 0,
    val minimumWindowsHostVersion: String = "",
    val message: String = ""
)
