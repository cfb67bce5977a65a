/*
 * Runs the host side of a phone-hosted match entirely through Firestore. It writes the server
 * document, its settings, the lobby's player documents, the scoreboard, objectives and events, and
 * it answers the action documents that players write. The usual path starts with
 * createHostSession, then processJoinAction for each join request and startAndroidHostedGame to
 * seed the mode's fields and objectives. Each gameplay action then goes to its mode's process
 * method, which checks it against freshly read server and player documents and writes the outcome
 * back through complete(). finishGame marks the round Finished, queues a pending lifetime update
 * for each player and records the game history. No state is kept in memory between calls; the
 * top-level helpers only build the field maps that the repository merges into the server document.
 */
package com.galmelix.qrtaggame.host

import com.galmelix.qrtaggame.game.ProfileCompatibilityEntitlement
import com.galmelix.qrtaggame.game.SignalRGhostRadarUpdate
import com.galmelix.qrtaggame.game.SignalRZombieExtractionObjectiveLive
import com.galmelix.qrtaggame.game.SignalRZombieRadarUpdate
import com.galmelix.qrtaggame.game.activeAndroidHostPlayerCap
import com.galmelix.qrtaggame.game.activeCompatibilityGameModes
import com.galmelix.qrtaggame.game.activeCompatibilityThemes
import com.galmelix.qrtaggame.game.effectiveAccessRecords
import com.galmelix.qrtaggame.game.isCompatibilityEntitlementActive
import com.galmelix.qrtaggame.game.mapCompatibilityEntitlement
import com.galmelix.qrtaggame.game.mapProfileAccessGrant
import com.galmelix.qrtaggame.game.stringList
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

/**
 * The warm-up is counted from the start-sync release, not from the moment the start is pressed.
 * With the 10-second sync delay, a round started at t=0 has its flags live at t=100 s.
 */
private const val CTF_WARMUP_SECONDS = 90L
/**
 * Besides sizing each base objective, this value caps the GPS-accuracy slack added to any
 * objective's radius in processCaptureTheFlagAction.
 */
private const val CTF_BASE_RADIUS_METERS = 4.0
/**
 * Each capture adds this to the capturer's score. A tag adds CTF_TAG_POINTS, which is zero, so in
 * Capture the Flag only captures change a player's score.
 */
private const val CTF_CAPTURE_POINTS = 1
private const val CTF_TAG_POINTS = 0
private const val CTF_FLAG_RADIUS_METERS = 4.0
private const val CTF_FLAG_HOLD_SECONDS = 5
/**
 * These keys name the Capture the Flag lifetime counters that lifetimeIncrements puts into each
 * player's pending update.
 */
private const val CTF_STAT_WINS = "captureTheFlagWins"
private const val CTF_STAT_GAMES_PLAYED = "captureTheFlagGamesPlayed"
private const val CTF_STAT_TIMES_TAGGED = "captureTheFlagTimesTagged"
private const val CTF_STAT_PLAYERS_TAGGED = "captureTheFlagPlayersTagged"
private const val CTF_STAT_FLAGS_CAPTURED = "captureTheFlagFlagsCaptured"
/**
 * The relay the host connects to and publishes to its players; the system property
 * qrtaggame.signalRRelayUrl replaces it, e.g. with a relay on this machine.
 */
private const val ANDROID_HOST_DEFAULT_SIGNALR_RELAY_URL = "https://relay.qrtag.example"
/**
 * Each tag adds 5 to the tagger's score. When a team wins, each of its players who is still
 * standing gets another 5 from finishTeamEliminationIfDecided.
 */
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
/**
 * This is the trap range and also the radius stored on each ghost objective. GPS slack of up to
 * the same amount is added in processGhostHuntTrapAction, so the widest accepted range is 10 m.
 */
private const val GHOST_HUNT_TRAP_RANGE_METERS = 5.0
/**
 * A break chance is rolled once when a trap begins, looked up by ghost type in
 * ghostTrapBreakChance. This fallback applies to any type outside the four listed in GHOST_TYPES.
 */
private const val GHOST_HUNT_TRAP_BREAK_CHANCE_FALLBACK = 0.12
private const val GHOST_HUNT_TRAP_BREAK_CHANCE_NORMAL = 0.14
private const val GHOST_HUNT_TRAP_BREAK_CHANCE_SHY = 0.08
private const val GHOST_HUNT_TRAP_BREAK_CHANCE_AGGRESSIVE = 0.34
private const val GHOST_HUNT_TRAP_BREAK_CHANCE_TRICKSTER = 0.24
/**
 * This is the number of extra random candidates tried per ghost. buildZombieExtractionSetup also
 * uses it as the redraw limit for each zombie and each objective.
 */
private const val GHOST_HUNT_INITIAL_SPAWN_ATTEMPTS = 80
/**
 * writeGhosts keeps drawing spawn points until one is at least this far from every known player
 * position, or until the attempts run out.
 */
private const val GHOST_HUNT_INITIAL_PLAYER_SAFE_RADIUS_METERS = 18.0
/**
 * A ghost whose best spawn point is closer than this to a player is still placed there. The
 * shortfall is only logged.
 */
private const val GHOST_HUNT_INITIAL_PLAYER_HARD_MIN_METERS = 10.0
/**
 * This window is counted from the start call, not from the release. With the 10-second start sync,
 * roughly 10 seconds of it remain once play opens.
 */
private const val GHOST_HUNT_OPENING_SAFETY_SECONDS = 20
/**
 * A trap needs this many held seconds to complete. A trap that breaks free does so at half of this
 * time, in milliseconds: 2 × 500 = 1000 ms after the trap begins.
 */
private const val GHOST_HUNT_TRAP_HOLD_SECONDS_ANDROID_HOST = 2
private const val GHOST_HUNT_PLAYER_HEARTS = 3
/**
 * The number of ghosts is twice the player count, clamped to 4..30. For example, 1 player gets 4
 * ghosts, 7 players get 14 and 20 players get 30.
 */
private const val GHOST_HUNT_MAX_GHOSTS_ANDROID_HOST = 30
private const val GHOST_HUNT_SCORE_PER_GHOST = 1
/**
 * These keys name the per-game Ghost Hunt stats that gameStats and lifetimeIncrements write into
 * pending player updates.
 */
private const val GHOST_HUNT_STAT_PERFECT_HUNTS = "ghostPerfectHunts"
private const val GHOST_HUNT_STAT_CAPTURED_WRAITH = "capturedWraithThisGame"
private const val GHOST_HUNT_STAT_CAPTURED_DRIFTER = "capturedDrifterThisGame"
private const val GHOST_HUNT_STAT_CAPTURED_WHISPER = "capturedWhisperThisGame"
private const val GHOST_HUNT_STAT_CAPTURED_FLICKER = "capturedFlickerThisGame"
private const val GHOST_HUNT_STAT_CAPTURED_ALL_TYPES = "capturedAllGhostTypesThisGame"
/**
 * This grace time appears only in the text of the out-of-bounds event. The decision that a player
 * stayed out too long arrives already made in the action.
 */
private const val ANDROID_HOST_OUT_OF_BOUNDS_GRACE_SECONDS = 30L
/**
 * Gameplay opens this many seconds after a start. Until then activeGameRejection answers actions
 * with game_syncing.
 */
private const val ANDROID_HOST_START_SYNC_DELAY_SECONDS = 10L

/**
 * The mode name is trimmed, lowercased and has its spaces and hyphens turned into underscores. For
 * example, " Capture-The Flag" becomes "capture-the flag", then "capture-the_flag", then
 * "capture_the_flag".
 */
private fun androidHostModeId(value: String): String {
    return value.trim().lowercase(Locale.US).replace(" ", "_").replace("-", "_")
}

/**
 * Both hashes are compared after trimming and lowercasing. A blank revoked hash or a blank
 * purchase hash means the grant is not revoked. For example, "AB12 " against "ab12" counts as
 * revoked.
 */
internal fun androidHostGrantTokenIsRevoked(
    purchaseTokenHash: String,
    revokedPurchaseTokenHash: String
): Boolean {
    // When no revocation is recorded, no grant can match it, so the function returns false at
    // once.
    val normalizedRevokedHash = revokedPurchaseTokenHash.trim().lowercase(Locale.US)
    if (normalizedRevokedHash.isBlank()) return false
    // The early return inside ifBlank leaves the whole function, so a grant with no token hash
    // always counts as not revoked.
    return purchaseTokenHash
        .trim()
        .lowercase(Locale.US)
        .ifBlank { return false }
        .let { normalizedPurchaseHash -> normalizedPurchaseHash == normalizedRevokedHash }
}

/**
 * The id is built as "sync_<normalized mode>_<release millis>_<12 hex characters of a random
 * UUID>". For example, "Ghost Hunt" released at 5000 gives "sync_ghost_hunt_5000_" followed by 12
 * random characters, so two starts of one mode with the same release time still differ.
 */
internal fun androidHostStartSyncGenerationId(
    modeId: String,
    releaseAtMillis: Long
): String {
    val token = UUID.randomUUID().toString().replace("-", "").take(12)
    return "sync_${androidHostModeId(modeId)}_${releaseAtMillis}_$token"
}

/**
 * Builds the start-sync block that startAndroidHostedGame merges into the server document.
 */
internal fun androidHostStartSyncLifecycleFields(
    modeId: String,
    generationId: String,
    startedAtMillis: Long,
    releaseAtMillis: Long
): Map<String, Any> {
    // The same generation id, start time and release time are each written under two or three
    // alias keys, so a reader that looks for any one of those names finds the same values. Both
    // phase keys read "starting_sync".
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

/**
 * Returns the remaining seconds, rounded up. The end time is taken from the millis field first,
 * then from the UTC timestamp, then from the plain timestamp. For example, an end 2500 ms ahead
 * gives (2500 + 999) / 1000 = 3. An end in the past, or no end field at all (treated as 0), gives
 * 0.
 */
internal fun androidHostStartSyncDelayRemainingSeconds(
    serverDoc: DocumentSnapshot,
    nowMillis: Long = System.currentTimeMillis()
): Long {
    val endsAtMillis = serverDoc.getLong("gameplayStartDelayEndsAtMillis")
        ?: serverDoc.getTimestamp("gameplayStartDelayEndsAtUtc")?.toDate()?.time
        ?: serverDoc.getTimestamp("gameplayStartDelayEndsAt")?.toDate()?.time
        ?: 0L
    // Adding 999 before the integer division rounds up, so players are never told zero seconds
    // while part of a second is still left.
    return ((endsAtMillis - nowMillis + 999L) / 1000L).coerceAtLeast(0L)
}

/**
 * Fields of the other modes' rounds are deleted, while the starting mode's own fields are kept for
 * startAndroidHostedGame to overwrite. The map also sets Active status and clears the end time,
 * the pause state and any host control state.
 */
internal fun activeRoundLifecycleResetFields(modeId: String): Map<String, Any> {
    // The mode id is normalized first, so "Zombie-Tag" matches the "zombie_tag" checks below.
    val normalizedModeId = androidHostModeId(modeId)
    val resetFields = linkedMapOf<String, Any>(
        "gameStatus" to "Active",
        "endedAt" to FieldValue.delete(),
        "endedAtUtc" to FieldValue.delete(),
        "pausedRemainingSeconds" to 0L,
        "hostControlState" to FieldValue.delete()
    )
    // Capture the Flag is recognized under both "capture_the_flag" and "ctf"; for any other mode
    // the CTF warm-up and winner fields are removed.
    if (normalizedModeId != "capture_the_flag" && normalizedModeId != "ctf") {
        resetFields["ctfWarmupEndsAt"] = FieldValue.delete()
        resetFields["ctfWarmupEndsAtUtc"] = FieldValue.delete()
        resetFields["ctfWinnerTeamId"] = FieldValue.delete()
        resetFields["ctfWarmupReadyPlayerIds"] = FieldValue.delete()
        resetFields["ctfWarmupReadyCount"] = FieldValue.delete()
        resetFields["ctfWarmupReadyTotal"] = FieldValue.delete()
        resetFields["ctfWarmupEndedEarly"] = FieldValue.delete()
    }
    // Ghost Hunt round, counter and opening-safety fields are dropped unless Ghost Hunt is
    // starting.
    if (normalizedModeId != "ghost_hunt") {
        resetFields["ghostHuntRoundId"] = FieldValue.delete()
        resetFields["ghostHuntResult"] = FieldValue.delete()
        resetFields["ghostHuntTotalGhosts"] = FieldValue.delete()
        resetFields["ghostHuntCapturedGhosts"] = FieldValue.delete()
        resetFields["ghostHuntCapturedGhostIds"] = FieldValue.delete()
        resetFields["ghostHuntOpeningSafetyUntilUtc"] = FieldValue.delete()
        resetFields["ghostHuntOpeningSafetySeconds"] = FieldValue.delete()
    }
    // Zombie Extraction fields, including the whole zombieExtraction map, are dropped unless that
    // mode is starting.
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
    // Zombie Tag fields, including the zombieTag map, are dropped unless that mode is starting.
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
 * Deletes every round timing field and every mode's round fields, whatever the mode.
 * createHostSession and returnToLobby merge this map first and their own values after it, so a key
 * that both maps contain takes the later value.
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

/**
 * The release time is the current time plus 10 × 1000 ms. For example, a start at 1000 releases at
 * 11000.
 */
internal fun androidHostStartSyncDelayEndsAtMillis(nowMillis: Long): Long {
    return nowMillis + (ANDROID_HOST_START_SYNC_DELAY_SECONDS * 1000L)
}

/**
 * Keeps only the letters, digits, hyphens and underscores of the trimmed owner id and prefixes
 * "and_". For example, " ab.c@d " becomes "and_abcd", and an id with nothing left becomes
 * "and_unknown". Because of this, every lobby of one owner reuses the same server document.
 */
internal fun stableAndroidHostServerId(ownerUserId: String): String {
    val safeUserId = ownerUserId.trim().filter { char ->
        char.isLetterOrDigit() || char == '-' || char == '_'
    }.ifBlank { "unknown" }
    return "and_$safeUserId"
}

/**
 * Lists every action type, matched without regard to case, that is routed to the trap handler:
 * complete, begin and cancel in two spellings each, the plain capture type, and both lure
 * spellings.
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

/**
 * Only the begin types roll a ghost's break chance in processGhostHuntTrapAction.
 */
internal fun isBeginGhostTrapAction(type: String): Boolean {
    return type.equals("begin_trap_ghost", ignoreCase = true) ||
        type.equals("ghost_trap_started", ignoreCase = true)
}

/**
 * The cancel types are accepted without any range or hold check.
 */
internal fun isCancelGhostTrapAction(type: String): Boolean {
    return type.equals("cancel_trap_ghost", ignoreCase = true) ||
        type.equals("ghost_trap_cancelled", ignoreCase = true)
}

/**
 * The phone's own game server: writes the server, its settings, players, scoreboard, objectives,
 * events and action results in Firestore where the players' GameRepository reads them, and reads
 * the join and gameplay actions the players write there.
 */
class AndroidHostRepository {
    /**
     * The one Firestore handle behind every read and write in this class.
     */
    val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()

    /**
     * Every server-scoped path starts at servers/{serverId}.
     */
    private fun serverRef(serverId: String) = firestore.collection("servers").document(serverId)

    private fun playersCollection(session: AndroidHostSession) = serverRef(session.serverId).collection("players")

    /**
     * Reads the system property named here and falls back to the built-in default.
     * createHostSession stores the result as signalRRelayUrl in settings/current.
     */
    fun defaultSignalRRelayUrl(): String =
        System.getProperty("qrtaggame.signalRRelayUrl", ANDROID_HOST_DEFAULT_SIGNALR_RELAY_URL).orEmpty()

    // Lobby and action watchers

    fun watchLobbyPlayers(session: AndroidHostSession): Flow<List<AndroidHostLobbyPlayer>> = callbackFlow {
        LobbyPlayersWatcher(session, this@AndroidHostRepository).watch(this)
    }

    fun watchPendingHostActions(session: AndroidHostSession): Flow<AndroidHostPendingActions> = callbackFlow {
        watchPendingHostActions(session, this@AndroidHostRepository)
    }

    /**
     * Reads the players collection once and keeps the documents that readLobbyPlayer accepts. It
     * then removes duplicate ids without regard to case, keeping the first document for each, and
     * sorts by LobbyJoinedAtComparator.
     */
    suspend fun loadLobbyPlayers(session: AndroidHostSession): List<AndroidHostLobbyPlayer> =
        playersCollection(session).get().await().documents
            .mapNotNull { readLobbyPlayer(it, session) }
            .distinctBy { it.playerId.lowercase(Locale.ROOT) }
            .sortedWith(LobbyJoinedAtComparator())

    /**
     * A player document counts only for the session's game, and not once the player has left.
     */
    fun readLobbyPlayer(document: DocumentSnapshot, session: AndroidHostSession): AndroidHostLobbyPlayer? {
        // A document without data counts as no player. When the playerId field is blank, the
        // document id stands in for it.
        val data = document.data ?: return null
        val playerId = data.text("playerId").ifBlank { document.id }
        // The game id is compared without regard to case, so players left over from an earlier
        // lobby on the same server id drop out here.
        if (!data.text("gameId").equals(session.gameId, ignoreCase = true)) return null
        if (data.text("playerState").equals("left", ignoreCase = true)) return null
        return AndroidHostLobbyPlayer(
            playerId = playerId,
            displayName = data.text("handle").ifBlank { data.text("displayName") },
            avatarType = data.text("avatarType"),
            avatarPackId = data.text("avatarPackId"),
            avatarPackUrl = data.text("avatarPackUrl"),
            avatarIndex = data.number("avatarIndex")?.toInt() ?: -1,
            teamId = data.text("teamId"),
            teamName = data.text("teamName"),
            teamColorHex = data.text("teamColorHex"),
            isHost = playerId.equals(session.ownerUserId, ignoreCase = true),
            joinedAtMillis = data.number("joinedAtUnixMillis")?.toLong() ?: 0L,
            lastJoinRequestId = data.text("lastJoinRequestId"),
            score = data.number("score")?.toInt() ?: 0,
            isAlive = data["isAlive"] as? Boolean ?: true,
            playerState = data.text("playerState").ifBlank { "alive" },
            ctfCarryingFlagObjectiveId = data.text("ctfCarryingFlagObjectiveId"),
            ctfCarryingFlagTeamId = data.text("ctfCarryingFlagTeamId"),
            ctfCarryingFlagTeamName = data.text("ctfCarryingFlagTeamName"),
        )
    }

    /**
     * Only "join_game" actions are join requests.
     */
    fun readJoinAction(document: DocumentSnapshot): AndroidHostJoinAction? {
        // Join requests are matched without regard to case. The action id falls back to the
        // document id, so a result can still be written when the field is blank.
        val data = document.data ?: return null
        if (!data.text("type").equals("join_game", ignoreCase = true)) return null
        return AndroidHostJoinAction(
            actionId = data.text("actionId").ifBlank { document.id },
            playerId = data.text("playerId"),
            displayName = data.text("displayName"),
            avatarType = data.text("avatarType").ifBlank { "sprite" },
            avatarPackId = data.text("avatarPackId"),
            avatarPackUrl = data.text("avatarPackUrl"),
            avatarIndex = data.number("avatarIndex")?.toInt() ?: -1,
            serverId = data.text("serverId"),
            gameId = data.text("gameId"),
            joinCode = data.text("joinCode"),
            joinRequestId = data.text("joinRequestId"),
            createdAtMillis = data.millis("createdAtMillis", "createdAt"),
        )
    }

    /**
     * Every typed action except a join request is a gameplay action.
     */
    fun readGameplayAction(document: DocumentSnapshot): AndroidHostGameplayAction? {
        // Gameplay actions keep their type exactly as written; the handlers compare it without
        // regard to case.
        val data = document.data ?: return null
        val type = data.text("type")
        // A blank type is dropped along with join requests.
        if (type.isBlank() || type.equals("join_game", ignoreCase = true)) return null
        return AndroidHostGameplayAction(
            actionId = data.text("actionId").ifBlank { document.id },
            type = type,
            playerId = data.text("playerId"),
            requesterUserId = data.text("requesterUserId"),
            sourcePlayerId = data.text("sourcePlayerId"),
            serverId = data.text("serverId"),
            gameId = data.text("gameId"),
            targetPlayerId = data.text("targetPlayerId"),
            targetObjectiveId = data.text("targetObjectiveId"),
            targetObjectiveType = data.text("targetObjectiveType"),
            targetObjectiveLabel = data.text("targetObjectiveLabel"),
            reportReason = data.text("reportReason"),
            tagMethod = data.text("tagMethod"),
            command = data.text("command"),
            itemType = data.text("itemType"),
            latitude = data.number("latitude")?.toDouble(),
            longitude = data.number("longitude")?.toDouble(),
            accuracyMeters = data.number("accuracyMeters")?.toDouble(),
            targetLatitude = data.number("targetLatitude")?.toDouble(),
            targetLongitude = data.number("targetLongitude")?.toDouble(),
            heldSeconds = data.number("heldSeconds")?.toInt() ?: 0,
            createdAtMillis = data.millis("createdAtMillis", "createdAt"),
        )
    }

    /**
     * Null once the action is no longer pending, so a result is never written twice.
     */
    suspend fun fetchGameplayAction(session: AndroidHostSession, actionId: String): AndroidHostGameplayAction? {
        // The action is read back by its id so that its current status decides whether to answer
        // it.
        val document = serverRef(session.serverId).collection("actions").document(actionId).get().await()
        // A missing status gives null, which does not equal "pending", so the method returns null.
        if (!document.getString("status").equals("pending", ignoreCase = true)) return null
        return readGameplayAction(document)
    }

    // Tier, unlocks and the cloud catalogue

    suspend fun fetchHostTier(userId: String): AndroidHostTier {
        // Returns the Free tier when the entitlement document is missing or
        // isCompatibilityEntitlementActive rejects it. Otherwise the plan id, a non-blank plan
        // name and the active player cap decide the tier.
        val compatibility = fetchCompatibilityEntitlement(userId)
        if (!isCompatibilityEntitlementActive(compatibility)) return AndroidHostTier.Free
        return AndroidHostTier.fromPlanFields(
            compatibility?.planId,
            compatibility?.planName?.takeIf { it.isNotBlank() },
            activeAndroidHostPlayerCap(compatibility),
        )
    }

    /**
     * Combines the game modes from the entitlement with the item ids of active grants of type
     * gamemode, game_mode or dlc. The union is normalized with androidHostNormalizeCatalogueId and
     * de-duplicated.
     */
    suspend fun fetchHostUnlockedGameModes(userId: String): Set<String> =
        (activeCompatibilityGameModes(fetchCompatibilityEntitlement(userId)) +
            activeGrantItemIds(userId, setOf("gamemode", "game_mode", "dlc")))
            .map(::androidHostNormalizeCatalogueId)
            .toSet()

    /**
     * Themes come from the entitlement plus active theme and dlc grants. Unlike game modes, their
     * ids are kept exactly as stored.
     */
    suspend fun fetchHostUnlockedThemes(userId: String): Set<String> =
        (activeCompatibilityThemes(fetchCompatibilityEntitlement(userId)) +
            activeGrantItemIds(userId, setOf("theme", "dlc")))
            .toSet()

    /**
     * A user with no entitlement document gets null, which the callers treat as no active
     * entitlement.
     */
    private suspend fun fetchCompatibilityEntitlement(userId: String): ProfileCompatibilityEntitlement? =
        firestore.collection("userEntitlements").document(userId).get().await().data
            ?.let(::mapCompatibilityEntitlement)

    /**
     * Ids of the user's active grants of the given item types. A grant bought with the purchase
     * the store revoked last no longer counts.
     */
    private suspend fun activeGrantItemIds(userId: String, itemTypes: Set<String>): List<String> {
        // The entitlement is read a second time here to get the last revoked purchase token hash;
        // with none recorded, no grant is excluded.
        val revokedTokenHash = fetchCompatibilityEntitlement(userId)?.lastGooglePlayRevokedPurchaseTokenHash.orEmpty()
        val grants = firestore.collection("userEntitlementGrants").document(userId).collection("grants")
            .get().await().documents.map(::mapProfileAccessGrant)
        // A grant counts when its effective state is "active" (any case), its normalized item type
        // is one of those asked for, its purchase hash is not the revoked one, and its item id is
        // not blank.
        return effectiveAccessRecords(grants)
            .filter { grant ->
                grant.effectiveState.equals("active", ignoreCase = true) &&
                    androidHostNormalizeCatalogueId(grant.itemType) in itemTypes &&
                    !androidHostGrantTokenIsRevoked(grant.googlePlayPurchaseTokenHash, revokedTokenHash)
            }
            .map { it.itemId }
            .filter { it.isNotBlank() }
    }

    /**
     * Reads the platform status (`platform/status`), the catalogue switch (`platform/androidHostCatalog`),
     * the game mode, DLC and availability records (`catalogGameModes`, `catalogDlcs`,
     * `catalogAvailability`) and the texts for the player's language (`catalogLocalizations/{id}`).
     */
    suspend fun fetchHostCloudCatalogue(playerLanguageId: String = ""): AndroidHostCloudCatalog {
        // Reads the documents one after another. A missing platform document yields an empty map,
        // so every field falls back to the defaults below.
        val platform = firestore.collection("platform")
        val status = platform.document("status").get().await().data.orEmpty()
        val catalogue = platform.document("androidHostCatalog").get().await().data.orEmpty()
        // Game modes are keyed by the normalized gameModeId or, failing that, the document id. If
        // two documents normalize to the same id, the later one in the query result wins in toMap.
        // Missing fields default to enabled, "available", 1 to 100 players and sort order 0.
        val gameModes = firestore.collection("catalogGameModes").get().await().documents.mapNotNull { document ->
            val data = document.data ?: return@mapNotNull null
            val id = androidHostNormalizeCatalogueId(data.text("gameModeId").ifBlank { document.id })
            id to AndroidHostCloudGameModeDefinition(
                gameModeId = id,
                displayName = data.text("displayName"),
                description = data.text("description"),
                enabled = data["enabled"] as? Boolean ?: true,
                releaseStatus = data.text("releaseStatus").ifBlank { "available" },
                requiredDlcId = data.text("requiredDlcId"),
                minPlayers = data.number("minPlayers")?.toInt() ?: 1,
                maxPlayers = data.number("maxPlayers")?.toInt() ?: 100,
                rulesFile = data.text("rulesFile"),
                sortOrder = data.number("sortOrder")?.toInt() ?: 0,
            )
        }.toMap()
        // DLC definitions are keyed the same way; their included game mode ids are kept as stored,
        // as a set.
        val dlcDefinitions = firestore.collection("catalogDlcs").get().await().documents.mapNotNull { document ->
            val data = document.data ?: return@mapNotNull null
            val id = androidHostNormalizeCatalogueId(data.text("dlcId").ifBlank { document.id })
            id to AndroidHostCloudDlcDefinition(
                dlcId = id,
                displayName = data.text("displayName"),
                enabled = data["enabled"] as? Boolean ?: true,
                releaseStatus = data.text("releaseStatus").ifBlank { "available" },
                includedGameModeIds = stringList(data["includedGameModeIds"]).toSet(),
            )
        }.toMap()
        // Availability records stay a list in query order, each identified by its own document id.
        // A missing minimum Android version code counts as 0.
        val availabilityRecords = firestore.collection("catalogAvailability").get().await().documents.mapNotNull { document ->
            val data = document.data ?: return@mapNotNull null
            AndroidHostCloudContentAvailability(
                availabilityId = document.id,
                contentType = data.text("contentType"),
                contentId = data.text("contentId"),
                enabled = data["enabled"] as? Boolean ?: true,
                releaseState = data.text("releaseState").ifBlank { "available" },
                minimumAndroidVersionCode = data.number("minimumAndroidVersionCode")?.toInt() ?: 0,
                minimumWindowsHostVersion = data.text("minimumWindowsHostVersion"),
                message = data.text("message"),
            )
        }
        // The localization document is read only for a non-blank language id. The result is marked
        // loaded only when that document exists; otherwise the default localization is used.
        val localization = playerLanguageId.takeIf { it.isNotBlank() }
            ?.let { firestore.collection("catalogLocalizations").document(it).get().await().data }
            ?.let { data ->
                AndroidHostCloudLocalization(
                    loaded = true,
                    active = data["active"] as? Boolean ?: false,
                    locale = data.text("locale").ifBlank { playerLanguageId },
                    fallbackLocale = data.text("fallbackLocale"),
                    revision = data.number("revision")?.toInt() ?: 0,
                    entries = data.textMap("entries"),
                    fallbackEntries = data.textMap("fallbackEntries"),
                )
            } ?: AndroidHostCloudLocalization()
        // Fields missing from the platform status fall back to the values of a default
        // AndroidHostPlatformStatus; text fields fall back to empty strings.
        val defaults = AndroidHostPlatformStatus()
        return AndroidHostCloudCatalog(
            loaded = true,
            enforcementActive = catalogue["enforcementActive"] as? Boolean ?: false,
            message = catalogue.text("message"),
            platformStatus = AndroidHostPlatformStatus(
                loaded = true,
                maintenanceActive = status["maintenanceActive"] as? Boolean ?: defaults.maintenanceActive,
                maintenanceMessage = status.text("maintenanceMessage"),
                globalAnnouncementActive = status["globalAnnouncementActive"] as? Boolean ?: defaults.globalAnnouncementActive,
                globalAnnouncementTitle = status.text("globalAnnouncementTitle"),
                globalAnnouncementMessage = status.text("globalAnnouncementMessage"),
                versionPolicyActive = status["versionPolicyActive"] as? Boolean ?: defaults.versionPolicyActive,
                versionPolicyMode = status.text("versionPolicyMode").ifBlank { defaults.versionPolicyMode },
                versionPolicyBlocking = status["versionPolicyBlocking"] as? Boolean ?: defaults.versionPolicyBlocking,
                versionPolicyWarning = status["versionPolicyWarning"] as? Boolean ?: defaults.versionPolicyWarning,
                versionPolicyMessage = status.text("versionPolicyMessage"),
                androidUpdateUrl = status.text("androidUpdateUrl"),
                bugReportingEnabled = status["bugReportingEnabled"] as? Boolean ?: defaults.bugReportingEnabled,
                newServerRegistrationAllowed = status["newServerRegistrationAllowed"] as? Boolean ?: defaults.newServerRegistrationAllowed,
                newAccountRegistrationAllowed = status["newAccountRegistrationAllowed"] as? Boolean ?: defaults.newAccountRegistrationAllowed,
            ),
            localization = localization,
            gameModes = gameModes,
            dlcDefinitions = dlcDefinitions,
            availabilityRecords = availabilityRecords,
        )
    }

    // Lobby

    suspend fun createHostSession(
        ownerUserId: String,
        hostDisplayName: String,
        hostAvatarType: String,
        hostAvatarPackId: String,
        hostAvatarPackUrl: String,
        hostAvatarIndex: Int,
        setupConfig: AndroidHostSetupConfig,
        tier: AndroidHostTier,
    ): AndroidHostSession {
        // One timestamp is used for the game id, the lobby generation, the creation time and the
        // host's join time.
        val nowMillis = System.currentTimeMillis()
        val session = AndroidHostSession(
            serverId = stableAndroidHostServerId(ownerUserId),
            gameId = "game_${nowMillis.toString(36)}_${randomToken(6).lowercase(Locale.US)}",
            joinCode = randomToken(6),
            ownerUserId = ownerUserId,
            hostDisplayName = hostDisplayName.trim().ifBlank { "Android Host" },
            serverName = setupConfig.cleanServerName,
            gameMode = setupConfig.cleanGameMode,
            tier = tier,
            maxPlayers = setupConfig.safeMaxPlayers(tier),
            gameDurationMinutes = setupConfig.safeDurationMinutes,
            themeId = setupConfig.cleanThemeId,
            allowProximityTagging = setupConfig.allowProximityTagging,
            proximityTagHoldSeconds = setupConfig.safeProximityTagHoldSeconds,
            // As in the saved setup, the match duration replaces each zombie mode's own time limit.
            zombieExtraction = setupConfig.zombieExtraction.copy(timeLimitMinutes = setupConfig.safeDurationMinutes).normalized(),
            zombieTag = setupConfig.zombieTag.copy(timeLimitMinutes = setupConfig.safeDurationMinutes).normalized(),
            redTeamName = setupConfig.cleanRedTeamName,
            blueTeamName = setupConfig.cleanBlueTeamName,
            redTeamColorHex = setupConfig.redTeamColorHex.ifBlank { TEAM_ELIMINATION_DEFAULT_RED_COLOR },
            blueTeamColorHex = setupConfig.blueTeamColorHex.ifBlank { TEAM_ELIMINATION_DEFAULT_BLUE_COLOR },
            playZoneName = setupConfig.cleanPlayZoneName,
            playZoneMode = setupConfig.cleanPlayZoneMode,
            playZoneRotationDegrees = setupConfig.safePlayZoneRotationDegrees,
            playZoneRadiusMeters = setupConfig.safePlayZoneRadiusMeters,
            playZoneCenterLat = setupConfig.safePlayZoneCenterLat,
            playZoneCenterLng = setupConfig.safePlayZoneCenterLng,
            playZoneCenterCapturedAtMillis = setupConfig.safePlayZoneCenterCapturedAtMillis,
            playZoneHostLat = setupConfig.safePlayZoneHostLat,
            playZoneHostLng = setupConfig.safePlayZoneHostLng,
            ctfRedBaseLat = setupConfig.safeCtfRedBaseLat,
            ctfRedBaseLng = setupConfig.safeCtfRedBaseLng,
            ctfRedFlagLat = setupConfig.safeCtfRedFlagLat,
            ctfRedFlagLng = setupConfig.safeCtfRedFlagLng,
            ctfBlueBaseLat = setupConfig.safeCtfBlueBaseLat,
            ctfBlueBaseLng = setupConfig.safeCtfBlueBaseLng,
            ctfBlueFlagLat = setupConfig.safeCtfBlueFlagLat,
            ctfBlueFlagLng = setupConfig.safeCtfBlueFlagLng,
            lobbyGenerationUnixMillis = nowMillis,
            createdAtMillis = nowMillis,
        )
        // The server id is the owner's, so a new lobby first drops the players of an earlier one.
        listOf("players", "scoreboard", "locations").forEach { clearCollection(session, it) }
        // The ready reset comes first in the merged map, so its deletes clear round fields left by
        // an earlier lobby on the same server id, while the values after it win on shared keys.
        // Other fields already on the document are kept because the write merges.
        serverRef(session.serverId).set(
            readyRoundLifecycleResetFields() + mapOf(
                "serverId" to session.serverId,
                "serverName" to session.serverName,
                "gameId" to session.gameId,
                "joinCode" to session.joinCode,
                "ownerUserId" to session.ownerUserId,
                "hostDisplayName" to session.hostDisplayName,
                "hostPlatform" to "android",
                "hostTier" to tier.planId,
                "gameMode" to session.gameMode,
                "gameModeId" to session.gameMode,
                "gameStatus" to session.status,
                "status" to session.status,
                "connectionStatus" to session.connectionStatus,
                "maxPlayers" to session.maxPlayers,
                "gameDurationMinutes" to session.gameDurationMinutes,
                "theme" to session.themeId,
                "allowProximityTagging" to session.allowProximityTagging,
                "proximityTagHoldSeconds" to session.proximityTagHoldSeconds,
                "lobbyGenerationUnixMillis" to session.lobbyGenerationUnixMillis,
                "teams" to if (isTeamMode(session)) teamList(session, emptyMap()) else emptyList(),
                "playZone" to playZoneMap(session),
                "ctfCaptureLimit" to setupConfig.safeCtfCaptureLimit,
                "ctfFlagReturnSeconds" to setupConfig.safeCtfFlagReturnSeconds,
                "ghostHuntShieldSeconds" to setupConfig.safeGhostHuntShieldSeconds,
                "zombieExtractionSettings" to session.zombieExtraction.asMap(),
                "zombieTagSettings" to session.zombieTag.asMap(),
                "createdAt" to Timestamp.now(),
                "updatedAt" to Timestamp.now(),
            ),
            SetOptions.merge(),
        ).await()
        // Written without merge, so settings/current is replaced completely for each new lobby.
        serverRef(session.serverId).collection("settings").document("current").set(
            mapOf(
                "gameDurationMinutes" to session.gameDurationMinutes,
                "maxPlayers" to session.maxPlayers,
                "theme" to session.themeId,
                "allowProximityTagging" to session.allowProximityTagging,
                "proximityTagHoldSeconds" to session.proximityTagHoldSeconds,
                "realtimeTransportMode" to "SignalRMirror",
                "signalRRelayUrl" to defaultSignalRRelayUrl(),
                "mirrorLocationUploads" to true,
                "useSignalRForGps" to true,
                "useSignalRForRadar" to true,
                "useSignalRForNotices" to true,
                "useSignalRForActionWakeups" to true,
                "useSignalRForActionResults" to true,
                "useFirestoreActionResultFallback" to true,
            ),
        ).await()
        // In team modes the host always starts on red. processJoinAction then sends a newcomer to
        // blue only while blue has fewer players than red.
        val hostTeam = if (isTeamMode(session)) {
            AndroidHostTeamAssignment("red", session.redTeamName, session.redTeamColorHex)
        } else {
            AndroidHostTeamAssignment("", "", "")
        }
        // The host is written like any other new joiner, with Ready status, a zero score and a
        // scoreboard entry. No action document is answered for the host.
        writeJoinedPlayer(
            session,
            AndroidHostJoinAction(
                playerId = ownerUserId,
                displayName = session.hostDisplayName,
                avatarType = hostAvatarType.ifBlank { "sprite" },
                avatarPackId = hostAvatarPackId,
                avatarPackUrl = hostAvatarPackUrl,
                avatarIndex = hostAvatarIndex,
                joinRequestId = "host_$nowMillis",
            ),
            hostTeam,
            nowMillis,
        )
        return session
    }

    /**
     * Closes the server for its players: the cancel event's text is what they read as a closed
     * server.
     */
    suspend fun stopHostSession(session: AndroidHostSession) {
        // Only the server document changes; player documents keep their state.
        serverRef(session.serverId).set(
            mapOf(
                "gameStatus" to "Cancelled",
                "status" to "Cancelled",
                "connectionStatus" to "offline",
                "endedAt" to Timestamp.now(),
                "endedAtUtc" to Timestamp.now(),
                "updatedAt" to Timestamp.now(),
            ),
            SetOptions.merge(),
        ).await()
        // The event is written after the Cancelled status, so anyone reading the event finds the
        // server already closed.
        addEvent(session, "server_cancelled", "${session.hostDisplayName} closed the server.", session.ownerUserId, session.hostDisplayName)
    }

    /**
     * Accepts a join while the lobby is open and has room; a player already in this game rejoins
     * at any time. The result goes into the action document, where the player waits for it.
     */
    suspend fun processJoinAction(session: AndroidHostSession, action: AndroidHostJoinAction): Boolean {
        // Every rejection goes back into the join action and echoes the join request id, which
        // lets the player match it to their request.
        suspend fun reject(errorCode: String, message: String): Boolean {
            writeActionResult(session.serverId, action.actionId, false, message, errorCode, action.joinRequestId)
            return false
        }
        if (action.playerId.isBlank()) return reject("invalid_player", "Sign in before joining a game.")
        // An action without a join code skips this check; a code that is given must match exactly,
        // including case.
        if (action.joinCode.isNotBlank() && action.joinCode != session.joinCode) {
            return reject("invalid_join_code", "This invite is no longer valid.")
        }
        // gamePlayers leaves out players whose state is "left", so a player who left comes back as
        // a new joiner and must pass the status and capacity checks.
        val players = gamePlayers(session)
        val existing = players.firstOrNull { it.playerId.equals(action.playerId, ignoreCase = true) }
        if (existing == null) {
            // The game status is read fresh for each new joiner; anything but Ready, in any case,
            // closes the lobby to them.
            val status = serverRef(session.serverId).get().await().getString("gameStatus").orEmpty()
            if (!status.equals("Ready", ignoreCase = true)) {
                return reject("game_already_started", "This game has already started.")
            }
            // The count includes the host. For example, with a limit of 8 and 8 players present, a
            // ninth player is rejected.
            if (players.size >= session.maxPlayers) {
                return reject("lobby_full", "This lobby is full (${session.maxPlayers} players).")
            }
        }
        // A rejoining player keeps the team stored on their document. A new player in a team mode
        // goes to blue only while blue has fewer players: red 2 and blue 1 sends them to blue,
        // while red 2 and blue 2 sends them to red.
        val team = when {
            existing != null -> AndroidHostTeamAssignment(existing.text("teamId"), existing.text("teamName"), existing.text("teamColorHex"))
            isTeamMode(session) -> {
                val redCount = players.count { it.text("teamId") == "red" }
                val blueCount = players.count { it.text("teamId") == "blue" }
                if (blueCount < redCount) {
                    AndroidHostTeamAssignment("blue", session.blueTeamName, session.blueTeamColorHex)
                } else {
                    AndroidHostTeamAssignment("red", session.redTeamName, session.redTeamColorHex)
                }
            }
            else -> AndroidHostTeamAssignment("", "", "")
        }
        // Blank names become "Player", and the same cleaned name goes into the player document and
        // the event.
        val displayName = action.displayName.trim().ifBlank { "Player" }
        // A rejoining player keeps their original join time, so their place in join-time order
        // does not change.
        writeJoinedPlayer(session, action.copy(displayName = displayName), team, existing?.number("joinedAtUnixMillis")?.toLong() ?: System.currentTimeMillis(), rejoin = existing != null)
        addEvent(
            session,
            if (existing == null) "player_joined" else "player_rejoined",
            if (existing == null) "$displayName joined the lobby." else "$displayName rejoined.",
            action.playerId,
            displayName,
        )
        // The acceptance is written last, after the player document and the event, so a player who
        // reads success finds both already present.
        writeActionResult(session.serverId, action.actionId, true, "Joined ${session.serverName}.", "", action.joinRequestId)
        return true
    }

    /**
     * A rejoining player keeps their place in the round: only who they are and the request are
     * written again.
     */
    private suspend fun writeJoinedPlayer(
        session: AndroidHostSession,
        action: AndroidHostJoinAction,
        team: AndroidHostTeamAssignment,
        joinedAtMillis: Long,
        rejoin: Boolean = false,
    ) {
        // The update time is taken once so that the write and its millis field agree.
        val nowMillis = System.currentTimeMillis()
        // A first join resets the round fields: Ready status, score 0, alive.
        val roundFields = if (rejoin) {
            emptyMap()
        } else {
            mapOf("gameStatus" to "Ready", "score" to 0, "isAlive" to true, "playerState" to "alive")
        }
        // The write merges, so on a rejoin every field not listed here, such as score and round
        // stats, stays as it was.
        playersCollection(session).document(action.playerId).set(
            roundFields + mapOf(
                "playerId" to action.playerId,
                "serverId" to session.serverId,
                "gameId" to session.gameId,
                "lobbyGenerationUnixMillis" to session.lobbyGenerationUnixMillis,
                "handle" to action.displayName,
                "displayName" to action.displayName,
                "avatarType" to action.avatarType,
                "avatarPackId" to action.avatarPackId,
                "avatarPackUrl" to action.avatarPackUrl,
                "avatarIndex" to action.avatarIndex,
                "teamId" to team.teamId,
                "teamName" to team.teamName,
                "teamColorHex" to team.teamColorHex,
                "lastJoinRequestId" to action.joinRequestId,
                "joinedAtUnixMillis" to joinedAtMillis,
                "updatedAt" to Timestamp.now(),
                "updatedAtUnixMillis" to nowMillis,
            ),
            SetOptions.merge(),
        ).await()
        // The scoreboard entry is rebuilt from the player document as just written.
        writeScoreboard(session, action.playerId)
    }

    // Start

    /**
     * Starts the round: Active status, the start-sync fields players wait on, teams, and the
     * mode's objectives (flags and bases, ghosts, the zombie extraction round) or starting zombies.
     * Gameplay opens once the start-sync delay has passed.
     */
    suspend fun startAndroidHostedGame(
        session: AndroidHostSession,
        lobbyPlayers: List<AndroidHostLobbyPlayer>,
        ghostPositions: Map<String, Pair<Double, Double>>,
    ): AndroidHostSession {
        // The start-sync release is computed from this time, and the opening safety window of
        // Ghost Hunt also counts from it.
        val nowMillis = System.currentTimeMillis()
        // An empty lobby list is replaced by a fresh read of the players collection.
        val players = lobbyPlayers.ifEmpty { loadLobbyPlayers(session) }
        val releaseAtMillis = androidHostStartSyncDelayEndsAtMillis(nowMillis)
        val generationId = androidHostStartSyncGenerationId(session.gameMode, releaseAtMillis)
        // Both zombie modes use their own normalized time limit. createHostSession sets that limit
        // from the match duration, so normally all three branches agree.
        val durationMinutes = when (session.gameMode) {
            "zombie_tag" -> session.zombieTag.normalized().timeLimitMinutes
            "zombie_extraction" -> session.zombieExtraction.normalized().timeLimitMinutes
            else -> session.gameDurationMinutes
        }
        // The round ends at the release time plus the duration. For example, a release at R with
        // 15 minutes ends at R + 900000 ms.
        val endsAtMillis = releaseAtMillis + durationMinutes * 60_000L
        // Spawn positions are the positions given per player id, plus the host's anchor when both
        // of its coordinates are set. Ghosts and zombies are kept clear of these positions.
        val spawnLocations = ghostPositions.map { (playerId, position) ->
            AndroidHostPlayerSpawnLocation(playerId, position.first, position.second)
        } + listOfNotNull(
            session.playZoneHostLat?.let { lat -> session.playZoneHostLng?.let { lng -> AndroidHostPlayerSpawnLocation(session.ownerUserId, lat, lng) } }
        )
        val teams = startingTeams(session, players)
        // The round id is the mode plus the release time in base 36, so objectives of different
        // rounds get different ids.
        val roundId = "${session.gameMode}_${releaseAtMillis.toString(36)}"
        val fields = linkedMapOf<String, Any>()
        // The three blocks are added in order, so the round fields put in later replace any
        // earlier key with the same name, such as gameStatus.
        fields.putAll(activeRoundLifecycleResetFields(session.gameMode))
        fields.putAll(androidHostStartSyncLifecycleFields(session.gameMode, generationId, nowMillis, releaseAtMillis))
        fields.putAll(
            mapOf(
                "gameStatus" to "Active",
                "status" to "Active",
                "startedAt" to timestampOf(releaseAtMillis),
                "startedAtUtc" to timestampOf(releaseAtMillis),
                "endsAt" to timestampOf(endsAtMillis),
                "endsAtUtc" to timestampOf(endsAtMillis),
                "gameplayStartDelaySeconds" to ANDROID_HOST_START_SYNC_DELAY_SECONDS,
                "gameplayStartDelayEndsAtMillis" to releaseAtMillis,
                "gameplayStartDelayEndsAtUtc" to timestampOf(releaseAtMillis),
                "teams" to if (isTeamMode(session)) teamList(session, emptyMap()) else emptyList(),
                "updatedAt" to Timestamp.now(),
            )
        )
        // Objectives of the earlier round are deleted before this round's objectives are written.
        clearCollection(session, "objectives")
        // With merge, nested maps are combined key by key, so the old zombieTag, zombieExtraction
        // and ctfScores maps are deleted first to keep earlier rounds' keys out of the new maps.
        // Unlike the merged set below, this update needs the server document to exist already.
        serverRef(session.serverId).update(
            mapOf("zombieTag" to FieldValue.delete(), "zombieExtraction" to FieldValue.delete(), "ctfScores" to FieldValue.delete()),
        ).await()
        var zombieExtractionRuntime: AndroidHostZombieRuntimeSetup? = null
        when (session.gameMode) {
            "capture_the_flag" -> {
                // The warm-up ends 90 s after the release, not after the start call.
                fields["ctfWarmupEndsAt"] = timestampOf(releaseAtMillis + CTF_WARMUP_SECONDS * 1000L)
                fields["ctfWarmupEndsAtUtc"] = timestampOf(releaseAtMillis + CTF_WARMUP_SECONDS * 1000L)
                fields["ctfWarmupReadyPlayerIds"] = emptyList<String>()
                fields["ctfWarmupReadyCount"] = 0
                // The ready total is fixed at the number of players at the start.
                // processCaptureTheFlagWarmupReadyAction recounts it on each ready action.
                fields["ctfWarmupReadyTotal"] = players.size
                fields["ctfWarmupEndedEarly"] = false
                fields["ctfScores"] = mapOf("red" to 0, "blue" to 0)
                // The flag and base objectives are written before the server fields, so they
                // already exist when the Active status appears.
                writeCaptureTheFlagObjectives(session, nowMillis)
            }
            "ghost_hunt" -> {
                // For example, 3 players give 6 ghosts, 1 player gives 4 (the floor), and 16
                // players give 30 (the cap).
                val ghostCount = (players.size * 2).coerceIn(4, GHOST_HUNT_MAX_GHOSTS_ANDROID_HOST)
                writeGhosts(session, roundId, ghostCount, spawnLocations, nowMillis)
                fields["ghostHuntRoundId"] = roundId
                fields["ghostHuntTotalGhosts"] = ghostCount
                fields["ghostHuntCapturedGhosts"] = 0
                fields["ghostHuntCapturedGhostIds"] = emptyList<String>()
                fields["ghostHuntOpeningSafetySeconds"] = GHOST_HUNT_OPENING_SAFETY_SECONDS
                // The opening safety spans the start sync and the first seconds of play.
                fields["ghostHuntOpeningSafetyUntilUtc"] = timestampOf(nowMillis + GHOST_HUNT_OPENING_SAFETY_SECONDS * 1000L)
            }
            "zombie_extraction" -> {
                // The extraction round is built and stored before the server fields are written.
                // The runtime setup is also returned in the session copy.
                val setup = buildZombieExtractionSetup(session, roundId, players.size, spawnLocations, releaseAtMillis, endsAtMillis)
                zombieExtractionRuntime = setup
                writeZombieExtractionSetup(session, setup)
                fields["zombieExtractionRoundId"] = setup.roundId
                fields["zombieExtractionRoundSeed"] = setup.roundSeed
                fields["zombieExtractionFoundationOnly"] = false
                fields["zombieExtractionPhase"] = "foundation"
                fields["zombieExtractionStartingZombieCount"] = setup.zombies.size
                // The part and crate counts are taken from the objectives actually placed, which
                // buildZombieExtractionSetup sizes at random.
                fields["zombieExtractionBeaconPartCount"] = setup.objectives.count { it.role == "beacon_part" }
                fields["zombieExtractionSupplyCrateCount"] = setup.objectives.count { it.role == "supply_crate" }
            }
            "zombie_tag" -> {
                val settings = session.zombieTag.normalized()
                // Zombies are released the configured delay after the general release. For
                // example, a 30-second delay releases them at R + 30000.
                val releaseZombiesAtMillis = releaseAtMillis + settings.zombieReleaseDelaySeconds * 1000L
                val zombieCount = teams.values.count { it.teamId == "zombies" }
                fields["zombieTagRoundId"] = roundId
                fields["zombieTagPhase"] = "release_delay"
                fields["zombieTagReleaseAtMillis"] = releaseZombiesAtMillis
                fields["zombieTagReleaseAt"] = timestampOf(releaseZombiesAtMillis)
                fields["zombieTagStartingZombieCount"] = zombieCount
                fields["zombieTagZombieCount"] = zombieCount
                // The survivor count is the number of assigned players minus the zombies.
                fields["zombieTagSurvivorCount"] = teams.size - zombieCount
                // The arena center falls back to 0,0 when the zone has no center.
                fields["zombieTag"] = mapOf(
                    "playerStates" to teams.mapValues { (_, team) -> if (team.teamId == "zombies") "zombie" else "survivor" },
                    "arenaCenterLat" to (session.playZoneCenterLat ?: 0.0),
                    "arenaCenterLng" to (session.playZoneCenterLng ?: 0.0),
                    "arenaRadiusMeters" to session.playZoneRadiusMeters.toDouble(),
                )
            }
        }
        // A single merged write applies the reset, the start sync and the mode's fields to the
        // server document.
        serverRef(session.serverId).set(fields, SetOptions.merge()).await()
        // Every player gets the same round reset. A player missing from the team map, as in every
        // mode without teams, gets blank team fields.
        players.forEach { player ->
            val team = teams[player.playerId] ?: AndroidHostTeamAssignment("", "", "")
            val playerFields = mutableMapOf<String, Any>(
                "gameStatus" to "Active",
                "score" to 0,
                "isAlive" to true,
                "playerState" to when {
                    // Only Zombie Tag splits players into zombies and survivors; every other mode
                    // starts each player as "alive".
                    session.gameMode != "zombie_tag" -> "alive"
                    team.teamId == "zombies" -> "zombie"
                    else -> "survivor"
                },
                "teamId" to team.teamId,
                "teamName" to team.teamName,
                "teamColorHex" to team.teamColorHex,
                "tagsScanned" to 0,
                "timesTagged" to 0,
                "ctfFlagsCaptured" to 0,
                "ctfCarryingFlagObjectiveId" to "",
                "ctfCarryingFlagTeamId" to "",
                "ctfCarryingFlagTeamName" to "",
            )
            // Only Ghost Hunt gives hearts and an empty shield. damageHunter treats the empty
            // shield as already expired.
            if (session.gameMode == "ghost_hunt") {
                playerFields["ghostHuntHearts"] = GHOST_HUNT_PLAYER_HEARTS
                playerFields["ghostHuntMaxHearts"] = GHOST_HUNT_PLAYER_HEARTS
                playerFields["ghostCapturesThisGame"] = 0
                playerFields["ghostDamageTakenThisGame"] = 0
                playerFields["ghostHuntInvulnerableUntilUtc"] = ""
            }
            // Stats from earlier rounds are deleted, so finishGame and the pending updates count
            // only this round.
            playerFields["ghostCapturesByType"] = FieldValue.delete()
            playerFields["lastManStanding"] = FieldValue.delete()
            playerFields["taggedByPlayerId"] = FieldValue.delete()
            playerFields["zombieBeaconParts"] = FieldValue.delete()
            playerFields["zombieSupplyCrates"] = FieldValue.delete()
            playerFields["zombieSupplyItemsUsed"] = FieldValue.delete()
            playerFields["zombieDamageTaken"] = FieldValue.delete()
            playerFields["zombieAlarmTargetsMax"] = FieldValue.delete()
            updatePlayer(session, player.playerId, playerFields)
        }
        // The start event is added after every player write.
        addEvent(session, "game_started", "${modeDisplayName(session.gameMode)} has started.", session.ownerUserId, session.hostDisplayName)
        // The Firestore writes are not undone if the caller drops this copy; the copy only carries
        // the new status, release time and extraction runtime.
        return session.copy(
            status = "Active",
            gameplayStartDelayEndsAtMillis = releaseAtMillis,
            zombieExtractionRuntime = zombieExtractionRuntime,
        )
    }

    /**
     * Red and blue are balanced by taking players in a fixed order (host first, then by join time,
     * name and id) and alternating. Zombie Tag picks one starting zombie per started group of
     * players; the other modes have no teams.
     */
    private fun startingTeams(
        session: AndroidHostSession,
        players: List<AndroidHostLobbyPlayer>,
    ): Map<String, AndroidHostTeamAssignment> = when {
        // Players are sorted with the balanced comparators and then alternated by position.
        isTeamMode(session) -> players
            .sortedWith(
                BalancedLobbyPlayerIdComparator(
                    BalancedLobbyDisplayNameComparator(
                        BalancedLobbyJoinedAtComparator(BalancedLobbyHostFirstComparator(session))
                    )
                )
            )
            .mapIndexed { index, player ->
                player.playerId to if (index % 2 == 0) {
                    // Even positions go to red and odd positions to blue. For example, 5 players
                    // split 3 red and 2 blue.
                    AndroidHostTeamAssignment("red", session.redTeamName, session.redTeamColorHex)
                } else {
                    AndroidHostTeamAssignment("blue", session.blueTeamName, session.blueTeamColorHex)
                }
            }
            .toMap()
        session.gameMode == "zombie_tag" -> {
            // The setting is raised to at least 1 before it is used as a divisor.
            val everyPlayers = session.zombieTag.normalized().startingZombieEveryPlayers.coerceAtLeast(1)
            // The zombie count is the player count divided by the setting, rounded up, then
            // clamped to 1..max(players − 1, 1). For example, 7 players with a setting of 3 give
            // (7 + 2) / 3 = 3. 2 players with a setting of 1 give 1. A single player becomes the
            // only zombie.
            val zombieCount = ((players.size + everyPlayers - 1) / everyPlayers).coerceIn(1, (players.size - 1).coerceAtLeast(1))
            // Zombies are drawn at random from a shuffled copy of the players.
            val zombieIds = players.shuffled().take(zombieCount).map { it.playerId }.toSet()
            players.associate { player ->
                player.playerId to if (player.playerId in zombieIds) {
                    AndroidHostTeamAssignment("zombies", "Zombies", ZOMBIE_TAG_ZOMBIE_COLOR)
                } else {
                    AndroidHostTeamAssignment("survivors", "Survivors", ZOMBIE_TAG_SURVIVOR_COLOR)
                }
            }
        }
        else -> emptyMap()
    }

    /**
     * Writes a base and a flag objective for each team from the configured coordinates, filling in
     * missing ones.
     */
    private suspend fun writeCaptureTheFlagObjectives(session: AndroidHostSession, nowMillis: Long) {
        // No player positions are passed, so the center is the zone center, then the host anchor,
        // then 0,0.
        val center = playZoneCenter(session, emptyList())
        // Missing bases sit 60% of the zone radius west (red) and east (blue) of the center. For
        // example, a 100 m zone puts them 60 m to each side.
        val offset = session.playZoneRadiusMeters * 0.6
        val redBase = pairOrNull(session.ctfRedBaseLat, session.ctfRedBaseLng) ?: offsetPoint(center, 0.0, -offset)
        val blueBase = pairOrNull(session.ctfBlueBaseLat, session.ctfBlueBaseLng) ?: offsetPoint(center, 0.0, offset)
        // A flag without configured coordinates starts at its own team's base.
        val redFlag = pairOrNull(session.ctfRedFlagLat, session.ctfRedFlagLng) ?: redBase
        val blueFlag = pairOrNull(session.ctfBlueFlagLat, session.ctfBlueFlagLng) ?: blueBase
        listOf(
            Triple("red", redBase, redFlag),
            Triple("blue", blueBase, blueFlag),
        ).forEach { (teamId, base, flag) ->
            val teamName = if (teamId == "red") session.redTeamName else session.blueTeamName
            val teamColorHex = if (teamId == "red") session.redTeamColorHex else session.blueTeamColorHex
            // A base needs no hold time; a captured flag is brought to it, and a tagged player
            // respawns there.
            writeObjective(
                session,
                "ctf_base_$teamId",
                mapOf(
                    "objectiveType" to "ctf_base", "name" to "$teamName Base", "teamId" to teamId, "teamName" to teamName,
                    "teamColorHex" to teamColorHex, "latitude" to base.first, "longitude" to base.second,
                    "radiusMeters" to CTF_BASE_RADIUS_METERS, "holdSecondsRequired" to 0, "active" to true,
                    "createdAtMillis" to nowMillis,
                ),
            )
            // Each flag starts at home with no carrier, owned by its team.
            writeObjective(
                session,
                "ctf_flag_$teamId",
                mapOf(
                    "objectiveType" to "ctf_flag", "name" to "$teamName Flag", "teamId" to teamId, "teamName" to teamName,
                    "teamColorHex" to teamColorHex, "latitude" to flag.first, "longitude" to flag.second,
                    "radiusMeters" to CTF_FLAG_RADIUS_METERS, "holdSecondsRequired" to CTF_FLAG_HOLD_SECONDS,
                    "active" to true, "atHome" to true, "carrierPlayerId" to "", "currentOwnerTeamId" to teamId,
                    "pointValue" to CTF_CAPTURE_POINTS, "createdAtMillis" to nowMillis,
                ),
            )
        }
    }

    /**
     * Ghosts spawn inside the play zone, clear of every known player position where the attempts
     * allow; otherwise at the farthest spot found, and at least the hard minimum away if any.
     */
    private suspend fun writeGhosts(
        session: AndroidHostSession,
        roundId: String,
        ghostCount: Int,
        players: List<AndroidHostPlayerSpawnLocation>,
        nowMillis: Long,
    ) {
        // The center is the zone center, the host anchor or, failing both, the average of the
        // player positions.
        val center = playZoneCenter(session, players)
        // Ghosts spawn within 85% of the zone radius.
        val radius = session.playZoneRadiusMeters * 0.85
        repeat(ghostCount) { index ->
            var best = randomPointInZone(center, radius)
            // With no player positions the nearest distance is Double.MAX_VALUE, so the first
            // random point is kept without retries.
            var bestDistance = nearestSpawnDistance(best, players)
            var attempt = 0
            // The farthest candidate seen so far is kept. The loop stops once it is 18 m clear or
            // after 80 retries, so up to 81 points are tried for each ghost.
            while (bestDistance < GHOST_HUNT_INITIAL_PLAYER_SAFE_RADIUS_METERS && attempt < GHOST_HUNT_INITIAL_SPAWN_ATTEMPTS) {
                val candidate = randomPointInZone(center, radius)
                val distance = nearestSpawnDistance(candidate, players)
                if (distance > bestDistance) {
                    best = candidate
                    bestDistance = distance
                }
                attempt++
            }
            // A ghost still under 10 m from a player is placed anyway; only the log notes it.
            if (bestDistance < GHOST_HUNT_INITIAL_PLAYER_HARD_MIN_METERS) {
                AndroidFirestoreUsageLogger.info("android_host_ghost_spawn_best_effort", "serverId=${session.serverId} nearest=$bestDistance")
            }
            // Types cycle in GHOST_TYPES order: ghost 0 is normal, 1 shy, 2 aggressive, 3
            // trickster, 4 normal again, and so on.
            val ghostType = GHOST_TYPES[index % GHOST_TYPES.size]
            val ghostName = ghostDisplayName(ghostType)
            // Each ghost document gets the id "ghost_<roundId>_<index>" and starts out wandering
            // and active.
            writeObjective(
                session,
                "ghost_${roundId}_$index",
                mapOf(
                    "objectiveType" to "ghost", "role" to "ghost", "name" to ghostName, "ghostType" to ghostType,
                    "ghostDisplayName" to ghostName, "ghostState" to "wandering", "ghostRoundId" to roundId,
                    "latitude" to best.first, "longitude" to best.second, "radiusMeters" to GHOST_HUNT_TRAP_RANGE_METERS,
                    "holdSecondsRequired" to GHOST_HUNT_TRAP_HOLD_SECONDS_ANDROID_HOST, "active" to true,
                    "pointValue" to GHOST_HUNT_SCORE_PER_GHOST, "createdAtMillis" to nowMillis,
                ),
            )
        }
    }

    // Zombie Extraction round

    /**
     * Starting zombies per player (at least the minimum, at most the cap) clear of the players,
     * beacon parts, one supply crate per player setting and the extraction zone, spaced apart.
     */
    private fun buildZombieExtractionSetup(
        session: AndroidHostSession,
        roundId: String,
        playerCount: Int,
        players: List<AndroidHostPlayerSpawnLocation>,
        startedAtMillis: Long,
        endsAtMillis: Long,
    ): AndroidHostZombieRuntimeSetup {
        // Settings are normalized before they are used for counts, radii and clearances.
        val settings = session.zombieExtraction.normalized()
        // The seed is drawn from 1 up to but not including Int.MAX_VALUE, and all placement below
        // uses a Random built from it. The seed is returned with the round and stored.
        val seed = Random.nextInt(1, Int.MAX_VALUE)
        val random = Random(seed)
        val center = playZoneCenter(session, players)
        // Zombies and objectives spawn within 90% of the zone radius.
        val radius = session.playZoneRadiusMeters * 0.9
        // Each player adds a random number of zombies between the per-player minimum and maximum,
        // inclusive, and the sum is clamped between the starting minimum and the active cap. For
        // example, 3 players at 1 to 2 each give 3 to 6 before the clamp. A player count of 0
        // counts as 1.
        val zombieCount = (1..playerCount.coerceAtLeast(1))
            .sumOf { random.nextInt(settings.startingZombiesPerPlayerMin, settings.startingZombiesPerPlayerMax + 1) }
            .coerceIn(settings.minimumStartingZombies, settings.maxActiveZombies)
        val zombies = (0 until zombieCount).map { index ->
            var point = randomPointInZone(center, radius, random)
            // Once a point is clear of the players, the remaining iterations return straight away
            // and the point stays. After 80 redraws the last point is kept even if it is too
            // close. Unlike ghost spawning, the farthest point is not kept.
            repeat(GHOST_HUNT_INITIAL_SPAWN_ATTEMPTS) {
                if (nearestSpawnDistance(point, players) >= settings.zombieSpawnPlayerClearanceMeters) return@repeat
                point = randomPointInZone(center, radius, random)
            }
            SignalRZombieRadarUpdate(
                entityId = "zombie_${roundId}_$index",
                roundId = roundId,
                latitude = point.first,
                longitude = point.second,
                contactRadiusMeters = settings.contactRangeMeters,
                updatedAtUnixMillis = startedAtMillis,
            )
        }
        // Objectives are placed in order, each spaced from those placed before it.
        val objectives = mutableListOf<SignalRZombieExtractionObjectiveLive>()
        // Like zombie spawning, the point is redrawn up to 80 times until it is at least the
        // spacing distance from every earlier objective; the last draw is kept if none is.
        fun place(objectiveId: String, role: String, radiusMeters: Double, active: Boolean) {
            var point = randomPointInZone(center, radius, random)
            repeat(GHOST_HUNT_INITIAL_SPAWN_ATTEMPTS) {
                val spaced = objectives.all { androidHostDistanceMeters(point.first, point.second, it.latitude, it.longitude) >= settings.objectiveSpacingMeters }
                if (spaced) return@repeat
                point = randomPointInZone(center, radius, random)
            }
            objectives += SignalRZombieExtractionObjectiveLive(
                objectiveId = objectiveId,
                role = role,
                state = if (active) "available" else "inactive",
                active = active,
                latitude = point.first,
                longitude = point.second,
                radiusMeters = radiusMeters,
                updatedAtUnixMillis = startedAtMillis,
            )
        }
        // The number of beacon parts is drawn between the minimum and maximum, inclusive.
        repeat(random.nextInt(settings.beaconPartsMin, settings.beaconPartsMax + 1)) {
            place("beacon_${roundId}_$it", "beacon_part", settings.beaconCollectRadiusMeters, true)
        }
        // Crates equal the player count times the per-player setting, with at least 1. For
        // example, 4 players at 2 each give 8.
        repeat((playerCount * settings.supplyCratesPerPlayer).coerceAtLeast(1)) {
            place("crate_${roundId}_$it", "supply_crate", settings.supplyCrateOpenRadiusMeters, true)
        }
        // The extraction zone is placed last, in the "inactive" state.
        place("extraction_$roundId", "extraction_zone", settings.extractionRadiusMeters, false)
        return AndroidHostZombieRuntimeSetup(roundId, seed, startedAtMillis, endsAtMillis, zombies, objectives)
    }

    /**
     * The setup is kept on the server under `zombieExtraction`, and each objective as an objective
     * document, so a restarted engine and the players see the same round.
     */
    private suspend fun writeZombieExtractionSetup(session: AndroidHostSession, setup: AndroidHostZombieRuntimeSetup) {
        // The round goes into the server document as one nested map. Stored zombies keep only
        // their id and coordinates; loading recomputes their contact radius from the settings.
        serverRef(session.serverId).set(
            mapOf(
                "zombieExtraction" to mapOf(
                    "roundId" to setup.roundId,
                    "roundSeed" to setup.roundSeed,
                    "startedAtMillis" to setup.startedAtMillis,
                    "endsAtMillis" to setup.endsAtMillis,
                    "zombies" to setup.zombies.map { mapOf("entityId" to it.entityId, "latitude" to it.latitude, "longitude" to it.longitude) },
                    "objectives" to setup.objectives.map {
                        mapOf(
                            "objectiveId" to it.objectiveId, "role" to it.role, "state" to it.state, "active" to it.active,
                            "latitude" to it.latitude, "longitude" to it.longitude, "radiusMeters" to it.radiusMeters,
                        )
                    },
                )
            ),
            SetOptions.merge(),
        ).await()
        // Each objective gets a type of "zombie_" plus its role and a name built from the role, so
        // "beacon_part" gives "Beacon Part".
        setup.objectives.forEach { objective ->
            writeObjective(
                session,
                objective.objectiveId,
                mapOf(
                    "objectiveType" to "zombie_${objective.role}", "zombieExtractionRole" to objective.role,
                    "zombieExtractionRoundId" to setup.roundId, "zombieExtractionState" to objective.state,
                    "name" to objective.role.split('_').joinToString(" ") { part -> part.replaceFirstChar { it.uppercase() } },
                    "latitude" to objective.latitude, "longitude" to objective.longitude, "radiusMeters" to objective.radiusMeters,
                    "holdSecondsRequired" to 0, "active" to objective.active, "createdAtMillis" to setup.startedAtMillis,
                ),
            )
        }
    }

    /**
     * The round kept on the server; with [createIfMissing] a server without one gets a fresh round.
     */
    suspend fun loadZombieExtractionRuntimeSetup(session: AndroidHostSession, createIfMissing: Boolean): AndroidHostZombieRuntimeSetup? {
        // A round without a roundId, or with a blank one, counts as missing.
        val stored = serverRef(session.serverId).get().await().get("zombieExtraction") as? Map<*, *>
        val roundId = stored?.get("roundId") as? String
        if (stored == null || roundId.isNullOrBlank()) {
            // Without createIfMissing, a missing round returns null and nothing is written.
            if (!createIfMissing) return null
            val nowMillis = System.currentTimeMillis()
            // A fresh round is built with no player positions, so there is no spawn clearance, and
            // it runs from now for the normalized time limit.
            val players = loadLobbyPlayers(session)
            val setup = buildZombieExtractionSetup(
                session, "zombie_extraction_${nowMillis.toString(36)}", players.size, emptyList(), nowMillis,
                nowMillis + session.zombieExtraction.normalized().timeLimitMinutes * 60_000L,
            )
            writeZombieExtractionSetup(session, setup)
            return setup
        }
        // Contact radii come from the session's current settings, not from the stored round.
        val settings = session.zombieExtraction.normalized()
        return AndroidHostZombieRuntimeSetup(
            roundId = roundId,
            roundSeed = (stored["roundSeed"] as? Number)?.toInt() ?: 0,
            startedAtMillis = (stored["startedAtMillis"] as? Number)?.toLong() ?: 0L,
            endsAtMillis = (stored["endsAtMillis"] as? Number)?.toLong() ?: 0L,
            zombies = (stored["zombies"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().map { zombie ->
                SignalRZombieRadarUpdate(
                    entityId = zombie["entityId"] as? String ?: "",
                    roundId = roundId,
                    latitude = (zombie["latitude"] as? Number)?.toDouble() ?: 0.0,
                    longitude = (zombie["longitude"] as? Number)?.toDouble() ?: 0.0,
                    contactRadiusMeters = settings.contactRangeMeters,
                )
            },
            objectives = (stored["objectives"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().map { objective ->
                SignalRZombieExtractionObjectiveLive(
                    objectiveId = objective["objectiveId"] as? String ?: "",
                    role = objective["role"] as? String ?: "",
                    state = objective["state"] as? String ?: "available",
                    active = objective["active"] as? Boolean ?: true,
                    latitude = (objective["latitude"] as? Number)?.toDouble() ?: 0.0,
                    longitude = (objective["longitude"] as? Number)?.toDouble() ?: 0.0,
                    radiusMeters = (objective["radiusMeters"] as? Number)?.toDouble() ?: 0.0,
                )
            },
        )
    }

    suspend fun completeZombieExtractionSupplyItemAction(
        session: AndroidHostSession,
        action: AndroidHostGameplayAction,
        result: AndroidHostZombieSupplyItemResult,
    ): AndroidHostTagProcessResult {
        // The item event is added only for an accepted use, named by the player's handle or "A
        // survivor".
        if (result.accepted) {
            val player = playerDocument(session, actionPlayerId(action))
            addEvent(session, "zombie_supply_item_used", "${player?.text("handle").orEmpty().ifBlank { "A survivor" }} used ${itemLabel(result.itemType)}.", actionPlayerId(action), player?.text("handle").orEmpty())
        }
        // The result written to the action carries the engine's own acceptance, message and error
        // code.
        return complete(session, action, resultFor(session, action, result.accepted, result.message, result.errorCode))
    }

    /**
     * The round's end as the engine saw it: each player's state and contribution, the result and
     * the horde counts, then the finished game.
     */
    suspend fun persistZombieExtractionFinalState(session: AndroidHostSession, output: AndroidHostZombieTickOutput) {
        // Nothing is written until the engine reports a finished result.
        val result = output.finishedResult ?: return
        // Each player's document takes the engine's state and contribution, which replace the
        // score.
        output.playerStates.values.forEach { state ->
            updatePlayer(
                session,
                state.playerId,
                mapOf(
                    "isAlive" to (state.playerState == "alive" || state.playerState == "extracted"),
                    "playerState" to state.playerState,
                    "score" to state.contributionScore,
                    "zombieBeaconParts" to state.beaconPartsCollected,
                    "zombieSupplyCrates" to state.supplyCratesOpened,
                    "zombieSupplyItemsUsed" to state.supplyItemsUsed,
                    "zombieDamageTaken" to state.damageTaken,
                    "zombieAlarmTargetsMax" to state.alarmClockTargetsMax,
                ),
            )
        }
        // Every player counts as extracted only when there is at least one player state and all of
        // them are "extracted".
        val extracted = output.playerStates.values.count { it.playerState == "extracted" }
        // "win" gives the success message; any other result counts as a failed extraction. Only
        // extracted players are marked as winners.
        finishGame(
            session,
            message = if (result == "win") "The survivors extracted." else "Zombie Extraction failed.",
            fields = mapOf(
                "zombieExtractionResult" to result,
                "zombieExtractionPhase" to "finished",
                "zombieExtractionPeakZombieCount" to output.peakZombieCount,
                "zombieExtractionFinalZombies" to output.liveState.activeZombieCount,
                "zombieExtractionBeaconPartsCollected" to output.liveState.beaconPartsCollected,
                "zombieExtractionExtractedCount" to extracted,
            ),
            wonByPlayer = { it.text("playerState") == "extracted" },
            zombiePeakHorde = output.peakZombieCount,
            allPlayersExtracted = output.playerStates.isNotEmpty() && extracted == output.playerStates.size,
        )
    }

    // Ghost Hunt

    suspend fun fetchGhostRadarUpdates(session: AndroidHostSession): List<SignalRGhostRadarUpdate> {
        // Only ghosts of the current round are returned. With no round id stored, only ghost
        // documents without a round id match.
        val roundId = serverRef(session.serverId).get().await().getString("ghostHuntRoundId").orEmpty()
        // Missing numbers fall back to 0,0 coordinates, the trap range and the hold time; the
        // update time falls back from updatedAtMillis to createdAtMillis.
        return serverRef(session.serverId).collection("objectives").get().await().documents
            .mapNotNull { document -> document.data?.let { document.id to it } }
            .filter { (_, data) -> data.text("objectiveType") == "ghost" && data.text("ghostRoundId") == roundId }
            .map { (id, data) ->
                SignalRGhostRadarUpdate(
                    objectiveId = id,
                    name = data.text("name"),
                    ghostType = data.text("ghostType"),
                    ghostDisplayName = data.text("ghostDisplayName"),
                    ghostState = data.text("ghostState"),
                    ghostRoundId = roundId,
                    active = data["active"] as? Boolean ?: true,
                    latitude = data.number("latitude")?.toDouble() ?: 0.0,
                    longitude = data.number("longitude")?.toDouble() ?: 0.0,
                    radiusMeters = data.number("radiusMeters")?.toDouble() ?: GHOST_HUNT_TRAP_RANGE_METERS,
                    holdSecondsRequired = data.number("holdSecondsRequired")?.toInt() ?: GHOST_HUNT_TRAP_HOLD_SECONDS_ANDROID_HOST,
                    updatedAtUnixMillis = data.millis("updatedAtMillis", "createdAtMillis"),
                )
            }
    }

    /**
     * Begin, complete, cancel and lure. The ghost's live position ([ghost]) decides the range; a
     * begun trap may roll the ghost's break chance, and the ghost then breaks free before the hold
     * can complete. A completed trap captures the ghost, and the last capture wins the hunt.
     */
    suspend fun processGhostHuntTrapAction(
        session: AndroidHostSession,
        action: AndroidHostGameplayAction,
        ghost: SignalRGhostRadarUpdate?,
        isHunterCurrentlyCharging: Boolean,
    ): AndroidHostTagProcessResult {
        // The checks run in order: active round, player, hunter alive, ghost exists, ghost active,
        // then the per-type handling.
        val serverDocument = serverRef(session.serverId).get().await()
        activeGameRejection(session, action, serverDocument)?.let { return it }
        val playerId = actionPlayerId(action)
        // Each rejection is written into the action document before it is returned.
        val player = playerDocument(session, playerId) ?: return reject(session, action, "player_not_found", "You are not in this game.")
        // Only an explicit false counts as down; a player without the field may trap.
        if (player.get("isAlive") == false) return reject(session, action, "hunter_down", "You are out of hearts.")
        // A blank target id is replaced by "-", so it looks up a document that does not exist
        // rather than an empty path.
        val objectiveRef = serverRef(session.serverId).collection("objectives").document(action.targetObjectiveId.ifBlank { "-" })
        val objective = objectiveRef.get().await()
        if (!objective.exists() || objective.getString("objectiveType") != "ghost") {
            return reject(session, action, "ghost_not_found", "That ghost signal is gone.")
        }
        val ghostName = objective.getString("ghostDisplayName").orEmpty().ifBlank { "Ghost" }
        // Every answer below starts from this accepted result with the ghost as its target and
        // changes only what differs.
        val ghostResult = resultFor(session, action, true, "").copy(
            targetPlayerId = objective.id,
            targetDisplayName = ghostName,
            ghostObjectiveId = objective.id,
        )
        // A captured ghost is reported as already trapped before the cancel check, so even
        // cancelling it is rejected.
        if (objective.getBoolean("active") == false) {
            return complete(session, action, ghostResult.copy(accepted = false, message = "$ghostName was already trapped.", errorCode = "ghost_already_captured"))
        }
        // A cancel is accepted without any range check.
        if (isCancelGhostTrapAction(action.type)) {
            return complete(session, action, ghostResult.copy(message = "Trap cancelled."))
        }
        // The live radar position, when one is given, takes the place of the stored coordinates.
        val ghostLatitude = ghost?.latitude ?: objective.getDouble("latitude") ?: 0.0
        val ghostLongitude = ghost?.longitude ?: objective.getDouble("longitude") ?: 0.0
        // An action without coordinates is at infinite distance. Lures are handled before the
        // range check, so a lure works at any distance.
        val distance = if (action.latitude != null && action.longitude != null) {
            androidHostDistanceMeters(action.latitude, action.longitude, ghostLatitude, ghostLongitude)
        } else {
            Double.MAX_VALUE
        }
        if (action.type.equals("lure_ghost", ignoreCase = true) || action.type.equals("ghost_lure", ignoreCase = true)) {
            addEvent(session, "ghost_lured", "${player.text("handle")} set a lure for $ghostName.", playerId, player.text("handle"))
            return complete(session, action, ghostResult.copy(message = "$ghostName takes the bait."))
        }
        // Up to 5 m of reported GPS accuracy is added to the 5 m range. For example, a distance of
        // 7 m with an accuracy of 3 m passes (limit 8 m), and an accuracy of 12 m is capped,
        // giving a 10 m limit.
        if (distance > GHOST_HUNT_TRAP_RANGE_METERS + (action.accuracyMeters ?: 0.0).coerceIn(0.0, GHOST_HUNT_TRAP_RANGE_METERS)) {
            return complete(session, action, ghostResult.copy(accepted = false, message = "$ghostName is out of trap range.", errorCode = "ghost_out_of_range"))
        }
        val nowMillis = System.currentTimeMillis()
        if (isBeginGhostTrapAction(action.type)) {
            // The break chance is looked up from the stored ghost type.
            val breakChance = ghostTrapBreakChance(objective.getString("ghostType").orEmpty())
            // A roll in [0,1) at or above the chance lets the trap charge. For example, a Wraith
            // (aggressive, 0.34) breaks on any roll below 0.34.
            if (Random.nextDouble() >= breakChance) {
                return complete(session, action, ghostResult.copy(message = "Trap charging on $ghostName. Hold steady."))
            }
            // The break comes 2 × 500 = 1000 ms after the trap begins, and the attack 1500 ms
            // after that, at 2500 ms.
            val breakAtMillis = nowMillis + GHOST_HUNT_TRAP_HOLD_SECONDS_ANDROID_HOST * 500L
            val attackAtMillis = breakAtMillis + 1_500L
            // The breaking player and the attack time are stored on the ghost, where the
            // completion check below finds them.
            objectiveRef.set(mapOf("ghostTrapBreakPlayerId" to playerId, "ghostTrapBreakUntilMillis" to attackAtMillis), SetOptions.merge()).await()
            // The result tells the caller when the break and the attack happen; it is the caller
            // that schedules the attack.
            return complete(
                session,
                action,
                ghostResult.copy(
                    message = "Trap charging on $ghostName. Hold steady.",
                    ghostTrapWillBreakFree = true,
                    ghostTrapBreakAtMillis = breakAtMillis,
                    ghostTrapAttackAtMillis = attackAtMillis,
                    ghostTrapBreakChance = breakChance,
                    ghostTrapBreakMessage = "$ghostName is breaking free!",
                ),
            )
        }
        val breakingFreeFrom = objective.getString("ghostTrapBreakPlayerId").orEmpty()
        // A completion from the same player is refused while the stored attack time has not yet
        // passed; after that, the same player may trap the ghost again.
        if (breakingFreeFrom.equals(playerId, ignoreCase = true) && (objective.getLong("ghostTrapBreakUntilMillis") ?: 0L) >= nowMillis) {
            return complete(session, action, ghostResult.copy(accepted = false, message = "$ghostName broke out of your trap!", errorCode = "ghost_broke_free"))
        }
        // A trap completes when the engine reports an active charge, or when the reported hold
        // reaches 2 seconds.
        if (!isHunterCurrentlyCharging && action.heldSeconds < GHOST_HUNT_TRAP_HOLD_SECONDS_ANDROID_HOST) {
            return complete(session, action, ghostResult.copy(accepted = false, message = "Hold the trap a little longer.", errorCode = "trap_not_charged"))
        }
        val handle = player.text("handle")
        val ghostType = objective.getString("ghostType").orEmpty()
        // The ghost is set inactive, captured and fixed at the position used for the range check.
        objectiveRef.set(
            mapOf(
                "active" to false, "ghostState" to "captured", "ghostCapturedByPlayerId" to playerId,
                "ghostCapturedByHandle" to handle, "latitude" to ghostLatitude, "longitude" to ghostLongitude,
                "updatedAtMillis" to nowMillis,
            ),
            SetOptions.merge(),
        ).await()
        updatePlayer(
            session,
            player.playerId,
            mapOf(
                "score" to FieldValue.increment(GHOST_HUNT_SCORE_PER_GHOST.toLong()),
                "ghostCapturesThisGame" to FieldValue.increment(1L),
                "ghostCapturesByType" to mapOf(ghostType to FieldValue.increment(1L)),
            ),
        )
        // The captured count goes up by 1, and arrayUnion adds the ghost id to the captured list
        // unless it is already there.
        serverRef(session.serverId).set(
            mapOf("ghostHuntCapturedGhosts" to FieldValue.increment(1L), "ghostHuntCapturedGhostIds" to FieldValue.arrayUnion(objective.id)),
            SetOptions.merge(),
        ).await()
        addEvent(session, "ghost_captured", "$handle trapped $ghostName.", playerId, handle)
        // The server is read again after the increment. A missing total counts as Long.MAX_VALUE,
        // so the hunt never ends on captures.
        val server = serverRef(session.serverId).get().await()
        val gameFinished = (server.getLong("ghostHuntCapturedGhosts") ?: 0L) >= (server.getLong("ghostHuntTotalGhosts") ?: Long.MAX_VALUE)
        if (gameFinished) {
            // Every hunter, alive or not, is marked a winner.
            finishGame(session, "Every ghost is trapped. The hunters win!", mapOf("ghostHuntResult" to "win"), wonByPlayer = { true })
        }
        // The result's type is always "trap_ghost", whatever alias the action used.
        return complete(session, action, ghostResult.copy(actionType = "trap_ghost", message = "You trapped $ghostName!", gameFinished = gameFinished))
    }

    /**
     * The id is built from the ghost and player ids, so repeated attacks of one ghost on one
     * hunter share it. damageHunter writes no action document.
     */
    suspend fun applyGhostHuntGhostAttack(
        session: AndroidHostSession,
        playerId: String,
        ghost: SignalRGhostRadarUpdate,
        reason: String,
    ): AndroidHostTagProcessResult = damageHunter(session, playerId, ghost.ghostDisplayName.ifBlank { "A ghost" }, "ghost_attack", reason, "ghost_attack_${ghost.objectiveId}_$playerId")

    /**
     * The attack of a ghost that broke out of a trap; [breakChance] is the chance that was rolled.
     */
    suspend fun processScheduledGhostHuntTrapBreakAttack(
        session: AndroidHostSession,
        action: AndroidHostGameplayAction,
        breakChance: Double,
    ): AndroidHostTagProcessResult {
        // The ghost's name is read for the message, with "The ghost" when it has none.
        val ghostName = serverRef(session.serverId).collection("objectives").document(action.targetObjectiveId.ifBlank { "-" })
            .get().await().getString("ghostDisplayName").orEmpty().ifBlank { "The ghost" }
        AndroidFirestoreUsageLogger.info("android_host_ghost_trap_break_attack", "serverId=${session.serverId} playerId=${action.playerId} breakChance=$breakChance")
        // The original action's id and player are passed on, but the damage result is not written
        // into that action's document.
        return damageHunter(session, action.playerId, ghostName, "ghost_trap_broken", "ghost_trap_broken", action.actionId)
    }

    /**
     * Costs the hunter a heart unless the opening safety or their shield covers them; the hit
     * shields them for the host's shield time. The last heart puts them out, and when no hunter
     * is left the ghosts win.
     */
    private suspend fun damageHunter(
        session: AndroidHostSession,
        playerId: String,
        ghostName: String,
        actionType: String,
        reason: String,
        actionId: String,
    ): AndroidHostTagProcessResult {
        // Returns its results directly and never writes an action document, unlike the process
        // methods.
        val nowMillis = System.currentTimeMillis()
        val server = serverRef(session.serverId).get().await()
        val base = AndroidHostTagProcessResult(
            actionId = actionId, actionType = actionType, playerId = playerId, serverId = session.serverId,
            gameId = session.gameId, targetPlayerId = playerId, sourceDisplayName = ghostName,
        )
        // The early answers carry only a message and error code over the base result.
        if (!server.getString("gameStatus").equals("Active", ignoreCase = true)) {
            return base.copy(message = "The game is not running.", errorCode = "game_not_active")
        }
        val player = playerDocument(session, playerId) ?: return base.copy(message = "Hunter not found.", errorCode = "player_not_found")
        if (player.get("isAlive") == false) return base.copy(message = "That hunter is already down.", errorCode = "hunter_down")
        // The later of the opening safety and the player's own shield protects the hunter. A
        // shield that is blank or cannot be parsed counts as 0.
        val shieldUntilMillis = maxOf(
            server.millis("ghostHuntOpeningSafetyUntilUtc"),
            runCatching { Instant.parse(player.text("ghostHuntInvulnerableUntilUtc")).toEpochMilli() }.getOrDefault(0L),
        )
        // A shielded hunter loses nothing, and the result reports when the shield ends.
        if (shieldUntilMillis > nowMillis) {
            return base.copy(message = "Your shield held.", errorCode = "hunter_shielded", targetShieldUntilMillis = shieldUntilMillis)
        }
        // A missing heart count starts at 3. One heart is taken and the count never drops below 0;
        // for example, 1 heart becomes 0, which puts the hunter out.
        val hearts = ((player.number("ghostHuntHearts")?.toInt() ?: GHOST_HUNT_PLAYER_HEARTS) - 1).coerceAtLeast(0)
        // The shield time comes from the server's ghostHuntShieldSeconds, falling back to
        // ANDROID_HOST_GHOST_DEFAULT_SHIELD_SECONDS.
        val shieldSeconds = server.getLong("ghostHuntShieldSeconds") ?: ANDROID_HOST_GHOST_DEFAULT_SHIELD_SECONDS.toLong()
        val newShieldUntilMillis = nowMillis + shieldSeconds * 1000L
        val eliminated = hearts == 0
        // The new shield is written as an ISO-8601 instant, the form that the Instant.parse above
        // reads back.
        updatePlayer(
            session,
            player.playerId,
            mapOf(
                "ghostHuntHearts" to hearts,
                "ghostDamageTakenThisGame" to FieldValue.increment(1L),
                "ghostHuntInvulnerableUntilUtc" to Instant.ofEpochMilli(newShieldUntilMillis).toString(),
                "isAlive" to !eliminated,
                "playerState" to if (eliminated) "dead" else "alive",
            ),
        )
        val handle = player.text("handle")
        val message = if (eliminated) "$ghostName got you. You are out of hearts." else "$ghostName hit you! $hearts ${if (hearts == 1) "heart" else "hearts"} left."
        // The ghost is the event's actor, so its player id is blank and its name takes the handle
        // slot.
        addEvent(session, if (actionType == "ghost_trap_broken") "ghost_trap_broken" else "ghost_attack", "$ghostName attacked $handle.", "", ghostName, player.playerId, handle)
        // The hunt is lost only when this hit put the hunter out and no player is left standing.
        val gameFinished = eliminated && gamePlayers(session).none { it.get("isAlive") != false }
        if (gameFinished) {
            finishGame(session, "The ghosts got every hunter.", mapOf("ghostHuntResult" to "lose"), wonByPlayer = { false })
        }
        // The reason goes into errorCode even though the hit was accepted.
        return base.copy(
            accepted = true,
            message = message,
            errorCode = reason,
            targetDisplayName = handle,
            targetEliminated = eliminated,
            targetShieldUntilMillis = newShieldUntilMillis,
            gameFinished = gameFinished,
        )
    }

    /**
     * Leaving is allowed whatever the game status.
     */
    suspend fun processGhostHuntLeaveAction(session: AndroidHostSession, action: AndroidHostGameplayAction): AndroidHostTagProcessResult =
        removeFromRound(session, action, left = true)

    /**
     * Out of bounds needs a running round past its start sync.
     */
    suspend fun processGhostHuntOutOfBoundsAction(session: AndroidHostSession, action: AndroidHostGameplayAction): AndroidHostTagProcessResult =
        removeFromRound(session, action, left = false)

    // Team Elimination and Capture the Flag

    /**
     * A tag puts the target out and scores for the tagger; when one team is left standing its
     * players get the last-standing bonus and the game ends.
     */
    suspend fun processTeamEliminationTagAction(session: AndroidHostSession, action: AndroidHostGameplayAction): AndroidHostTagProcessResult {
        // Each rejection from tagPlayers has already been written to the action document.
        val check = tagPlayers(session, action)
        val source = check.source ?: return check.rejection
        val target = check.target ?: return check.rejection
        // The target is out for the rest of the round; only the tagger scores.
        updatePlayer(session, target.playerId, mapOf("isAlive" to false, "playerState" to "eliminated", "timesTagged" to FieldValue.increment(1L), "taggedByPlayerId" to source.playerId))
        updatePlayer(session, source.playerId, mapOf("score" to FieldValue.increment(TEAM_ELIMINATION_TAG_POINTS.toLong()), "tagsScanned" to FieldValue.increment(1L)))
        addEvent(session, "player_tagged", "${source.text("handle")} tagged ${target.text("handle")}.", source.playerId, source.text("handle"), target.playerId, target.text("handle"))
        // Checked after every tag, so the tag that removes a team's last standing player ends the
        // game.
        val finish = finishTeamEliminationIfDecided(session)
        return complete(
            session,
            action,
            resultFor(session, action, true, "You tagged ${target.text("handle")}!").copy(
                sourcePlayerId = source.playerId,
                targetPlayerId = target.playerId,
                sourceDisplayName = source.text("handle"),
                targetDisplayName = target.text("handle"),
                targetEliminated = true,
                gameFinished = finish != null,
                winnerTeamId = finish?.teamId.orEmpty(),
                winnerTeamName = finish?.teamName.orEmpty(),
            ),
        )
    }

    suspend fun processTeamEliminationLeaveAction(session: AndroidHostSession, action: AndroidHostGameplayAction): AndroidHostTagProcessResult =
        removeFromRound(session, action, left = true)

    suspend fun processTeamEliminationOutOfBoundsAction(session: AndroidHostSession, action: AndroidHostGameplayAction): AndroidHostTagProcessResult =
        removeFromRound(session, action, left = false)

    /**
     * A tag sends the target back to base (they respawn by scanning it) and returns a flag they
     * carried; no points.
     */
    suspend fun processCaptureTheFlagTagAction(session: AndroidHostSession, action: AndroidHostGameplayAction): AndroidHostTagProcessResult {
        // The warm-up check runs before the tag checks; each of them reads the server document.
        captureTheFlagWarmupRejection(session, action)?.let { return it }
        val check = tagPlayers(session, action)
        val source = check.source ?: return check.rejection
        val target = check.target ?: return check.rejection
        // A flag the target carried goes home before the target is marked tagged.
        returnCarriedFlag(session, target)
        updatePlayer(session, target.playerId, mapOf("isAlive" to false, "playerState" to "tagged", "timesTagged" to FieldValue.increment(1L), "taggedByPlayerId" to source.playerId))
        // CTF_TAG_POINTS is 0, so the tag adds only to the tagger's tag count.
        updatePlayer(session, source.playerId, mapOf("score" to FieldValue.increment(CTF_TAG_POINTS.toLong()), "tagsScanned" to FieldValue.increment(1L)))
        addEvent(session, "player_tagged", "${source.text("handle")} tagged ${target.text("handle")}.", source.playerId, source.text("handle"), target.playerId, target.text("handle"))
        return complete(
            session,
            action,
            resultFor(session, action, true, "You tagged ${target.text("handle")}! Back to base with them.").copy(
                sourcePlayerId = source.playerId,
                targetPlayerId = target.playerId,
                sourceDisplayName = source.text("handle"),
                targetDisplayName = target.text("handle"),
                targetEliminated = true,
            ),
        )
    }

    /**
     * Every player marks ready during the warm-up; when all are ready it ends early.
     */
    suspend fun processCaptureTheFlagWarmupReadyAction(session: AndroidHostSession, action: AndroidHostGameplayAction): AndroidHostTagProcessResult {
        // Only the Active status is checked, so players can mark ready during the start sync.
        val server = serverRef(session.serverId).get().await()
        if (!server.getString("gameStatus").equals("Active", ignoreCase = true)) {
            return reject(session, action, "game_not_active", "The game is not running.")
        }
        val playerId = actionPlayerId(action)
        // The player is added to the ready list, and duplicates are removed without regard to
        // case.
        val ready = (stringList(server.get("ctfWarmupReadyPlayerIds")) + playerId).distinctBy { it.lowercase(Locale.ROOT) }
        // The total is recounted from the current players, so a player who leaves stops being
        // needed.
        val total = gamePlayers(session).size
        // The warm-up ends early only when everyone is ready and its end is still ahead. For
        // example, 3 of 4 ready gives "Ready (3/4).".
        val endsEarly = ready.size >= total && server.millis("ctfWarmupEndsAtUtc") > System.currentTimeMillis()
        serverRef(session.serverId).set(
            mapOf("ctfWarmupReadyPlayerIds" to ready, "ctfWarmupReadyCount" to ready.size, "ctfWarmupReadyTotal" to total) +
                if (endsEarly) mapOf("ctfWarmupEndsAt" to Timestamp.now(), "ctfWarmupEndsAtUtc" to Timestamp.now(), "ctfWarmupEndedEarly" to true) else emptyMap(),
            SetOptions.merge(),
        ).await()
        return complete(session, action, resultFor(session, action, true, if (endsEarly) "Everyone is ready. Go!" else "Ready (${ready.size}/$total)."))
    }

    /**
     * At the enemy flag (held for its hold time) the player takes it; at their own base they bring
     * a carried flag home for a capture, or respawn there after being tagged. The capture limit
     * wins the game.
     */
    suspend fun processCaptureTheFlagAction(session: AndroidHostSession, action: AndroidHostGameplayAction): AndroidHostTagProcessResult {
        // Warm-up and start-sync rejections come first.
        captureTheFlagWarmupRejection(session, action)?.let { return it }
        val playerId = actionPlayerId(action)
        val player = playerDocument(session, playerId) ?: return reject(session, action, "player_not_found", "You are not in this game.")
        // A blank objective id again maps to "-", a document that does not exist.
        val objectiveRef = serverRef(session.serverId).collection("objectives").document(action.targetObjectiveId.ifBlank { "-" })
        val objective = objectiveRef.get().await()
        if (!objective.exists()) return reject(session, action, "objective_not_found", "That objective is not in this game.")
        val teamId = player.text("teamId")
        val handle = player.text("handle")
        // The player's own team owns the objective when the team ids match.
        val isOwn = objective.getString("teamId") == teamId
        // Up to 4 m of reported accuracy is added to the objective radius. For example, a 4 m flag
        // with 6 m accuracy allows 8 m.
        val radius = (objective.getDouble("radiusMeters") ?: CTF_FLAG_RADIUS_METERS) + (action.accuracyMeters ?: 0.0).coerceIn(0.0, CTF_BASE_RADIUS_METERS)
        val inRange = action.latitude != null && action.longitude != null &&
            androidHostDistanceMeters(action.latitude, action.longitude, objective.getDouble("latitude") ?: 0.0, objective.getDouble("longitude") ?: 0.0) <= radius
        // A missing position fails the range check.
        if (!inRange) return reject(session, action, "objective_out_of_range", "Get closer to ${objective.getString("name")}.")
        val objectiveType = objective.getString("objectiveType")
        // A tagged player can only respawn, and only at their own base.
        if (player.text("playerState") == "tagged") {
            if (objectiveType != "ctf_base" || !isOwn) return reject(session, action, "player_tagged", "You were tagged. Get back to your base first.")
            updatePlayer(session, player.playerId, mapOf("isAlive" to true, "playerState" to "alive"))
            addEvent(session, "player_respawned", "$handle is back in the game.", player.playerId, handle)
            return complete(session, action, resultFor(session, action, true, "Back in the game!"))
        }
        // An enemy flag can be taken only when nobody carries it and it has been held long enough.
        if (objectiveType == "ctf_flag" && !isOwn) {
            if (objective.getString("carrierPlayerId").orEmpty().isNotBlank()) return reject(session, action, "flag_already_taken", "Someone already has that flag.")
            // The hold comes from the flag's holdSecondsRequired, 5 s when absent.
            if (action.heldSeconds < (objective.getLong("holdSecondsRequired") ?: CTF_FLAG_HOLD_SECONDS.toLong())) {
                return reject(session, action, "hold_too_short", "Hold the flag a little longer.")
            }
            // The flag leaves home with its carrier recorded.
            objectiveRef.set(mapOf("carrierPlayerId" to player.playerId, "atHome" to false, "updatedAtMillis" to System.currentTimeMillis()), SetOptions.merge()).await()
            updatePlayer(
                session,
                player.playerId,
                mapOf(
                    "ctfCarryingFlagObjectiveId" to objective.id,
                    "ctfCarryingFlagTeamId" to objective.getString("teamId").orEmpty(),
                    "ctfCarryingFlagTeamName" to objective.getString("teamName").orEmpty(),
                ),
            )
            addEvent(session, "flag_taken", "$handle took the ${objective.getString("teamName")} flag.", player.playerId, handle)
            return complete(session, action, resultFor(session, action, true, "You have the flag! Bring it to your base."))
        }
        // A capture needs the player at their own base while carrying a flag; any other case has
        // nothing to capture.
        val carriedFlagId = player.text("ctfCarryingFlagObjectiveId")
        if (objectiveType != "ctf_base" || !isOwn || carriedFlagId.isBlank()) {
            return reject(session, action, "nothing_to_capture", "Nothing to capture here.")
        }
        // The carried flag goes home quietly, since the capture event below announces it.
        returnCarriedFlag(session, player, announce = false)
        updatePlayer(session, player.playerId, mapOf("score" to FieldValue.increment(CTF_CAPTURE_POINTS.toLong()), "ctfFlagsCaptured" to FieldValue.increment(1L)))
        // The team's capture count goes up by 1 inside the nested ctfScores map.
        serverRef(session.serverId).set(mapOf("ctfScores" to mapOf(teamId to FieldValue.increment(1L))), SetOptions.merge()).await()
        addEvent(session, "flag_captured", "$handle captured a flag for ${player.text("teamName")}.", player.playerId, handle)
        val server = serverRef(session.serverId).get().await()
        // The server is read again for the new team score, and the team list is rewritten from it.
        val teamScore = (server.get("ctfScores") as? Map<*, *>)?.get(teamId) as? Number
        writeTeams(session, server)
        // The default limit is 3 captures. For example, red at 2 capturing once reaches 3 and
        // wins.
        val gameFinished = (teamScore?.toLong() ?: 0L) >= (server.getLong("ctfCaptureLimit") ?: 3L)
        if (gameFinished) {
            // Every player of the capturing team is marked a winner.
            finishGame(
                session,
                "${player.text("teamName")} wins the flag fight!",
                mapOf("ctfWinnerTeamId" to teamId),
                wonByPlayer = { it.text("teamId") == teamId },
            )
        }
        return complete(
            session,
            action,
            resultFor(session, action, true, "Flag captured!").copy(
                gameFinished = gameFinished,
                winnerTeamId = if (gameFinished) teamId else "",
                winnerTeamName = if (gameFinished) player.text("teamName") else "",
            ),
        )
    }

    suspend fun processCaptureTheFlagLeaveAction(session: AndroidHostSession, action: AndroidHostGameplayAction): AndroidHostTagProcessResult =
        removeFromRound(session, action, left = true)

    suspend fun processCaptureTheFlagOutOfBoundsAction(session: AndroidHostSession, action: AndroidHostGameplayAction): AndroidHostTagProcessResult =
        removeFromRound(session, action, left = false)

    /**
     * Returns the rejection, already written to the action, or null once the flags are live.
     */
    private suspend fun captureTheFlagWarmupRejection(session: AndroidHostSession, action: AndroidHostGameplayAction): AndroidHostTagProcessResult? {
        val server = serverRef(session.serverId).get().await()
        activeGameRejection(session, action, server)?.let { return it }
        // The end time comes from the UTC timestamp, then the plain one. A missing end gives a
        // negative remaining time, so the warm-up counts as over.
        val remainingMillis = server.millis("ctfWarmupEndsAtUtc", "ctfWarmupEndsAt") - System.currentTimeMillis()
        return if (remainingMillis > 0L) {
            // The remaining time is rounded up. For example, 1500 ms shows as 2s.
            reject(session, action, "ctf_warmup", "Warm-up: ${(remainingMillis + 999L) / 1000L}s until the flags are live.")
        } else {
            null
        }
    }

    /**
     * Does nothing for a player who is not carrying a flag.
     */
    private suspend fun returnCarriedFlag(session: AndroidHostSession, player: DocumentSnapshot, announce: Boolean = true) {
        val flagId = player.text("ctfCarryingFlagObjectiveId")
        if (flagId.isBlank()) return
        serverRef(session.serverId).collection("objectives").document(flagId)
            .set(mapOf("carrierPlayerId" to "", "atHome" to true, "updatedAtMillis" to System.currentTimeMillis()), SetOptions.merge()).await()
        updatePlayer(session, player.playerId, mapOf("ctfCarryingFlagObjectiveId" to "", "ctfCarryingFlagTeamId" to "", "ctfCarryingFlagTeamName" to ""))
        // The team name comes from the snapshot taken before the carry fields were cleared.
        if (announce) addEvent(session, "flag_returned", "The ${player.text("ctfCarryingFlagTeamName")} flag went home.", player.playerId, player.text("handle"))
    }

    /**
     * A player who leaves, or stays out of the play zone past the grace time, is out of the round.
     * A team left alone wins Team Elimination; no hunter left loses the Ghost Hunt.
     */
    private suspend fun removeFromRound(session: AndroidHostSession, action: AndroidHostGameplayAction, left: Boolean): AndroidHostTagProcessResult {
        // Whether the round was running is recorded before the player is removed.
        val server = serverRef(session.serverId).get().await()
        val active = server.getString("gameStatus").equals("Active", ignoreCase = true)
        // Leaving is allowed at any time; going out of bounds needs a running round past the start
        // sync.
        if (!left) activeGameRejection(session, action, server)?.let { return it }
        val playerId = actionPlayerId(action)
        val player = playerDocument(session, playerId) ?: return reject(session, action, "player_not_found", "You are not in this game.")
        val handle = player.text("handle")
        // A carried flag goes home, with an announcement.
        returnCarriedFlag(session, player)
        updatePlayer(
            session,
            player.playerId,
            mapOf(
                "isAlive" to false,
                "playerState" to when {
                    left -> "left"
                    session.gameMode == "capture_the_flag" -> "tagged"
                    session.gameMode == "ghost_hunt" -> "dead"
                    else -> "eliminated"
                },
            ),
        )
        addEvent(
            session,
            if (left) "player_left" else "player_eliminated",
            if (left) "$handle left the game." else "$handle stayed outside the play zone for ${ANDROID_HOST_OUT_OF_BOUNDS_GRACE_SECONDS}s.",
            player.playerId,
            handle,
        )
        var finish: AndroidHostTeamAssignment? = null
        var gameFinished = false
        // Only a running round can end here. Team Elimination checks for a last team, and Ghost
        // Hunt ends when no hunter is standing.
        if (active && session.gameMode == "team_elimination") {
            finish = finishTeamEliminationIfDecided(session)
            gameFinished = finish != null
        } else if (active && session.gameMode == "ghost_hunt" && gamePlayers(session).none { it.get("isAlive") != false }) {
            finishGame(session, "No hunters are left. The ghosts win.", mapOf("ghostHuntResult" to "lose"), wonByPlayer = { false })
            gameFinished = true
        }
        // The removed player is named as the result's target. They count as eliminated only if the
        // round was running.
        return complete(
            session,
            action,
            resultFor(session, action, true, if (left) "You left the game." else "You were outside the play zone too long.").copy(
                playerId = player.playerId,
                targetPlayerId = player.playerId,
                targetDisplayName = handle,
                targetEliminated = active,
                gameFinished = gameFinished,
                winnerTeamId = finish?.teamId.orEmpty(),
                winnerTeamName = finish?.teamName.orEmpty(),
            ),
        )
    }

    /**
     * Returns the winning team once only one team has players standing.
     */
    private suspend fun finishTeamEliminationIfDecided(session: AndroidHostSession): AndroidHostTeamAssignment? {
        // Called after each elimination and each removal.
        val players = gamePlayers(session)
        // Teams with at least one standing player. A blank team id counts as a team of its own.
        val standingTeams = players.filter { it.get("isAlive") != false }.map { it.text("teamId") }.distinct()
        // The method waits while two or more teams stand, and also while the game has fewer than
        // two teams in all. For example, with red and blue players and only red standing, red
        // wins.
        if (standingTeams.size > 1 || players.map { it.text("teamId") }.distinct().size < 2) return null
        // With nobody standing, the winner is blank and the message says nobody is left.
        val winner = players.firstOrNull { it.text("teamId") == standingTeams.firstOrNull() }
        val winnerTeam = AndroidHostTeamAssignment(winner?.text("teamId").orEmpty(), winner?.text("teamName").orEmpty(), winner?.text("teamColorHex").orEmpty())
        // Each standing player of the winning team gets 5 bonus points and the last-standing flag.
        players.filter { it.get("isAlive") != false }.forEach { survivor ->
            updatePlayer(session, survivor.playerId, mapOf("score" to FieldValue.increment(TEAM_ELIMINATION_LAST_STANDING_BONUS_POINTS.toLong()), "lastManStanding" to true))
        }
        finishGame(
            session,
            if (winnerTeam.teamName.isBlank()) "Nobody is left standing." else "${winnerTeam.teamName} is the last team standing!",
            mapOf("winnerTeamId" to winnerTeam.teamId, "winnerTeamName" to winnerTeam.teamName),
            wonByPlayer = { winnerTeam.teamId.isNotBlank() && it.text("teamId") == winnerTeam.teamId },
        )
        return winnerTeam
    }

    /**
     * On success the rejection field holds only a default result; callers read the source and
     * target first and return the rejection only when one is missing.
     */
    private class TagCheck(
        val rejection: AndroidHostTagProcessResult,
        val source: DocumentSnapshot? = null,
        val target: DocumentSnapshot? = null,
    )

    /**
     * The tagger and target of a tag in a running round, both standing and on different teams, or
     * the rejection written for the action.
     */
    private suspend fun tagPlayers(session: AndroidHostSession, action: AndroidHostGameplayAction): TagCheck {
        /**
         * Every rejection is written to the action document before it is returned.
         */
        suspend fun rejected(errorCode: String, message: String) = TagCheck(reject(session, action, errorCode, message))
        /**
         * A round that is not running, or still in its start sync, ends the check before any
         * player is read.
         */
        activeGameRejection(session, action, serverRef(session.serverId).get().await())?.let { return TagCheck(it) }
        val source = playerDocument(session, actionPlayerId(action)) ?: return rejected("player_not_found", "You are not in this game.")
        val target = playerDocument(session, action.targetPlayerId) ?: return rejected("target_not_found", "That player is not in this game.")
        return when {
            source.playerId.equals(target.playerId, ignoreCase = true) -> rejected("cannot_tag_self", "You cannot tag yourself.")
            source.get("isAlive") == false -> rejected("tagger_out", "You are out and cannot tag.")
            target.get("isAlive") == false -> rejected("target_already_out", "${target.text("handle")} is already out.")
            // The same-team rule applies only when the tagger has a team. In Zombie Tag it also
            // stops zombies biting zombies.
            source.text("teamId").isNotBlank() && source.text("teamId") == target.text("teamId") -> rejected("same_team", "${target.text("handle")} is on your team.")
            else -> TagCheck(AndroidHostTagProcessResult(), source, target)
        }
    }

    // Zombie Tag

    /**
     * Once the zombies are released, a zombie's bite turns a survivor; when no survivor is left
     * the zombies win.
     */
    suspend fun processZombieTagBiteAction(
        session: AndroidHostSession,
        action: AndroidHostGameplayAction,
        runtimeStats: Map<String, AndroidHostZombieTagRuntimeStats>,
    ): AndroidHostTagProcessResult {
        // The shared tag checks run first: running round, both players found and standing,
        // different teams.
        val check = tagPlayers(session, action)
        val source = check.source ?: return check.rejection
        val target = check.target ?: return check.rejection
        // The release time comes from the millis field, then the timestamp; a missing release
        // counts as already passed.
        val releaseAtMillis = serverRef(session.serverId).get().await().millis("zombieTagReleaseAtMillis", "zombieTagReleaseAt")
        if (releaseAtMillis > System.currentTimeMillis()) {
            return reject(session, action, "zombies_not_released", "The zombies are not released yet.")
        }
        // Because the same-team check has passed, a zombie's target is always a survivor.
        if (source.text("teamId") != "zombies") return reject(session, action, "not_a_zombie", "Only zombies can bite.")
        // The target becomes a zombie. isAlive is not touched, so the target keeps playing.
        updatePlayer(
            session,
            target.playerId,
            mapOf(
                "teamId" to "zombies", "teamName" to "Zombies", "teamColorHex" to ZOMBIE_TAG_ZOMBIE_COLOR,
                "playerState" to "zombie", "timesTagged" to FieldValue.increment(1L), "taggedByPlayerId" to source.playerId,
            ),
        )
        updatePlayer(session, source.playerId, mapOf("score" to FieldValue.increment(1L), "tagsScanned" to FieldValue.increment(1L)))
        // The players are read again after the change, so the counts include the new zombie.
        val players = gamePlayers(session)
        val survivors = players.count { it.text("teamId") != "zombies" }
        // The nested merge adds only this player's state to playerStates; the phase becomes
        // "hunt".
        serverRef(session.serverId).set(
            mapOf(
                "zombieTag" to mapOf("playerStates" to mapOf(target.playerId to "zombie")),
                "zombieTagZombieCount" to players.size - survivors,
                "zombieTagSurvivorCount" to survivors,
                "zombieTagPhase" to "hunt",
            ),
            SetOptions.merge(),
        ).await()
        addEvent(session, "player_tagged", "${source.text("handle")} bit ${target.text("handle")}.", source.playerId, source.text("handle"), target.playerId, target.text("handle"))
        // No survivor left means the zombies win.
        val gameFinished = survivors == 0
        if (gameFinished) {
            finishGame(
                session,
                "The zombies got everyone.",
                mapOf("zombieTagResult" to "zombies_win", "zombieTagPhase" to "finished"),
                wonByPlayer = { it.text("teamId") == "zombies" },
                zombieTagStats = runtimeStats,
            )
        }
        return complete(
            session,
            action,
            resultFor(session, action, true, "You bit ${target.text("handle")}!").copy(
                sourcePlayerId = source.playerId,
                targetPlayerId = target.playerId,
                sourceDisplayName = source.text("handle"),
                targetDisplayName = target.text("handle"),
                gameFinished = gameFinished,
                winnerTeamId = if (gameFinished) "zombies" else "",
                winnerTeamName = if (gameFinished) "Zombies" else "",
            ),
        )
    }

    suspend fun completeZombieTagRuntimeAction(
        session: AndroidHostSession,
        action: AndroidHostGameplayAction,
        accepted: Boolean,
        message: String,
        errorCode: String,
        itemType: String,
    ): AndroidHostTagProcessResult {
        // An item event is added only for an accepted action that names an item.
        if (accepted && itemType.isNotBlank()) {
            val player = playerDocument(session, actionPlayerId(action))
            addEvent(session, "zombie_tag_item_used", "${player?.text("handle").orEmpty().ifBlank { "A survivor" }} used ${itemLabel(itemType)}.", actionPlayerId(action), player?.text("handle").orEmpty())
        }
        return complete(session, action, resultFor(session, action, accepted, message, errorCode))
    }

    /**
     * At the round's end time the survivors still standing win; null while time remains.
     */
    suspend fun finishZombieTagIfExpired(
        session: AndroidHostSession,
        runtimeStatsByPlayerId: Map<String, AndroidHostZombieTagRuntimeStats>,
    ): AndroidHostTagProcessResult? {
        // Returns a timer result without writing any action document, or null when there is
        // nothing to finish.
        val server = serverRef(session.serverId).get().await()
        // Only an Active Zombie Tag round on the server is checked.
        if (server.getString("gameMode") != "zombie_tag" || !server.getString("gameStatus").equals("Active", ignoreCase = true)) return null
        val endsAtMillis = server.millis("endsAtUtc", "endsAt")
        // A round without an end time is never finished by the timer.
        if (endsAtMillis <= 0L || System.currentTimeMillis() < endsAtMillis) return null
        // The survivors win if any player is not on the zombie team.
        val survivorsWin = gamePlayers(session).any { it.text("teamId") != "zombies" }
        val message = if (survivorsWin) "Time is up. The survivors made it!" else "Time is up. The zombies got everyone."
        finishGame(
            session,
            message,
            mapOf("zombieTagResult" to if (survivorsWin) "survivors_win" else "zombies_win", "zombieTagPhase" to "finished"),
            wonByPlayer = { (it.text("teamId") != "zombies") == survivorsWin },
            zombieTagStats = runtimeStatsByPlayerId,
        )
        return AndroidHostTagProcessResult(
            actionId = "zombie_tag_timer_${session.gameId}",
            actionType = "zombie_tag_timer",
            accepted = true,
            message = message,
            serverId = session.serverId,
            gameId = session.gameId,
            gameFinished = true,
            winnerTeamId = if (survivorsWin) "survivors" else "zombies",
            winnerTeamName = if (survivorsWin) "Survivors" else "Zombies",
        )
    }

    // Host commands and objective reports

    /**
     * The host's remote commands: start, pause, resume, finish and back to the lobby.
     */
    suspend fun processHostControlAction(session: AndroidHostSession, action: AndroidHostGameplayAction): AndroidHostTagProcessResult {
        // The requester is taken from requesterUserId, then sourcePlayerId, then playerId, and
        // must be the owner.
        val requester = action.requesterUserId.ifBlank { action.sourcePlayerId.ifBlank { action.playerId } }
        if (!requester.equals(session.ownerUserId, ignoreCase = true)) return reject(session, action, "not_host", "Only the host can do that.")
        val server = serverRef(session.serverId).get().await()
        val status = server.getString("gameStatus").orEmpty()
        val nowMillis = System.currentTimeMillis()
        // Commands are matched in lowercase, and each accepts several aliases.
        val message = when (action.command.lowercase(Locale.US)) {
            "pause", "pause_game" -> {
                if (!status.equals("Active", ignoreCase = true)) return reject(session, action, "game_not_active", "The game is not running.")
                // The seconds left are rounded down. For example, 90500 ms left gives 90.
                val remainingSeconds = ((server.millis("endsAtUtc", "endsAt") - nowMillis) / 1000L).coerceAtLeast(0L)
                serverRef(session.serverId).set(
                    mapOf("gameStatus" to "Paused", "status" to "Paused", "pausedRemainingSeconds" to remainingSeconds, "hostControlState" to "paused", "updatedAt" to Timestamp.now()),
                    SetOptions.merge(),
                ).await()
                addEvent(session, "game_paused", "The host paused the game.", session.ownerUserId, session.hostDisplayName)
                "Game paused."
            }
            "resume", "resume_game", "unpause", "unpause_game" -> {
                if (!status.equals("Paused", ignoreCase = true)) return reject(session, action, "game_not_paused", "The game is not paused.")
                // The new end is now plus the saved seconds. A missing value gives 0, so the round
                // ends at once.
                val endsAtMillis = nowMillis + (server.getLong("pausedRemainingSeconds") ?: 0L) * 1000L
                serverRef(session.serverId).set(
                    mapOf(
                        "gameStatus" to "Active", "status" to "Active", "pausedRemainingSeconds" to 0L, "hostControlState" to FieldValue.delete(),
                        "endsAt" to timestampOf(endsAtMillis), "endsAtUtc" to timestampOf(endsAtMillis), "updatedAt" to Timestamp.now(),
                    ),
                    SetOptions.merge(),
                ).await()
                addEvent(session, "game_resumed", "The host resumed the game.", session.ownerUserId, session.hostDisplayName)
                "Game resumed."
            }
            "start", "start_game" -> {
                if (!status.equals("Ready", ignoreCase = true)) return reject(session, action, "game_already_started", "The game has already started.")
                // The lobby is read fresh and no ghost positions are given, so ghosts avoid only
                // the host anchor. The returned session is not kept.
                startAndroidHostedGame(session, loadLobbyPlayers(session), emptyMap())
                "Game started."
            }
            "finish", "stop", "stop_game", "end_game" -> {
                // Finishing works from both Active and Paused.
                if (!status.equals("Active", ignoreCase = true) && !status.equals("Paused", ignoreCase = true)) {
                    return reject(session, action, "game_not_active", "The game is not running.")
                }
                // No player is marked a winner.
                finishGame(session, "The host ended the game.", mapOf("hostControlState" to "finished"), wonByPlayer = { false })
                "Game ended."
            }
            "return_to_lobby", "ready", "rematch" -> {
                // The lobby reopens from any status.
                returnToLobby(session)
                "Back to the lobby."
            }
            else -> return reject(session, action, "unknown_command", "Unknown host command.")
        }
        // The result is typed "host_control" whatever command was sent.
        return complete(session, action, resultFor(session, action, true, message, actionType = "host_control"))
    }

    private suspend fun returnToLobby(session: AndroidHostSession) {
        // The ready reset removes every round field, status goes back to Ready, and in team modes
        // the team scores are zeroed.
        serverRef(session.serverId).set(
            readyRoundLifecycleResetFields() + mapOf(
                "gameStatus" to "Ready",
                "status" to "Ready",
                "hostControlState" to FieldValue.delete(),
                "ctfScores" to FieldValue.delete(),
                "teams" to if (isTeamMode(session)) teamList(session, emptyMap()) else emptyList(),
                "updatedAt" to Timestamp.now(),
            ),
            SetOptions.merge(),
        ).await()
        // The round's objectives are deleted.
        clearCollection(session, "objectives")
        // Players who left are not reset, because gamePlayers skips them.
        gamePlayers(session).forEach { player ->
            val fields = mutableMapOf<String, Any>("gameStatus" to "Ready", "score" to 0, "isAlive" to true, "playerState" to "alive")
            // Team modes keep their teams for the next round; other modes clear the team fields.
            if (!isTeamMode(session)) fields += mapOf("teamId" to "", "teamName" to "", "teamColorHex" to "")
            updatePlayer(session, player.playerId, fields)
        }
        addEvent(session, "system", "The host reopened the lobby.", session.ownerUserId, session.hostDisplayName)
    }

    /**
     * Writes the host's answer to an objective report; an approved report with a new position
     * moves the objective's document there.
     */
    suspend fun resolveInaccessibleObjectiveReport(
        session: AndroidHostSession,
        action: AndroidHostGameplayAction,
        relocated: Boolean,
        relocation: AndroidHostZombieObjectiveRelocationResult? = null,
        message: String = "",
        reason: String = "",
    ): AndroidHostTagProcessResult {
        val newLatitude = relocation?.newLatitude
        val newLongitude = relocation?.newLongitude
        // The relocation's objective id comes first, then the action's target.
        val objectiveId = relocation?.objectiveId.orEmpty().ifBlank { action.targetObjectiveId }
        // The objective moves only when the report is approved, both new coordinates are given and
        // an id is known.
        if (relocated && newLatitude != null && newLongitude != null && objectiveId.isNotBlank()) {
            val objectiveRef = serverRef(session.serverId).collection("objectives").document(objectiveId)
            // An objective document that no longer exists is not recreated.
            if (objectiveRef.get().await().exists()) {
                objectiveRef.set(mapOf("latitude" to newLatitude, "longitude" to newLongitude, "updatedAtMillis" to System.currentTimeMillis()), SetOptions.merge()).await()
            }
        }
        // The message comes from the explicit argument, then the relocation's message, then a
        // default by outcome.
        val text = message.ifBlank {
            relocation?.message.orEmpty().ifBlank {
                if (relocated) "The host accepted your report." else "The host declined your report."
            }
        }
        // An explicit reason wins. Otherwise an approval takes the relocation's code, or none, and
        // a decline takes the relocation's code or "report_declined".
        val errorCode = reason.ifBlank { if (relocated) relocation?.errorCode.orEmpty() else relocation?.errorCode.orEmpty().ifBlank { "report_declined" } }
        return complete(session, action, resultFor(session, action, relocated, text, errorCode))
    }

    // Finishing

    /**
     * Ends the round: Finished status with the mode's result [fields], each player's final record
     * as a pending lifetime update the player claims, the teams' scores, the finish event and the
     * game's history with its approximate place.
     */
    private suspend fun finishGame(
        session: AndroidHostSession,
        message: String,
        fields: Map<String, Any>,
        wonByPlayer: (DocumentSnapshot) -> Boolean,
        zombieTagStats: Map<String, AndroidHostZombieTagRuntimeStats> = emptyMap(),
        zombiePeakHorde: Int = 0,
        allPlayersExtracted: Boolean = false,
    ) {
        // One time is used for every pending update and for the history record.
        val nowMillis = System.currentTimeMillis()
        // The mode's result fields are merged together with the Finished status.
        serverRef(session.serverId).set(
            fields + mapOf(
                "gameStatus" to "Finished", "status" to "Finished", "endedAt" to Timestamp.now(),
                "endedAtUtc" to Timestamp.now(), "updatedAt" to Timestamp.now(),
            ),
            SetOptions.merge(),
        ).await()
        // Players who left get no pending update and no history entry.
        val players = gamePlayers(session)
        val finalPlayers = players.map { player ->
            val stats = zombieTagStats[player.playerId.lowercase(Locale.US)] ?: AndroidHostZombieTagRuntimeStats()
            val capturesByType = (player.get("ghostCapturesByType") as? Map<*, *>).orEmpty()
            // Counts by ghost type, reading 0 when a type is missing.
            fun captured(type: String) = (capturesByType[type] as? Number)?.toInt() ?: 0
            AndroidHostFinalPlayer(
                playerId = player.playerId,
                displayName = player.text("handle"),
                teamId = player.text("teamId"),
                teamName = player.text("teamName"),
                teamColorHex = player.text("teamColorHex"),
                score = player.number("score")?.toInt() ?: 0,
                tagsScanned = player.number("tagsScanned")?.toInt() ?: 0,
                timesTagged = player.number("timesTagged")?.toInt() ?: 0,
                isAlive = player.get("isAlive") != false,
                won = wonByPlayer(player),
                lastManStanding = player.get("lastManStanding") == true,
                pendingPlayerUpdateIds = emptyList(),
                zombieBeaconParts = player.number("zombieBeaconParts")?.toInt() ?: 0,
                zombieSupplyCrates = player.number("zombieSupplyCrates")?.toInt() ?: 0,
                zombieSupplyItemsUsed = player.number("zombieSupplyItemsUsed")?.toInt() ?: 0,
                zombieDamageTaken = player.number("zombieDamageTaken")?.toInt() ?: 0,
                zombieAlarmTargetsMax = player.number("zombieAlarmTargetsMax")?.toInt() ?: 0,
                zombieExtracted = player.text("playerState") == "extracted",
                zombieNoDamageExtraction = player.text("playerState") == "extracted" && (player.number("zombieDamageTaken")?.toInt() ?: 0) == 0,
                zombieAllPlayersExtracted = allPlayersExtracted,
                zombiePeakHorde = zombiePeakHorde,
                zombieTagStartedAsZombie = session.gameMode == "zombie_tag" && player.text("taggedByPlayerId").isBlank() && player.text("teamId") == "zombies",
                zombieTagFinalZombie = session.gameMode == "zombie_tag" && player.text("teamId") == "zombies",
                zombieTagCratesOpened = stats.cratesOpened,
                zombieTagItemsUsed = stats.itemsUsed,
                zombieTagRotMasksUsed = stats.rotMasksUsed,
                zombieTagDecoyMeatsUsed = stats.decoyMeatsUsed,
                zombieTagPanicShieldsUsed = stats.panicShieldsUsed,
                captureTheFlagFlagsCaptured = player.number("ctfFlagsCaptured")?.toInt() ?: 0,
                ghostPerfectHunt = session.gameMode == "ghost_hunt" && wonByPlayer(player) && (player.number("ghostDamageTakenThisGame")?.toInt() ?: 0) == 0,
                ghostCapturedDrifterThisGame = captured("normal"),
                ghostCapturedWhisperThisGame = captured("shy"),
                ghostCapturedWraithThisGame = captured("aggressive"),
                ghostCapturedFlickerThisGame = captured("trickster"),
                ghostCapturedAllTypesThisGame = GHOST_TYPES.all { captured(it) > 0 },
            )
        }.sortedWith(EliminationDisplayNameComparator(EliminationScoreComparator()))
        val updatesCollection = serverRef(session.serverId).collection("playerUpdates")
        val recordedPlayers = finalPlayers.map { finalPlayer ->
            val updateId = "${session.gameId}_${finalPlayer.playerId}"
            // Each update starts pending, with no achievements and with the stats not yet applied.
            updatesCollection.document(updateId).set(
                mapOf(
                    "updateId" to updateId, "playerId" to finalPlayer.playerId, "gameId" to session.gameId,
                    "reason" to "game_finished", "increments" to lifetimeIncrements(session.gameMode, finalPlayer),
                    "gameStats" to gameStats(finalPlayer), "achievementIds" to emptyList<String>(),
                    "achievementTitles" to emptyMap<String, String>(), "statsAppliedByServer" to false,
                    "achievementsAppliedByServer" to false, "createdAtMillis" to nowMillis, "status" to "pending",
                ),
            ).await()
            // The player document points to the pending update; arrayUnion adds the id without
            // repeating it.
            updatePlayer(
                session,
                finalPlayer.playerId,
                mapOf("gameStatus" to "Finished", "pendingPlayerUpdateId" to updateId, "pendingPlayerUpdateIds" to FieldValue.arrayUnion(updateId)),
            )
            finalPlayer.copy(pendingPlayerUpdateIds = listOf(updateId))
        }
        // The server is read again so the team scores include the final counts.
        writeTeams(session, serverRef(session.serverId).get().await())
        addEvent(session, "game_finished", message, session.ownerUserId, session.hostDisplayName)
        val center = playZoneCenter(session, emptyList())
        // The history document id joins the server and game ids. The location comes from the zone
        // center, or from playZoneCenter's fallbacks.
        firestore.collection("gameHistory").document("${session.serverId}_${session.gameId}").set(
            mapOf(
                "serverId" to session.serverId, "gameId" to session.gameId, "gameMode" to session.gameMode,
                "serverName" to session.serverName, "ownerUserId" to session.ownerUserId, "result" to message,
                "finishedAtMillis" to nowMillis,
                "players" to recordedPlayers.map {
                    mapOf(
                        "playerId" to it.playerId, "displayName" to it.displayName, "teamId" to it.teamId,
                        "teamName" to it.teamName, "score" to it.score, "won" to it.won, "isAlive" to it.isAlive,
                        "pendingPlayerUpdateIds" to it.pendingPlayerUpdateIds,
                    )
                },
                "location" to GameHistoryGeoResolver.resolve(firestore, session.playZoneCenterLat ?: center.first, session.playZoneCenterLng ?: center.second).toFirestoreMap(),
            ),
        ).await()
    }

    /**
     * Only Team Elimination, Capture the Flag and Ghost Hunt have lifetime increments; other modes
     * get an empty map. For example, a Team Elimination winner still standing with 2 tags and 0
     * times tagged gets games 1, wins 1, tagged 0, players tagged 2 and survived 1.
     */
    private fun lifetimeIncrements(gameMode: String, player: AndroidHostFinalPlayer): Map<String, Long> = when (gameMode) {
        "team_elimination" -> mapOf(
            TEAM_ELIMINATION_STAT_GAMES_PLAYED to 1L,
            TEAM_ELIMINATION_STAT_WINS to if (player.won) 1L else 0L,
            TEAM_ELIMINATION_STAT_TIMES_TAGGED to player.timesTagged.toLong(),
            TEAM_ELIMINATION_STAT_PLAYERS_TAGGED to player.tagsScanned.toLong(),
            TEAM_ELIMINATION_STAT_SURVIVED_ROUNDS to if (player.isAlive) 1L else 0L,
        )
        "capture_the_flag" -> mapOf(
            CTF_STAT_GAMES_PLAYED to 1L,
            CTF_STAT_WINS to if (player.won) 1L else 0L,
            CTF_STAT_TIMES_TAGGED to player.timesTagged.toLong(),
            CTF_STAT_PLAYERS_TAGGED to player.tagsScanned.toLong(),
            CTF_STAT_FLAGS_CAPTURED to player.captureTheFlagFlagsCaptured.toLong(),
        )
        "ghost_hunt" -> mapOf(GHOST_HUNT_STAT_PERFECT_HUNTS to if (player.ghostPerfectHunt) 1L else 0L)
        else -> emptyMap()
    }

    /**
     * The same keys are written for every mode, with zeros where a mode does not use them.
     */
    private fun gameStats(player: AndroidHostFinalPlayer): Map<String, Long> = mapOf(
        "score" to player.score.toLong(),
        GHOST_HUNT_STAT_CAPTURED_WRAITH to player.ghostCapturedWraithThisGame.toLong(),
        GHOST_HUNT_STAT_CAPTURED_DRIFTER to player.ghostCapturedDrifterThisGame.toLong(),
        GHOST_HUNT_STAT_CAPTURED_WHISPER to player.ghostCapturedWhisperThisGame.toLong(),
        GHOST_HUNT_STAT_CAPTURED_FLICKER to player.ghostCapturedFlickerThisGame.toLong(),
        GHOST_HUNT_STAT_CAPTURED_ALL_TYPES to if (player.ghostCapturedAllTypesThisGame) 1L else 0L,
        "zombieBeaconParts" to player.zombieBeaconParts.toLong(),
        "zombieSupplyCrates" to player.zombieSupplyCrates.toLong(),
        "zombieSupplyItemsUsed" to player.zombieSupplyItemsUsed.toLong(),
        "zombieDamageTaken" to player.zombieDamageTaken.toLong(),
        "zombieExtracted" to if (player.zombieExtracted) 1L else 0L,
        "zombiePeakHorde" to player.zombiePeakHorde.toLong(),
        "zombieTagCratesOpened" to player.zombieTagCratesOpened.toLong(),
        "zombieTagItemsUsed" to player.zombieTagItemsUsed.toLong(),
        "zombieTagFinalZombie" to if (player.zombieTagFinalZombie) 1L else 0L,
    )

    // Writes shared by the actions

    private fun resultFor(
        session: AndroidHostSession,
        action: AndroidHostGameplayAction,
        accepted: Boolean,
        message: String,
        errorCode: String = "",
        actionType: String = action.type,
    ) = AndroidHostTagProcessResult(
        actionId = action.actionId,
        actionType = actionType,
        playerId = actionPlayerId(action),
        accepted = accepted,
        message = message,
        errorCode = errorCode,
        sourcePlayerId = action.sourcePlayerId.ifBlank { actionPlayerId(action) },
        serverId = session.serverId,
        gameId = session.gameId,
        targetPlayerId = action.targetPlayerId,
    )

    /**
     * The acting player is playerId, falling back to sourcePlayerId.
     */
    private fun actionPlayerId(action: AndroidHostGameplayAction): String = action.playerId.ifBlank { action.sourcePlayerId }

    /**
     * Rejections go through complete, so each one is written to the action before it is returned.
     */
    private suspend fun reject(session: AndroidHostSession, action: AndroidHostGameplayAction, errorCode: String, message: String): AndroidHostTagProcessResult =
        complete(session, action, resultFor(session, action, false, message, errorCode))

    /**
     * Writes the result into the action's document, which the player watches, and returns it.
     */
    private suspend fun complete(session: AndroidHostSession, action: AndroidHostGameplayAction, result: AndroidHostTagProcessResult): AndroidHostTagProcessResult {
        // Only the acceptance, message and error code are written; the other result fields reach
        // the caller only.
        writeActionResult(session.serverId, action.actionId, result.accepted, result.message, result.errorCode)
        return result
    }

    private suspend fun writeActionResult(serverId: String, actionId: String, accepted: Boolean, message: String, errorCode: String, joinRequestId: String = "") {
        // An action without an id gets no written result.
        if (actionId.isBlank()) return
        // status and result carry the same word, and the write merges into the action.
        val outcome = if (accepted) "accepted" else "rejected"
        serverRef(serverId).collection("actions").document(actionId).set(
            mapOf(
                "status" to outcome,
                "result" to outcome,
                "message" to message,
                "errorCode" to errorCode,
                "resultTimeMillis" to System.currentTimeMillis(),
                "processedAt" to Timestamp.now(),
            ) + if (joinRequestId.isNotBlank()) mapOf("joinRequestId" to joinRequestId) else emptyMap(),
            SetOptions.merge(),
        ).await()
    }

    /**
     * Rejects gameplay outside a running round and during the start-sync delay.
     */
    private suspend fun activeGameRejection(
        session: AndroidHostSession,
        action: AndroidHostGameplayAction,
        server: DocumentSnapshot,
    ): AndroidHostTagProcessResult? {
        // Rejects the action unless the status is Active, in any case.
        if (!server.getString("gameStatus").equals("Active", ignoreCase = true)) {
            return reject(session, action, "game_not_active", "The game is not running.")
        }
        // A running round is still refused during its start-sync delay.
        val remainingSeconds = androidHostStartSyncDelayRemainingSeconds(server)
        return if (remainingSeconds > 0L) reject(session, action, "game_syncing", "The round starts in ${remainingSeconds}s.") else null
    }

    /**
     * Adds one event document with an id generated by Firestore.
     */
    private suspend fun addEvent(
        session: AndroidHostSession,
        type: String,
        message: String,
        playerId: String = "",
        playerHandle: String = "",
        targetPlayerId: String = "",
        targetHandle: String = "",
    ) {
        // The generated id is also written into the event as eventId.
        val eventRef = serverRef(session.serverId).collection("events").document()
        eventRef.set(
            mapOf(
                "eventId" to eventRef.id, "type" to type, "message" to message, "gameId" to session.gameId,
                "playerId" to playerId, "playerHandle" to playerHandle, "targetPlayerId" to targetPlayerId,
                "targetHandle" to targetHandle, "taggedByPlayerId" to if (type == "player_tagged") playerId else "",
                "taggedByHandle" to if (type == "player_tagged") playerHandle else "",
                "createdAt" to Timestamp.now(), "createdAtMillis" to System.currentTimeMillis(),
            ),
        ).await()
    }

    /**
     * The player's document in this game, by its id or, ignoring case, by its playerId field.
     */
    private suspend fun playerDocument(session: AndroidHostSession, playerId: String): DocumentSnapshot? {
        // A blank id finds nothing.
        if (playerId.isBlank()) return null
        // The document with the same id counts only if it belongs to this game.
        val direct = playersCollection(session).document(playerId).get().await()
        if (direct.exists() && direct.text("gameId").equals(session.gameId, ignoreCase = true)) return direct
        // Otherwise the players are scanned for a matching playerId field, without regard to case.
        return gamePlayers(session).firstOrNull { it.playerId.equals(playerId, ignoreCase = true) }
    }

    /**
     * This game's players, without those who left.
     */
    private suspend fun gamePlayers(session: AndroidHostSession): List<DocumentSnapshot> =
        playersCollection(session).get().await().documents.filter { document ->
            document.text("gameId").equals(session.gameId, ignoreCase = true) && document.text("playerState") != "left"
        }

    /**
     * Merges [fields] into the player's document with a fresh updatedAt and mirrors the player on
     * the scoreboard.
     */
    private suspend fun updatePlayer(session: AndroidHostSession, playerId: String, fields: Map<String, Any>) {
        // The write merges, adding fresh update times.
        playersCollection(session).document(playerId).set(
            fields + mapOf("updatedAt" to Timestamp.now(), "updatedAtUnixMillis" to System.currentTimeMillis()),
            SetOptions.merge(),
        ).await()
        // The scoreboard is rebuilt after the write, so increments show as their new values.
        writeScoreboard(session, playerId)
    }

    /**
     * Rewrites the scoreboard entry from the current player document; a missing player leaves it
     * untouched.
     */
    private suspend fun writeScoreboard(session: AndroidHostSession, playerId: String) {
        val player = playersCollection(session).document(playerId).get().await()
        if (!player.exists()) return
        // Written without merge, so the entry holds only these fields.
        serverRef(session.serverId).collection("scoreboard").document(playerId).set(
            mapOf(
                "playerId" to playerId, "playerHandle" to player.text("handle"), "teamId" to player.text("teamId"),
                "teamName" to player.text("teamName"), "teamColorHex" to player.text("teamColorHex"),
                "score" to (player.number("score")?.toLong() ?: 0L),
            ),
        ).await()
    }

    /**
     * Team scores: captures in Capture the Flag, the members' points otherwise.
     */
    private suspend fun writeTeams(session: AndroidHostSession, server: DocumentSnapshot) {
        // Only team modes keep a team list.
        if (!isTeamMode(session)) return
        val ctfScores = server.get("ctfScores") as? Map<*, *>
        val players = gamePlayers(session)
        // A team's score comes from ctfScores when it has an entry there; otherwise it is the sum
        // of its members' scores. For example, ctfScores {red: 2} gives red 2 and blue the sum of
        // its players.
        val scores = listOf("red", "blue").associateWith { teamId ->
            (ctfScores?.get(teamId) as? Number)?.toInt()
                ?: players.filter { it.text("teamId") == teamId }.sumOf { it.number("score")?.toInt() ?: 0 }
        }
        serverRef(session.serverId).set(mapOf("teams" to teamList(session, scores)), SetOptions.merge()).await()
    }

    /**
     * Always red first, then blue, with a missing score read as 0.
     */
    private fun teamList(session: AndroidHostSession, scores: Map<String, Int>): List<Map<String, Any>> = listOf(
        mapOf("teamId" to "red", "name" to session.redTeamName, "colorHex" to session.redTeamColorHex, "score" to (scores["red"] ?: 0)),
        mapOf("teamId" to "blue", "name" to session.blueTeamName, "colorHex" to session.blueTeamColorHex, "score" to (scores["blue"] ?: 0)),
    )

    /**
     * Written without merge, so the whole document is replaced; any field not passed, such as an
     * earlier carrier, is gone.
     */
    private suspend fun writeObjective(session: AndroidHostSession, objectiveId: String, fields: Map<String, Any>) {
        serverRef(session.serverId).collection("objectives").document(objectiveId).set(
            fields + mapOf("objectiveId" to objectiveId, "updatedAtMillis" to System.currentTimeMillis()),
        ).await()
    }

    /**
     * Documents are deleted one at a time, each awaited, after a single read of the collection.
     */
    private suspend fun clearCollection(session: AndroidHostSession, collection: String) {
        serverRef(session.serverId).collection(collection).get().await().documents.forEach { document ->
            serverRef(session.serverId).collection(collection).document(document.id).delete().await()
        }
    }

    /**
     * The zone as players read it; a square zone also lists its rotated corners.
     */
    private fun playZoneMap(session: AndroidHostSession): Map<String, Any> {
        // A square is drawn only when the zone has a center.
        val center = pairOrNull(session.playZoneCenterLat, session.playZoneCenterLng)
        val radius = session.playZoneRadiusMeters.toDouble()
        val isSquare = session.playZoneMode == "square" && center != null
        val corners = if (isSquare && center != null) {
            // The corners sit at 45°, 135°, 225° and 315° plus the rotation, at radius × √2, so
            // each side is twice the radius long. The angle runs from north towards east; for
            // example, a 50 m zone with no rotation has a corner 50 m north and 50 m east of the
            // center.
            listOf(45.0, 135.0, 225.0, 315.0).map { cornerDegrees ->
                val angle = Math.toRadians(cornerDegrees + session.playZoneRotationDegrees)
                val corner = offsetPoint(center, cos(angle) * radius * sqrt(2.0), sin(angle) * radius * sqrt(2.0))
                mapOf("latitude" to corner.first, "longitude" to corner.second)
            }
        } else {
            emptyList()
        }
        // A zone without a center is written at 0,0 with no boundary points.
        return mapOf(
            "zoneId" to "zone_${session.serverId}",
            "name" to session.playZoneName,
            "mode" to session.playZoneMode,
            "rotationDegrees" to session.playZoneRotationDegrees,
            "centerLat" to (center?.first ?: 0.0),
            "centerLng" to (center?.second ?: 0.0),
            "radiusMeters" to radius,
            "isPolygon" to isSquare,
            "boundaryPoints" to corners,
        )
    }

    /**
     * Only these two modes have red and blue teams.
     */
    private fun isTeamMode(session: AndroidHostSession): Boolean =
        session.gameMode == "team_elimination" || session.gameMode == "capture_the_flag"

    /**
     * Any mode not listed is named Team Elimination.
     */
    private fun modeDisplayName(gameMode: String): String = when (gameMode) {
        "capture_the_flag" -> "Capture the Flag"
        "ghost_hunt" -> "Ghost Hunt"
        "zombie_extraction" -> "Zombie Extraction"
        "zombie_tag" -> "Zombie Tag"
        else -> "Team Elimination"
    }

    /**
     * Underscores become spaces. For example, "rot_mask" becomes "rot mask", and a blank or
     * all-underscore type becomes "an item".
     */
    private fun itemLabel(itemType: String): String = itemType.replace('_', ' ').ifBlank { "an item" }

    /**
     * The display name follows the ghost type; "normal" and any unknown type are Drifter.
     */
    private fun ghostDisplayName(ghostType: String): String = when (ghostType) {
        "shy" -> "Whisper"
        "aggressive" -> "Wraith"
        "trickster" -> "Flicker"
        else -> "Drifter"
    }

    /**
     * For example, a shy ghost breaks 8% of the time, an unknown type 12%.
     */
    private fun ghostTrapBreakChance(ghostType: String): Double = when (ghostType) {
        "normal" -> GHOST_HUNT_TRAP_BREAK_CHANCE_NORMAL
        "shy" -> GHOST_HUNT_TRAP_BREAK_CHANCE_SHY
        "aggressive" -> GHOST_HUNT_TRAP_BREAK_CHANCE_AGGRESSIVE
        "trickster" -> GHOST_HUNT_TRAP_BREAK_CHANCE_TRICKSTER
        else -> GHOST_HUNT_TRAP_BREAK_CHANCE_FALLBACK
    }

    /**
     * The zone's centre, else the host's anchor, else the middle of the known player positions.
     */
    private fun playZoneCenter(session: AndroidHostSession, players: List<AndroidHostPlayerSpawnLocation>): Pair<Double, Double> =
        pairOrNull(session.playZoneCenterLat, session.playZoneCenterLng)
            ?: pairOrNull(session.playZoneHostLat, session.playZoneHostLng)
            ?: players.takeIf { it.isNotEmpty() }?.let { located -> located.map { it.latitude }.average() to located.map { it.longitude }.average() }
            ?: (0.0 to 0.0)

    /**
     * With no positions the distance is Double.MAX_VALUE, so any point counts as clear.
     */
    private fun nearestSpawnDistance(point: Pair<Double, Double>, players: List<AndroidHostPlayerSpawnLocation>): Double =
        players.minOfOrNull { androidHostDistanceMeters(point.first, point.second, it.latitude, it.longitude) } ?: Double.MAX_VALUE

    /**
     * Draws a uniformly random point in a circle; the optional Random allows a seeded source.
     */
    private fun randomPointInZone(center: Pair<Double, Double>, radiusMeters: Double, random: Random = Random.Default): Pair<Double, Double> {
        val angle = random.nextDouble(0.0, 2 * Math.PI)
        // The square root spreads points evenly over the area rather than crowding the center. For
        // example, a draw of 0.25 lands at half the radius.
        val distance = sqrt(random.nextDouble()) * radiusMeters
        return offsetPoint(center, cos(angle) * distance, sin(angle) * distance)
    }

    /**
     * Moves the point by meters north and east.
     */
    private fun offsetPoint(center: Pair<Double, Double>, northMeters: Double, eastMeters: Double): Pair<Double, Double> =
        androidHostOffsetPoint(center.first, center.second, northMeters, eastMeters)

    /**
     * A pair only when both coordinates are set.
     */
    private fun pairOrNull(latitude: Double?, longitude: Double?): Pair<Double, Double>? =
        if (latitude != null && longitude != null) latitude to longitude else null

    /**
     * Uses a 32-character alphabet without I, O, 0 or 1, so codes are easy to read aloud.
     */
    private fun randomToken(length: Int): String {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        return (1..length).map { alphabet[Random.nextInt(alphabet.length)] }.joinToString("")
    }

    /**
     * Converts epoch milliseconds to a Firestore Timestamp.
     */
    private fun timestampOf(millis: Long) = Timestamp(Date(millis))
}

/**
 * The colors of the Zombie Tag teams, used at start and when a bite converts a player.
 */
private const val ZOMBIE_TAG_ZOMBIE_COLOR = "#67C15E"
private const val ZOMBIE_TAG_SURVIVOR_COLOR = "#F2C94C"
/**
 * The order sets both the spawn cycle in writeGhosts and the check for capturing all types.
 */
private val GHOST_TYPES = listOf("normal", "shy", "aggressive", "trickster")

/**
 * A value that is missing or not a string reads as "".
 */
private fun Map<String, Any?>.text(field: String): String = this[field] as? String ?: ""

/**
 * A value that is missing or not a number reads as null.
 */
private fun Map<String, Any?>.number(field: String): Number? = this[field] as? Number

/**
 * Keeps only the entries whose key and value are both strings.
 */
private fun Map<String, Any?>.textMap(field: String): Map<String, String> =
    (this[field] as? Map<*, *>).orEmpty().mapNotNull { (key, value) -> (key as? String)?.let { name -> (value as? String)?.let { name to it } } }.toMap()

/**
 * A time written as a Timestamp or as epoch millis; the first field present wins.
 */
private fun Map<String, Any?>.millis(vararg fields: String): Long {
    // The first field holding a Timestamp or a number wins; fields that are missing or of another
    // type are skipped. For example, with createdAtMillis absent and createdAt a timestamp, the
    // timestamp's millis are returned.
    fields.forEach { field ->
        when (val value = this[field]) {
            is Timestamp -> return value.toDate().time
            is Number -> return value.toLong()
        }
    }
    // No usable field gives 0, which the callers treat as no time set.
    return 0L
}

/**
 * A value that is missing or not a string reads as "".
 */
private fun DocumentSnapshot.text(field: String): String = get(field) as? String ?: ""

private fun DocumentSnapshot.number(field: String): Number? = get(field) as? Number

/**
 * A document without data reads as 0.
 */
private fun DocumentSnapshot.millis(vararg fields: String): Long = data.orEmpty().millis(*fields)

/**
 * The playerId field, or the document id when it is blank.
 */
private val DocumentSnapshot.playerId: String
    get() = text("playerId").ifBlank { id }
