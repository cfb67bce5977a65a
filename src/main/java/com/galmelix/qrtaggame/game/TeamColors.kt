/*
 * Picks a team's display color: an explicit hex wins, then the snapshot's hex keyed by lowercased
 * team id, then a theme color chosen from known id aliases. Every hex passes through
 * normalization, so a malformed value is treated as absent and falls through to the next source.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.ui.graphics.Color
import com.galmelix.qrtaggame.ui.gametheme.GameTheme

fun GameSnapshot.teamColorMap(): Map<String, String> {
    // Keys are lowercased to match the lookup in teamColor; if two teams share an id, associate
    // keeps the last one.
    return teams
        .filter { it.teamId.isNotBlank() && it.colorHex.isNotBlank() }
        .associate { it.teamId.lowercase() to it.colorHex }
}

fun normalizeTeamColorHex(value: String?): String {
    val clean = value.orEmpty().trim().removePrefix("#")
    // For example, " #ff8800 " becomes "#FF8800", while "abc" or "12345G" yields an empty string.
    if (clean.length != 6 || clean.any { !it.isDigit() && it.lowercaseChar() !in 'a'..'f' }) return ""
    return "#${clean.uppercase()}"
}

fun colorFromTeamHex(colorHex: String?, fallback: Color): Color {
    val clean = normalizeTeamColorHex(colorHex)
    if (clean.isBlank()) return fallback
    return try {
        // The six digits hold only RGB, so full alpha is ORed in: "#FF8800" becomes 0xFFFF8800.
        Color(0xFF000000 or clean.removePrefix("#").toLong(16))
    } catch (_: Exception) {
        fallback
    }
}

fun defaultTeamColor(gameTheme: GameTheme, teamId: String): Color = when (teamId.lowercase()) {
    "team_red", "team_1", "1", "red", "team1", "redteam" -> gameTheme.hostile
    "team_yellow", "yellow", "yellowteam" -> gameTheme.warningColor
    "team_green", "green", "greenteam" -> gameTheme.safe
    "team_2", "2", "blueteam", "team_blue", "blue", "team2" -> gameTheme.info
    "", "lobby" -> gameTheme.mutedTextColor
    else -> gameTheme.textColor
}

fun teamColor(gameTheme: GameTheme, teamId: String, explicitColorHex: String = "", teamColors: Map<String, String> = emptyMap()): Color {
    val hex = normalizeTeamColorHex(explicitColorHex).ifBlank { normalizeTeamColorHex(teamColors[teamId.lowercase()]) }
    return colorFromTeamHex(hex, defaultTeamColor(gameTheme, teamId))
}
