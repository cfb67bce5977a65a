/*
 * Immutable record of one game mode with its text, enabled flag, release status, required DLC id,
 * player range (default 1 to 100), rules file and sort order.
 */
package com.galmelix.qrtaggame.host

data class AndroidHostCloudGameModeDefinition(
    val gameModeId: String,
    val displayName: String = "",
    val description: String = "",
    val enabled: Boolean = true,
    val releaseStatus: String = "available",
    val requiredDlcId: String = "",
    val minPlayers: Int = 1,
    val maxPlayers: Int = 100,
    val rulesFile: String = "",
    val sortOrder: Int = 0
)
