package com.galmelix.qrtaggame.feedback

/**
 * The one-shot haptics of playGameplayFeedback, each played as one of the controller's pulses:
 * Click as buttonTap, Success as successPulse and Reject as dangerPulse.
 */
enum class GameplayHaptic {
    Click,
    Success,
    Reject,
}
