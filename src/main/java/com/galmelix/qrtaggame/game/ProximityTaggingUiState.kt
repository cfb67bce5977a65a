/*
 * Holds the on/off flags and status message for BLE proximity tagging, plus an optional nearby
 * target that is null by default.
 */
package com.galmelix.qrtaggame.game

data class ProximityTaggingUiState(
    val enabled: Boolean = false,
    val advertising: Boolean = false,
    val scanning: Boolean = false,
    val permissionNeeded: Boolean = false,
    val unavailable: Boolean = false,
    val message: String = "BLE proximity ready.",
    val target: ProximityTagTarget? = null
)
