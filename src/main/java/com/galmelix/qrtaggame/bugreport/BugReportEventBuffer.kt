/*
 * Keeps the newest 50 recorded events in a process-wide queue guarded by one lock. record trims
 * and caps each field, drops the oldest entry past the limit, and forwards the event as a crash
 * breadcrumb. snapshot returns a copy, oldest first, so callers never touch the live queue.
 */
package com.galmelix.qrtaggame.bugreport

import com.galmelix.qrtaggame.logging.CrashContextReporter

object BugReportEventBuffer {
    private const val MAX_EVENTS = 50
    private val lock = Any()
    private val events = ArrayDeque<BugReportRecentEvent>()

    fun record(name: String, screen: String = "", details: String = "") {
        val cleanName = name.trim().take(80)
        // A name that is blank after trimming is dropped entirely, with no event and no
        // breadcrumb.
        if (cleanName.isBlank()) return
        val event = BugReportRecentEvent(
            clientAtMillis = System.currentTimeMillis(),
            name = cleanName,
            screen = screen.trim().take(80),
            details = details.trim().take(200),
        )
        synchronized(lock) {
            events.addLast(event)
            while (events.size > MAX_EVENTS) events.removeFirst()
        }
        // The breadcrumb is sent after the lock is released, so reporter work never holds up other
        // recorders.
        CrashContextReporter.breadcrumb(event.name, event.screen, event.details)
    }

    fun snapshot(): List<BugReportRecentEvent> = synchronized(lock) { events.toList() }

    fun clear() {
        synchronized(lock) { events.clear() }
    }
}
