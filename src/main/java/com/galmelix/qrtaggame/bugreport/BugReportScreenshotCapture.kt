/*
 * Draws the current activity's window into a bitmap on the main thread, then compresses it to JPEG
 * on a background dispatcher until it fits within 1,000,000 bytes. Compression first lowers JPEG
 * quality, then shrinks the image by 15% up to four times at quality 52, and throws if it is still
 * too large. The caller owns and recycles the full-size capture, and the compressor recycles only
 * the scaled copies it creates.
 */
package com.galmelix.qrtaggame.bugreport

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun captureBugReportScreenshot(context: Context): BugReportScreenshotDraft {
    // View drawing must run on the main thread, so the whole capture is done there.
    return withContext(Dispatchers.Main) {
        val activity = context.findActivity()
            ?: error("Could not find the current app screen to capture.")
        val rootView = activity.window?.decorView?.rootView
            ?: error("Could not find the current app screen to capture.")

        val width = rootView.width
        val height = rootView.height
        // A root view that has not been laid out yet has zero size, and creating a bitmap from it
        // would fail.
        check(width > 0 && height > 0) {
            "The current app screen is not ready for screenshot capture."
        }

        val source = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        try {
            val canvas = Canvas(source)
            rootView.draw(canvas)
            compressBugReportScreenshot(source)
        } finally {
            // Compression suspends until it finishes, so recycling here cannot free the bitmap
            // while it is still being encoded.
            source.recycle()
        }
    }
}

private suspend fun compressBugReportScreenshot(source: Bitmap): BugReportScreenshotDraft {
    return withContext(Dispatchers.Default) {
        var working = scaleBitmapToMaxDimension(source, BUG_REPORT_SCREENSHOT_MAX_DIMENSION)
        // The scaler returns the source itself when it is small enough, so only a new bitmap may
        // be recycled here.
        var ownsWorking = working !== source
        var quality = BUG_REPORT_SCREENSHOT_INITIAL_QUALITY
        var scaleStepsLeft = 4

        try {
            var bytes = working.compressJpeg(quality)
            while (bytes.size > BUG_REPORT_SCREENSHOT_MAX_BYTES && quality > BUG_REPORT_SCREENSHOT_MIN_QUALITY) {
                quality -= 8
                bytes = working.compressJpeg(quality)
            }

            while (bytes.size > BUG_REPORT_SCREENSHOT_MAX_BYTES && scaleStepsLeft > 0) {
                // For example, 1280x720 becomes 1088x612, and no side is made smaller than 320.
                val nextWidth = (working.width * 0.85f).roundToInt().coerceAtLeast(320)
                val nextHeight = (working.height * 0.85f).roundToInt().coerceAtLeast(320)
                // This stops once a side is held at 320 and can no longer shrink.
                if (nextWidth >= working.width || nextHeight >= working.height) break

                val scaled = Bitmap.createScaledBitmap(working, nextWidth, nextHeight, true)
                if (ownsWorking) {
                    working.recycle()
                }
                working = scaled
                ownsWorking = true
                quality = 52
                bytes = working.compressJpeg(quality)
                scaleStepsLeft -= 1
            }

            check(bytes.size <= BUG_REPORT_SCREENSHOT_MAX_BYTES) {
                "Screenshot is still larger than 1 MB after compression."
            }

            BugReportScreenshotDraft(
                bytes = bytes,
                width = working.width,
                height = working.height,
                quality = quality,
            )
        } finally {
            if (ownsWorking) {
                working.recycle()
            }
        }
    }
}

private fun scaleBitmapToMaxDimension(source: Bitmap, maxDimension: Int): Bitmap {
    val largest = max(source.width, source.height)
    if (largest <= maxDimension) return source
    // For example, 2560x1440 gives a scale of 0.5 and a result of 1280x720.
    val scale = maxDimension.toFloat() / largest.toFloat()
    return Bitmap.createScaledBitmap(
        source,
        (source.width * scale).roundToInt().coerceAtLeast(1),
        (source.height * scale).roundToInt().coerceAtLeast(1),
        true,
    )
}

private fun Bitmap.compressJpeg(quality: Int): ByteArray {
    val output = ByteArrayOutputStream()
    // The quality is clamped because Bitmap.compress accepts only values from 0 to 100.
    compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(1, 100), output)
    return output.toByteArray()
}

/**
 * Follows the baseContext chain of wrappers until it reaches an Activity, and returns null for
 * contexts such as the application context.
 */
private tailrec fun Context.findActivity(): Activity? {
    return when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.findActivity()
        else -> null
    }
}

private const val BUG_REPORT_SCREENSHOT_MAX_BYTES = 1_000_000
private const val BUG_REPORT_SCREENSHOT_MAX_DIMENSION = 1280
private const val BUG_REPORT_SCREENSHOT_INITIAL_QUALITY = 78
private const val BUG_REPORT_SCREENSHOT_MIN_QUALITY = 52
