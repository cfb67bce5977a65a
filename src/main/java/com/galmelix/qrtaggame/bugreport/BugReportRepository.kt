/*
 * Files a bug report as a Firestore document under bugReports and, optionally, attaches a
 * screenshot and a debug log in Firebase Storage under that report's id. The call first writes the
 * full document with a zeroed attachment summary. It then uploads each requested attachment on its
 * own and finally rewrites the summary to match the uploads. A missing sign-in or a failed first
 * write ends the call with an exception. Upload and summary-update failures are caught, sent to
 * CrashContextReporter and returned as error strings in BugReportSubmitResult.
 */
package com.galmelix.qrtaggame.bugreport

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import com.galmelix.qrtaggame.logging.CrashContextReporter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.tasks.await

/**
 * The Firestore, Storage and Auth handles default to the Firebase singletons, so a caller can pass
 * other instances without changing the submit logic.
 */
class BugReportRepository(
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val storage: FirebaseStorage = FirebaseStorage.getInstance(),
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
) {
    /**
     * Returns the new report id along with per-attachment upload flags and error messages.
     * Attachment failures never throw, so the caller must read the result to learn whether the
     * screenshot or debug log arrived.
     */
    suspend fun submitBugReport(
        context: Context,
        category: String,
        severity: String,
        description: String,
        includeDebugInfo: Boolean,
        snapshot: BugReportSnapshot,
        screenshot: BugReportScreenshotDraft? = null,
        debugLog: BugReportDebugLogDraft? = null,
    ): BugReportSubmitResult {
        // A signed-out user yields an empty uid, and require then throws IllegalArgumentException
        // before anything is written to Firestore or Storage.
        val uid = auth.currentUser?.uid.orEmpty()
        require(uid.isNotBlank()) { "Sign in again before sending a bug report." }
        // document() with no path picks a fresh id on the client, so the id is known before any
        // write. That id names the document, the Storage folder and the reportId metadata on each
        // attachment.
        val document = firestore.collection("bugReports").document()
        val reportId = document.id
        val packageName = context.packageName

        // The write is awaited, so if it fails the exception propagates and no upload is tried.
        // Category and severity fall back to Other and Annoying when they are not known options.
        // The attachmentSummary starts zeroed so the document keeps this shape even if the later
        // update never runs.
        document.set(
            mapOf(
                "reportId" to reportId,
                "createdAt" to FieldValue.serverTimestamp(),
                "clientCreatedAtMillis" to System.currentTimeMillis(),
                "createdByUserId" to uid,
                "createdByDisplayName" to snapshot.displayName.take(80),
                "createdByRole" to snapshot.playerRole,
                "status" to "New",
                "category" to normalizeBugReportOption(category, BugReportOptions.categories, "Other"),
                "severity" to normalizeBugReportOption(severity, BugReportOptions.severities, "Annoying"),
                "description" to sanitizeBugReportDescription(description),
                "includeDebugInfo" to includeDebugInfo,
                "app" to snapshot.appMap(packageName),
                "device" to deviceMap(),
                "game" to snapshot.gameMap(),
                "permissions" to permissionMap(context),
                "connection" to snapshot.connectionMap(),
                "location" to snapshot.locationMap(),
                "debug" to snapshot.debugMap(includeDebugInfo),
                "attachmentSummary" to emptyAttachmentSummary(),
            ),
        ).await()
        // Logged only after the write succeeds. The category and severity are the raw inputs cut
        // to 40 characters, not the normalized values that were stored.
        AndroidFirestoreUsageLogger.write(
            path = "bugReports/$reportId",
            reason = "android_bug_report_submit",
            extra = "category=${category.take(40)} severity=${severity.take(40)} includeDebugInfo=$includeDebugInfo screenshotRequested=${screenshot != null} debugLogRequested=${debugLog != null}",
        )

        // With no attachments requested, the Storage uploads and the second Firestore write are
        // skipped.
        if (screenshot == null && debugLog == null) {
            return BugReportSubmitResult(reportId = reportId)
        }

        // The path is set before the upload and reset to empty on failure, so the summary never
        // names an object that was not stored.
        var screenshotStoragePath = ""
        var screenshotUploadError: String? = null
        var screenshotUploaded = false
        if (screenshot != null) {
            try {
                screenshotStoragePath = "bugReports/$reportId/attachments/screenshot.jpg"
                val metadata = StorageMetadata.Builder()
                    .setContentType("image/jpeg")
                    .setCustomMetadata("ownerUid", uid)
                    .setCustomMetadata("reportId", reportId)
                    .setCustomMetadata("attachmentKind", "screenshot")
                    .setCustomMetadata("appPhase", snapshot.appMap(packageName)["appPhase"].toString())
                    .build()
                storage.reference.child(screenshotStoragePath).putBytes(screenshot.bytes, metadata).await()
                screenshotUploaded = true
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The error text is capped at 180 characters, and a fixed message is used when the
                // exception has none.
                screenshotUploadError = error.message?.take(180) ?: "Screenshot attachment failed."
                screenshotStoragePath = ""
                CrashContextReporter.setScreenshotAttachState("upload_failed")
                CrashContextReporter.recordNonFatal("bug_report_screenshot_upload_failed", error, screenshotUploadError)
            }
        }

        var debugLogStoragePath = ""
        var debugLogUploadError: String? = null
        var debugLogUploaded = false
        // Runs whether or not the screenshot upload succeeded, so one attachment failing does not
        // block the other.
        if (debugLog != null) {
            try {
                debugLogStoragePath = "bugReports/$reportId/attachments/debug-log.txt"
                val metadata = StorageMetadata.Builder()
                    .setContentType("text/plain")
                    .setCustomMetadata("ownerUid", uid)
                    .setCustomMetadata("reportId", reportId)
                    .setCustomMetadata("attachmentKind", "debugLog")
                    .setCustomMetadata("appPhase", snapshot.appMap(packageName)["appPhase"].toString())
                    .build()
                storage.reference.child(debugLogStoragePath).putBytes(debugLog.bytes, metadata).await()
                debugLogUploaded = true
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                debugLogUploadError = error.message?.take(180) ?: "Debug log attachment failed."
                debugLogStoragePath = ""
                CrashContextReporter.setDebugLogAttachState("upload_failed")
                CrashContextReporter.recordNonFatal("bug_report_debug_log_upload_failed", error, debugLogUploadError)
            }
        }

        val screenshotRequested = screenshot != null
        val debugLogRequested = debugLog != null
        if (screenshotRequested || debugLogRequested) {
            try {
                // Replaces the whole attachmentSummary map in one update rather than merging
                // fields into the zeroed one.
                document.update(
                    "attachmentSummary",
                    attachmentSummary(
                        screenshotRequested = screenshotRequested,
                        screenshotUploaded = screenshotUploaded,
                        screenshotStoragePath = screenshotStoragePath,
                        screenshot = screenshot,
                        screenshotError = screenshotUploadError,
                        debugLogRequested = debugLogRequested,
                        debugLogUploaded = debugLogUploaded,
                        debugLogStoragePath = debugLogStoragePath,
                        debugLog = debugLog,
                        debugLogError = debugLogUploadError,
                    ),
                ).await()
                AndroidFirestoreUsageLogger.write(
                    path = "bugReports/$reportId",
                    reason = "android_bug_report_attachment_metadata_update",
                    extra = "screenshotRequested=$screenshotRequested screenshotUploaded=$screenshotUploaded debugLogRequested=$debugLogRequested debugLogUploaded=$debugLogUploaded",
                )
            } catch (error: Exception) {
                val updateError = error.message?.take(180) ?: "Attachment metadata update failed."
                // The update error is copied only into attachments with no error of their own, so
                // an upload error takes priority. For example, if the screenshot failed with a
                // timeout and the log uploaded, a failed update leaves screenshotError as the
                // timeout. debugLogError gets the update error, while debugLogUploaded stays true.
                if (screenshotRequested && screenshotUploadError == null) screenshotUploadError = updateError
                if (debugLogRequested && debugLogUploadError == null) debugLogUploadError = updateError
                CrashContextReporter.recordNonFatal("bug_report_attachment_metadata_update_failed", error, updateError)
            }
        }

        return BugReportSubmitResult(
            reportId = reportId,
            screenshotUploaded = screenshotUploaded,
            screenshotError = screenshotUploadError,
            debugLogUploaded = debugLogUploaded,
            debugLogError = debugLogUploadError,
        )
    }

    /**
     * Uses the same requested, has, path, error and count keys as attachmentSummary. It leaves out
     * the content type, size, upload time, dimensions and line count, which only appear after the
     * update.
     */
    private fun emptyAttachmentSummary(): Map<String, Any> {
        return mapOf(
            "screenshotRequested" to false,
            "hasScreenshot" to false,
            "screenshotStoragePath" to "",
            "screenshotError" to "",
            "debugLogRequested" to false,
            "hasDebugLog" to false,
            "debugLogStoragePath" to "",
            "debugLogError" to "",
            "attachmentCount" to 0,
            "requestedAttachmentCount" to 0,
        )
    }

    /**
     * Each content type, size, timestamp, dimension and line count is filled only when its upload
     * succeeded and is blank or zero otherwise. Errors become empty strings when absent. For
     * example, a screenshot uploaded with a failed log gives attachmentCount 1 and
     * requestedAttachmentCount 2.
     */
    private fun attachmentSummary(
        screenshotRequested: Boolean,
        screenshotUploaded: Boolean,
        screenshotStoragePath: String,
        screenshot: BugReportScreenshotDraft?,
        screenshotError: String?,
        debugLogRequested: Boolean,
        debugLogUploaded: Boolean,
        debugLogStoragePath: String,
        debugLog: BugReportDebugLogDraft?,
        debugLogError: String?,
    ): Map<String, Any> {
        return mapOf(
            "screenshotRequested" to screenshotRequested,
            "hasScreenshot" to screenshotUploaded,
            "screenshotStoragePath" to screenshotStoragePath,
            "screenshotContentType" to if (screenshotUploaded) "image/jpeg" else "",
            "screenshotSizeBytes" to if (screenshotUploaded) screenshot?.let { it.sizeBytes.toLong() } ?: 0L else 0L,
            "screenshotUploadedAt" to if (screenshotUploaded) FieldValue.serverTimestamp() else "",
            "screenshotWidth" to if (screenshotUploaded) screenshot?.width ?: 0 else 0,
            "screenshotHeight" to if (screenshotUploaded) screenshot?.height ?: 0 else 0,
            "screenshotError" to (screenshotError ?: ""),
            "debugLogRequested" to debugLogRequested,
            "hasDebugLog" to debugLogUploaded,
            "debugLogStoragePath" to debugLogStoragePath,
            "debugLogContentType" to if (debugLogUploaded) "text/plain" else "",
            "debugLogSizeBytes" to if (debugLogUploaded) debugLog?.let { it.sizeBytes.toLong() } ?: 0L else 0L,
            "debugLogUploadedAt" to if (debugLogUploaded) FieldValue.serverTimestamp() else "",
            "debugLogLineCount" to if (debugLogUploaded) debugLog?.lineCount ?: 0 else 0,
            "debugLogError" to (debugLogError ?: ""),
            "attachmentCount" to listOf(screenshotUploaded, debugLogUploaded).count { it },
            "requestedAttachmentCount" to listOf(screenshotRequested, debugLogRequested).count { it },
        )
    }

    /**
     * Reads the device and OS build values; orEmpty turns any null string into an empty one so the
     * map always has these four entries.
     */
    private fun deviceMap(): Map<String, Any> {
        return mapOf(
            "manufacturer" to (Build.MANUFACTURER.orEmpty()),
            "model" to (Build.MODEL.orEmpty()),
            "androidVersion" to (Build.VERSION.RELEASE.orEmpty()),
            "sdkInt" to Build.VERSION.SDK_INT,
        )
    }

    /**
     * Records the current grant state of each permission at submit time; it is not a record of
     * what the user was asked for.
     */
    private fun permissionMap(context: Context): Map<String, String> {
        return mapOf(
            "camera" to permissionState(context, Manifest.permission.CAMERA),
            "fineLocation" to permissionState(context, Manifest.permission.ACCESS_FINE_LOCATION),
            "coarseLocation" to permissionState(context, Manifest.permission.ACCESS_COARSE_LOCATION),
            "nearbyDevices" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Checked only on API 31 (S) and later, where BLUETOOTH_SCAN is a runtime
                // permission. Older versions report notApplicable instead.
                permissionState(context, Manifest.permission.BLUETOOTH_SCAN)
            } else {
                "notApplicable"
            },
            "bluetoothScan" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissionState(context, Manifest.permission.BLUETOOTH_SCAN)
            } else {
                "notApplicable"
            },
        )
    }

    /**
     * Any result other than PERMISSION_GRANTED is reported as denied, so there is no separate
     * state for never-asked.
     */
    private fun permissionState(context: Context, permission: String): String {
        return if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            "granted"
        } else {
            "denied"
        }
    }
}
