/*
 * Feeds Firebase Crashlytics with context that later crash and non-fatal reports carry: custom
 * keys for screen, game, connection, location and feature-flow state, short log breadcrumbs, and
 * rate-limited non-fatal exception reports. init writes fixed build keys and puts every key group
 * at its default, and later calls overwrite single keys as the app moves between screens and
 * states. Text values pass through safeCrashValue, and raw counts, durations and error messages
 * are turned into buckets or kinds before they are set. One lock guards the screen pair, the
 * breadcrumb dedupe fields and the non-fatal history, and Crashlytics calls are wrapped in
 * runCatching so errors from them do not reach callers.
 */
package com.galmelix.qrtaggame.logging

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.galmelix.qrtaggame.bugreport.BugReportSnapshot
import java.util.ArrayDeque
import java.util.concurrent.CancellationException

/**
 * Singleton, so the screen names, breadcrumb dedupe state and non-fatal throttle history are
 * shared by the whole process.
 */
object CrashContextReporter {
    /**
     * Cap applied by safeCrashValue to every sanitized key value and log fragment.
     */
    private const val MAX_VALUE_LENGTH = 120
    /**
     * A non-fatal with the same fingerprint as one sent less than 60 seconds ago is suppressed.
     */
    private const val NON_FATAL_DEDUPE_WINDOW_MILLIS = 60_000L
    /**
     * Together with the cap below, at most 12 non-fatals are sent within any 10-minute span; a
     * 13th inside that span is suppressed.
     */
    private const val NON_FATAL_ROLLING_WINDOW_MILLIS = 10 * 60_000L
    private const val NON_FATAL_MAX_PER_WINDOW = 12
    /**
     * Guards currentScreen/previousScreen, the breadcrumb dedupe pair and both non-fatal
     * collections against concurrent callers.
     */
    private val lock = Any()
    /**
     * Send times of non-fatals actually recorded, oldest first, so pruning only removes from the
     * front.
     */
    private val nonFatalHistory = ArrayDeque<Long>()
    /**
     * Last send time per fingerprint, used for the 60-second dedupe check.
     */
    private val lastNonFatalByFingerprint = mutableMapOf<String, Long>()

    @Volatile private var initialized = false
    @Volatile private var currentScreen: String = "unknown"
    @Volatile private var previousScreen: String = "unknown"
    /**
     * Key and time of the last logged breadcrumb; an identical key inside 10 seconds is dropped.
     */
    @Volatile private var lastBreadcrumbKey: String = ""
    @Volatile private var lastBreadcrumbAtMillis: Long = 0L

    /**
     * Exact command strings matched, after trimming, by handleGuardedDiagnosticCommand.
     */
    private const val TEST_NON_FATAL_COMMAND = "CRASHLYTICS_TEST_NONFATAL_39A"
    private const val LEGACY_TEST_NON_FATAL_COMMAND = "CRASHLYTICS_TEST_NONFATAL_38F3"
    private const val TEST_CRASH_COMMAND = "CRASHLYTICS_TEST_CRASH_39A"
    private const val LEGACY_TEST_CRASH_COMMAND = "CRASHLYTICS_TEST_CRASH_38F3"

    /**
     * Failures are not rethrown; the error class and up to 120 characters of its message go to
     * AndroidFirestoreUsageLogger.info instead.
     */
    fun init(context: Context) {
        runCatching {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setCrashlyticsCollectionEnabled(true)
            crashlytics.setCustomKey("appPhase", "45D.1A")
            crashlytics.setCustomKey("versionCode", 4514)
            crashlytics.setCustomKey("versionName", "Beta Phase 45D.1A")
            crashlytics.setCustomKey("buildType", "beta")
            crashlytics.setCustomKey("packageName", context.packageName)
            crashlytics.setCustomKey("currentScreen", currentScreen)
            crashlytics.setCustomKey("previousScreen", previousScreen)
            crashlytics.setCustomKey("sessionState", "startup")
            crashlytics.setCustomKey("foregroundState", "foreground")
            crashlytics.setCustomKey("nonFatalThrottleState", "ready")
            crashlytics.setCustomKey("testCrashGuard", "armed_by_phrase_only")
            // Writes default values up front so every report has the full set of keys, even before
            // any snapshot or feature setter runs.
            resetGameKeys(crashlytics)
            resetConnectionKeys(crashlytics)
            resetLocationKeys(crashlytics)
            resetFeatureFlowKeys(crashlytics)
            crashlytics.log("crash_context:init phase=45D.1A")
            // Reached only when every call above completed without throwing.
            initialized = true
        }.onFailure { error ->
            AndroidFirestoreUsageLogger.info(
                "crashlytics_init_failed",
                "error=${error.javaClass.simpleName}:${error.message.orEmpty().take(120)}"
            )
        }
    }

    /**
     * The uid is cut to 96 characters, and signedIn is true only for a non-blank uid; failures are
     * ignored silently.
     */
    fun setUserId(uid: String) {
        runCatching {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setUserId(uid.take(96))
            crashlytics.setCustomKey("signedIn", uid.isNotBlank())
        }
    }

    fun setCurrentScreen(screen: String) {
        val safeScreen = safeCrashValue(screen, fallback = "unknown")
        synchronized(lock) {
            // Returning on an unchanged screen keeps previousScreen pointing at the last distinct
            // screen; going A, B, B leaves previousScreen as A.
            if (safeScreen == currentScreen) return
            previousScreen = currentScreen
            currentScreen = safeScreen
        }
        // Keys are written after the lock is released, reading the fields as they are now.
        runCatching {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setCustomKey("previousScreen", previousScreen)
            crashlytics.setCustomKey("currentScreen", currentScreen)
            crashlytics.log("screen:$currentScreen")
        }
    }

    /**
     * Copies a bug-report snapshot into keys. Map values are untyped, so each passes through an
     * asCrash helper with its own default. The internal currentScreen and previousScreen fields
     * are not touched here.
     */
    fun updateFromBugReportSnapshot(snapshot: BugReportSnapshot, packageName: String) {
        runCatching {
            val crashlytics = FirebaseCrashlytics.getInstance()
            val gameContext = snapshot.gameMap()
            val connectionContext = snapshot.connectionMap()
            val locationContext = snapshot.locationMap()
            crashlytics.setCustomKey("appPhase", "45D.1A")
            crashlytics.setCustomKey("versionCode", 4514)
            crashlytics.setCustomKey("versionName", "Beta Phase 45D.1A")
            crashlytics.setCustomKey("packageName", packageName)
            crashlytics.setCustomKey("currentScreen", safeCrashValue(snapshot.currentScreen, "unknown"))
            // A missing gameState becomes an empty string, which sessionStateFromGame maps to
            // "signed_in".
            crashlytics.setCustomKey("sessionState", sessionStateFromGame(gameContext["gameState"].asCrashString()))
            crashlytics.setCustomKey("gameMode", gameContext["gameMode"].asCrashString("none"))
            crashlytics.setCustomKey("gameState", gameContext["gameState"].asCrashString("none"))
            crashlytics.setCustomKey("hostType", gameContext["hostType"].asCrashString("unknown"))
            // Falls back to snapshot.playerRole when the game map has no playerRole entry.
            crashlytics.setCustomKey("playerRole", gameContext["playerRole"].asCrashString(snapshot.playerRole))
            crashlytics.setCustomKey("lobbyGeneration", gameContext["lobbyGeneration"].asCrashLong(0L))
            crashlytics.setCustomKey("playerCountBucket", playerCountBucket(gameContext["playerCount"].asCrashInt()))
            crashlytics.setCustomKey("roundElapsedBucket", roundElapsedBucket(gameContext["roundElapsedSeconds"].asCrashInt()))
            crashlytics.setCustomKey("signalRState", connectionContext["signalRState"].asCrashString("unknown"))
            crashlytics.setCustomKey("signalRReconnectBucket", reconnectBucket(connectionContext["signalRReconnectCount"].asCrashInt()))
            crashlytics.setCustomKey("lastRelayErrorKind", relayErrorKind(connectionContext["lastKnownRelayError"].asCrashString("")))
            crashlytics.setCustomKey("networkType", connectionContext["networkType"].asCrashString("unknown"))
            crashlytics.setCustomKey("locationFreshness", locationContext["locationFreshness"].asCrashString("unknown"))
            crashlytics.setCustomKey("locationAccuracyBucket", locationContext["accuracyBucket"].asCrashString("unknown"))
            crashlytics.setCustomKey("insidePlayZone", locationContext["insidePlayZone"].asCrashBoolean(false))
            // Permission state is inferred from the freshness string, not read from a separate
            // field.
            crashlytics.setCustomKey("gpsPermissionState", gpsPermissionState(locationContext["locationFreshness"].asCrashString("unknown")))
        }
    }

    /**
     * Resets only the game keys; connection, location and feature keys keep their last values.
     */
    fun resetGameContext() {
        runCatching { resetGameKeys(FirebaseCrashlytics.getInstance()) }
    }

    /**
     * Feature setters store the sanitized state; a blank state becomes "unknown", not the "idle"
     * default set by init.
     */
    fun setBugReportFlowState(state: String) {
        setFeatureKey("bugReportFlowState", state)
    }

    fun setScreenshotAttachState(state: String) {
        setFeatureKey("screenshotAttachState", state)
    }

    fun setDebugLogAttachState(state: String) {
        setFeatureKey("debugLogAttachState", state)
    }

    fun setAchievementClaimState(state: String) {
        setFeatureKey("achievementClaimState", state)
    }

    fun setQrScanState(state: String) {
        setFeatureKey("qrScanState", state)
    }

    /**
     * A blank screen falls back to the current screen name. The dedupe key joins name, screen and
     * details, so logging "scan|Map|ok" twice within 10 seconds logs it once.
     */
    fun breadcrumb(name: String, screen: String = "", details: String = "") {
        val safeName = safeCrashValue(name, fallback = "event")
        val safeScreen = safeCrashValue(screen, fallback = currentScreen)
        val safeDetails = safeCrashValue(details, fallback = "")
        val key = "$safeName|$safeScreen|$safeDetails"
        val now = System.currentTimeMillis()
        synchronized(lock) {
            if (key == lastBreadcrumbKey && now - lastBreadcrumbAtMillis < 10_000L) return
            lastBreadcrumbKey = key
            lastBreadcrumbAtMillis = now
        }
        runCatching {
            // Details are cut to 80 characters and the whole line to 200.
            val message = buildString {
                append(safeName)
                if (safeScreen.isNotBlank()) {
                    append(" screen=")
                    append(safeScreen)
                }
                if (safeDetails.isNotBlank()) {
                    append(" details=")
                    append(safeDetails.take(80))
                }
            }
            FirebaseCrashlytics.getInstance().log(message.take(200))
        }
    }

    fun recordNonFatal(reason: String, throwable: Throwable, extra: String = "") {
        // Cancellations are not reported as exceptions; only a breadcrumb with the reason as
        // details is logged.
        if (throwable is CancellationException) {
            breadcrumb("nonfatal_skipped_cancellation", currentScreen, reason)
            return
        }

        val safeReason = safeCrashValue(reason, fallback = "unspecified")
        val safeExtra = sanitizeNonFatalExtra(extra)
        // Dedupe keys on this fingerprint rather than the throwable instance, so repeats of the
        // same failure collapse.
        val fingerprint = nonFatalFingerprint(safeReason, throwable, safeExtra)
        val now = System.currentTimeMillis()
        var suppressReason = ""
        synchronized(lock) {
            // Pruning first makes the size check below count only sends from the last 10 minutes.
            pruneNonFatalHistory(now)
            val lastAt = lastNonFatalByFingerprint[fingerprint] ?: 0L
            when {
                // Dedupe is checked before the rolling cap. Same fingerprint at 0 s and 30 s
                // suppresses the second; at 61 s it is sent if under the cap. Suppressed calls do
                // not update timestamps, so the window runs from the last sent one.
                lastAt > 0L && now - lastAt < NON_FATAL_DEDUPE_WINDOW_MILLIS ->
                    suppressReason = "dedupe_window"
                nonFatalHistory.size >= NON_FATAL_MAX_PER_WINDOW ->
                    suppressReason = "rolling_window_limit"
                else -> {
                    lastNonFatalByFingerprint[fingerprint] = now
                    nonFatalHistory.addLast(now)
                }
            }
        }

        // A suppressed call only updates the throttle keys and writes a log line; no exception is
        // recorded.
        if (suppressReason.isNotBlank()) {
            runCatching {
                val crashlytics = FirebaseCrashlytics.getInstance()
                crashlytics.setCustomKey("nonFatalThrottleState", suppressReason)
                crashlytics.setCustomKey("lastSuppressedNonFatalReason", safeReason)
                crashlytics.log("nonfatal_suppressed:$safeReason reason=$suppressReason")
            }
            return
        }

        // Keys are set before recordException so the report is sent with this reason, class and
        // message kind.
        runCatching {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setCustomKey("nonFatalThrottleState", "sent")
            crashlytics.setCustomKey("lastNonFatalReason", safeReason)
            crashlytics.setCustomKey("lastNonFatalClass", safeCrashValue(throwable.javaClass.simpleName, fallback = "Throwable"))
            crashlytics.setCustomKey("lastNonFatalMessageKind", messageKind(throwable.message.orEmpty()))
            if (safeExtra.isNotBlank()) {
                crashlytics.setCustomKey("lastNonFatalExtra", safeExtra)
            }
            crashlytics.log("nonfatal:$safeReason")
            crashlytics.recordException(throwable)
        }
    }

    /**
     * Returns a user-facing message for the non-fatal command, throws for the crash command, and
     * returns null for any other text so the caller can treat it as ordinary input.
     */
    fun handleGuardedDiagnosticCommand(command: String, screen: String = currentScreen): String? {
        return when (command.trim()) {
            TEST_NON_FATAL_COMMAND, LEGACY_TEST_NON_FATAL_COMMAND -> {
                breadcrumb("crashlytics_test_nonfatal_requested", screen, "45D.1A")
                recordNonFatal(
                    reason = "guarded_test_nonfatal",
                    throwable = IllegalStateException("Guarded Crashlytics test non-fatal for 45D.1A"),
                    extra = "screen=${safeCrashValue(screen, "unknown")};phase=45D.1A"
                )
                "Crashlytics test non-fatal sent. No bug report was created."
            }
            TEST_CRASH_COMMAND, LEGACY_TEST_CRASH_COMMAND -> {
                runCatching {
                    val crashlytics = FirebaseCrashlytics.getInstance()
                    crashlytics.setCustomKey("testCrashGuard", "triggered")
                    crashlytics.setCustomKey("testCrashPhase", "45D.1A")
                    crashlytics.setCustomKey("testCrashScreen", safeCrashValue(screen, "unknown"))
                    crashlytics.log("crashlytics_test_crash_requested phase=45D.1A screen=${safeCrashValue(screen, "unknown")}")
                }
                // Thrown after the keys and log line are set, so the resulting crash report
                // carries them; it propagates out of this method to the caller.
                throw IllegalStateException("Guarded Crashlytics test crash for 45D.1A")
            }
            else -> null
        }
    }

    private fun setFeatureKey(key: String, value: String) {
        runCatching { FirebaseCrashlytics.getInstance().setCustomKey(key, safeCrashValue(value, "unknown")) }
    }

    /**
     * Defaults for the game group, used by init and resetGameContext.
     */
    private fun resetGameKeys(crashlytics: FirebaseCrashlytics) {
        crashlytics.setCustomKey("gameMode", "none")
        crashlytics.setCustomKey("gameState", "none")
        crashlytics.setCustomKey("hostType", "none")
        crashlytics.setCustomKey("playerRole", "none")
        crashlytics.setCustomKey("lobbyGeneration", 0L)
        crashlytics.setCustomKey("playerCountBucket", "unknown")
        crashlytics.setCustomKey("roundElapsedBucket", "unknown")
    }

    private fun resetConnectionKeys(crashlytics: FirebaseCrashlytics) {
        crashlytics.setCustomKey("signalRState", "unknown")
        crashlytics.setCustomKey("signalRReconnectBucket", "unknown")
        crashlytics.setCustomKey("lastRelayErrorKind", "none")
        crashlytics.setCustomKey("networkType", "unknown")
    }

    private fun resetLocationKeys(crashlytics: FirebaseCrashlytics) {
        crashlytics.setCustomKey("locationFreshness", "unknown")
        crashlytics.setCustomKey("locationAccuracyBucket", "unknown")
        crashlytics.setCustomKey("insidePlayZone", false)
        crashlytics.setCustomKey("gpsPermissionState", "unknown")
    }

    private fun resetFeatureFlowKeys(crashlytics: FirebaseCrashlytics) {
        crashlytics.setCustomKey("bugReportFlowState", "idle")
        crashlytics.setCustomKey("screenshotAttachState", "idle")
        crashlytics.setCustomKey("debugLogAttachState", "idle")
        crashlytics.setCustomKey("achievementClaimState", "idle")
        crashlytics.setCustomKey("qrScanState", "idle")
    }

    /**
     * The first match wins in this order, so "post_lobby" becomes "lobby" even though it contains
     * "post". Other non-blank values pass through lowercased; blank or "none" becomes "signed_in".
     */
    private fun sessionStateFromGame(gameState: String): String = when {
        gameState.lowercase().contains("active") || gameState.lowercase().contains("running") || gameState.lowercase().contains("playing") -> "active_game"
        gameState.lowercase().contains("pause") -> "paused"
        gameState.lowercase().contains("ready") || gameState.lowercase().contains("lobby") -> "lobby"
        gameState.lowercase().contains("post") || gameState.lowercase().contains("finish") || gameState.lowercase().contains("ended") -> "postgame"
        gameState.isNotBlank() && gameState != "none" -> safeCrashValue(gameState.lowercase(), fallback = "unknown")
        else -> "signed_in"
    }

    /**
     * Upper bounds are inclusive: 5 players gives "5-8", 16 gives "9-16", and zero or negative
     * gives "unknown".
     */
    private fun playerCountBucket(count: Int): String = when {
        count <= 0 -> "unknown"
        count <= 2 -> "1-2"
        count <= 4 -> "3-4"
        count <= 8 -> "5-8"
        count <= 16 -> "9-16"
        else -> "17+"
    }

    /**
     * Upper bounds are exclusive: 59 seconds gives "0-1m", 60 gives "1-5m", and 1800 gives "30m+".
     */
    private fun roundElapsedBucket(seconds: Int): String = when {
        seconds <= 0 -> "unknown"
        seconds < 60 -> "0-1m"
        seconds < 5 * 60 -> "1-5m"
        seconds < 10 * 60 -> "5-10m"
        seconds < 15 * 60 -> "10-15m"
        seconds < 30 * 60 -> "15-30m"
        else -> "30m+"
    }

    /**
     * Zero or negative counts give "0"; 3 gives "3-5".
     */
    private fun reconnectBucket(count: Int): String = when {
        count <= 0 -> "0"
        count <= 2 -> "1-2"
        count <= 5 -> "3-5"
        count <= 10 -> "6-10"
        else -> "11+"
    }

    /**
     * Classifies by substring with timeout checked first, so "HTTP 403 Forbidden" becomes
     * "permission". Unmatched messages keep their first 40 lowercased characters.
     */
    private fun relayErrorKind(message: String): String {
        val lower = message.lowercase()
        return when {
            lower.isBlank() -> "none"
            lower.contains("timeout") || lower.contains("timed out") -> "timeout"
            lower.contains("permission") || lower.contains("401") || lower.contains("403") -> "permission"
            lower.contains("network") || lower.contains("unreachable") || lower.contains("resolve") -> "network"
            lower.contains("cancel") -> "cancelled"
            else -> safeCrashValue(lower.take(40), fallback = "other")
        }
    }

    /**
     * Matching is exact and case-sensitive; any other freshness value gives "unknown".
     */
    private fun gpsPermissionState(freshness: String): String = when (freshness) {
        "permissionDenied" -> "denied"
        "fresh", "stale", "missing" -> "granted"
        else -> "unknown"
    }

    /**
     * Both collections use the same 10-minute cutoff; fingerprint entries that old are already far
     * outside the 60-second dedupe window.
     */
    private fun pruneNonFatalHistory(now: Long) {
        val cutoff = now - NON_FATAL_ROLLING_WINDOW_MILLIS
        while (nonFatalHistory.isNotEmpty() && nonFatalHistory.first() < cutoff) {
            nonFatalHistory.removeFirst()
        }
        lastNonFatalByFingerprint.entries.removeIf { it.value < cutoff }
    }

    /**
     * Uses the message kind instead of the full message, so messages that classify alike share a
     * fingerprint; unclassified messages add up to their first 60 characters. Only the first 40
     * characters of extra count.
     */
    private fun nonFatalFingerprint(reason: String, throwable: Throwable, extra: String): String {
        val kind = messageKind(throwable.message.orEmpty())
        return listOf(
            safeCrashValue(reason, fallback = "unspecified"),
            throwable.javaClass.name.take(80),
            kind,
            extra.take(40)
        ).joinToString("|")
    }

    /**
     * Case-insensitively masks values after the listed key names and replaces decimals with four
     * or more fraction digits, so "auth=abc123 x=12.34567" becomes "auth=[redacted] x=[number]".
     * The result is single-line and at most 120 characters.
     */
    private fun sanitizeNonFatalExtra(value: String): String {
        if (value.isBlank()) return ""
        return value
            .replace(Regex("(?i)(token|idToken|auth|password|secret|apiKey)=\\S+"), "$1=[redacted]")
            .replace(Regex("-?\\d{1,3}\\.\\d{4,}"), "[number]")
            .replace('\n', ' ')
            .replace('\r', ' ')
            .trim()
            .take(120)
    }

    /**
     * Permission is checked before timeout here, unlike relayErrorKind, so "timeout 403" gives
     * "permission" here but "timeout" there.
     */
    private fun messageKind(message: String): String {
        val lower = message.lowercase()
        return when {
            lower.isBlank() -> "empty"
            lower.contains("permission") || lower.contains("403") || lower.contains("401") -> "permission"
            lower.contains("timeout") || lower.contains("timed out") || lower.contains("retry-limit") -> "timeout"
            lower.contains("network") || lower.contains("unavailable") || lower.contains("unable to resolve") -> "network"
            lower.contains("not found") || lower.contains("404") -> "not_found"
            lower.contains("cancel") -> "cancelled"
            lower.contains("quota") || lower.contains("resource-exhausted") -> "quota"
            else -> safeCrashValue(lower.take(60), fallback = "other")
        }
    }

    /**
     * Null gives the default; other types are stringified. Blank results also fall back to the
     * default through safeCrashValue.
     */
    private fun Any?.asCrashString(default: String = ""): String = when (this) {
        null -> default
        is String -> safeCrashValue(this, fallback = default)
        else -> safeCrashValue(toString(), fallback = default)
    }

    /**
     * Fractional numbers are truncated toward zero and Long values are narrowed to Int; unparsable
     * strings such as "12.5" and all other types give 0.
     */
    private fun Any?.asCrashInt(): Int = when (this) {
        is Int -> this
        is Long -> toInt()
        is Double -> toInt()
        is Float -> toInt()
        is Number -> toInt()
        is String -> toIntOrNull() ?: 0
        else -> 0
    }

    /**
     * Same conversions as asCrashInt but widening to Long, with the caller's default for
     * unparsable strings and other types.
     */
    private fun Any?.asCrashLong(default: Long): Long = when (this) {
        is Long -> this
        is Int -> toLong()
        is Double -> toLong()
        is Float -> toLong()
        is Number -> toLong()
        is String -> toLongOrNull() ?: default
        else -> default
    }

    /**
     * Any string other than "true" in any case gives false, not the default; only non-string,
     * non-boolean values use the default.
     */
    private fun Any?.asCrashBoolean(default: Boolean): Boolean = when (this) {
        is Boolean -> this
        is String -> equals("true", ignoreCase = true)
        else -> default
    }

    /**
     * Line breaks become spaces, the text is trimmed and then cut to 120 characters, so a value is
     * always one line.
     */
    private fun safeCrashValue(value: String, fallback: String): String {
        val sanitized = value
            .replace('\n', ' ')
            .replace('\r', ' ')
            .trim()
            .take(MAX_VALUE_LENGTH)
        // A value that is empty or only whitespace, such as "\n ", returns the fallback.
        return sanitized.ifBlank { fallback }
    }
}
