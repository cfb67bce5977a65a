package com.galmelix.qrtaggame.game

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PlayerBadgeQr {
    fun buildPayload(playerId: String): String {
        // Encoding keeps characters such as & or = in the id from breaking the query string.
        val encodedPlayerId = URLEncoder.encode(playerId, "UTF-8")
        return "qrtaggame://player?playerId=$encodedPlayerId"
    }

    // The server id is not part of the payload; only the player id is encoded.
    fun buildPayload(serverId: String, playerId: String): String {
        return buildPayload(playerId)
    }

    fun createBitmap(payload: String, sizePx: Int = 900): Bitmap {
        // A one-module quiet zone instead of the library default of four.
        val hints = mapOf(EncodeHintType.MARGIN to 1)
        val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        for (x in 0 until sizePx) {
            for (y in 0 until sizePx) {
                // The matrix matches the requested size, so each pixel maps to one matrix cell.
                bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
            }
        }
        return bitmap
    }
}

/**
 * The badge bitmap of [payload], encoded on Dispatchers.Default (a 900 px code is some 810,000
 * setPixel calls) and kept per payload. Null while it is encoded and for a blank payload.
 */
@Composable
fun rememberPlayerBadgeQrBitmap(payload: String): Bitmap? {
    val bitmap by produceState<Bitmap?>(null, payload) {
        value = payload.takeIf { it.isNotBlank() }?.let { withContext(Dispatchers.Default) { PlayerBadgeQr.createBitmap(it) } }
    }
    return bitmap
}
