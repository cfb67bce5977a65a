/*
 * If the stop confirmation is armed on entry, waits six seconds and then disarms it.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun disarmStopConfirmAfterDelay(stopConfirmArmed: MutableState<Boolean>) {
    if (stopConfirmArmed.value) {
        delay(6000)
        stopConfirmArmed.value = false
    }
}
