/*
 * Holds one player's end-of-game record as an immutable value: who they are, their team and its
 * colour, score and tag counts, alive and win flags, a list of pending update ids, and per-mode
 * statistics.
 */
package com.galmelix.qrtaggame.host

/**
 * Only the twelve leading fields are required; every mode stat and the distance have defaults, so
 * a call can use named arguments to set just the stats of one mode and leave the rest at their
 * defaults. As a data class it compares by all fields, and copy() can change single values;
 * internal limits it to this module.
 */
internal data class AndroidHostFinalPlayer(
    val playerId: String,
    val displayName: String,
    val teamId: String,
    val teamName: String,
    val teamColorHex: String,
    val score: Int,
    val tagsScanned: Int,
    val timesTagged: Int,
    val isAlive: Boolean,
    val won: Boolean,
    val lastManStanding: Boolean,
    val pendingPlayerUpdateIds: List<String>,
    // Zombie mode stats — zero/false by default.
    val zombieBeaconParts: Int = 0,
    val zombieSupplyCrates: Int = 0,
    val zombieSupplyItemsUsed: Int = 0,
    val zombieDamageTaken: Int = 0,
    val zombieAlarmTargetsMax: Int = 0,
    val zombieExtracted: Boolean = false,
    val zombieNoDamageExtraction: Boolean = false,
    val zombieAllPlayersExtracted: Boolean = false,
    val zombiePeakHorde: Int = 0,
    // Zombie Tag stats — zero/false by default.
    val zombieTagStartedAsZombie: Boolean = false,
    val zombieTagFinalZombie: Boolean = false,
    val zombieTagCratesOpened: Int = 0,
    val zombieTagItemsUsed: Int = 0,
    val zombieTagRotMasksUsed: Int = 0,
    val zombieTagDecoyMeatsUsed: Int = 0,
    val zombieTagPanicShieldsUsed: Int = 0,
    // Capture the Flag — zero by default.
    val captureTheFlagFlagsCaptured: Int = 0,
    // Distance covered this game, in meters.
    val distanceMetersThisGame: Double = 0.0,
    // Ghost Hunt stats — zero/false by default.
    val ghostPerfectHunt: Boolean = false,
    val ghostCapturedDrifterThisGame: Int = 0,
    val ghostCapturedWhisperThisGame: Int = 0,
    val ghostCapturedWraithThisGame: Int = 0,
    val ghostCapturedFlickerThisGame: Int = 0,
    val ghostCapturedAllTypesThisGame: Boolean = false,
)
