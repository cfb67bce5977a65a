/*
 * Turns a long press into a timed capture: each press sets the shared pressed and start-time
 * state, reports the hold as active, then races the pointer release against the hold duration,
 * ending in exactly one cancel or complete callback.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs the CTF hold-to-capture press: completes once the hold time elapses,
 * cancels when the pointer is released early or the press is interrupted.
 */
internal class CtfCaptureHoldPointerHandler(
    private val onHoldActiveChanged: (Boolean) -> Unit,
    private val actualHoldSeconds: Int,
    private val onHoldCancelled: () -> Unit,
    private val onHoldCompleted: () -> Unit,
    private val pressed: MutableState<Boolean>,
    private val chargeStartedAtMillis: MutableState<Long?>,
    private val progress: MutableState<Float>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onPress = {
                pressed.value = true
                chargeStartedAtMillis.value = System.currentTimeMillis()
                onHoldActiveChanged(true)
                var completed = false
                var cancelledByPointer = false
                try {
                    // With actualHoldSeconds = 3 the limit is 3000 ms; a non-positive value
                    // returns null at once, so the hold completes immediately.
                    val pointerReleased = withTimeoutOrNull(actualHoldSeconds * 1_000L) {
                        tryAwaitRelease()
                    }
                    // Any non-null result, even false from an interrupted gesture, means the wait
                    // ended early and counts as a cancel.
                    if (pointerReleased != null) {
                        // Set before the callback, so a callback that throws gets no second
                        // outcome from the finally block.
                        cancelledByPointer = true
                        onHoldCancelled()
                    } else {
                        completed = true
                        onHoldCompleted()
                    }
                } finally {
                    // Runs on every exit, including coroutine cancellation.
                    pressed.value = false
                    chargeStartedAtMillis.value = null
                    progress.value = 0f
                    onHoldActiveChanged(false)
                    // Interrupted before either outcome was reached.
                    if (!completed && !cancelledByPointer) onHoldCancelled()
                }
            },
        )
    }
}
