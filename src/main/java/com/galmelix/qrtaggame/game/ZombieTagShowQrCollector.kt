/*
 * Hides the QR modal whenever a value arrives and ignores the emitted Long.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class ZombieTagShowQrCollector(
    private val showQrModal: MutableState<Boolean>
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) { showQrModal.value = false }
}
