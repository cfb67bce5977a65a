package com.galmelix.qrtaggame.ui.components

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

/**
 * Restores the given [Window]'s `dimAmount` and `flags` to the captured
 * [originalDimAmount] and [originalFlags] when this [DisposableEffectResult]
 * is disposed.
 */
internal class WindowAttributesRestorer(
    private val window: Window,
    private val originalDimAmount: Float,
    private val originalFlags: Int
) : DisposableEffectResult {
    override fun dispose() {
        // Flags are replaced as a whole. Writing attributes back makes the window apply both
        // restored values.
        val attrs = window.attributes
        attrs.dimAmount = originalDimAmount
        attrs.flags = originalFlags
        window.attributes = attrs
    }
}
