package com.galmelix.qrtaggame.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal class PointerInteractionLoop(
    private val lastAppInteractionMillis: MutableState<Long>
) {
    // Initial pass: the event is seen before any child can consume it.
    suspend fun AwaitPointerEventScope.track() {
        // Runs until the pointer-input coroutine is cancelled; events are only observed, never
        // consumed, so children still get them.
        while (true) {
            awaitPointerEvent(pass = PointerEventPass.Initial)
            lastAppInteractionMillis.value = System.currentTimeMillis()
        }
    }
}
