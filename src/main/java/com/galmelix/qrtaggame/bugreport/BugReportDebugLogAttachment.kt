/*
 * Builds a compact plain-text bug report from a BugReportSnapshot and the user's form answers, and
 * returns it as a BugReportDebugLogDraft. buildBugReportDebugLogDraft writes "## title" sections
 * of "key: value" lines through writeSection and writeLine. Every value passes through
 * safeLogValue, which flattens newlines, redacts credential-looking pairs and caps length.
 * Timestamps go through isoUtc. The finished text is cut to 420 lines and then, if still too
 * large, to a UTF-8 byte budget with a trailing clip notice.
 */
package com.galmelix.qrtaggame.bugreport

import android.content.Context
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Hard cap on the UTF-8 size of the final log; the clipping step encodes only up to this minus 96
 * bytes.
 */
private const val BUG_REPORT_DEBUG_LOG_MAX_BYTES = 64000

internal fun buildBugReportDebugLogDraft(
    context: Context,
    category: String,
    severity: String,
    description: String,
    includeDebugInfo: Boolean,
    snapshot: BugReportSnapshot,
): BugReportDebugLogDraft {
    val packageName = context.packageName
    val app = snapshot.appMap(packageName)
    val game = snapshot.gameMap()
    val connection = snapshot.connectionMap()
    val location = snapshot.locationMap()
    // Events are attached only when the user opts in; takeLast keeps the newest 50 in their
    // original order.
    val events = if (includeDebugInfo) snapshot.recentEvents.takeLast(50) else emptyList()
    val builder = StringBuilder()
    builder.writeSection("Oops, You're Dead bug report compact debug log")
    builder.writeLine("generatedAtUtc", System.currentTimeMillis().isoUtc())
    builder.writeLine("appPhase", "45D.1A")
    // Unrecognised categories fall back to "Other" and unrecognised severities to "Annoying", so
    // the report always carries a value from BugReportOptions.
    builder.writeLine("category", normalizeBugReportOption(category, BugReportOptions.categories, "Other"))
    builder.writeLine("severity", normalizeBugReportOption(severity, BugReportOptions.severities, "Annoying"))
    builder.writeLine("description", sanitizeBugReportDescription(description))
    builder.writeLine("includeRecentDebugInfo", includeDebugInfo)
    builder.writeSection("App")
    // Keys are written in this fixed order; a null lookup is written as the dash placeholder by
    // safeLogValue.
    listOf("platform", "appVersionName", "versionCode", "appPhase", "buildType", "packageName", "currentScreen").forEach { key ->
        builder.writeLine(key, app[key])
    }
    builder.writeSection("Player and game")
    listOf(
        "gameId", "joinCode", "gameMode", "gameState", "hostType", "hostPhase", "serverPhase", "relayPhase",
        "playerId", "playerRole", "teamId", "lobbyGeneration", "playerCount", "roundElapsedSeconds",
        "allowProximityTagging", "objectivesCount", "locationsCount",
    ).forEach { key -> builder.writeLine(key, game[key]) }
    builder.writeSection("Connection")
    // Sorting the keys keeps the section order stable whatever iteration order the map has.
    connection.keys.sorted().forEach { key -> builder.writeLine(key, connection[key]) }
    builder.writeSection("Location summary")
    builder.writeLine("privacy", "Exact GPS coordinates are intentionally omitted.")
    location.keys.sorted().forEach { key -> builder.writeLine(key, location[key]) }
    builder.writeSection("Recent events")
    builder.writeLine("eventCount", events.size)
    if (events.isEmpty()) {
        // "none" means the user opted in but nothing was recorded; "not included" means the user
        // opted out.
        builder.writeLine("events", if (includeDebugInfo) "none" else "not included")
    } else {
        // Produces lines such as "1. 2024-01-01T00:00:00.000Z | scanQr | screen=Game |
        // details=...", numbered from 1 and oldest first.
        events.forEachIndexed { index, event ->
            builder.append(index + 1)
                .append(". ")
                .append(event.clientAtMillis.isoUtc())
                .append(" | ")
                .append(event.name.sanitizeLogToken(80))
            if (event.screen.isNotBlank()) builder.append(" | screen=").append(event.screen.sanitizeLogToken(80))
            if (event.details.isNotBlank()) builder.append(" | details=").append(event.details.safeLogValue(maxLength = 200))
            builder.append('\n')
        }
    }
    builder.writeSection("Budget and privacy")
    builder.writeLine("storageAttachment", "Manual compact text log only. No background upload.")
    builder.writeLine("forbiddenData", "No raw auth tokens, no service account data, no full logcat, no exact GPS coordinates.")

    val raw = builder.toString()
    // Keeps at most 420 lines, trims surrounding whitespace, and ends with exactly one newline.
    val allLines = raw.lineSequence().take(420).joinToString("\n").trim() + "\n"
    var bytes = allLines.toByteArray(StandardCharsets.UTF_8)
    if (bytes.size > BUG_REPORT_DEBUG_LOG_MAX_BYTES) {
        // The cut keeps 96 bytes free for the clip notice, so the notice is always the last
        // line of the clipped log.
        val input = CharBuffer.wrap(allLines)
        // The encoder stops when the smaller buffer is full, without splitting a character.
        // input.position() then counts the chars that fit, so the substring ends on a whole
        // character.
        StandardCharsets.UTF_8.newEncoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
            .encode(input, ByteBuffer.allocate(BUG_REPORT_DEBUG_LOG_MAX_BYTES - 96), true)
        val clipped = allLines.substring(0, input.position()) + "\n[debug log clipped to 64 KB]\n"
        bytes = clipped.toByteArray(StandardCharsets.UTF_8)
    }
    // The line count is taken from the text before any clipping.
    return BugReportDebugLogDraft(bytes = bytes, lineCount = allLines.lineSequence().count())
}

private fun StringBuilder.writeSection(title: String) {
    // A blank line separates sections; the first section gets none.
    if (isNotEmpty()) appendLine()
    appendLine("## $title")
}

private fun StringBuilder.writeLine(key: String, value: Any?) {
    // Keys are trimmed and capped at 44 chars; values use the default 500-char cap.
    append(key.sanitizeLogToken(44))
    append(": ")
    appendLine(value.safeLogValue())
}

/**
 * null becomes a dash. Every other value, including numbers and booleans, is written with
 * toString.
 */
private fun Any?.safeLogValue(maxLength: Int = 500): String {
    val raw = when (this) {
        null -> "—"
        is Boolean -> toString()
        is Number -> toString()
        else -> toString()
    }
    // Credential-looking key=value pairs are redacted before the value is written.
    return raw
        .replace('\r', ' ')
        .replace('\n', ' ')
        .replace(Regex("""(?i)(token|authorization|bearer|password|secret|apikey|api_key)=\S+""")) { match ->
            "${match.groupValues[1]}=[redacted]"
        }
        .take(maxLength)
}

/**
 * Unlike safeLogValue, this trims and does no redaction; it is used for keys, event names and
 * screens.
 */
private fun String.sanitizeLogToken(maxLength: Int): String = replace('\r', ' ')
    .replace('\n', ' ')
    .trim()
    .take(maxLength)

private fun Long.isoUtc(): String {
    // Zero or negative millis are treated as missing and print a dash.
    if (this <= 0L) return "—"
    // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    format.timeZone = TimeZone.getTimeZone("UTC")
    return format.format(Date(this))
}
