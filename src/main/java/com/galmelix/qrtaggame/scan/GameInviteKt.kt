/*
 * Turns a scanned string into a GameInvite, or null when it is not a usable invite. The public
 * function filters by scheme, and the private helper checks the join marker and reads the query
 * fields.
 */
@file:JvmName("GameInviteKt")

package com.galmelix.qrtaggame.scan

import android.net.Uri

fun parseGameInvite(rawValue: String): GameInvite? {
    val value = rawValue.trim()
    // Any exception thrown while parsing gives null instead of escaping to the scanner.
    return try {
        when {
            value.startsWith("qrtaggame://", ignoreCase = true) -> parseInviteUri(value)
            // Web links go through the same helper, so they pass only with a "join" host or a
            // "/join" path.
            value.startsWith("https://", ignoreCase = true) ||
                value.startsWith("http://", ignoreCase = true) -> parseInviteUri(value)
            else -> null
        }
    } catch (e: Exception) {
        null
    }
}

// Accepts the app scheme, a "join" host, or a "/join" path.
private fun parseInviteUri(rawValue: String): GameInvite? {
    val uri = Uri.parse(rawValue)
    val qrTagScheme = uri.scheme.equals("qrtaggame", ignoreCase = true)
    val joinHost = uri.host.equals("join", ignoreCase = true)
    // Trimming slashes lets both "/join" and "/join/" match.
    val joinPath = uri.path?.trim('/')?.equals("join", ignoreCase = true) == true
    if (!qrTagScheme && !joinHost && !joinPath) return null

    // The camelCase key is read first and the lowercase key is the fallback. A missing server or
    // game ID rejects the invite.
    val serverId = uri.getQueryParameter("serverId") ?: uri.getQueryParameter("serverid") ?: return null
    val gameId = uri.getQueryParameter("gameId") ?: uri.getQueryParameter("gameid") ?: return null
    // The join code is optional. With serverId=a and gameId=b and no joinCode, the result is
    // GameInvite(a, b, "").
    val joinCode = uri.getQueryParameter("joinCode") ?: uri.getQueryParameter("joincode").orEmpty()
    // Present but blank values, such as spaces, are rejected as well.
    if (serverId.isBlank() || gameId.isBlank()) return null
    return GameInvite(serverId = serverId, gameId = gameId, joinCode = joinCode)
}
