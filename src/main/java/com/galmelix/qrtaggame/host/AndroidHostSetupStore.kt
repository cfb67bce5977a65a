/*
 * Loads and saves the host's game setup in one private SharedPreferences file, with one key per
 * field of AndroidHostSetupConfig. load reads every key with a built-in fallback and runs a
 * one-time migration driven by a stored schema version. It then builds the config, passing both
 * zombie-mode settings blocks through normalized(). save writes the config's sanitized values
 * back, stamps the current schema version, and forces both zombie modes' time limits to the match
 * duration. Doubles are stored as long bit patterns, so any key written with putDouble must be
 * read with loadDouble, and the reverse.
 */
package com.galmelix.qrtaggame.host

import android.content.Context
import android.content.SharedPreferences
import com.galmelix.qrtaggame.game.UserProfile
import com.galmelix.qrtaggame.ui.gametheme.GameThemeDefaults

/**
 * Holds no state of its own: every call reopens the same preferences file by name, so load, save
 * and saveTeamDefinitions all see each other's writes through Android's shared instance.
 */
object AndroidHostSetupStore {
    /**
     * The file name shared by all three public methods; renaming it would orphan every stored
     * setting, and load would fall back to defaults.
     */
    private const val PREFS_NAME = "android_host_setup"
    /**
     * Stored versions below this value trigger the migration in load. Both load (after migrating)
     * and save write it, so the migration runs at most once per install until this constant is
     * raised.
     */
    private const val SETUP_SCHEMA_VERSION = 410104
    private const val SETUP_SCHEMA_VERSION_KEY = "setupSchemaVersion"

    /**
     * Never fails on missing data: each absent key yields its fallback. Storage is written only
     * during the migration step. The caller's defaultThemeId affects only the theme, and only when
     * no theme is stored or when the stored one equals the global default.
     */
    fun load(
        context: Context,
        userProfile: UserProfile,
        defaultThemeId: String = GameThemeDefaults.default.id
    ): AndroidHostSetupConfig {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Builds the fallback server name from the profile. For example, displayName "Sam" gives
        // "Sam's Game", and a blank or whitespace-only name gives "Oops's Game". It is used only
        // when no serverName key exists.
        val defaultServerName = "${userProfile.displayName.ifBlank { "Oops" }}'s Game"
        // The requested default is passed through GameThemeDefaults.get, and the id that lookup
        // returns is what the rest of load compares and returns.
        val resolvedDefaultThemeId = GameThemeDefaults.get(defaultThemeId).id
        // A missing key reads as 0, so a fresh install or data written before versioning counts as
        // older than SETUP_SCHEMA_VERSION and goes through the migration.
        val setupSchemaVersion = prefs.getInt(SETUP_SCHEMA_VERSION_KEY, 0)
        val storedGhostHuntShieldSeconds = prefs.loadInt("ghostHuntShieldSeconds", 10)
        // Migration rule: on an older schema, a stored 20 becomes 10. Any other stored value is
        // kept, and after the version is stamped a stored 20 is kept as well. An absent key
        // already reads as 10.
        val ghostHuntShieldSeconds = if (setupSchemaVersion < SETUP_SCHEMA_VERSION && storedGhostHuntShieldSeconds == 20) 10 else storedGhostHuntShieldSeconds
        val storedZombieTagShrinkStartDelaySeconds = prefs.loadInt("zombieTagShrinkStartDelaySeconds", 0)
        // Same pattern for the shrink delay: on an older schema, a stored 90 becomes 0. Other
        // values, and any value read after migration, pass through unchanged.
        val zombieTagShrinkStartDelaySeconds = if (setupSchemaVersion < SETUP_SCHEMA_VERSION && storedZombieTagShrinkStartDelaySeconds == 90) 0 else storedZombieTagShrinkStartDelaySeconds
        // Persists the migrated values and stamps the version in one editor, so the check above is
        // false on every later load. The stored copies are clamped to 1..300 and 0..1800 seconds;
        // for example, a stored 0 shield is written back as 1. apply() writes asynchronously and
        // reports no failure.
        if (setupSchemaVersion < SETUP_SCHEMA_VERSION) {
            prefs.edit()
                .putInt(SETUP_SCHEMA_VERSION_KEY, SETUP_SCHEMA_VERSION)
                .putInt("ghostHuntShieldSeconds", ghostHuntShieldSeconds.coerceIn(1, 300))
                .putInt("zombieTagShrinkStartDelaySeconds", zombieTagShrinkStartDelaySeconds.coerceIn(0, 30 * 60))
                .apply()
        }
        // When no theme is stored, the resolved caller default is used directly.
        val storedThemeId = prefs.loadString("themeId", resolvedDefaultThemeId)
        // If the stored theme matches the global default id, ignoring case, but the caller asked
        // for a different default, the caller's default wins. For example, stored "Default" with
        // caller default "neon" returns "neon". A host who saved the global default theme
        // therefore gets the caller's default whenever one differs.
        val resolvedThemeId = if (
            storedThemeId.equals(GameThemeDefaults.default.id, ignoreCase = true)
            && !resolvedDefaultThemeId.equals(GameThemeDefaults.default.id, ignoreCase = true)
        ) {
            resolvedDefaultThemeId
        } else {
            storedThemeId
        }
        // Read before the constructor because the duration fallback depends on the mode: a missing
        // gameDurationMinutes takes androidHostDefaultDurationMinutesForMode of this value.
        val resolvedGameMode = prefs.loadString("gameMode", "team_elimination")

        // Coordinates are nullable, so a zone never captured stays null rather than 0.0, which is
        // a valid latitude.
        val storedHostLat = prefs.loadNullableDouble("playZoneHostLat")
        val storedCenterLat = prefs.loadNullableDouble("playZoneCenterLat")
        val storedHostLng = prefs.loadNullableDouble("playZoneHostLng")
        val storedCenterLng = prefs.loadNullableDouble("playZoneCenterLng")

        // A few derivations happen inside the constructor. proximityTagHoldSeconds is clamped to
        // 0..5. Rotation is stored as a float and widened to double. Host coordinates fall back to
        // the center when absent. Several zombie-extraction fields first try the current key and
        // then an older key as the fallback, for example zombieOpeningSafetySeconds for opening
        // protection. Both hold-second fields are fixed at 0 whatever is stored. Both zombie
        // blocks pass through normalized(), so the returned values are whatever that step produces
        // from the stored numbers.
        return AndroidHostSetupConfig(
            serverName = prefs.loadString("serverName", defaultServerName),
            gameMode = resolvedGameMode,
            gameDurationMinutes = prefs.loadInt("gameDurationMinutes", androidHostDefaultDurationMinutesForMode(resolvedGameMode)),
            requestedMaxPlayers = prefs.loadInt("requestedMaxPlayers", 8),
            themeId = resolvedThemeId,
            allowProximityTagging = prefs.loadBool("allowProximityTagging", true),
            proximityTagHoldSeconds = prefs.loadInt("proximityTagHoldSeconds", 0).coerceIn(0, 5),
            teamMode = prefs.loadString("teamMode", "red_blue"),
            redTeamName = prefs.loadString("redTeamName", "Red Team"),
            blueTeamName = prefs.loadString("blueTeamName", "Blue Team"),
            redTeamColorHex = prefs.loadString("redTeamColorHex", "#FF4B4B"),
            blueTeamColorHex = prefs.loadString("blueTeamColorHex", "#4B8BFF"),
            playZoneName = prefs.loadString("playZoneName", "Play Zone"),
            playZoneMode = prefs.loadString("playZoneMode", "circle"),
            playZoneRotationDegrees = prefs.getFloat("playZoneRotationDegrees", 0f).toDouble(),
            playZoneRadiusMeters = prefs.loadInt("playZoneRadiusMeters", 250),
            playZoneCenterLat = storedCenterLat,
            playZoneCenterLng = storedCenterLng,
            playZoneCenterCapturedAtMillis = prefs.getLong("playZoneCenterCapturedAtMillis", 0L),
            playZoneHostLat = storedHostLat ?: storedCenterLat,
            playZoneHostLng = storedHostLng ?: storedCenterLng,
            ctfCaptureLimit = prefs.loadInt("ctfCaptureLimit", 3),
            ctfFlagReturnSeconds = prefs.loadInt("ctfFlagReturnSeconds", 10),
            ctfRedBaseLat = prefs.loadNullableDouble("ctfRedBaseLat"),
            ctfRedBaseLng = prefs.loadNullableDouble("ctfRedBaseLng"),
            ctfRedFlagLat = prefs.loadNullableDouble("ctfRedFlagLat"),
            ctfRedFlagLng = prefs.loadNullableDouble("ctfRedFlagLng"),
            ctfBlueBaseLat = prefs.loadNullableDouble("ctfBlueBaseLat"),
            ctfBlueBaseLng = prefs.loadNullableDouble("ctfBlueBaseLng"),
            ctfBlueFlagLat = prefs.loadNullableDouble("ctfBlueFlagLat"),
            ctfBlueFlagLng = prefs.loadNullableDouble("ctfBlueFlagLng"),
            ghostHuntTrapSeconds = prefs.loadInt("ghostHuntTrapSeconds", 2),
            ghostHuntShieldSeconds = ghostHuntShieldSeconds,
            zombieExtraction = ZombieExtractionHostSettings(
                preset = ZombieExtractionPreset.fromText(
                    prefs.loadString("zombieExtractionPreset", "normal"),
                ),
                timeLimitMinutes = prefs.loadInt("zombieTimeLimitMinutes", 15),
                playerHealth = prefs.loadInt("zombiePlayerHealth", 3),
                openingProtectionSeconds = prefs.loadInt(
                    "zombieOpeningProtectionSeconds",
                    prefs.loadInt("zombieOpeningSafetySeconds", 15),
                ),
                damageShieldSeconds = prefs.loadInt("zombieDamageShieldSeconds", 8),
                contactRangeMeters = prefs.loadDouble("zombieContactRangeMeters", 2.0),
                startingZombiesPerPlayerMin = prefs.loadInt("zombieStartPerPlayerMin", 3),
                startingZombiesPerPlayerMax = prefs.loadInt("zombieStartPerPlayerMax", 5),
                minimumStartingZombies = prefs.loadInt("zombieMinimumStarting", 5),
                maxActiveZombies = prefs.loadInt("zombieMaxActive", 100),
                reinforcementZombiesMin = prefs.loadInt(
                    "zombieReinforcementZombiesMin",
                    prefs.loadInt("zombieReinforcementMin", 1),
                ),
                reinforcementZombiesMax = prefs.loadInt(
                    "zombieReinforcementZombiesMax",
                    prefs.loadInt("zombieReinforcementMax", 2),
                ),
                reinforcementIntervalSeconds = prefs.loadInt("zombieReinforcementInterval", 30),
                beaconPartsMin = prefs.loadInt("zombieBeaconMin", 4),
                beaconPartsMax = prefs.loadInt("zombieBeaconMax", 8),
                beaconCollectRadiusMeters = prefs.loadDouble(
                    "zombieBeaconCollectRadius",
                    prefs.loadDouble("zombieBeaconRadius", 8.0),
                ),
                beaconCollectHoldSeconds = 0,
                supplyCratesPerPlayer = prefs.loadInt("zombieCratesPerPlayer", 1),
                supplyCrateBonusMin = prefs.loadInt("zombieCrateBonusMin", 1),
                supplyCrateBonusMax = prefs.loadInt("zombieCrateBonusMax", 4),
                supplyCrateOpenRadiusMeters = prefs.loadDouble(
                    "zombieCrateOpenRadius",
                    prefs.loadDouble("zombieCrateRadius", 8.0),
                ),
                supplyCrateOpenHoldSeconds = 0,
                objectiveSpacingMeters = prefs.loadDouble("zombieObjectiveSpacing", 15.0),
                extractionRadiusMeters = prefs.loadDouble("zombieExtractionRadius", 14.0),
                extractionHoldSeconds = prefs.loadInt("zombieExtractionHold", 10),
                extractionDropoutToleranceSeconds = prefs.loadInt("zombieExtractionDropoutTolerance", 2),
                extractionRelocationCooldownSeconds = prefs.loadInt("zombieExtractionRelocationCooldown", 60),
                zombieSpeedMultiplier = prefs.loadDouble("zombieSpeedMultiplier", 1.08),
                minimumZombieSpeedMetersPerSecond = prefs.loadDouble("zombieMinSpeed", 1.15),
                maximumZombieSpeedMetersPerSecond = prefs.loadDouble("zombieMaxSpeed", 2.25),
                speedSampleWindowSeconds = prefs.loadInt("zombieSpeedSampleWindow", 60),
                speedRecalculateSeconds = prefs.loadInt("zombieSpeedRecalculate", 15),
                targetLockSeconds = prefs.loadInt("zombieTargetLock", 10),
                zombieSpawnPlayerClearanceMeters = prefs.loadDouble("zombieSpawnPlayerClearance", 25.0),
                zombieRadarRangeMeters = prefs.loadDouble("zombieRadarRange", 60.0),
                disconnectGraceSeconds = prefs.loadInt("zombieDisconnectGrace", 45),
                rejoinShieldSeconds = prefs.loadInt("zombieRejoinShield", 5),
                resumeShieldSeconds = prefs.loadInt("zombieResumeShield", 3),
                alarmClockEnabled = prefs.loadBool("zombieAlarmClockEnabled", true),
                alarmClockRangeMeters = prefs.loadDouble("zombieAlarmClockRange", 60.0),
                alarmClockDurationSeconds = prefs.loadInt("zombieAlarmClockDuration", 20),
                medKitEnabled = prefs.loadBool("zombieMedKitEnabled", true),
                medKitHealAmount = prefs.loadInt("zombieMedKitHealAmount", 1),
                stunBeaconEnabled = prefs.loadBool("zombieStunBeaconEnabled", true),
                stunBeaconRangeMeters = prefs.loadDouble("zombieStunBeaconRange", 20.0),
                stunBeaconDurationSeconds = prefs.loadInt("zombieStunBeaconDuration", 10),
                shieldBatteryEnabled = prefs.loadBool("zombieShieldBatteryEnabled", true),
                shieldBatteryDurationSeconds = prefs.loadInt("zombieShieldBatteryDuration", 10),
                repellentFlareEnabled = prefs.loadBool("zombieRepellentFlareEnabled", true),
                repellentFlareRangeMeters = prefs.loadDouble("zombieRepellentFlareRange", 18.0),
                repellentFlareDurationSeconds = prefs.loadInt("zombieRepellentFlareDuration", 12),
            ).normalized(),
            zombieTag = ZombieTagHostSettings(
                timeLimitMinutes = prefs.loadInt("zombieTagTimeLimitMinutes", 60),
                startingZombieEveryPlayers = prefs.loadInt("zombieTagStartingZombieEveryPlayers", 5),
                zombieReleaseDelaySeconds = prefs.loadInt("zombieTagReleaseDelaySeconds", 90),
                shrinkingArenaEnabled = prefs.loadBool("zombieTagShrinkingArenaEnabled", true),
                shrinkStartDelaySeconds = zombieTagShrinkStartDelaySeconds,
                shrinkPercentPerTick = prefs.loadInt("zombieTagShrinkPercentPerTick", 2),
                shrinkTickIntervalSeconds = prefs.loadInt("zombieTagShrinkTickIntervalSeconds", 60),
                minimumArenaPercent = prefs.loadInt("zombieTagMinimumArenaPercent", 25),
                activeCrateCount = prefs.loadInt("zombieTagActiveCrateCount", 2),
                maxActiveCrates = prefs.loadInt("zombieTagMaxActiveCrates", 3),
                crateLifetimeSeconds = prefs.loadInt("zombieTagCrateLifetimeSeconds", 300),
                crateRespawnDelaySeconds = prefs.loadInt("zombieTagCrateRespawnDelaySeconds", 20),
                survivorItemCarryLimit = prefs.loadInt("zombieTagSurvivorItemCarryLimit", 1),
                rotMaskDurationSeconds = prefs.loadInt("zombieTagRotMaskDurationSeconds", 20),
                decoyMeatDurationSeconds = prefs.loadInt("zombieTagDecoyMeatDurationSeconds", 20),
                panicShieldDurationSeconds = prefs.loadInt("zombieTagPanicShieldDurationSeconds", 8),
                biteHoldSeconds = prefs.loadInt("zombieTagBiteHoldSeconds", 3),
            ).normalized(),
        )
    }

    /**
     * Updates only the four team keys, leaving every other setting untouched. commit() writes
     * synchronously and returns true only if the change reached storage, unlike save, which uses
     * apply() and returns nothing.
     */
    fun saveTeamDefinitions(
        context: Context,
        redTeamName: String,
        blueTeamName: String,
        redTeamColorHex: String,
        blueTeamColorHex: String
    ): Boolean {
        // Names are trimmed, blank input falls back to the same defaults load uses, and names are
        // cut to 28 characters. For example, "  Sharks  " gives "Sharks", "   " gives "Red Team",
        // and a 40-character name keeps its first 28 characters.
        val cleanRedTeamName = redTeamName.trim().ifBlank { "Red Team" }.take(28)
        val cleanBlueTeamName = blueTeamName.trim().ifBlank { "Blue Team" }.take(28)
        // Colors are only trimmed or defaulted; the string is stored as given and is not parsed
        // here.
        val cleanRedTeamColorHex = redTeamColorHex.trim().ifBlank { "#FF4B4B" }
        val cleanBlueTeamColorHex = blueTeamColorHex.trim().ifBlank { "#4B8BFF" }
        // Uses the application context, so the write does not depend on the caller's Activity.
        return context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString("redTeamName", cleanRedTeamName)
            .putString("blueTeamName", cleanBlueTeamName)
            .putString("redTeamColorHex", cleanRedTeamColorHex)
            .putString("blueTeamColorHex", cleanBlueTeamColorHex)
            .commit()
    }

    /**
     * Sanitizing relies on the config's clean and safe getters; the values they return are written
     * as they are. All keys go through one editor and a single apply(), so they are committed
     * together, asynchronously and without a result.
     */
    fun save(context: Context, config: AndroidHostSetupConfig) {
        // normalized() runs after the duration override, so the match duration goes through the
        // same normalization as the other zombie-extraction values before it is stored.
        val zombieExtraction = config.zombieExtraction.copy(
            // The match duration replaces the mode's own time limit.
            timeLimitMinutes = config.safeDurationMinutes,
        ).normalized()
        // The zombie-tag block gets the same override and normalization, so both modes store the
        // same time limit, derived from safeDurationMinutes.
        val zombieTag = config.zombieTag.copy(
            timeLimitMinutes = config.safeDurationMinutes,
        ).normalized()

        // Keys and value types must match load exactly. A key written here with putDouble holds a
        // long, so reading it with getFloat would throw. Older fallback keys such as
        // zombieReinforcementMin are neither written nor removed; after a save the current keys
        // exist, so load no longer reaches those fallbacks.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString("serverName", config.cleanServerName)
            .putString("gameMode", config.cleanGameMode)
            .putInt("gameDurationMinutes", config.safeDurationMinutes)
            .putInt("requestedMaxPlayers", config.requestedMaxPlayers)
            .putString("themeId", config.cleanThemeId)
            .putBoolean("allowProximityTagging", config.allowProximityTagging)
            .putInt("proximityTagHoldSeconds", config.safeProximityTagHoldSeconds)
            .putString("teamMode", config.teamMode)
            .putString("redTeamName", config.cleanRedTeamName)
            .putString("blueTeamName", config.cleanBlueTeamName)
            .putString("redTeamColorHex", config.redTeamColorHex)
            .putString("blueTeamColorHex", config.blueTeamColorHex)
            .putString("playZoneName", config.cleanPlayZoneName)
            .putString("playZoneMode", config.cleanPlayZoneMode)
            .putFloat("playZoneRotationDegrees", config.safePlayZoneRotationDegrees.toFloat())
            .putInt("playZoneRadiusMeters", config.safePlayZoneRadiusMeters)
            .putNullableDouble("playZoneCenterLat", config.safePlayZoneCenterLat)
            .putNullableDouble("playZoneCenterLng", config.safePlayZoneCenterLng)
            .putLong("playZoneCenterCapturedAtMillis", config.safePlayZoneCenterCapturedAtMillis)
            .putNullableDouble("playZoneHostLat", config.safePlayZoneHostLat)
            .putNullableDouble("playZoneHostLng", config.safePlayZoneHostLng)
            .putInt("ctfCaptureLimit", config.safeCtfCaptureLimit)
            .putInt("ctfFlagReturnSeconds", config.safeCtfFlagReturnSeconds)
            .putNullableDouble("ctfRedBaseLat", config.safeCtfRedBaseLat)
            .putNullableDouble("ctfRedBaseLng", config.safeCtfRedBaseLng)
            .putNullableDouble("ctfRedFlagLat", config.safeCtfRedFlagLat)
            .putNullableDouble("ctfRedFlagLng", config.safeCtfRedFlagLng)
            .putNullableDouble("ctfBlueBaseLat", config.safeCtfBlueBaseLat)
            .putNullableDouble("ctfBlueBaseLng", config.safeCtfBlueBaseLng)
            .putNullableDouble("ctfBlueFlagLat", config.safeCtfBlueFlagLat)
            .putNullableDouble("ctfBlueFlagLng", config.safeCtfBlueFlagLng)
            .putInt(SETUP_SCHEMA_VERSION_KEY, SETUP_SCHEMA_VERSION)
            .putInt("ghostHuntTrapSeconds", config.safeGhostHuntTrapSeconds)
            .putInt("ghostHuntShieldSeconds", config.safeGhostHuntShieldSeconds)
            .putString("zombieExtractionPreset", zombieExtraction.preset.id)
            .putInt("zombieTimeLimitMinutes", zombieExtraction.timeLimitMinutes)
            .putInt("zombiePlayerHealth", zombieExtraction.playerHealth)
            .putInt("zombieOpeningProtectionSeconds", zombieExtraction.openingProtectionSeconds)
            .putInt("zombieDamageShieldSeconds", zombieExtraction.damageShieldSeconds)
            .putDouble("zombieContactRangeMeters", zombieExtraction.contactRangeMeters)
            .putInt("zombieStartPerPlayerMin", zombieExtraction.startingZombiesPerPlayerMin)
            .putInt("zombieStartPerPlayerMax", zombieExtraction.startingZombiesPerPlayerMax)
            .putInt("zombieMinimumStarting", zombieExtraction.minimumStartingZombies)
            .putInt("zombieMaxActive", zombieExtraction.maxActiveZombies)
            .putInt("zombieReinforcementZombiesMin", zombieExtraction.reinforcementZombiesMin)
            .putInt("zombieReinforcementZombiesMax", zombieExtraction.reinforcementZombiesMax)
            .putInt("zombieReinforcementInterval", zombieExtraction.reinforcementIntervalSeconds)
            .putInt("zombieBeaconMin", zombieExtraction.beaconPartsMin)
            .putInt("zombieBeaconMax", zombieExtraction.beaconPartsMax)
            .putDouble("zombieBeaconCollectRadius", zombieExtraction.beaconCollectRadiusMeters)
            .putInt("zombieBeaconCollectHold", zombieExtraction.beaconCollectHoldSeconds)
            .putInt("zombieCratesPerPlayer", zombieExtraction.supplyCratesPerPlayer)
            .putInt("zombieCrateBonusMin", zombieExtraction.supplyCrateBonusMin)
            .putInt("zombieCrateBonusMax", zombieExtraction.supplyCrateBonusMax)
            .putDouble("zombieCrateOpenRadius", zombieExtraction.supplyCrateOpenRadiusMeters)
            .putInt("zombieCrateOpenHold", zombieExtraction.supplyCrateOpenHoldSeconds)
            .putDouble("zombieObjectiveSpacing", zombieExtraction.objectiveSpacingMeters)
            .putDouble("zombieExtractionRadius", zombieExtraction.extractionRadiusMeters)
            .putInt("zombieExtractionHold", zombieExtraction.extractionHoldSeconds)
            .putInt("zombieExtractionDropoutTolerance", zombieExtraction.extractionDropoutToleranceSeconds)
            .putInt("zombieExtractionRelocationCooldown", zombieExtraction.extractionRelocationCooldownSeconds)
            .putDouble("zombieSpeedMultiplier", zombieExtraction.zombieSpeedMultiplier)
            .putDouble("zombieMinSpeed", zombieExtraction.minimumZombieSpeedMetersPerSecond)
            .putDouble("zombieMaxSpeed", zombieExtraction.maximumZombieSpeedMetersPerSecond)
            .putInt("zombieSpeedSampleWindow", zombieExtraction.speedSampleWindowSeconds)
            .putInt("zombieSpeedRecalculate", zombieExtraction.speedRecalculateSeconds)
            .putInt("zombieTargetLock", zombieExtraction.targetLockSeconds)
            .putDouble("zombieSpawnPlayerClearance", zombieExtraction.zombieSpawnPlayerClearanceMeters)
            .putDouble("zombieRadarRange", zombieExtraction.zombieRadarRangeMeters)
            .putInt("zombieDisconnectGrace", zombieExtraction.disconnectGraceSeconds)
            .putInt("zombieRejoinShield", zombieExtraction.rejoinShieldSeconds)
            .putInt("zombieResumeShield", zombieExtraction.resumeShieldSeconds)
            .putBoolean("zombieAlarmClockEnabled", zombieExtraction.alarmClockEnabled)
            .putDouble("zombieAlarmClockRange", zombieExtraction.alarmClockRangeMeters)
            .putInt("zombieAlarmClockDuration", zombieExtraction.alarmClockDurationSeconds)
            .putBoolean("zombieMedKitEnabled", zombieExtraction.medKitEnabled)
            .putInt("zombieMedKitHealAmount", zombieExtraction.medKitHealAmount)
            .putBoolean("zombieStunBeaconEnabled", zombieExtraction.stunBeaconEnabled)
            .putDouble("zombieStunBeaconRange", zombieExtraction.stunBeaconRangeMeters)
            .putInt("zombieStunBeaconDuration", zombieExtraction.stunBeaconDurationSeconds)
            .putBoolean("zombieShieldBatteryEnabled", zombieExtraction.shieldBatteryEnabled)
            .putInt("zombieShieldBatteryDuration", zombieExtraction.shieldBatteryDurationSeconds)
            .putBoolean("zombieRepellentFlareEnabled", zombieExtraction.repellentFlareEnabled)
            .putDouble("zombieRepellentFlareRange", zombieExtraction.repellentFlareRangeMeters)
            .putInt("zombieRepellentFlareDuration", zombieExtraction.repellentFlareDurationSeconds)
            .putInt("zombieTagTimeLimitMinutes", zombieTag.timeLimitMinutes)
            .putInt("zombieTagStartingZombieEveryPlayers", zombieTag.startingZombieEveryPlayers)
            .putInt("zombieTagReleaseDelaySeconds", zombieTag.zombieReleaseDelaySeconds)
            .putBoolean("zombieTagShrinkingArenaEnabled", zombieTag.shrinkingArenaEnabled)
            .putInt("zombieTagShrinkStartDelaySeconds", zombieTag.shrinkStartDelaySeconds)
            .putInt("zombieTagShrinkPercentPerTick", zombieTag.shrinkPercentPerTick)
            .putInt("zombieTagShrinkTickIntervalSeconds", zombieTag.shrinkTickIntervalSeconds)
            .putInt("zombieTagMinimumArenaPercent", zombieTag.minimumArenaPercent)
            .putInt("zombieTagActiveCrateCount", zombieTag.activeCrateCount)
            .putInt("zombieTagMaxActiveCrates", zombieTag.maxActiveCrates)
            .putInt("zombieTagCrateLifetimeSeconds", zombieTag.crateLifetimeSeconds)
            .putInt("zombieTagCrateRespawnDelaySeconds", zombieTag.crateRespawnDelaySeconds)
            .putInt("zombieTagSurvivorItemCarryLimit", zombieTag.survivorItemCarryLimit)
            .putInt("zombieTagRotMaskDurationSeconds", zombieTag.rotMaskDurationSeconds)
            .putInt("zombieTagDecoyMeatDurationSeconds", zombieTag.decoyMeatDurationSeconds)
            .putInt("zombieTagPanicShieldDurationSeconds", zombieTag.panicShieldDurationSeconds)
            .putInt("zombieTagBiteHoldSeconds", zombieTag.biteHoldSeconds)
            .apply()
    }

    /**
     * Removing the key for null keeps the round trip exact: loadNullableDouble sees no key and
     * returns null, where storing a placeholder number would come back as a real coordinate.
     */
    private fun SharedPreferences.Editor.putNullableDouble(
        key: String,
        value: Double?
    ): SharedPreferences.Editor {
        return if (value == null) remove(key) else putDouble(key, value)
    }

    // Doubles are stored as their IEEE 754 bits in a long preference.
    private fun SharedPreferences.Editor.putDouble(key: String, value: Double): SharedPreferences.Editor {
        // A long keeps the full 64-bit value, unlike putFloat, so a saved coordinate reads back
        // bit for bit through loadDouble.
        return putLong(key, java.lang.Double.doubleToLongBits(value))
    }

    /**
     * The elvis turns a null result from the platform getter into the fallback, so callers always
     * receive a non-null String.
     */
    private fun SharedPreferences.loadString(key: String, fallback: String): String {
        return getString(key, fallback) ?: fallback
    }

    /**
     * A thin wrapper: the fallback applies only when the key is absent. A key holding a different
     * type makes the platform getter throw ClassCastException.
     */
    private fun SharedPreferences.loadInt(key: String, fallback: Int): Int {
        return getInt(key, fallback)
    }

    /**
     * Same contract as loadInt, for booleans.
     */
    private fun SharedPreferences.loadBool(key: String, fallback: Boolean): Boolean {
        return getBoolean(key, fallback)
    }

    /**
     * The fallback is encoded to bits before lookup, so a missing key decodes back to exactly the
     * fallback. For example, a missing zombieContactRangeMeters returns 2.0.
     */
    private fun SharedPreferences.loadDouble(key: String, fallback: Double): Double {
        return java.lang.Double.longBitsToDouble(getLong(key, java.lang.Double.doubleToLongBits(fallback)))
    }

    /**
     * contains() is needed because every long is a valid double encoding, so no default long could
     * mark a missing value. Without the check, 0L would decode to 0.0.
     */
    private fun SharedPreferences.loadNullableDouble(key: String): Double? {
        return if (contains(key)) {
            // The 0L default is never used here, since the key is known to exist.
            java.lang.Double.longBitsToDouble(getLong(key, 0L))
        } else {
            null
        }
    }
}
