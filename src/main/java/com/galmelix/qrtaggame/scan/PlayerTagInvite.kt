/*
 * The target player of a scanned tag, whose serverId defaults to empty.
 */
package com.galmelix.qrtaggame.scan

data class PlayerTagInvite(
    val targetPlayerId: String,
    val serverId: String = "",
)
