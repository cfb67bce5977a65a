/*
 * A parsed game invite, where joinCode may be empty.
 */
package com.galmelix.qrtaggame.scan

data class GameInvite(
    val serverId: String,
    val gameId: String,
    val joinCode: String,
)
