/*
 * Holds the settings and identity of one hosted game session as an immutable value: its IDs, tier,
 * mode settings, team styling, play-zone shape and optional map coordinates. A default instance is
 * an unstarted Free-tier session and reports itself inactive until both the server and game IDs
 * are filled. The join payload turns those IDs into a URI string.
 */
package com.galmelix.qrtaggame.host

import android.net.Uri

/**
 * maxPlayers takes the Free tier's limit only as a default, so a copy that changes the tier keeps
 * the old maxPlayers unless it is also set.
 */
data class AndroidHostSession(
    val serverId: String = "",
    val gameId: String = "",
    val joinCode: String = "",
    val ownerUserId: String = "",
    val hostDisplayName: String = "",
    val serverName: String = "Oops Host",
    val gameMode: String = "team_elimination",
    val status: String = "Ready",
    val connectionStatus: String = "online",
    val tier: AndroidHostTier = AndroidHostTier.Free,
    val maxPlayers: Int = AndroidHostTier.Free.maxPlayers,
    val gameDurationMinutes: Int = 45,
    val themeId: String = "default",
    val allowProximityTagging: Boolean = true,
    val proximityTagHoldSeconds: Int = 0,
    val zombieExtraction: ZombieExtractionHostSettings = ZombieExtractionHostSettings(),
    val zombieTag: ZombieTagHostSettings = ZombieTagHostSettings(),
    val gameplayStartDelayEndsAtMillis: Long = 0,
    val zombieExtractionRuntime: AndroidHostZombieRuntimeSetup? = null,
    val redTeamName: String = "Red Team",
    val blueTeamName: String = "Blue Team",
    val redTeamColorHex: String = "#FF4B4B",
    val blueTeamColorHex: String = "#4B8BFF",
    val playZoneName: String = "Play Zone",
    val playZoneMode: String = "circle",
    val playZoneRotationDegrees: Double = 0.0,
    val playZoneRadiusMeters: Int = 250,
    val playZoneCenterLat: Double? = null,
    val playZoneCenterLng: Double? = null,
    val playZoneCenterCapturedAtMillis: Long = 0,
    val playZoneHostLat: Double? = null,
    val playZoneHostLng: Double? = null,
    val ctfRedBaseLat: Double? = null,
    val ctfRedBaseLng: Double? = null,
    val ctfRedFlagLat: Double? = null,
    val ctfRedFlagLng: Double? = null,
    val ctfBlueBaseLat: Double? = null,
    val ctfBlueBaseLng: Double? = null,
    val ctfBlueFlagLat: Double? = null,
    val ctfBlueFlagLng: Double? = null,
    val lobbyGenerationUnixMillis: Long = 0L,
    val createdAtMillis: Long = 0
) {
    // Whitespace-only IDs count as blank, and joinCode plays no part in this check.
    val isActive: Boolean
        get() = serverId.isNotBlank() && gameId.isNotBlank()

    val joinPayload: String
        get() = Uri.Builder()
            .scheme("qrtaggame")
            .authority("join")
            .appendQueryParameter("serverId", serverId)
            .appendQueryParameter("gameId", gameId)
            .appendQueryParameter("joinCode", joinCode)
            .build()
            .toString()
}
