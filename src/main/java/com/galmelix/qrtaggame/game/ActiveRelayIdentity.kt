/*
 * Bundles server, game and player ids with a source string as one value.
 */
package com.galmelix.qrtaggame.game

internal data class ActiveRelayIdentity(
    val serverId: String,
    val gameId: String,
    val playerId: String,
    val source: String,
)
