/*
 * Holds a relay pong's ok flag, message, connection id and UTC text.
 */
package com.galmelix.qrtaggame.game

data class RelayPong(
    val ok: Boolean = false,
    val message: String = "",
    val connectionId: String = "",
    val utc: String = ""
)
