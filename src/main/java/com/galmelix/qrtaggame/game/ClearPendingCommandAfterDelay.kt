/*
 * If a pending command is set on entry, waits 2200 ms and then clears it.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun clearPendingCommandAfterDelay(pendingCommand: MutableState<String?>) {
    if (pendingCommand.value != null) {
        delay(2200)
        pendingCommand.value = null
    }
}
