/*
 * Records whether the mode named by modeId is available, with a reason and release state.
 */
package com.galmelix.qrtaggame.host

data class AndroidHostModeAvailability(
    val modeId: String,
    val available: Boolean = true,
    val reason: String = "",
    val releaseState: String = "available"
)
