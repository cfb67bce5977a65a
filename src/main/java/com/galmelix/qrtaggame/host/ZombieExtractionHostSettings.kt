/*
 * Holds the host's tunable rules for a zombie extraction round as an immutable value, and turns
 * arbitrary input into a consistent configuration. Callers build or copy an instance, can pass it
 * through applyPreset to swap in a preset's numbers, and normalized clamps each field into a fixed
 * range and orders every min/max pair. asMap runs normalized again and flattens the result into
 * string keys, so what is written out is in range even when the instance itself was never
 * normalized. No state is shared: each method returns a new instance or map and leaves the
 * receiver unchanged.
 */
package com.galmelix.qrtaggame.host

import kotlin.math.max
import kotlin.math.min

/**
 * The constructor defaults double as the Normal preset, because applyPreset(Normal) builds exactly
 * this no-argument instance and then normalizes it. Being a data class, copy is what normalized
 * and the Casual and Panic branches use to change only the fields they name. Equality compares
 * every field, so two settings that differ only by an unnormalized value stay unequal until both
 * are normalized.
 */
data class ZombieExtractionHostSettings(
    val preset: ZombieExtractionPreset = ZombieExtractionPreset.Normal,
    val timeLimitMinutes: Int = 15,
    val playerHealth: Int = 3,
    val openingProtectionSeconds: Int = 15,
    val damageShieldSeconds: Int = 8,
    val contactRangeMeters: Double = 2.0,
    val startingZombiesPerPlayerMin: Int = 3,
    val startingZombiesPerPlayerMax: Int = 5,
    val minimumStartingZombies: Int = 5,
    val maxActiveZombies: Int = 100,
    val reinforcementZombiesMin: Int = 1,
    val reinforcementZombiesMax: Int = 2,
    val reinforcementIntervalSeconds: Int = 30,
    val beaconPartsMin: Int = 4,
    val beaconPartsMax: Int = 8,
    val beaconCollectRadiusMeters: Double = 8.0,
    val beaconCollectHoldSeconds: Int = 0,
    val supplyCratesPerPlayer: Int = 1,
    val supplyCrateBonusMin: Int = 1,
    val supplyCrateBonusMax: Int = 4,
    val supplyCrateOpenRadiusMeters: Double = 8.0,
    val supplyCrateOpenHoldSeconds: Int = 0,
    val objectiveSpacingMeters: Double = 15.0,
    val extractionRadiusMeters: Double = 14.0,
    val extractionHoldSeconds: Int = 10,
    val extractionDropoutToleranceSeconds: Int = 2,
    val extractionRelocationCooldownSeconds: Int = 60,
    val zombieSpeedMultiplier: Double = 1.08,
    val minimumZombieSpeedMetersPerSecond: Double = 1.15,
    val maximumZombieSpeedMetersPerSecond: Double = 2.25,
    val speedSampleWindowSeconds: Int = 60,
    val speedRecalculateSeconds: Int = 15,
    val targetLockSeconds: Int = 10,
    val zombieSpawnPlayerClearanceMeters: Double = 25.0,
    val zombieRadarRangeMeters: Double = 60.0,
    val disconnectGraceSeconds: Int = 45,
    val rejoinShieldSeconds: Int = 5,
    val resumeShieldSeconds: Int = 3,
    val alarmClockEnabled: Boolean = true,
    val alarmClockRangeMeters: Double = 60.0,
    val alarmClockDurationSeconds: Int = 20,
    val medKitEnabled: Boolean = true,
    val medKitHealAmount: Int = 1,
    val stunBeaconEnabled: Boolean = true,
    val stunBeaconRangeMeters: Double = 20.0,
    val stunBeaconDurationSeconds: Int = 10,
    val shieldBatteryEnabled: Boolean = true,
    val shieldBatteryDurationSeconds: Int = 10,
    val repellentFlareEnabled: Boolean = true,
    val repellentFlareRangeMeters: Double = 18.0,
    val repellentFlareDurationSeconds: Int = 12,
    val disableProximityTagging: Boolean = true,
    val loseWhenAllSurvivorsGone: Boolean = true
) {
    // Returns a copy with each number clamped to a fixed range, while the item toggles pass
    // through unchanged. Only the paired min/max fields are checked against each other. Nothing
    // ties other fields together, so minimumStartingZombies may end up 20 while maxActiveZombies
    // is 5.
    fun normalized(): ZombieExtractionHostSettings {
        // Each side of a pair is clamped on its own first and only ordered in the copy below, so a
        // min of 8 and a max of 2 become min 2 and max 8 rather than being rejected.
        val minStarting = startingZombiesPerPlayerMin.coerceIn(1, 10)
        val maxStarting = startingZombiesPerPlayerMax.coerceIn(1, 10)
        // Reinforcement bounds may clamp to 0, unlike the starting counts whose floor is 1, so
        // both reinforcement bounds can legitimately end up 0.
        val minReinforcement = reinforcementZombiesMin.coerceIn(0, 10)
        val maxReinforcement = reinforcementZombiesMax.coerceIn(0, 10)
        // Out-of-range input on both sides is pulled in before ordering: beaconPartsMin 25 and
        // beaconPartsMax 0 become 20 and 1, which the copy then stores as min 1 and max 20.
        val minBeacon = beaconPartsMin.coerceIn(1, 20)
        val maxBeacon = beaconPartsMax.coerceIn(1, 20)
        // The crate bonus floor is 0, so bonus bounds of 0 and 0 are a valid result.
        val minBonus = supplyCrateBonusMin.coerceIn(0, 12)
        val maxBonus = supplyCrateBonusMax.coerceIn(0, 12)
        // The two speed bounds use different ranges, so ordering can change which input wins. For
        // example, min 3.5 becomes 3.0 and max 0.8 becomes 1.0, giving a stored min of 1.0 and a
        // max of 3.0.
        val minSpeed = minimumZombieSpeedMetersPerSecond.coerceIn(0.5, 3.0)
        val maxSpeed = maximumZombieSpeedMetersPerSecond.coerceIn(1.0, 4.0)
        // The beacon and crate hold times are written as 0, and the two rule flags as true,
        // whatever the receiver held, so those constructor arguments have no effect once
        // normalized. The three radius and two duration helpers are called here in place of a
        // plain coerceIn.
        return copy(
            preset = preset,
            timeLimitMinutes = timeLimitMinutes.coerceIn(5, 60),
            playerHealth = playerHealth.coerceIn(1, 5),
            openingProtectionSeconds = openingProtectionSeconds.coerceIn(0, 60),
            damageShieldSeconds = damageShieldSeconds.coerceIn(0, 30),
            contactRangeMeters = contactRangeMeters.coerceIn(1.0, 10.0),
            startingZombiesPerPlayerMin = min(minStarting, maxStarting),
            startingZombiesPerPlayerMax = max(minStarting, maxStarting),
            minimumStartingZombies = minimumStartingZombies.coerceIn(1, 20),
            maxActiveZombies = maxActiveZombies.coerceIn(5, 100),
            reinforcementZombiesMin = min(minReinforcement, maxReinforcement),
            reinforcementZombiesMax = max(minReinforcement, maxReinforcement),
            reinforcementIntervalSeconds = reinforcementIntervalSeconds.coerceIn(10, 300),
            beaconPartsMin = min(minBeacon, maxBeacon),
            beaconPartsMax = max(minBeacon, maxBeacon),
            beaconCollectRadiusMeters = zombieExtractionPickupRadiusMeters(beaconCollectRadiusMeters),
            beaconCollectHoldSeconds = 0,
            supplyCratesPerPlayer = supplyCratesPerPlayer.coerceIn(0, 3),
            supplyCrateBonusMin = min(minBonus, maxBonus),
            supplyCrateBonusMax = max(minBonus, maxBonus),
            supplyCrateOpenRadiusMeters = zombieExtractionPickupRadiusMeters(supplyCrateOpenRadiusMeters),
            supplyCrateOpenHoldSeconds = 0,
            objectiveSpacingMeters = objectiveSpacingMeters.coerceIn(0.0, 200.0),
            extractionRadiusMeters = zombieExtractionExtractionRadiusMeters(extractionRadiusMeters),
            extractionHoldSeconds = extractionHoldSeconds.coerceIn(3, 30),
            extractionDropoutToleranceSeconds = extractionDropoutToleranceSeconds.coerceIn(0, 10),
            extractionRelocationCooldownSeconds = extractionRelocationCooldownSeconds.coerceIn(10, 300),
            zombieSpeedMultiplier = zombieSpeedMultiplier.coerceIn(1.0, 1.5),
            minimumZombieSpeedMetersPerSecond = min(minSpeed, maxSpeed),
            maximumZombieSpeedMetersPerSecond = max(minSpeed, maxSpeed),
            speedSampleWindowSeconds = speedSampleWindowSeconds.coerceIn(15, 180),
            speedRecalculateSeconds = speedRecalculateSeconds.coerceIn(5, 60),
            targetLockSeconds = targetLockSeconds.coerceIn(2, 30),
            zombieSpawnPlayerClearanceMeters = zombieSpawnPlayerClearanceMeters.coerceIn(5.0, 100.0),
            zombieRadarRangeMeters = zombieRadarRangeMeters.coerceIn(10.0, 200.0),
            disconnectGraceSeconds = disconnectGraceSeconds.coerceIn(10, 180),
            rejoinShieldSeconds = rejoinShieldSeconds.coerceIn(0, 30),
            resumeShieldSeconds = resumeShieldSeconds.coerceIn(0, 15),
            alarmClockEnabled = alarmClockEnabled,
            alarmClockRangeMeters = alarmClockRangeMeters.coerceIn(10.0, 150.0),
            alarmClockDurationSeconds = zombieExtractionAlarmClockDurationSeconds(alarmClockDurationSeconds),
            medKitEnabled = medKitEnabled,
            medKitHealAmount = medKitHealAmount.coerceIn(1, 5),
            stunBeaconEnabled = stunBeaconEnabled,
            stunBeaconRangeMeters = stunBeaconRangeMeters.coerceIn(5.0, 60.0),
            stunBeaconDurationSeconds = zombieExtractionStunBeaconDurationSeconds(stunBeaconDurationSeconds),
            shieldBatteryEnabled = shieldBatteryEnabled,
            shieldBatteryDurationSeconds = shieldBatteryDurationSeconds.coerceIn(3, 20),
            repellentFlareEnabled = repellentFlareEnabled,
            repellentFlareRangeMeters = repellentFlareRangeMeters.coerceIn(5.0, 60.0),
            repellentFlareDurationSeconds = repellentFlareDurationSeconds.coerceIn(3, 30),
            disableProximityTagging = true,
            loseWhenAllSurvivorsGone = true
        )
    }

    // Casual and Panic start from the receiver and override only the fields they list. Unlisted
    // fields, such as contactRangeMeters, extractionRadiusMeters,
    // minimumZombieSpeedMetersPerSecond and every item toggle, carry over from the current
    // settings. Normal instead discards the receiver entirely.
    fun applyPreset(next: ZombieExtractionPreset): ZombieExtractionHostSettings {
        // The when is used as an expression with no else branch, so adding a preset requires a new
        // branch here before the code compiles.
        val settings = when (next) {
            // Compared with the defaults, Casual gives more health and longer shields, fewer
            // zombies and a lower speed ceiling. Because the minimum speed is inherited, a
            // receiver with a 2.5 m/s minimum meets the new 2.0 maximum, and normalized then
            // stores min 2.0 and max 2.5.
            ZombieExtractionPreset.Casual -> copy(
                preset = next,
                timeLimitMinutes = 18,
                playerHealth = 4,
                damageShieldSeconds = 10,
                startingZombiesPerPlayerMin = 2,
                startingZombiesPerPlayerMax = 4,
                minimumStartingZombies = 4,
                reinforcementZombiesMin = 1,
                reinforcementZombiesMax = 1,
                reinforcementIntervalSeconds = 40,
                beaconPartsMin = 4,
                beaconPartsMax = 6,
                supplyCrateBonusMin = 2,
                supplyCrateBonusMax = 4,
                extractionHoldSeconds = 8,
                zombieSpeedMultiplier = 1.03,
                maximumZombieSpeedMetersPerSecond = 2.0
            )
            // Returns constructor defaults, whose preset is already Normal, so host edits to any
            // field, including radii and item toggles, are lost when switching to Normal.
            ZombieExtractionPreset.Normal -> ZombieExtractionHostSettings()
            // Panic is tougher than the defaults. beaconPartsMax 10 and the 2.5 speed ceiling
            // already sit inside the ranges normalized enforces, so they survive unchanged unless
            // the inherited minimum speed exceeds 2.5, in which case the pair is swapped.
            ZombieExtractionPreset.Panic -> copy(
                preset = next,
                timeLimitMinutes = 12,
                playerHealth = 3,
                damageShieldSeconds = 6,
                startingZombiesPerPlayerMin = 4,
                startingZombiesPerPlayerMax = 6,
                minimumStartingZombies = 6,
                reinforcementZombiesMin = 2,
                reinforcementZombiesMax = 3,
                reinforcementIntervalSeconds = 25,
                beaconPartsMin = 6,
                beaconPartsMax = 10,
                supplyCrateBonusMin = 0,
                supplyCrateBonusMax = 2,
                extractionHoldSeconds = 12,
                zombieSpeedMultiplier = 1.12,
                maximumZombieSpeedMetersPerSecond = 2.5
            )
        }
        // Normalizing here keeps a preset applied over out-of-range host edits consistent. For
        // example, an inherited contactRangeMeters of 25.0 comes back as 10.0, and the preset's
        // own numbers get the same ordering checks.
        return settings.normalized()
    }

    // Keys match the property names, except the preset, which is written under
    // zombieExtractionPreset as its id rather than as the preset value itself.
    fun asMap(): Map<String, Any> {
        // Normalizing into a local keeps the receiver untouched while ensuring the map never
        // carries out-of-range numbers or nonzero hold times, even for an instance built directly
        // with bad values.
        val settings = normalized()
        // Values are Int, Double and Boolean plus the preset id. The last two entries are literal
        // true, which matches what normalized already forces on those fields.
        return mapOf(
            "zombieExtractionPreset" to settings.preset.id,
            "timeLimitMinutes" to settings.timeLimitMinutes,
            "playerHealth" to settings.playerHealth,
            "openingProtectionSeconds" to settings.openingProtectionSeconds,
            "damageShieldSeconds" to settings.damageShieldSeconds,
            "contactRangeMeters" to settings.contactRangeMeters,
            "startingZombiesPerPlayerMin" to settings.startingZombiesPerPlayerMin,
            "startingZombiesPerPlayerMax" to settings.startingZombiesPerPlayerMax,
            "minimumStartingZombies" to settings.minimumStartingZombies,
            "maxActiveZombies" to settings.maxActiveZombies,
            "reinforcementZombiesMin" to settings.reinforcementZombiesMin,
            "reinforcementZombiesMax" to settings.reinforcementZombiesMax,
            "reinforcementIntervalSeconds" to settings.reinforcementIntervalSeconds,
            "beaconPartsMin" to settings.beaconPartsMin,
            "beaconPartsMax" to settings.beaconPartsMax,
            "beaconCollectRadiusMeters" to settings.beaconCollectRadiusMeters,
            "beaconCollectHoldSeconds" to settings.beaconCollectHoldSeconds,
            "supplyCratesPerPlayer" to settings.supplyCratesPerPlayer,
            "supplyCrateBonusMin" to settings.supplyCrateBonusMin,
            "supplyCrateBonusMax" to settings.supplyCrateBonusMax,
            "supplyCrateOpenRadiusMeters" to settings.supplyCrateOpenRadiusMeters,
            "supplyCrateOpenHoldSeconds" to settings.supplyCrateOpenHoldSeconds,
            "objectiveSpacingMeters" to settings.objectiveSpacingMeters,
            "extractionRadiusMeters" to settings.extractionRadiusMeters,
            "extractionHoldSeconds" to settings.extractionHoldSeconds,
            "extractionDropoutToleranceSeconds" to settings.extractionDropoutToleranceSeconds,
            "extractionRelocationCooldownSeconds" to settings.extractionRelocationCooldownSeconds,
            "zombieSpeedMultiplier" to settings.zombieSpeedMultiplier,
            "minimumZombieSpeedMetersPerSecond" to settings.minimumZombieSpeedMetersPerSecond,
            "maximumZombieSpeedMetersPerSecond" to settings.maximumZombieSpeedMetersPerSecond,
            "speedSampleWindowSeconds" to settings.speedSampleWindowSeconds,
            "speedRecalculateSeconds" to settings.speedRecalculateSeconds,
            "targetLockSeconds" to settings.targetLockSeconds,
            "zombieSpawnPlayerClearanceMeters" to settings.zombieSpawnPlayerClearanceMeters,
            "zombieRadarRangeMeters" to settings.zombieRadarRangeMeters,
            "disconnectGraceSeconds" to settings.disconnectGraceSeconds,
            "rejoinShieldSeconds" to settings.rejoinShieldSeconds,
            "resumeShieldSeconds" to settings.resumeShieldSeconds,
            "alarmClockEnabled" to settings.alarmClockEnabled,
            "alarmClockRangeMeters" to settings.alarmClockRangeMeters,
            "alarmClockDurationSeconds" to settings.alarmClockDurationSeconds,
            "medKitEnabled" to settings.medKitEnabled,
            "medKitHealAmount" to settings.medKitHealAmount,
            "stunBeaconEnabled" to settings.stunBeaconEnabled,
            "stunBeaconRangeMeters" to settings.stunBeaconRangeMeters,
            "stunBeaconDurationSeconds" to settings.stunBeaconDurationSeconds,
            "shieldBatteryEnabled" to settings.shieldBatteryEnabled,
            "shieldBatteryDurationSeconds" to settings.shieldBatteryDurationSeconds,
            "repellentFlareEnabled" to settings.repellentFlareEnabled,
            "repellentFlareRangeMeters" to settings.repellentFlareRangeMeters,
            "repellentFlareDurationSeconds" to settings.repellentFlareDurationSeconds,
            "disableProximityTagging" to true,
            "loseWhenAllSurvivorsGone" to true
        )
    }
}
