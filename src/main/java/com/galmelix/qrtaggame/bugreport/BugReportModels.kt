/*
 * Helpers that turn raw values into coarse labels or bounded single-line strings for bug reports.
 */
package com.galmelix.qrtaggame.bugreport

import com.galmelix.qrtaggame.game.PlayZoneBoundaryState

/**
 * Upper bounds are inclusive: 5.0 gives "2-5m" and 5.1 gives "5-10m". Null or negative accuracy
 * gives "unknown".
 */
internal fun Double?.accuracyBucket(): String =
    when {
        this == null -> "unknown"
        this < 0.0 -> "unknown"
        this <= 2.0 -> "0-2m"
        this <= 5.0 -> "2-5m"
        this <= 10.0 -> "5-10m"
        this <= 25.0 -> "10-25m"
        this <= 50.0 -> "25-50m"
        else -> "50m+"
    }

/**
 * Same inclusive scheme; for example, 15 gives "5-15s", 16 gives "15-30s", and negatives give
 * "unknown".
 */
internal fun Int.secondsBucket(): String =
    when {
        this < 0 -> "unknown"
        this <= 5 -> "0-5s"
        this <= 15 -> "5-15s"
        this <= 30 -> "15-30s"
        this <= 60 -> "30-60s"
        else -> "60s+"
    }

internal fun PlayZoneBoundaryState.label(): String =
    when (this) {
        is PlayZoneBoundaryState.Safe -> "safe"
        is PlayZoneBoundaryState.NearBorder -> "nearBorder"
        is PlayZoneBoundaryState.Outside -> "outside"
        is PlayZoneBoundaryState.Unknown -> "unknown"
    }

/**
 * Flattens line breaks so the description stays on one "description:" line, and caps it at 2000
 * chars.
 */
internal fun sanitizeBugReportDescription(value: String): String =
    value.replace('\n', ' ')
        .replace('\r', ' ')
        .trim()
        .take(2000)

internal fun normalizeBugReportOption(value: String, allowed: List<String>, fallback: String): String {
    val clean = value.trim()
    // A case-insensitive match returns the canonical spelling, so " gameplay" becomes "Gameplay";
    // anything else returns the fallback.
    return allowed.firstOrNull { it.equals(clean, ignoreCase = true) } ?: fallback
}
