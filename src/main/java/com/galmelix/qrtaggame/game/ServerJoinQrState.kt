/*
 * Builds the server join QR image from the payload. If that throws, it reports the error with only
 * the payload length and returns a state carrying an error text instead.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.ui.graphics.asImageBitmap
import com.galmelix.qrtaggame.logging.CrashContextReporter

fun serverJoinQrState(payload: String): ServerJoinQrBitmapState {
    return try {
        ServerJoinQrBitmapState(
            image = PlayerBadgeQr.createBitmap(payload, 520).asImageBitmap(),
        )
    } catch (error: Throwable) {
        CrashContextReporter.recordNonFatal(
            "server_join_qr_bitmap_failed",
            error,
            "payloadChars=${payload.length}",
        )
        ServerJoinQrBitmapState(
            error = "${error::class.java.simpleName}:${error.message.orEmpty().replace(' ', '_')}",
        )
    }
}
