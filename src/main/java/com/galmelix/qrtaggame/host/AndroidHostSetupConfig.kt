/*
 * Holds a host's raw game setup choices with defaults, and derives a normalized, bounded form of
 * each through getters that recompute on every read. Text fields are trimmed, given a default when
 * blank and length-capped; mode strings are mapped onto a fixed set of keys; numbers are clamped
 * to ranges; optional coordinates stay null when unset and are clamped to valid latitude and
 * longitude otherwise. The raw fields are never changed, so callers should read the derived
 * getters rather than the constructor values.
 */
package com.galmelix.qrtaggame.host

import java.util.Locale

data class AndroidHostSetupConfig(
    val serverName: String = "Oops Host",
    val gameMode: String = "team_elimination",
    val gameDurationMinutes: Int = 45,
    val requestedMaxPlayers: Int = 8,
    val themeId: String = "default",
    val allowProximityTagging: Boolean = true,
    val proximityTagHoldSeconds: Int = 0,
    val teamMode: String = "red_blue",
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
    val playZoneCenterCapturedAtMillis: Long = 0L,
    val playZoneHostLat: Double? = null,
    val playZoneHostLng: Double? = null,
    val ctfCaptureLimit: Int = 3,
    val ctfFlagReturnSeconds: Int = 10,
    val ctfRedBaseLat: Double? = null,
    val ctfRedBaseLng: Double? = null,
    val ctfRedFlagLat: Double? = null,
    val ctfRedFlagLng: Double? = null,
    val ctfBlueBaseLat: Double? = null,
    val ctfBlueBaseLng: Double? = null,
    val ctfBlueFlagLat: Double? = null,
    val ctfBlueFlagLng: Double? = null,
    val ghostHuntTrapSeconds: Int = 2,
    val ghostHuntShieldSeconds: Int = 10,
    val zombieExtraction: ZombieExtractionHostSettings = ZombieExtractionHostSettings(),
    val zombieTag: ZombieTagHostSettings = ZombieTagHostSettings()
) {
    // A blank or all-space name becomes the default, and the result is cut to 48 characters.
    val cleanServerName: String
        get() = serverName.trim().ifBlank { "Oops Host" }.take(48)

    // Lowercases and turns spaces into underscores before matching, so "Capture The Flag" becomes
    // "capture_the_flag"; other separators such as hyphens are not turned into underscores, and
    // any unmatched value falls back to "team_elimination".
    val cleanGameMode: String
        get() = when (gameMode.trim().lowercase(Locale.US).replace(" ", "_")) {
            "ghost_hunt", "ghosthunt" -> "ghost_hunt"
            "zombie_extraction", "zombieextraction" -> "zombie_extraction"
            "zombie_tag", "zombietag" -> "zombie_tag"
            "capture_the_flag", "capturetheflag", "ctf" -> "capture_the_flag"
            else -> "team_elimination"
        }

    val safeDurationMinutes: Int
        get() = gameDurationMinutes.coerceIn(1, 240)

    val cleanThemeId: String
        get() = themeId.trim().ifBlank { "default" }.take(40)

    // The upper bound comes from the tier, so a request of 20 with a tier cap of 10 gives 10, and
    // a request of 1 gives 2; coerceIn throws if the tier's maxPlayers is below 2.
    fun safeMaxPlayers(tier: AndroidHostTier): Int = requestedMaxPlayers.coerceIn(2, tier.maxPlayers)

    val safeProximityTagHoldSeconds: Int
        get() = proximityTagHoldSeconds.coerceIn(0, 5)

    val cleanRedTeamName: String
        get() = redTeamName.trim().ifBlank { "Red Team" }.take(28)

    val cleanBlueTeamName: String
        get() = blueTeamName.trim().ifBlank { "Blue Team" }.take(28)

    val cleanPlayZoneName: String
        get() = playZoneName.trim().ifBlank { "Play Zone" }.take(48)

    // Uses the same normalization as the game mode; "Box" or "rectangle" give "square", and
    // everything else gives "circle".
    val cleanPlayZoneMode: String
        get() = when (playZoneMode.trim().lowercase(Locale.US).replace(" ", "_")) {
            "square", "box", "rectangle" -> "square"
            else -> "circle"
        }

    val safePlayZoneRadiusMeters: Int
        get() = playZoneRadiusMeters.coerceIn(25, 5000)

    // Kotlin's % keeps the sign of the dividend, so 360 is added and the remainder taken again:
    // -90 becomes 270 and 725 becomes 5.
    val safePlayZoneRotationDegrees: Double
        get() = ((playZoneRotationDegrees % 360.0) + 360.0) % 360.0

    val hasPlayZoneCenter: Boolean
        get() = playZoneCenterLat != null && playZoneCenterLng != null

    // Fresh means captured within the last 600000 ms by the current clock; a zero timestamp counts
    // as never captured, and a timestamp in the future also passes.
    val hasFreshPlayZoneCenter: Boolean
        get() = hasPlayZoneCenter &&
            playZoneCenterCapturedAtMillis > 0L &&
            System.currentTimeMillis() - playZoneCenterCapturedAtMillis <= 10 * 60 * 1000L

    val safePlayZoneCenterCapturedAtMillis: Long
        get() = playZoneCenterCapturedAtMillis.coerceAtLeast(0L)

    val safePlayZoneCenterLat: Double?
        get() = playZoneCenterLat?.coerceIn(-90.0, 90.0)

    val safePlayZoneCenterLng: Double?
        get() = playZoneCenterLng?.coerceIn(-180.0, 180.0)

    // Each axis falls back to the zone center on its own, so a host latitude can be paired with a
    // center longitude when only one host field is set.
    val safePlayZoneHostLat: Double?
        get() = (playZoneHostLat ?: playZoneCenterLat)?.coerceIn(-90.0, 90.0)

    val safePlayZoneHostLng: Double?
        get() = (playZoneHostLng ?: playZoneCenterLng)?.coerceIn(-180.0, 180.0)

    // True when the host fields, the center fields or a mix of the two give both axes.
    val hasPlayZoneHostAnchor: Boolean
        get() = safePlayZoneHostLat != null && safePlayZoneHostLng != null

    val safeCtfCaptureLimit: Int
        get() = ctfCaptureLimit.coerceIn(1, 99)

    val safeCtfFlagReturnSeconds: Int
        get() = ctfFlagReturnSeconds.coerceIn(1, 300)

    val safeCtfRedBaseLat: Double?
        get() = ctfRedBaseLat?.coerceIn(-90.0, 90.0)

    val safeCtfRedBaseLng: Double?
        get() = ctfRedBaseLng?.coerceIn(-180.0, 180.0)

    val safeCtfRedFlagLat: Double?
        get() = ctfRedFlagLat?.coerceIn(-90.0, 90.0)

    val safeCtfRedFlagLng: Double?
        get() = ctfRedFlagLng?.coerceIn(-180.0, 180.0)

    val safeCtfBlueBaseLat: Double?
        get() = ctfBlueBaseLat?.coerceIn(-90.0, 90.0)

    val safeCtfBlueBaseLng: Double?
        get() = ctfBlueBaseLng?.coerceIn(-180.0, 180.0)

    val safeCtfBlueFlagLat: Double?
        get() = ctfBlueFlagLat?.coerceIn(-90.0, 90.0)

    val safeCtfBlueFlagLng: Double?
        get() = ctfBlueFlagLng?.coerceIn(-180.0, 180.0)

    val safeGhostHuntTrapSeconds: Int
        get() = 2

    val safeGhostHuntShieldSeconds: Int
        get() = ghostHuntShieldSeconds.coerceIn(1, 300)
}
