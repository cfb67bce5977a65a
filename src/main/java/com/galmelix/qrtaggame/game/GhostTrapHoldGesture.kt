/*
 * Runs a press-and-hold trap gesture: holding for actualHoldMillis captures, releasing sooner
 * fails, and a cancelled gesture counts as a system cancel. The pressed state is raised at the
 * start and cleared in finally on every exit. Optional haptics go through pulseGhostHuntVibration,
 * which swallows vibrator failures.
 */
package com.galmelix.qrtaggame.game

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.galmelix.qrtaggame.feedback.GameplayFeedbackSettings
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun PressGestureScope.runGhostTrapHold(
    pressOffset: Offset,
    enabled: Boolean,
    onHoldStarted: (Int) -> Unit,
    actualHoldSeconds: Int,
    actualHoldMillis: Long,
    feedbackSettings: GameplayFeedbackSettings,
    context: Context,
    onHoldCancelled: () -> Unit,
    onHoldSystemCancelled: () -> Unit,
    onCompleted: () -> Unit,
    onHoldCompleted: () -> Unit,
    pressed: MutableState<Boolean>
) {
    // A disabled trap ignores the press without touching pressed or any callback.
    if (!enabled) return

    pressed.value = true
    onHoldStarted(actualHoldSeconds)

    var completed = false
    // Set on each reported cancel so the finally block does not report a second system cancel.
    var cancelHandled = false
    try {
        // Null means the timeout passed while still held; otherwise true is a release and false is
        // a gesture cancelled before release.
        val released = withTimeoutOrNull(actualHoldMillis) {
            tryAwaitRelease()
        }

        when (released) {
            true -> {
                cancelHandled = true
                if (feedbackSettings.hapticsEnabled) {
                    context.pulseGhostTrapFailureVibration()
                }
                onHoldCancelled()
            }
            false -> {
                cancelHandled = true
                onHoldSystemCancelled()
            }
            // Capture path: both completion callbacks run, in this order.
            null -> {
                completed = true
                if (feedbackSettings.hapticsEnabled) {
                    context.pulseGhostTrapCaptureVibration()
                }
                onCompleted()
                onHoldCompleted()
            }
        }
    } finally {
        pressed.value = false
        // A hold interrupted before any outcome was reported counts as a system cancel
        if (!completed && !cancelHandled) {
            onHoldSystemCancelled()
        }
    }
}

internal fun Context.pulseGhostTrapCaptureVibration() {
    pulseGhostHuntVibration(this, durationMillis = 170, amplitude = 255)
}

internal fun Context.pulseGhostTrapFailureVibration() {
    pulseGhostHuntVibration(this, durationMillis = 48, amplitude = 85)
}

internal fun pulseGhostHuntVibration(context: Context, durationMillis: Long, amplitude: Int) {
    // Any exception from the service lookup or the vibrate call is caught and dropped, so feedback
    // cannot break the gesture.
    runCatching {
        // API 31 and later use VibratorManager's default vibrator; older versions use the
        // deprecated vibrator service.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)
                ?.let { manager -> (manager as? VibratorManager)?.defaultVibrator }
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
        if (vibrator == null || !vibrator.hasVibrator()) return
        // Inputs are clamped, so 0 ms becomes 10 ms and amplitude 300 becomes 255.
        vibrator.vibrate(
            VibrationEffect.createOneShot(
                durationMillis.coerceAtLeast(10L),
                amplitude.coerceIn(1, 255)
            )
        )
    }
}
