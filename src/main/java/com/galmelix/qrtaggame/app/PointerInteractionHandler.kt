/*
 * Pointer-input handler that writes the current time into the shared last-interaction state on
 * each pointer event.
 */
package com.galmelix.qrtaggame.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class PointerInteractionHandler(
    private val lastAppInteractionMillis: MutableState<Long>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            PointerInteractionLoop(lastAppInteractionMillis).run {
                // Never returns normally; only cancelling the input coroutine stops this loop.
                track()
            }
        }
    }
}
