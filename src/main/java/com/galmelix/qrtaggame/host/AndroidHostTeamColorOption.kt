package com.galmelix.qrtaggame.host

/**
 * File-private; pairs a color name with its hex string, both required.
 */
private data class AndroidHostTeamColorOption(
    val name: String,
    val hex: String
)
