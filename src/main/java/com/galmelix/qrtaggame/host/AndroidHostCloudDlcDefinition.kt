/*
 * Immutable record of one DLC with its display name, enabled flag, release status and included
 * game mode ids.
 */
package com.galmelix.qrtaggame.host

data class AndroidHostCloudDlcDefinition(
    val dlcId: String,
    val displayName: String = "",
    val enabled: Boolean = true,
    val releaseStatus: String = "available",
    val includedGameModeIds: Set<String> = emptySet()
)
