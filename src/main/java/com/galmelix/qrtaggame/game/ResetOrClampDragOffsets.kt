/*
 * Puts the controls at their start position unless the user has dragged them. Once dragged, it
 * only pulls the current offsets back within the given limits, using the same ranges as
 * ControlDragHandler.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.runtime.MutableState

fun resetOrClampDragOffsets(
    initialY: Float,
    verticalLimit: Float,
    horizontalLimit: Float,
    userMovedControls: MutableState<Boolean>,
    dragOffsetX: MutableState<Float>,
    dragOffsetY: MutableState<Float>,
) {
    if (!userMovedControls.value) {
        dragOffsetX.value = 0f
        dragOffsetY.value = initialY.coerceIn(0f, verticalLimit)
    } else {
        dragOffsetX.value = dragOffsetX.value.coerceIn(-horizontalLimit, horizontalLimit)
        dragOffsetY.value = dragOffsetY.value.coerceIn(0f, verticalLimit)
    }
}
