/*
 * Immutable value bundling an enabled flag, two millisecond Long fields and a screen key string.
 */
package com.galmelix.qrtaggame.ui.gametheme

data class HauntedGhostPetSharedState(
    val enabled: Boolean = false,
    val lastInteractionMillis: Long = 0L,
    val screenKey: String = "",
    val animationFrameMillis: Long = 0L,
)
