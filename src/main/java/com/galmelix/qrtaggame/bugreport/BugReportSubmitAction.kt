/*
 * Submits a bug report through the repository, then maps the result into crash-reporter attachment
 * states, an event record and a status message. The snapshot sent is refreshed with the event
 * buffer's current contents. A screenshot is attached if a draft exists, and a debug log only when
 * requested. On success the form fields are cleared. On failure the exception message becomes a
 * user-facing error. The submitting flag is reset in every case.
 */
package com.galmelix.qrtaggame.bugreport

import android.content.Context

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.galmelix.qrtaggame.logging.CrashContextReporter

internal suspend fun submitBugReportAction(
    repository: BugReportRepository,
    context: Context,
    cleanDescription: String,
    snapshot: BugReportSnapshot,
    category: MutableState<String>,
    severity: MutableState<String>,
    includeDebugInfo: MutableState<Boolean>,
    screenshotDraft: MutableState<BugReportScreenshotDraft?>,
    attachDebugLog: MutableState<Boolean>,
    lastSubmitAtMillis: MutableLongState,
    statusMessage: MutableState<String?>,
    description: MutableState<String>,
    errorMessage: MutableState<String?>,
    submitting: MutableState<Boolean>
) {
    try {
        val result = repository.submitBugReport(
            context = context.applicationContext,
            category = category.value,
            severity = severity.value,
            description = cleanDescription,
            includeDebugInfo = includeDebugInfo.value,
            snapshot = snapshot.copy(recentEvents = BugReportEventBuffer.snapshot()),
            screenshot = screenshotDraft.value,
            debugLog = if (attachDebugLog.value) {
                // The debug log is built only when the toggle is on, from its own fresh copy of
                // the buffered events.
                buildBugReportDebugLogDraft(
                    context = context.applicationContext,
                    category = category.value,
                    severity = severity.value,
                    description = cleanDescription,
                    includeDebugInfo = includeDebugInfo.value,
                    snapshot = snapshot.copy(recentEvents = BugReportEventBuffer.snapshot())
                )
            } else {
                null
            }
        )
        // This is set only after a successful submit; a thrown exception skips it.
        lastSubmitAtMillis.longValue = System.currentTimeMillis()
        CrashContextReporter.setBugReportFlowState("submitted")
        CrashContextReporter.setScreenshotAttachState(
            when {
                screenshotDraft.value == null -> "none"
                result.screenshotUploaded -> "uploaded"
                else -> "failed"
            }
        )
        CrashContextReporter.setDebugLogAttachState(
            when {
                !attachDebugLog.value -> "none"
                result.debugLogUploaded -> "uploaded"
                else -> "failed"
            }
        )
        BugReportEventBuffer.record("bug_report_submit_success", snapshot.currentScreen, result.reportId)
        // This message is built from screenshotDraft and attachDebugLog, so it must come before
        // the resets below.
        statusMessage.value = bugReportSubmitMessage(
            screenshotRequested = screenshotDraft.value != null,
            debugLogRequested = attachDebugLog.value,
            result = result
        )
        description.value = ""
        screenshotDraft.value = null
        attachDebugLog.value = false
    } catch (e: Exception) {
        // A null message becomes empty, which falls through to the generic connection text below.
        val message = e.message.orEmpty()
        CrashContextReporter.setBugReportFlowState("failed")
        CrashContextReporter.recordNonFatal("bug_report_submit_failed", e, message.take(120))
        BugReportEventBuffer.record("bug_report_submit_failed", snapshot.currentScreen, message.take(120))
        errorMessage.value = when {
            // Either permission phrase is matched case-insensitively and replaced by a fixed
            // explanation instead of the raw text.
            message.contains("PERMISSION_DENIED", ignoreCase = true) ||
                message.contains("Missing or insufficient permissions", ignoreCase = true) ->
                "Bug report rejected by Firestore rules. Confirm Phase 38E.4-or-newer rules are deployed and this phone is signed in."
            message.isNotBlank() -> message.take(180)
            else -> "Could not send the report. Try again when connection is back."
        }
    } finally {
        // Runs after success and failure alike, so the submit action becomes available again.
        submitting.value = false
    }
}
