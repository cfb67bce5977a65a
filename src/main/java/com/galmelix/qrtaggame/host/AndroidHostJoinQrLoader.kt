package com.galmelix.qrtaggame.host

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.galmelix.qrtaggame.game.PlayerBadgeQr
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import com.galmelix.qrtaggame.logging.CrashContextReporter

/**
 * Never throws from QR creation: success gives a state holding the bitmap, while any failure is
 * logged, reported as non-fatal, and gives a state holding error text. Spaces in the error message
 * become underscores so each space-separated key=value field in the log details stays one token.
 */
internal suspend fun loadJoinQrBitmapState(session: AndroidHostSession): AndroidHostJoinQrBitmapState =
    runCatching {
        PlayerBadgeQr.createBitmap(session.joinPayload, 520).asImageBitmap()
    }
        .fold(
            onSuccess = { bitmap: ImageBitmap ->
                AndroidFirestoreUsageLogger.info(
                    event = "android_host_join_qr_bitmap_ready",
                    details = "serverId=${session.serverId} gameId=${session.gameId} payloadChars=${session.joinPayload.length}",
                )
                AndroidHostJoinQrBitmapState(bitmap = bitmap)
            },
            onFailure = { error ->
                val errorText = "${error.javaClass.simpleName}:${error.message.orEmpty().replace(' ', '_')}"
                AndroidFirestoreUsageLogger.info(
                    event = "android_host_join_qr_bitmap_failed",
                    details = "serverId=${session.serverId} gameId=${session.gameId} payloadChars=${session.joinPayload.length} error=$errorText",
                )
                CrashContextReporter.recordNonFatal(
                    event = "android_host_join_qr_bitmap_failed",
                    error = error,
                    details = "payloadChars=${session.joinPayload.length}",
                )
                AndroidHostJoinQrBitmapState(error = errorText)
            },
        )
