package com.galmelix.qrtaggame.game

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Hides the QR modal whenever the observed flow emits a value. */
internal class CaptureTheFlagQrModalCloser(
    private val showQrModal: MutableState<Boolean>,
) : FlowCollector<Long> {
    /**
     * The emitted value is ignored; only the fact that an emission happened matters.
     */
    override suspend fun emit(value: Long) {
        showQrModal.value = false
    }
}
