/*
 * Renders the host session's join payload as a QR image for Compose, turning any rendering error
 * into state instead of a thrown exception. Both outcomes are logged with the server id, game id
 * and payload length. Failures are also recorded as non-fatal crash reports.
 */
package com.galmelix.qrtaggame.host

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.galmelix.qrtaggame.game.PlayerBadgeQr
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import com.galmelix.qrtaggame.logging.CrashContextReporter

internal suspend fun loadJoinQrBitmapState(session: AndroidHostSession): AndroidHostJoinQrBitmapState =
    runCatching {
        PlayerBadgeQr.createBitmap(session.joinPayload, 520).asImageBitmap()
    }
        .fold(
            onSuccess = { bitmap: ImageBitmap ->
                AndroidFirestoreUsageLogger.info(
                    "android_host_join_qr_bitmap_ready",
                    "serverId=${session.serverId} gameId=${session.gameId} payloadChars=${session.joinPayload.length}",
                )
                AndroidHostJoinQrBitmapState(image = bitmap)
            },
            onFailure = { error ->
                val errorText = "${error.javaClass.simpleName}:${error.message.orEmpty().replace(' ', '_')}"
                AndroidFirestoreUsageLogger.info(
                    "android_host_join_qr_bitmap_failed",
                    "serverId=${session.serverId} gameId=${session.gameId} payloadChars=${session.joinPayload.length} error=$errorText",
                )
                CrashContextReporter.recordNonFatal(
                    "android_host_join_qr_bitmap_failed",
                    error,
                    "payloadChars=${session.joinPayload.length}",
                )
                AndroidHostJoinQrBitmapState(errorMessage = errorText)
            },
        )
