/*
 * Parses a qrtaggame "player" link into a PlayerTagInvite. It returns null unless the scheme and
 * host match and a non-blank player ID is found.
 */
@file:JvmName("PlayerTagInviteKt")

package com.galmelix.qrtaggame.scan

import android.net.Uri

fun parsePlayerTagInvite(rawValue: String): PlayerTagInvite? {
    val value = rawValue.trim()
    if (value.isBlank()) return null

    val uri = Uri.parse(value)
    if (!uri.scheme.equals("qrtaggame", ignoreCase = true)) return null
    if (!uri.host.equals("player", ignoreCase = true)) return null

    // A missing server ID becomes an empty string rather than rejecting the tag.
    val serverId = uri.getQueryParameter("serverId") ?: uri.getQueryParameter("serverid") ?: ""
    val playerId =
        uri.getQueryParameter("playerId")
            ?: uri.getQueryParameter("playerid")
            ?: uri.pathSegments.firstOrNull()
    return playerId?.takeIf { it.isNotBlank() }?.let {
        PlayerTagInvite(targetPlayerId = it, serverId = serverId)
    }
}
