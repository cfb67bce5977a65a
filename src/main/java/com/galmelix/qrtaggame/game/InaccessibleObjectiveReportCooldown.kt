/*
 * Turns a game length into a cooldown for reporting an inaccessible objective, and formats that
 * cooldown and the time left as text. Every function derives from the millisecond value, so
 * changing the tiers changes all the text.
 */
package com.galmelix.qrtaggame.game

private const val INACCESSIBLE_REPORT_MIN_COOLDOWN_MINUTES = 3L

private const val INACCESSIBLE_REPORT_MID_COOLDOWN_MINUTES = 4L

private const val INACCESSIBLE_REPORT_MAX_COOLDOWN_MINUTES = 5L

fun inaccessibleObjectiveReportCooldownMillis(
    gameDurationMinutes: Long,
): Long {
    // Shorter games get a shorter report cooldown.
    val durationMinutes = gameDurationMinutes.coerceIn(1L, 240L)
    // Games of up to 15 minutes get 3 minutes and games of up to 30 get 4; longer games get 5. For
    // example, a 20-minute game gives 4 minutes, which is 240000 ms.
    val cooldownMinutes =
        when {
            durationMinutes <= 15L -> INACCESSIBLE_REPORT_MIN_COOLDOWN_MINUTES
            durationMinutes <= 30L -> INACCESSIBLE_REPORT_MID_COOLDOWN_MINUTES
            else -> INACCESSIBLE_REPORT_MAX_COOLDOWN_MINUTES
        }
    return cooldownMinutes * 60L * 1000L
}

fun inaccessibleObjectiveReportCooldownSeconds(
    gameDurationMinutes: Long,
): Int {
    return (inaccessibleObjectiveReportCooldownMillis(gameDurationMinutes) / 1000L).toInt()
}

fun inaccessibleObjectiveReportCooldownRemainingText(
    remainingMillis: Long,
): String {
    // Rounds up, so any remaining time shows as at least one second.
    val remainingSeconds = ((remainingMillis.coerceAtLeast(0L) + 999L) / 1000L).coerceAtLeast(1L)
    // At a minute or more, whole minutes are rounded up, so 61 s shows as "2 min" and 60 s as "1
    // min".
    return if (remainingSeconds >= 60L) {
        "${((remainingSeconds + 59L) / 60L).coerceAtLeast(1L)} min"
    } else {
        "${remainingSeconds}s"
    }
}

fun inaccessibleObjectiveReportCooldownDurationText(
    gameDurationMinutes: Long,
): String {
    // Cooldowns are whole minutes, so this division is exact; a 30-minute game gives "4 minutes".
    val minutes = (inaccessibleObjectiveReportCooldownMillis(gameDurationMinutes) / 60_000L).coerceAtLeast(1L)
    return if (minutes == 1L) "1 minute" else "$minutes minutes"
}

fun inaccessibleObjectiveReportCooldownRemainingClockText(
    remainingMillis: Long,
): String {
    // Rounds up to whole seconds, so zero or negative time gives "0s", and 61500 ms becomes 62 s,
    // shown as "1:02".
    val totalSeconds = ((remainingMillis.coerceAtLeast(0L) + 999L) / 1000L).coerceAtLeast(0L)
    val minutes = totalSeconds / 60L
    val seconds = totalSeconds % 60L
    return if (minutes > 0L) {
        "$minutes:${seconds.toString().padStart(2, '0')}"
    } else {
        "${seconds}s"
    }
}
