/*
 * Pairs a server id and game id with a location-ping handler callback.
 */
package com.galmelix.qrtaggame.game

internal data class AndroidHostLocalLocationHandlerRegistration(
    val serverId: String,
    val gameId: String,
    val handler: (SignalRLocationPingMessage) -> Unit,
)
