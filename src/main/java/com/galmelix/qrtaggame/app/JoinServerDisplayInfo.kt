/*
 * Immutable server display values; any omitted field falls back to fixed placeholder text.
 */
package com.galmelix.qrtaggame.app

internal data class JoinServerDisplayInfo(
    val serverName: String = "Unknown Server",
    val gameMode: String = "Unknown Mode",
    val serverTheme: String = "Default"
)
