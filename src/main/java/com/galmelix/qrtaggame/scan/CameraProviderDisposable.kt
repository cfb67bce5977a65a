/*
 * Releases the camera when a Compose disposable effect ends, by unbinding every use case.
 */
package com.galmelix.qrtaggame.scan

import android.content.Context

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult

class CameraProviderDisposable(
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        // get() blocks until the provider future completes.
        ProcessCameraProvider.getInstance(context).get().unbindAll()
    }
}
