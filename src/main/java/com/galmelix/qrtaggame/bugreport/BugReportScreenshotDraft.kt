/*
 * Holds compressed screenshot bytes, their final size, the JPEG quality used and the capture time
 * taken at construction.
 */
package com.galmelix.qrtaggame.bugreport

data class BugReportScreenshotDraft(
    val bytes: ByteArray,
    val width: Int,
    val height: Int,
    val quality: Int,
    val capturedAtMillis: Long = System.currentTimeMillis(),
) {
    val sizeBytes: Int
        get() = bytes.size

    val sizeLabel: String
        get() = when {
            // The size is truncated, so 1,500,000 bytes shows as "1 MB".
            sizeBytes >= 1_048_576 -> "${sizeBytes / 1_048_576} MB"
            sizeBytes >= 1024 -> "${sizeBytes / 1024} KB"
            else -> "$sizeBytes bytes"
        }
}
