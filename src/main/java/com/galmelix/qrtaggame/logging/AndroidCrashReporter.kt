/*
 * Installs a default uncaught-exception handler that records each crash through
 * AndroidFirestoreUsageLogger and then hands the throwable to the handler that was set before it.
 */
package com.galmelix.qrtaggame.logging

import android.content.Context

object AndroidCrashReporter {
    @Volatile
    private var installed = false

    fun install(context: Context) {
        // Once the flag is set, later calls return early, so the handler is not wrapped around
        // itself again.
        if (installed) return
        installed = true
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Record the crash, then pass it on to the previously installed handler.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                // runCatching means a failure while logging cannot replace the original throwable.
                AndroidFirestoreUsageLogger.crash(
                    reason = "uncaught_exception",
                    throwable = throwable,
                    extra = "thread=${thread.name}"
                )
            }
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable)
            } else {
                // With no earlier handler, the throwable is rethrown from the handler.
                throw throwable
            }
        }
    }
}
