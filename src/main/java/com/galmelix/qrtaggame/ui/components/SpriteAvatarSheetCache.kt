/*
 * Returns an image for a URL by checking an in-memory map, then a file in the app cache directory
 * named by the SHA-256 of the URL, and finally downloading from the network and saving the bytes
 * to that file. The disk and network work runs on Dispatchers.IO. The map is Compose snapshot
 * state, so composables that read getMemory recompose when getOrLoad fills an entry. A stored null
 * does not block a later retry, because only non-null entries return early.
 */
package com.galmelix.qrtaggame.ui.components

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object SpriteAvatarSheetCache {
    private val memoryCache = mutableStateMapOf<String, ImageBitmap?>()

    fun getMemory(url: String): ImageBitmap? = memoryCache[url]

    suspend fun getOrLoad(
        context: Context,
        url: String,
    ): ImageBitmap? {
        memoryCache[url]?.let { return it }
        // Disk cache first, then download; any failure yields null
        val image = withContext(Dispatchers.IO) {
            try {
                // Any URL maps to a fixed 64-character hex name: 32 digest bytes times two hex
                // digits each.
                val fileName = "avatar_packs/${url.sha256()}.img"
                val target = File(context.cacheDir, fileName).apply {
                    parentFile?.mkdirs()
                }
                // A zero-length file counts as missing, so an empty write from an earlier failed
                // run is downloaded again.
                val bytes = if (target.exists() && target.length() > 0L) {
                    target.readBytes()
                } else {
                    URL(url).openStream().use { stream -> stream.readBytes() }.also { downloaded ->
                        target.writeBytes(downloaded)
                    }
                }
                // A file that does not decode is removed so the next call downloads it again.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
                    ?: run { target.delete(); null }
            } catch (_: Exception) {
                null
            }
        }
        memoryCache[url] = image
        return image
    }

    private fun String.sha256(): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(toByteArray(Charsets.UTF_8))
        // "%02x" keeps leading zeros, so byte 0x0A becomes "0a" rather than "a", and every byte
        // adds exactly two characters.
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }
}
