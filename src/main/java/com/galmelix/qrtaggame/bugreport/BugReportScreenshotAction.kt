/*
 * Captures a bug-report screenshot after a short pause, stores the draft in the shared Compose
 * state and records the outcome with the crash reporter and the event buffer. On success the
 * status message gives the draft's size label. On failure the error message carries the exception
 * text. In either case the finally block ends the capturing state and reopens the dialog.
 */
package com.galmelix.qrtaggame.bugreport

import android.content.Context

import androidx.compose.runtime.MutableState

import com.galmelix.qrtaggame.logging.CrashContextReporter

import kotlinx.coroutines.delay

internal suspend fun captureBugReportScreenshotAction(
    context: Context,
    screen: String,
    screenshotDraft: MutableState<BugReportScreenshotDraft?>,
    statusMessage: MutableState<String?>,
    errorMessage: MutableState<String?>,
    capturingScreenshot: MutableState<Boolean>,
    dialogOpen: MutableState<Boolean>
) {
    try {
        // Short pause before capturing; the dialog is reopened afterwards.
        delay(260)
        val draft = captureBugReportScreenshot(context)
        screenshotDraft.value = draft
        statusMessage.value = "Screenshot attached (${draft.sizeLabel}). It uploads only when you submit."
        CrashContextReporter.setScreenshotAttachState("attached")
        BugReportEventBuffer.record(
            name = "bug_report_screenshot_capture_success",
            screen = screen,
            details = "bytes=${draft.sizeBytes} width=${draft.width} height=${draft.height}"
        )
    } catch (e: Exception) {
        // The exception text is capped at 180 characters, and a fixed sentence is used when the
        // exception has no message.
        val message = e.message?.take(180) ?: "Could not capture screenshot."
        errorMessage.value = message
        CrashContextReporter.setScreenshotAttachState("capture_failed")
        CrashContextReporter.recordNonFatal("bug_report_screenshot_capture_failed", e, message)
        BugReportEventBuffer.record("bug_report_screenshot_capture_failed", screen, message)
    } finally {
        // This runs on both paths, so the UI never stays stuck in the capturing state with the
        // dialog closed.
        capturingScreenshot.value = false
        dialogOpen.value = true
    }
}
