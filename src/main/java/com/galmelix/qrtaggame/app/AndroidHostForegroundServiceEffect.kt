package com.galmelix.qrtaggame.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.galmelix.qrtaggame.host.AndroidHostForegroundService
import com.galmelix.qrtaggame.host.AndroidHostSession

/**
 * Keeps the host foreground service running while [session] is hosted: it starts when an active
 * session arrives, and StopHostServiceOnDispose stops it when the session ends or this leaves
 * composition.
 */
@Composable
fun AndroidHostForegroundServiceEffect(session: AndroidHostSession?) {
    val context = LocalContext.current
    val hostedSession = session?.takeIf { it.isActive }
    DisposableEffect(hostedSession?.serverId, hostedSession?.gameId) {
        if (hostedSession != null) {
            ContextCompat.startForegroundService(context, AndroidHostForegroundService.startIntent(context, hostedSession))
        }
        StopHostServiceOnDispose(hostedSession, context)
    }
}
