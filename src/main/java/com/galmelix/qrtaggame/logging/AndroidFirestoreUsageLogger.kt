/*
 * Writes one-line records of Firestore reads, writes, deletes, listener events, guard and skip
 * events, info notes and crashes into separate files in one log directory, and echoes each record
 * to Logcat. init must run first, because appendLocked drops every line until init sets logDir.
 * The first init moves each non-empty log into a "previous-" copy, cut down to its last 512 KiB,
 * and then empties the current file. Later init calls only change the directory. Every file append
 * goes through appendLocked while holding the shared lock, so appends from different threads are
 * never mixed together.
 */
package com.galmelix.qrtaggame.logging

import android.content.Context
import android.util.Log
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object AndroidFirestoreUsageLogger {
    private const val TAG = "FirestoreUsage"
    private const val LOG_DIR_NAME = "firestore-logs"
    private const val PREVIOUS_LOG_PREFIX = "previous-"
    /**
     * 512 KiB is 524,288 bytes, which fits in an Int, so trimFileToTail can use it as a ByteArray
     * size.
     */
    private const val MAX_PREVIOUS_LOG_BYTES = 512L * 1024L

    /**
     * Shared by init and by every path that appends to a file.
     */
    private val lock = Any()
    /**
     * The files that init creates and rotates. guard and skip both write to android-guard.log.
     */
    private val logFileNames = listOf(
        "android-reads.log",
        "android-writes.log",
        "android-deletes.log",
        "android-listeners.log",
        "android-info.log",
        "android-guard.log",
        "android-crash.log"
    )

    /**
     * Set at the end of the first init, so any later init skips rotation.
     */
    @Volatile
    private var initialized = false

    @Volatile
    private var logDir: File? = null

    fun init(context: Context) {
        // Uses internal storage when getExternalFilesDir returns null.
        val baseDir = context.getExternalFilesDir(null) ?: context.filesDir
        val nextLogDir = File(baseDir, LOG_DIR_NAME)

        synchronized(lock) {
            // A repeated init only changes the target directory. It does not rotate or create
            // files there.
            if (initialized) {
                logDir = nextLogDir
                Log.i(TAG, "Firestore usage logs already initialized: ${nextLogDir.absolutePath}")
                return
            }

            if (!nextLogDir.exists()) {
                nextLogDir.mkdirs()
            }
            // Rotation runs before logDir is set and before the INIT line is written, so the
            // current files hold only this session's records.
            rotateLogsForFreshStartup(nextLogDir)
            logDir = nextLogDir
            // Creates each log file up front so all seven files exist, even empty ones. Creation
            // failures are ignored.
            logFileNames.forEach { fileName ->
                runCatching { File(nextLogDir, fileName).createNewFile() }
            }
            initialized = true
            // Called directly because this code already holds the lock.
            appendLocked(
                fileName = "android-info.log",
                line = "${timestamp()} INIT path=${nextLogDir.absolutePath} startupLogCleanup=rotated_previous_logs_once"
            )
        }

        Log.i(TAG, "Firestore usage logs: ${nextLogDir.absolutePath}")
    }

    /**
     * Unless the caller says otherwise, documentCount is 1. A null fromCache or exists leaves that
     * field out of the line.
     */
    fun read(
        path: String,
        reason: String,
        documentCount: Int = 1,
        fromCache: Boolean? = null,
        exists: Boolean? = null,
        extra: String = ""
    ) {
        append(
            fileName = "android-reads.log",
            action = "READ",
            path = path,
            reason = reason,
            documentCount = documentCount,
            fromCache = fromCache,
            exists = exists,
            extra = extra
        )
    }

    fun write(
        path: String,
        reason: String,
        extra: String = ""
    ) {
        append(
            fileName = "android-writes.log",
            action = "WRITE",
            path = path,
            reason = reason,
            documentCount = 1,
            extra = extra
        )
    }

    fun delete(
        path: String,
        reason: String,
        extra: String = ""
    ) {
        append(
            fileName = "android-deletes.log",
            action = "DELETE",
            path = path,
            reason = reason,
            documentCount = 1,
            extra = extra
        )
    }

    fun guard(
        reason: String,
        extra: String = ""
    ) {
        // A blank reason becomes "unspecified" so the reason= field always has a value.
        val cleanReason = reason.ifBlank { "unspecified" }
        val line = buildString {
            append(timestamp())
            append(" GUARD reason=")
            append(cleanReason)
            if (extra.isNotBlank()) {
                append(' ')
                append(extra.trim())
            }
        }
        synchronized(lock) {
            appendLocked(fileName = "android-guard.log", line = line)
        }
        Log.d(TAG, line)
    }

    /**
     * Writes to the guard log, so SKIP and GUARD lines are mixed together in one file.
     */
    fun skip(
        path: String,
        reason: String,
        extra: String = ""
    ) {
        val cleanPath = path.ifBlank { "unknown" }
        val cleanReason = reason.ifBlank { "unspecified" }
        val line = buildString {
            append(timestamp())
            append(" SKIP path=")
            append(cleanPath)
            append(" reason=")
            append(cleanReason)
            if (extra.isNotBlank()) {
                append(' ')
                append(extra.trim())
            }
        }
        synchronized(lock) {
            appendLocked(fileName = "android-guard.log", line = line)
        }
        Log.d(TAG, line)
    }

    fun info(
        reason: String,
        extra: String = ""
    ) {
        val cleanReason = reason.ifBlank { "unspecified" }
        val line = buildString {
            append(timestamp())
            append(" INFO reason=")
            append(cleanReason)
            if (extra.isNotBlank()) {
                append(' ')
                append(extra.trim())
            }
        }
        synchronized(lock) {
            appendLocked(fileName = "android-info.log", line = line)
        }
        Log.d(TAG, line)
    }

    /**
     * The record spans several lines: one header line, then the full stack trace. Newlines in the
     * message become spaces so the header stays on one line.
     */
    fun crash(
        reason: String,
        throwable: Throwable,
        extra: String = ""
    ) {
        val cleanReason = reason.ifBlank { "unspecified" }
        val line = buildString {
            append(timestamp())
            append(" CRASH reason=")
            append(cleanReason)
            if (extra.isNotBlank()) {
                append(' ')
                append(extra.trim())
            }
            append(" error=\"")
            append(throwable.javaClass.name)
            append(": ")
            append((throwable.message ?: "").replace('\n', ' '))
            append("\"\n")
            append(throwable.stackTraceToString())
        }
        synchronized(lock) {
            appendLocked(fileName = "android-crash.log", line = line)
        }
        Log.e(TAG, line)
    }

    fun listen(
        path: String,
        reason: String,
        documentCount: Int = 0,
        changeCount: Int? = null,
        fromCache: Boolean? = null,
        exists: Boolean? = null,
        error: String? = null,
        extra: String = ""
    ) {
        // An error of "a\nb" becomes the suffix ` error="a b"`. A null or blank error adds
        // nothing.
        val suffix = if (error.isNullOrBlank()) "" else " error=\"${error.replace('\n', ' ')}\""
        // If extra is blank, the joined string starts with a space. append's trim removes it.
        append(
            fileName = "android-listeners.log",
            action = "LISTEN",
            path = path,
            reason = reason,
            documentCount = documentCount,
            changeCount = changeCount,
            fromCache = fromCache,
            exists = exists,
            extra = extra + suffix
        )
    }

    /**
     * Builds the shared format, for example "<time> READ path=users/x reason=load docs=1
     * fromCache=true". A blank path is written as "unknown".
     */
    private fun append(
        fileName: String,
        action: String,
        path: String,
        reason: String,
        documentCount: Int,
        changeCount: Int? = null,
        fromCache: Boolean? = null,
        exists: Boolean? = null,
        extra: String = ""
    ) {
        val cleanPath = path.ifBlank { "unknown" }
        val cleanReason = reason.ifBlank { "unspecified" }
        val line = buildString {
            append(timestamp())
            append(' ')
            append(action)
            append(" path=")
            append(cleanPath)
            append(" reason=")
            append(cleanReason)
            append(" docs=")
            append(documentCount)
            // changes=, fromCache= and exists= appear only when their value is non-null. docs= is
            // always present.
            if (changeCount != null) {
                append(" changes=")
                append(changeCount)
            }
            if (fromCache != null) {
                append(" fromCache=")
                append(fromCache)
            }
            if (exists != null) {
                append(" exists=")
                append(exists)
            }
            if (extra.isNotBlank()) {
                append(' ')
                append(extra.trim())
            }
        }

        // The lock covers only the file write. Building the line and writing to Logcat happen
        // outside it.
        synchronized(lock) {
            appendLocked(fileName, line)
        }
        Log.d(TAG, line)
    }

    // Moves each non-empty log to its "previous-" copy (keeping only the tail) and clears the current one.
    private fun rotateLogsForFreshStartup(nextLogDir: File) {
        // Each file is rotated on its own. If one fails, a warning is written to Logcat and the
        // rest still rotate.
        logFileNames.forEach { fileName ->
            runCatching {
                val sourceFile = File(nextLogDir, fileName)
                if (sourceFile.exists() && sourceFile.length() > 0L) {
                    val previousFile = File(nextLogDir, "$PREVIOUS_LOG_PREFIX$fileName")
                    // Overwriting replaces the copy from the session before, so only one earlier
                    // session is kept.
                    sourceFile.copyTo(previousFile, overwrite = true)
                    trimFileToTail(previousFile, MAX_PREVIOUS_LOG_BYTES)
                    // The current log is emptied only after the copy and trim have succeeded.
                    sourceFile.writeText("")
                }
            }.onFailure { error ->
                Log.w(TAG, "Could not rotate Firestore usage log $fileName: ${error.message}")
            }
        }
    }

    private fun trimFileToTail(file: File, maxBytes: Long) {
        // Example: a 600 KiB file gives a seek to 600 − 512 = 88 KiB. The last 524,288 bytes are
        // read and then become the whole file. Files at or under the cap are left as they are.
        if (maxBytes <= 0L || !file.exists() || file.length() <= maxBytes) return

        val bytes = ByteArray(maxBytes.toInt())
        RandomAccessFile(file, "r").use { input ->
            input.seek(file.length() - maxBytes)
            input.readFully(bytes)
        }
        // writeBytes replaces the file's contents with the kept tail.
        file.writeBytes(bytes)
    }

    private fun appendLocked(
        fileName: String,
        line: String
    ) {
        // Before init, logDir is null and the line is dropped.
        val targetDir = logDir ?: return
        // I/O failures are written to Logcat as warnings and are not thrown, so callers do not see
        // them.
        runCatching {
            File(targetDir, fileName).appendText(line + "\n")
        }.onFailure { error ->
            Log.w(TAG, "Could not write Firestore usage log $fileName: ${error.message}")
        }
    }

    private fun timestamp(): String {
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // threads. The output is local time with milliseconds and a UTC offset such as +02:00.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
        formatter.timeZone = TimeZone.getDefault()
        return formatter.format(Date())
    }
}
