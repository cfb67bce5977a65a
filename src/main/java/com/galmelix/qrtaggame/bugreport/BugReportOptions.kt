/*
 * Fixed lists of allowed category and severity labels; normalizeBugReportOption maps user input
 * onto these exact spellings.
 */
package com.galmelix.qrtaggame.bugreport

internal object BugReportOptions {
    val categories: List<String> = listOf(
        "Gameplay",
        "Connection / SignalR",
        "GPS / Radar",
        "QR / Scan",
        "Host / Lobby",
        "UI / Display",
        "Audio / Haptics",
        "Account / Profile",
        "Achievements / Stats",
        "Map / Play Zone",
        "Zombie Tag",
        "Zombie Extraction",
        "Ghost Hunt",
        "Capture the Flag",
        "Team Elimination",
        "Other",
    )

    val severities: List<String> = listOf(
        "Annoying",
        "Broke Something",
        "Could Not Continue",
        "Crash / Freeze",
        "Exploit / Balance Problem",
    )
}
