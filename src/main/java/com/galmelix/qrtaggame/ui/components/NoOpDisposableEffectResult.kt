package com.galmelix.qrtaggame.ui.components

import androidx.compose.runtime.DisposableEffectResult

/** Disposal result that does nothing. */
internal class NoOpDisposableEffectResult : DisposableEffectResult {
    /**
     * Disposal has nothing to undo, so repeated calls change nothing.
     */
    override fun dispose() = Unit
}
