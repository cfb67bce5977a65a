/*
 * Defines host build identifiers and gameplay defaults, plus helpers that normalize catalogue ids,
 * flag blocked release states and pick a default duration for each game mode. The zombie
 * extraction helpers clean up stored settings: a non-finite double falls back to a default, one
 * old default is replaced by the current one, and the result is then clamped.
 */
package com.galmelix.qrtaggame.host

import java.util.Locale
import kotlin.math.abs

internal const val ANDROID_HOST_PHASE = "45D.1A"

internal const val ANDROID_HOST_VERSION_CODE = 4514

internal const val ANDROID_HOST_VERSION_NAME = "Beta Phase 45D.1A"

internal const val ANDROID_HOST_DEFAULT_GAME_DURATION_MINUTES = 45

internal const val ANDROID_HOST_GHOST_HUNT_DEFAULT_GAME_DURATION_MINUTES = 15

internal const val ANDROID_HOST_ZOMBIE_EXTRACTION_DEFAULT_GAME_DURATION_MINUTES = 15

internal const val ANDROID_HOST_ZOMBIE_TAG_DEFAULT_GAME_DURATION_MINUTES = 60

internal const val ANDROID_HOST_GHOST_DEFAULT_SHIELD_SECONDS = 10

internal const val ANDROID_HOST_GHOST_TRAP_ANIMATION_HOLD_SECONDS = 2

internal const val ANDROID_HOST_DEFAULT_PROXIMITY_TAG_HOLD_SECONDS = 0

internal const val ANDROID_HOST_MAX_PROXIMITY_TAG_HOLD_SECONDS = 5

internal const val PLAY_ZONE_CENTER_FRESH_MILLIS = 10 * 60 * 1000L

/**
 * Spaces and hyphens both become underscores, so " Ghost-Hunt " yields "ghost_hunt".
 */
internal fun androidHostNormalizeCatalogueId(value: String): String =
    value.trim().lowercase(Locale.US).replace(" ", "_").replace("-", "_")

/**
 * Matching happens after normalization, so "Maintenance" or " RETIRED " count as blocked.
 */
internal fun androidHostIsBlockedReleaseState(value: String): Boolean = when (androidHostNormalizeCatalogueId(value)) {
    "hidden", "maintenance", "retired", "draft" -> true
    else -> false
}

/**
 * Hyphens are not replaced here, so "zombie-tag" gets the 45-minute fallback while "Zombie Tag"
 * gets 60.
 */
internal fun androidHostDefaultDurationMinutesForMode(gameMode: String): Int = when (gameMode.trim().lowercase(Locale.US).replace(" ", "_")) {
    "ghost_hunt", "ghosthunt" -> ANDROID_HOST_GHOST_HUNT_DEFAULT_GAME_DURATION_MINUTES
    "zombie_extraction", "zombieextraction" -> ANDROID_HOST_ZOMBIE_EXTRACTION_DEFAULT_GAME_DURATION_MINUTES
    "zombie_tag", "zombietag" -> ANDROID_HOST_ZOMBIE_TAG_DEFAULT_GAME_DURATION_MINUTES
    else -> ANDROID_HOST_DEFAULT_GAME_DURATION_MINUTES
}

// Legacy default values are migrated to the current defaults before clamping.
internal fun zombieExtractionPickupRadiusMeters(value: Double): Double {
    // NaN and infinities become 8.0, and 10.0 within 0.001 is migrated to 8.0, while 40.0 clamps
    // to 30.0.
    val source = if (value.isFinite()) value else 8.0
    val migrated = if (abs(source - 10.0) < 0.001) 8.0 else source
    return migrated.coerceIn(2.0, 30.0)
}

internal fun zombieExtractionExtractionRadiusMeters(value: Double): Double {
    // 12.0 migrates to 14.0, and 3.0 clamps up to 5.0.
    val source = if (value.isFinite()) value else 14.0
    val migrated = if (abs(source - 12.0) < 0.001) 14.0 else source
    return migrated.coerceIn(5.0, 30.0)
}

internal fun zombieExtractionAlarmClockDurationSeconds(value: Int): Int {
    // 15 becomes 20, and 0 clamps up to 3.
    val migrated = if (value == 15) 20 else value
    return migrated.coerceIn(3, 60)
}

internal fun zombieExtractionStunBeaconDurationSeconds(value: Int): Int {
    // 6 becomes 10, and 25 clamps down to 20.
    val migrated = if (value == 6) 10 else value
    return migrated.coerceIn(1, 20)
}
