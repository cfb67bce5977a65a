/*
 * Holds one player's join request: identity, avatar choice and target server, game and code, all
 * with defaults.
 */
package com.galmelix.qrtaggame.host

data class AndroidHostJoinAction(
    val actionId: String = "",
    val playerId: String = "",
    val displayName: String = "",
    val avatarType: String = "sprite",
    val avatarPackId: String = "",
    val avatarPackUrl: String = "",
    val avatarIndex: Int = -1,
    val serverId: String = "",
    val gameId: String = "",
    val joinCode: String = "",
    val joinRequestId: String = "",
    val createdAtMillis: Long = 0L
)
