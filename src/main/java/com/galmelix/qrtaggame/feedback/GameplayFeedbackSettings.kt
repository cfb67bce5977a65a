/*
 * Holds the two feedback switches; both default to on.
 */
package com.galmelix.qrtaggame.feedback

data class GameplayFeedbackSettings(
    val soundEffectsEnabled: Boolean = true,
    val hapticsEnabled: Boolean = true,
)
