package com.galmelix.qrtaggame.host

/**
 * Private to this file, so no other file can construct one.
 */
private data class AndroidHostThemeOption(
    val id: String,
    val displayName: String,
    val shortName: String,
)
