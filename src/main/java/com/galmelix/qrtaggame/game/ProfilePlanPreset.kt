/*
 * Describes a named plan's caps, permitted game modes and themes, and boolean feature flags; every
 * field must be supplied, since none has a default.
 */
package com.galmelix.qrtaggame.game

data class ProfilePlanPreset(
    val planId: String,
    val planName: String,
    val maxServers: Int,
    val maxPlayersPerGame: Int,
    val maxAndroidHostPlayers: Int,
    val maxWindowsHostPlayers: Int,
    val minLocationUploadSeconds: Int,
    val allowedGameModes: List<String>,
    val allowedThemes: List<String>,
    val features: Map<String, Boolean>
)
