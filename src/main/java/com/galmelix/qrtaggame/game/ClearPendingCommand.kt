/*
 * Sets the shared pending command to null at once, with no delay.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.runtime.MutableState

fun clearPendingCommand(pendingCommand: MutableState<String?>) {
    pendingCommand.value = null
}
