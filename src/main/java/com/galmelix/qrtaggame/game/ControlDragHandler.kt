/*
 * Lets the user drag the controls with a pointer, adding each drag step to shared offset state and
 * marking that the user has moved them.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class ControlDragHandler(
    private val horizontalLimit: Float,
    private val verticalLimit: Float,
    private val userMovedControls: MutableState<Boolean>,
    private val dragOffsetX: MutableState<Float>,
    private val dragOffsetY: MutableState<Float>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Moves the controls with the drag, kept within the allowed limits.
        detectDragGestures { change, offset ->
            change.consume()
            // resetOrClampDragOffsets reads this flag, and once it is true that function keeps the
            // dragged position instead of resetting it.
            userMovedControls.value = true
            // X may move to either side by up to horizontalLimit. For example, with a limit of
            // 100, an offset of 90 plus a drag of 30 stops at 100.
            dragOffsetX.value = (dragOffsetX.value + offset.x).coerceIn(-horizontalLimit, horizontalLimit)
            // Y only ranges from 0 to verticalLimit, the same range resetOrClampDragOffsets uses.
            dragOffsetY.value = (dragOffsetY.value + offset.y).coerceIn(0f, verticalLimit)
        }
    }
}
