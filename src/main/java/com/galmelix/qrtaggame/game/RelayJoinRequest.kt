/*
 * Holds the identifiers, display name, client type and role for a relay join. clientType and role
 * default to PlayerClient, and every other field defaults to empty.
 */
package com.galmelix.qrtaggame.game

data class RelayJoinRequest(
    val serverId: String = "",
    val gameId: String = "",
    val clientId: String = "",
    val clientType: String = "PlayerClient",
    val displayName: String = "",
    val role: String = "PlayerClient",
    val userId: String = "",
    val playerId: String = "",
    val pendingJoinActionId: String = ""
)
