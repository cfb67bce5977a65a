/*
 * Hides the QR modal on each emitted value; the Long itself is ignored.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class TeamEliminationShowQrCollector(
    private val showQrModal: MutableState<Boolean>
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) { showQrModal.value = false }
}
