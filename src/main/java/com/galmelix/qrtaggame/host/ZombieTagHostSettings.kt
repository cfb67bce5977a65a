/*
 * Holds the host's chosen settings for a zombie tag game, each with a default value. normalized()
 * returns a copy with every numeric setting clamped into a fixed range, and asMap() turns that
 * clamped copy into a map keyed by field name. The map also carries constant team IDs and an art
 * mode that are not fields of the class.
 */
package com.galmelix.qrtaggame.host

/** Settings the host picks for a zombie tag game. */
data class ZombieTagHostSettings(
    val timeLimitMinutes: Int = 60,
    val startingZombieEveryPlayers: Int = 5,
    val zombieReleaseDelaySeconds: Int = 90,
    val shrinkingArenaEnabled: Boolean = true,
    val shrinkStartDelaySeconds: Int = 0,
    val shrinkPercentPerTick: Int = 2,
    val shrinkTickIntervalSeconds: Int = 60,
    val minimumArenaPercent: Int = 25,
    val activeCrateCount: Int = 2,
    val maxActiveCrates: Int = 3,
    val crateLifetimeSeconds: Int = 300,
    val crateRespawnDelaySeconds: Int = 20,
    val survivorItemCarryLimit: Int = 1,
    val rotMaskDurationSeconds: Int = 20,
    val decoyMeatDurationSeconds: Int = 20,
    val panicShieldDurationSeconds: Int = 8,
    val biteHoldSeconds: Int = 3,
    val inheritsSelectedTheme: Boolean = true
) {
    /**
     * Arguments to copy are read from this instance's original fields, so the maxActiveCrates
     * bound clamps activeCrateCount again itself. That keeps maxActiveCrates at or above the
     * clamped crate count and at least 1. For example, activeCrateCount 15 and maxActiveCrates 2
     * give 10 and 10, and 0 and 0 give 0 and 1. shrinkingArenaEnabled is copied unchanged, and
     * inheritsSelectedTheme is always forced to true.
     */
    fun normalized(): ZombieTagHostSettings = copy(
        timeLimitMinutes = timeLimitMinutes.coerceIn(5, 240),
        startingZombieEveryPlayers = startingZombieEveryPlayers.coerceIn(2, 20),
        zombieReleaseDelaySeconds = zombieReleaseDelaySeconds.coerceIn(0, 600),
        shrinkStartDelaySeconds = shrinkStartDelaySeconds.coerceIn(0, 1800),
        shrinkPercentPerTick = shrinkPercentPerTick.coerceIn(1, 20),
        shrinkTickIntervalSeconds = shrinkTickIntervalSeconds.coerceIn(15, 600),
        minimumArenaPercent = minimumArenaPercent.coerceIn(10, 100),
        activeCrateCount = activeCrateCount.coerceIn(0, 10),
        maxActiveCrates = maxActiveCrates.coerceIn(activeCrateCount.coerceIn(0, 10).coerceAtLeast(1), 12),
        crateLifetimeSeconds = crateLifetimeSeconds.coerceIn(30, 1800),
        crateRespawnDelaySeconds = crateRespawnDelaySeconds.coerceIn(0, 600),
        survivorItemCarryLimit = survivorItemCarryLimit.coerceIn(1, 3),
        rotMaskDurationSeconds = rotMaskDurationSeconds.coerceIn(3, 180),
        decoyMeatDurationSeconds = decoyMeatDurationSeconds.coerceIn(3, 180),
        panicShieldDurationSeconds = panicShieldDurationSeconds.coerceIn(1, 60),
        biteHoldSeconds = biteHoldSeconds.coerceIn(1, 10),
        inheritsSelectedTheme = true
    )

    fun asMap(): Map<String, Any> {
        // Normalizing first means the map only holds in-range values, even when the object was
        // built with out-of-range arguments.
        val s = normalized()
        // linkedMapOf keeps the keys in the order listed. inheritsSelectedTheme is written as a
        // literal true, which matches what normalized() produces.
        return linkedMapOf(
            "timeLimitMinutes" to s.timeLimitMinutes,
            "startingZombieEveryPlayers" to s.startingZombieEveryPlayers,
            "zombieReleaseDelaySeconds" to s.zombieReleaseDelaySeconds,
            "shrinkingArenaEnabled" to s.shrinkingArenaEnabled,
            "shrinkStartDelaySeconds" to s.shrinkStartDelaySeconds,
            "shrinkPercentPerTick" to s.shrinkPercentPerTick,
            "shrinkTickIntervalSeconds" to s.shrinkTickIntervalSeconds,
            "minimumArenaPercent" to s.minimumArenaPercent,
            "activeCrateCount" to s.activeCrateCount,
            "maxActiveCrates" to s.maxActiveCrates,
            "crateLifetimeSeconds" to s.crateLifetimeSeconds,
            "crateRespawnDelaySeconds" to s.crateRespawnDelaySeconds,
            "survivorItemCarryLimit" to s.survivorItemCarryLimit,
            "rotMaskDurationSeconds" to s.rotMaskDurationSeconds,
            "decoyMeatDurationSeconds" to s.decoyMeatDurationSeconds,
            "panicShieldDurationSeconds" to s.panicShieldDurationSeconds,
            "biteHoldSeconds" to s.biteHoldSeconds,
            "inheritsSelectedTheme" to true,
            "survivorTeamId" to "survivors",
            "zombieTeamId" to "zombies",
            "screenArtMode" to "real_textured_assets"
        )
    }
}
