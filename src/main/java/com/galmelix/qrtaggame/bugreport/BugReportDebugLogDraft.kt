/*
 * Holds the finished log bytes with their line count and creation time; sizeLabel rounds down to
 * whole KB from 1024 bytes.
 */
package com.galmelix.qrtaggame.bugreport

data class BugReportDebugLogDraft(
    val bytes: ByteArray,
    val lineCount: Int,
    val generatedAtMillis: Long = System.currentTimeMillis(),
) {
    val sizeBytes: Int get() = bytes.size
    val sizeLabel: String get() = if (sizeBytes >= 1024) "${sizeBytes / 1024} KB" else "$sizeBytes bytes"
}
