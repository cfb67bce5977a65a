package com.galmelix.qrtaggame.app

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.galmelix.qrtaggame.host.AndroidHostForegroundService
import com.galmelix.qrtaggame.host.AndroidHostSession

/**
 * Session and context are captured when this result is built, so dispose uses those values, not
 * later ones.
 */
class StopHostServiceOnDispose(
    private val session: AndroidHostSession?,
    private val context: Context
) : DisposableEffectResult {
    // Stops the host foreground service when the effect leaves composition, if a session exists.
    override fun dispose() {
        if (session != null) {
            context.stopService(AndroidHostForegroundService.stopIntent(context))
        }
    }
}
