package com.galmelix.qrtaggame.host

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import java.util.Locale
import java.util.UUID

private const val CTF_WARMUP_SECONDS = 90L
private const val CTF_BASE_RADIUS_METERS = 4.0
private const val CTF_CAPTURE_POINTS = 1
private const val CTF_TAG_POINTS = 0
private const val CTF_FLAG_RADIUS_METERS = 4.0
private const val CTF_FLAG_HOLD_SECONDS = 5
private const val CTF_STAT_WINS = "captureTheFlagWins"
private const val CTF_STAT_GAMES_PLAYED = "captureTheFlagGamesPlayed"
private const val CTF_STAT_TIMES_TAGGED = "captureTheFlagTimesTagged"
private const val CTF_STAT_PLAYERS_TAGGED = "captureTheFlagPlayersTagged"
private const val CTF_STAT_FLAGS_CAPTURED = "captureTheFlagFlagsCaptured"
private const val ANDROID_HOST_DEFAULT_SIGNALR_RELAY_URL = "https://relay.qrtag.example"
private const val TEAM_ELIMINATION_TAG_POINTS = 5
private const val TEAM_ELIMINATION_LAST_STANDING_BONUS_POINTS = 5
private const val TEAM_ELIMINATION_STAT_WINS = "teamEliminationWins"
private const val TEAM_ELIMINATION_STAT_GAMES_PLAYED = "teamEliminationGamesPlayed"
private const val TEAM_ELIMINATION_STAT_TIMES_TAGGED = "teamEliminationTimesTagged"
private const val TEAM_ELIMINATION_STAT_PLAYERS_TAGGED = "teamEliminationPlayersTagged"
private const val TEAM_ELIMINATION_STAT_SURVIVED_ROUNDS = "teamEliminationSurvivedRounds"
private const val TEAM_ELIMINATION_DEFAULT_RED_COLOR = "#ff4c4c"
private const val TEAM_ELIMINATION_DEFAULT_BLUE_COLOR = "#45a3ff"
private const val GHOST_HUNT_CONTACT_RANGE_METERS = 2.0
private const val GHOST_HUNT_TRAP_RANGE_METERS = 5.0
private const val GHOST_HUNT_TRAP_BREAK_CHANCE_FALLBACK = 0.12
private const val GHOST_HUNT_TRAP_BREAK_CHANCE_NORMAL = 0.14
private const val GHOST_HUNT_TRAP_BREAK_CHANCE_SHY = 0.08
private const val GHOST_HUNT_TRAP_BREAK_CHANCE_AGGRESSIVE = 0.34
private const val GHOST_HUNT_TRAP_BREAK_CHANCE_TRICKSTER = 0.24
private const val GHOST_HUNT_INITIAL_SPAWN_ATTEMPTS = 80
private const val GHOST_HUNT_INITIAL_PLAYER_SAFE_RADIUS_METERS = 18.0
private const val GHOST_HUNT_INITIAL_PLAYER_HARD_MIN_METERS = 10.0
private const val GHOST_HUNT_OPENING_SAFETY_SECONDS = 20
private const val GHOST_HUNT_TRAP_HOLD_SECONDS_ANDROID_HOST = 2
private const val GHOST_HUNT_PLAYER_HEARTS = 3
private const val GHOST_HUNT_MAX_GHOSTS_ANDROID_HOST = 30
private const val GHOST_HUNT_SCORE_PER_GHOST = 1
private const val GHOST_HUNT_STAT_PERFECT_HUNTS = "ghostPerfectHunts"
private const val GHOST_HUNT_STAT_CAPTURED_WRAITH = "capturedWraithThisGame"
private const val GHOST_HUNT_STAT_CAPTURED_DRIFTER = "capturedDrifterThisGame"
private const val GHOST_HUNT_STAT_CAPTURED_WHISPER = "capturedWhisperThisGame"
private const val GHOST_HUNT_STAT_CAPTURED_FLICKER = "capturedFlickerThisGame"
private const val GHOST_HUNT_STAT_CAPTURED_ALL_TYPES = "capturedAllGhostTypesThisGame"
private const val ANDROID_HOST_OUT_OF_BOUNDS_GRACE_SECONDS = 30L
/**
 * Used for both the delay end time and the duration fields in the lifecycle map, so changing it
 * moves both together.
 */
private const val ANDROID_HOST_START_SYNC_DELAY_SECONDS = 10L

/**
 * Locale.US keeps lowercasing independent of the device locale. Each space or hyphen becomes one
 * underscore, so "Ghost Hunt" gives "ghost_hunt" and "Zombie-Tag" gives "zombie_tag".
 */
private fun androidHostModeId(value: String): String {
    return value.trim().lowercase(Locale.US).replace(" ", "_").replace("-", "_")
}

internal fun androidHostGrantTokenIsRevoked(
    purchaseTokenHash: String,
    revokedPurchaseTokenHash: String
): Boolean {
    // Comparison ignores case and surrounding whitespace. A blank revoked hash means nothing is
    // revoked.
    val normalizedRevokedHash = revokedPurchaseTokenHash.trim().lowercase(Locale.US)
    if (normalizedRevokedHash.isBlank()) return false
    // The ifBlank returns from the whole function, so a blank purchase hash is never treated as
    // revoked, even by a blank revoked hash.
    return purchaseTokenHash
        .trim()
        .lowercase(Locale.US)
        .ifBlank { return false }
        .let { normalizedPurchaseHash -> normalizedPurchaseHash == normalizedRevokedHash }
}

internal fun androidHostStartSyncGenerationId(
    modeId: String,
    releaseAtMillis: Long
): String {
    // Twelve hex characters of a random UUID with its dashes removed, so two starts with the same
    // mode and release time still get different ids. For "Capture The Flag" releasing at 5000, the
    // result is "sync_capture_the_flag_5000_" followed by those characters.
    val token = UUID.randomUUID().toString().replace("-", "").take(12)
    return "sync_${androidHostModeId(modeId)}_${releaseAtMillis}_$token"
}

internal fun androidHostStartSyncLifecycleFields(
    modeId: String,
    generationId: String,
    startedAtMillis: Long,
    releaseAtMillis: Long
): Map<String, Any> {
    // Each value is written under both the prefixed and the unprefixed key, so readers of either
    // name see the same generation, phase and times.
    return linkedMapOf(
        "startSyncGenerationId" to generationId,
        "syncGenerationId" to generationId,
        "gameStartSequenceId" to generationId,
        "startSyncPhase" to "starting_sync",
        "gameLifecyclePhase" to "starting_sync",
        "startSyncStartedAtMillis" to startedAtMillis,
        "syncStartedAtMillis" to startedAtMillis,
        "startSyncReleaseAtMillis" to releaseAtMillis,
        "syncReleaseAtMillis" to releaseAtMillis,
        "startSyncDurationSeconds" to ANDROID_HOST_START_SYNC_DELAY_SECONDS.toInt(),
        "syncDurationSeconds" to ANDROID_HOST_START_SYNC_DELAY_SECONDS.toInt(),
        "startSyncModeId" to androidHostModeId(modeId),
        "startSyncContract" to "phase_44d_42_five_second_lifecycle"
    )
}

internal fun androidHostStartSyncDelayRemainingSeconds(
    serverDoc: DocumentSnapshot,
    nowMillis: Long = System.currentTimeMillis()
): Long {
    // Falls back from the millis field to the UTC timestamp and then to the plain timestamp. With
    // none of them present, the end is 0, so no delay is reported.
    val endsAtMillis = serverDoc.getLong("gameplayStartDelayEndsAtMillis")
        ?: serverDoc.getTimestamp("gameplayStartDelayEndsAtUtc")?.toDate()?.time
        ?: serverDoc.getTimestamp("gameplayStartDelayEndsAt")?.toDate()?.time
        ?: 0L
    // Rounds up to whole seconds, so 1500 ms left gives (1500 + 999) / 1000 = 2, and any time
    // already past gives 0 rather than a negative count.
    return ((endsAtMillis - nowMillis + 999L) / 1000L).coerceAtLeast(0L)
}

/**
 * Keeps the fields of the current mode and deletes those of every other mode, so a round in a new
 * mode does not inherit a previous mode's result or counters.
 */
internal fun activeRoundLifecycleResetFields(modeId: String): Map<String, Any> {
    val normalizedModeId = androidHostModeId(modeId)
    val resetFields = linkedMapOf<String, Any>(
        "gameStatus" to "Active",
        "endedAt" to FieldValue.delete(),
        "endedAtUtc" to FieldValue.delete(),
        "pausedRemainingSeconds" to 0L,
        "hostControlState" to FieldValue.delete()
    )
    // Both "capture_the_flag" and "ctf" count as the capture-the-flag mode and keep its warmup
    // fields.
    if (normalizedModeId != "capture_the_flag" && normalizedModeId != "ctf") {
        resetFields["ctfWarmupEndsAt"] = FieldValue.delete()
        resetFields["ctfWarmupEndsAtUtc"] = FieldValue.delete()
        resetFields["ctfWinnerTeamId"] = FieldValue.delete()
        resetFields["ctfWarmupReadyPlayerIds"] = FieldValue.delete()
        resetFields["ctfWarmupReadyCount"] = FieldValue.delete()
        resetFields["ctfWarmupReadyTotal"] = FieldValue.delete()
        resetFields["ctfWarmupEndedEarly"] = FieldValue.delete()
    }
    if (normalizedModeId != "ghost_hunt") {
        resetFields["ghostHuntRoundId"] = FieldValue.delete()
        resetFields["ghostHuntResult"] = FieldValue.delete()
        resetFields["ghostHuntTotalGhosts"] = FieldValue.delete()
        resetFields["ghostHuntCapturedGhosts"] = FieldValue.delete()
        resetFields["ghostHuntCapturedGhostIds"] = FieldValue.delete()
        resetFields["ghostHuntOpeningSafetyUntilUtc"] = FieldValue.delete()
        resetFields["ghostHuntOpeningSafetySeconds"] = FieldValue.delete()
    }
    if (normalizedModeId != "zombie_extraction") {
        resetFields["zombieExtractionRoundId"] = FieldValue.delete()
        resetFields["zombieExtractionRoundSeed"] = FieldValue.delete()
        resetFields["zombieExtractionResult"] = FieldValue.delete()
        resetFields["zombieExtractionPhase"] = FieldValue.delete()
        resetFields["zombieExtractionFoundationOnly"] = FieldValue.delete()
        resetFields["zombieExtractionStartingZombieCount"] = FieldValue.delete()
        resetFields["zombieExtractionBeaconPartCount"] = FieldValue.delete()
        resetFields["zombieExtractionSupplyCrateCount"] = FieldValue.delete()
        resetFields["zombieExtractionBeaconPartsCollected"] = FieldValue.delete()
        resetFields["zombieExtractionSupplyCratesOpened"] = FieldValue.delete()
        resetFields["zombieExtractionActiveZombieCount"] = FieldValue.delete()
        resetFields["zombieExtractionPeakZombieCount"] = FieldValue.delete()
        resetFields["zombieExtractionExtractionActive"] = FieldValue.delete()
        resetFields["zombieExtractionInitialZombies"] = FieldValue.delete()
        resetFields["zombieExtractionFinalZombies"] = FieldValue.delete()
        resetFields["zombieExtraction"] = FieldValue.delete()
    }
    if (normalizedModeId != "zombie_tag") {
        resetFields["zombieTagRoundId"] = FieldValue.delete()
        resetFields["zombieTagResult"] = FieldValue.delete()
        resetFields["zombieTagPhase"] = FieldValue.delete()
        resetFields["zombieTagReleaseAt"] = FieldValue.delete()
        resetFields["zombieTagReleaseAtMillis"] = FieldValue.delete()
        resetFields["zombieTagStartingZombieCount"] = FieldValue.delete()
        resetFields["zombieTagSurvivorCount"] = FieldValue.delete()
        resetFields["zombieTagZombieCount"] = FieldValue.delete()
        resetFields["zombieTag"] = FieldValue.delete()
    }
    return resetFields
}

/**
 * Unlike the active reset, this clears every mode's fields and all start, end and delay times,
 * whatever the mode. pausedRemainingSeconds is deleted here rather than set to 0.
 */
internal fun readyRoundLifecycleResetFields(): Map<String, Any> {
    return linkedMapOf(
        "startedAt" to FieldValue.delete(),
        "startedAtUtc" to FieldValue.delete(),
        "endsAt" to FieldValue.delete(),
        "endsAtUtc" to FieldValue.delete(),
        "endedAt" to FieldValue.delete(),
        "endedAtUtc" to FieldValue.delete(),
        "pausedRemainingSeconds" to FieldValue.delete(),
        "gameplayStartDelaySeconds" to FieldValue.delete(),
        "gameplayStartDelayEndsAt" to FieldValue.delete(),
        "gameplayStartDelayEndsAtUtc" to FieldValue.delete(),
        "gameplayStartDelayEndsAtMillis" to FieldValue.delete(),
        "ctfWarmupEndsAt" to FieldValue.delete(),
        "ctfWarmupEndsAtUtc" to FieldValue.delete(),
        "ctfWinnerTeamId" to FieldValue.delete(),
        "ctfWarmupReadyPlayerIds" to FieldValue.delete(),
        "ctfWarmupReadyCount" to FieldValue.delete(),
        "ctfWarmupReadyTotal" to FieldValue.delete(),
        "ctfWarmupEndedEarly" to FieldValue.delete(),
        "ghostHuntRoundId" to FieldValue.delete(),
        "ghostHuntResult" to FieldValue.delete(),
        "ghostHuntTotalGhosts" to FieldValue.delete(),
        "ghostHuntCapturedGhosts" to FieldValue.delete(),
        "ghostHuntCapturedGhostIds" to FieldValue.delete(),
        "ghostHuntOpeningSafetyUntilUtc" to FieldValue.delete(),
        "ghostHuntOpeningSafetySeconds" to FieldValue.delete(),
        "zombieExtractionRoundId" to FieldValue.delete(),
        "zombieExtractionRoundSeed" to FieldValue.delete(),
        "zombieExtractionResult" to FieldValue.delete(),
        "zombieExtractionPhase" to FieldValue.delete(),
        "zombieExtractionFoundationOnly" to FieldValue.delete(),
        "zombieExtractionStartingZombieCount" to FieldValue.delete(),
        "zombieExtractionBeaconPartCount" to FieldValue.delete(),
        "zombieExtractionSupplyCrateCount" to FieldValue.delete(),
        "zombieExtractionBeaconPartsCollected" to FieldValue.delete(),
        "zombieExtractionSupplyCratesOpened" to FieldValue.delete(),
        "zombieExtractionActiveZombieCount" to FieldValue.delete(),
        "zombieExtractionPeakZombieCount" to FieldValue.delete(),
        "zombieExtractionExtractionActive" to FieldValue.delete(),
        "zombieExtractionInitialZombies" to FieldValue.delete(),
        "zombieExtractionFinalZombies" to FieldValue.delete(),
        "zombieExtraction" to FieldValue.delete(),
        "zombieTagRoundId" to FieldValue.delete(),
        "zombieTagResult" to FieldValue.delete(),
        "zombieTagPhase" to FieldValue.delete(),
        "zombieTagReleaseAt" to FieldValue.delete(),
        "zombieTagReleaseAtMillis" to FieldValue.delete(),
        "zombieTagStartingZombieCount" to FieldValue.delete(),
        "zombieTagSurvivorCount" to FieldValue.delete(),
        "zombieTagZombieCount" to FieldValue.delete(),
        "zombieTag" to FieldValue.delete()
    )
}

internal fun androidHostStartSyncDelayEndsAtMillis(nowMillis: Long): Long {
    // With 10 seconds, a start at now = 0 releases at 10000 ms.
    return nowMillis + (ANDROID_HOST_START_SYNC_DELAY_SECONDS * 1000L)
}

internal fun stableAndroidHostServerId(ownerUserId: String): String {
    // Keeps only letters, digits, '-' and '_', so "a.b" and "ab" both map to "and_ab". An id with
    // nothing left maps to "and_unknown".
    val safeUserId = ownerUserId.trim().filter { char ->
        char.isLetterOrDigit() || char == '-' || char == '_'
    }.ifBlank { "unknown" }
    return "and_$safeUserId"
}

/**
 * Matches every trap-related alias, case-insensitively, including the begin, cancel and lure
 * variants. The begin and cancel checks below each match a subset of these.
 */
internal fun isGhostHuntTrapActionType(type: String): Boolean {
    return type.equals("trap_ghost", ignoreCase = true) ||
        type.equals("ghost_trap", ignoreCase = true) ||
        type.equals("capture_ghost", ignoreCase = true) ||
        type.equals("begin_trap_ghost", ignoreCase = true) ||
        type.equals("ghost_trap_started", ignoreCase = true) ||
        type.equals("cancel_trap_ghost", ignoreCase = true) ||
        type.equals("ghost_trap_cancelled", ignoreCase = true) ||
        type.equals("lure_ghost", ignoreCase = true) ||
        type.equals("ghost_lure", ignoreCase = true)
}

internal fun isBeginGhostTrapAction(type: String): Boolean {
    return type.equals("begin_trap_ghost", ignoreCase = true) ||
        type.equals("ghost_trap_started", ignoreCase = true)
}

internal fun isCancelGhostTrapAction(type: String): Boolean {
    return type.equals("cancel_trap_ghost", ignoreCase = true) ||
        type.equals("ghost_trap_cancelled", ignoreCase = true)
}
