/*
 * Outcome of one bug report submission, with per-attachment upload flags and error messages.
 */
package com.galmelix.qrtaggame.bugreport

data class BugReportSubmitResult(
    val reportId: String,
    val screenshotUploaded: Boolean = false,
    val screenshotError: String? = null,
    val debugLogUploaded: Boolean = false,
    val debugLogError: String? = null,
)
