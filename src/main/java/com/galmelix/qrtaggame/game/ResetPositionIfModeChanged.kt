/*
 * When the given mode differs from the stored one, puts the controls back at their start, records
 * the new mode, and clears both the stop confirmation and the user-moved flag.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.runtime.MutableState

fun resetPositionIfModeChanged(
    currentMode: String,
    initialY: Float,
    verticalLimit: Float,
    positionMode: MutableState<String>,
    dragOffsetX: MutableState<Float>,
    dragOffsetY: MutableState<Float>,
    stopConfirmArmed: MutableState<Boolean>,
    userMovedControls: MutableState<Boolean>,
) {
    if (positionMode.value != currentMode) {
        dragOffsetX.value = 0f
        dragOffsetY.value = initialY.coerceIn(0f, verticalLimit)
        positionMode.value = currentMode
        stopConfirmArmed.value = false
        // Clearing this lets resetOrClampDragOffsets reset the controls to the start again.
        userMovedControls.value = false
    }
}
