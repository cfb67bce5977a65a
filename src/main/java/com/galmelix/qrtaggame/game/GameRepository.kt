/*
 * Reads a game server's live state from Firestore through long-lived snapshot listeners and writes
 * the player's requests as pending action documents. It also mixes in radar data from a SignalR
 * relay and, for and_ servers, from the local host bridge. Listener states are created on the
 * first fetch per server (and per player for pending updates), their first load is awaited, and
 * later reads come from memory until resetEventLogListener removes them. fetchGameSnapshot turns
 * raw documents into a GameSnapshot, applying zombie tag runtime states and the shrinking arena
 * before mergeRadar overlays fresh relay data. Gameplay requests go through writeAction, which
 * stamps the gameId learned from the root listener or a join. Stats, achievements and redemption
 * codes change inside Firestore transactions.
 */
package com.galmelix.qrtaggame.game

import com.galmelix.qrtaggame.scan.GameInvite
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import java.time.Instant
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

/**
 * Achievement definitions are read again at most every ten minutes; see
 * fetchAchievementDefinitions.
 */
private const val ACHIEVEMENT_DEFINITION_CACHE_MILLIS = 10L * 60L * 1000L
private const val SIGNALR_GHOST_HUNT_RECEIVE_SYNC_DELAY_MILLIS = 10_000L
private const val SIGNALR_GHOST_HUNT_RECEIVE_SYNC_MAX_SEQUENCE = 12
/**
 * mergeRadar accepts relay times at most 10 s ahead of this device's clock and at most 60 s behind
 * it.
 */
private const val SIGNALR_RADAR_FUTURE_SKEW_GRACE_MILLIS = 10_000L
private const val SIGNALR_RADAR_MAX_AGE_MILLIS = 60_000L
/**
 * Caps the event log listener at the 100 newest events by createdAtMillis, so fetchRecentEvents
 * never sees older ones.
 */
private const val EVENT_LOG_LISTENER_LIMIT = 100L

/**
 * Trimmed and lowercased. Blank, the survivor states and zombie count as alive; any other state,
 * such as decoy, counts as out.
 */
private fun isZombieTagRuntimeStateAlive(state: String): Boolean =
    when (state.trim().lowercase()) {
        "", "alive", "survivor", "hidden_survivor", "shielded_survivor", "zombie" -> true
        else -> false
    }

/**
 * A blank result tells fetchGameSnapshot to keep the player's stored team.
 */
private fun zombieTagTeamIdForRuntimeState(state: String): String =
    when (state.trim().lowercase()) {
        "zombie" -> "zombies"
        "survivor", "hidden_survivor", "shielded_survivor", "decoy" -> "survivors"
        else -> ""
    }

/**
 * Scales the base zone toward the arena center as zombie tag's arena shrinks; a radius of 0 or
 * less returns the base zone unchanged.
 */
private fun buildZombieTagShrunkenPlayZone(
    basePlayZone: PlayZoneSnapshot,
    centerLat: Double,
    centerLng: Double,
    currentRadiusMeters: Double,
): PlayZoneSnapshot {
    if (currentRadiusMeters <= 0.0) return basePlayZone
    // Shrinks from the zone's own radius if positive. Otherwise it uses the farthest boundary
    // point from the center, and failing that the current radius, which gives a scale of 1.
    val sourceRadius = basePlayZone.radiusMeters
        ?.takeIf { it > 0.0 }
        ?: estimatePlayZoneRadiusMeters(basePlayZone.boundaryPoints, centerLat, centerLng)
        ?: currentRadiusMeters
    // Boundary points are pulled toward the center by this factor.
    val scale = (currentRadiusMeters / sourceRadius).coerceIn(0.01, 1.0)
    // With a source radius of 200 m and a current one of 50 m the scale is 0.25, so a point 0.002°
    // north of the center ends 0.0005° north. The clamp to 0.01–1 means the zone never grows;
    // scaling is linear in degrees around the center.
    val shrunkenPoints = if (basePlayZone.boundaryPoints.size >= 3) {
        basePlayZone.boundaryPoints.map { point ->
            PlayZonePoint(
                latitude = centerLat + ((point.latitude - centerLat) * scale),
                longitude = centerLng + ((point.longitude - centerLng) * scale),
            )
        }
    } else {
        // Fewer than three points make no polygon, so the shrunken zone is described by center and
        // radius only.
        emptyList()
    }
    // isPolygon is true with a shrunken polygon, and otherwise keeps the base zone's flag.
    return basePlayZone.copy(
        boundaryPoints = shrunkenPoints,
        centerLat = centerLat,
        centerLng = centerLng,
        radiusMeters = currentRadiusMeters,
        isPolygon = shrunkenPoints.size >= 3 || basePlayZone.isPolygon,
    )
}

/**
 * Returns the farthest finite, non-zero distance from the center to a boundary point. It is null
 * with fewer than three points or when no distance qualifies.
 */
private fun estimatePlayZoneRadiusMeters(
    points: List<PlayZonePoint>,
    centerLat: Double,
    centerLng: Double,
): Double? {
    if (points.size < 3) return null
    return points
        .map { point -> distanceMeters(centerLat, centerLng, point.latitude, point.longitude) }
        .filter { it.isFinite() && it > 0.0 }
        .maxOrNull()
}

// Great-circle distance using the haversine formula.
internal fun distanceMeters(
    lat1: Double,
    lng1: Double,
    lat2: Double,
    lng2: Double,
): Double {
    val earthRadiusMeters = 6_371_000.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2.0) * sin(dLat / 2.0) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
        sin(dLng / 2.0) * sin(dLng / 2.0)
    // a is the squared half-chord and c the central angle in radians. One degree of latitude gives
    // 6,371,000 × π / 180 ≈ 111,195 m.
    val c = 2.0 * atan2(sqrt(a), sqrt(1.0 - a))
    return earthRadiusMeters * c
}

/**
 * Matches the aliases in any case. Blank or lobby gives Lobby; anything else keeps its text with
 * the first letter upper-cased, so zombies becomes Zombies.
 */
private fun teamNameForId(teamId: String): String =
    when (teamId.lowercase()) {
        "team_red", "red", "redteam" -> "Red Team"
        "team_blue", "blue", "blueteam" -> "Blue Team"
        "team_green", "green", "greenteam" -> "Green Team"
        "team_yellow", "yellow", "yellowteam" -> "Yellow Team"
        "lobby", "" -> "Lobby"
        else -> teamId.replaceFirstChar { it.uppercase() }
    }

/**
 * The player side of the game's shared state, on Firestore, plus the SignalR mirror relay.
 *
 * Reads what the game's host writes and writes the player's requests for the host to process:
 * - `servers/{serverId}`: the server root (status, mode, times, teams, play zone, mode rounds);
 *   `servers/{serverId}/settings/current`: the sync settings.
 * - `servers/{serverId}/players/{playerId}`, `locations/{playerId}`, `scoreboard/{playerId}`,
 *   `objectives/{objectiveId}` and `events/{eventId}`: the live game, read through listeners.
 * - `servers/{serverId}/actions/{actionId}`: join and gameplay requests, written with status
 *   "pending"; the host writes the outcome into the same document.
 * - `servers/{serverId}/playerUpdates/{updateId}`: lifetime stat updates, claimed by the player.
 * - `users/{userId}`: profile, lifetime stats and earned achievements;
 *   `achievementDefinitions/{achievementId}`: the achievement catalogue.
 * - `userEntitlementGrants/{userId}/grants/{grantId}`, `userEntitlements/{userId}` (the
 *   compatibility entitlement), `redemptionCodes/{codeHash}` with `claims/{userId}`, and
 *   `userEntitlementTransactions/{userId}/transactions/{transactionId}`.
 */
class GameRepository(
    val firestore: FirebaseFirestore = FirebaseFirestore.getInstance(),
) {
    /** Events of one server, kept current by a listener; initialLoaded completes on its first snapshot. */
    internal class EventLogListenerState {
        /**
         * Completed by the first snapshot or failed by the first error; later completions are
         * ignored, so only the first outcome counts.
         */
        val initialLoaded = CompletableDeferred<Unit>()
        /**
         * Written on the listener callback and read by fetchRecentEvents, hence volatile. The list
         * is replaced whole, never edited.
         */
        @Volatile var events: List<GameEventItem> = emptyList()
        /**
         * Kept so resetEventLogListener can stop the listener.
         */
        var registration: ListenerRegistration? = null
    }

    /** The five live parts of one server, each completing its deferred on its first snapshot. */
    internal class LiveGameSnapshotState {
        /**
         * One deferred per listener, settled by its first event. fetchGameSnapshot hands the state
         * to awaitInitialLiveGameSnapshot before reading the fields below.
         */
        val initialServerRootLoaded = CompletableDeferred<Unit>()
        val initialPlayersLoaded = CompletableDeferred<Unit>()
        val initialLocationsLoaded = CompletableDeferred<Unit>()
        val initialScoreboardLoaded = CompletableDeferred<Unit>()
        val initialObjectivesLoaded = CompletableDeferred<Unit>()
        /**
         * Each field holds only the latest snapshot; an error or a null snapshot leaves the
         * previous value in place.
         */
        @Volatile var serverRoot: Map<String, Any?> = emptyMap()
        @Volatile var players: List<DocumentSnapshot> = emptyList()
        @Volatile var locations: List<DocumentSnapshot> = emptyList()
        @Volatile var scoreboard: List<DocumentSnapshot> = emptyList()
        @Volatile var objectives: List<DocumentSnapshot> = emptyList()
        /**
         * All five registrations, removed together by resetEventLogListener.
         */
        val registrations = mutableListOf<ListenerRegistration>()
    }

    /** One player's pending lifetime updates, kept current by a listener. */
    internal class PendingPlayerUpdatesListenerState {
        val initialLoaded = CompletableDeferred<Unit>()
        @Volatile var updates: List<PlayerLifetimeUpdate> = emptyList()
        var registration: ListenerRegistration? = null
    }

    /** What the relay last pushed for one server; each part is keyed by its id. */
    private class SignalRRadarCache {
        /**
         * Concurrent maps, because relay callbacks write while fetchGameSnapshot reads. Entries
         * are only added or replaced here; staleness is judged when merging.
         */
        val locations = ConcurrentHashMap<String, SignalRRadarLocationUpdateMessage>()
        val ghosts = ConcurrentHashMap<String, SignalRGhostRadarUpdate>()
        val zombies = ConcurrentHashMap<String, SignalRZombieRadarUpdate>()
        /**
         * Replaced only by an update that carries an extraction state.
         */
        @Volatile var zombieExtraction: SignalRZombieExtractionLiveState? = null
        val zombieExtractionPlayerStates = ConcurrentHashMap<String, SignalRZombieExtractionPlayerStateUpdate>()
    }

    private val signalRMirrorClient = SignalRMirrorClient()
    /**
     * No replay: a notice emitted while nothing collects is lost, and tryEmit drops it when a slow
     * collector already has 64 buffered.
     */
    private val actionResultNotices = MutableSharedFlow<SignalRActionResultNoticeMessage>(extraBufferCapacity = 64)
    /**
     * Listener maps are keyed by the server id as given; pending updates use serverId|playerId.
     */
    private val eventLogStates = ConcurrentHashMap<String, EventLogListenerState>()
    private val liveGameSnapshotStates = ConcurrentHashMap<String, LiveGameSnapshotState>()
    private val pendingPlayerUpdatesStates = ConcurrentHashMap<String, PendingPlayerUpdatesListenerState>()
    /**
     * Keyed by the trimmed, lowercased server id through radarCacheFor, unlike the maps above.
     */
    private val signalRRadarCaches = ConcurrentHashMap<String, SignalRRadarCache>()
    private val syncSettingsByServerId = ConcurrentHashMap<String, GameSyncSettings>()
    /**
     * Filled by the server root listener and by requestJoinGame; writeAction stamps it on every
     * gameplay action.
     */
    private val gameIdsByServerId = ConcurrentHashMap<String, String>()
    @Volatile private var achievementDefinitions: List<ClientAchievementDefinition> = emptyList()
    /**
     * 0 means the definitions were never loaded.
     */
    @Volatile private var achievementDefinitionsLoadedAtMillis = 0L

    init {
        // Action results feed the shared flow. Zombie extraction player states go straight into
        // the server's radar cache, keyed by trimmed player id, and reach snapshots through
        // mergeRadar.
        signalRMirrorClient.actionResultHandler = { notice -> actionResultNotices.tryEmit(notice) }
        signalRMirrorClient.zombieExtractionPlayerStateHandler = { update ->
            radarCacheFor(update.serverId).zombieExtractionPlayerStates[update.playerId.trim()] = update
        }
    }

    // SignalR mirror

    fun observeSignalRActionResultNotices(): Flow<SignalRActionResultNoticeMessage> = actionResultNotices.asSharedFlow()

    /** Results for one action from the relay; a result older than the attempt arrives as null. */
    fun watchSignalRActionResult(
        serverId: String,
        gameId: String,
        actionId: String,
        attemptStartedAtMillis: Long,
    ): Flow<GameActionResult?> = SignalRActionResultMapFlow(
        SignalRActionResultMatchFlow(actionResultNotices, serverId, gameId, actionId),
        serverId,
        gameId,
        actionId,
        attemptStartedAtMillis,
    )

    suspend fun connectSignalRMirrorIfEnabled(
        settings: GameSyncSettings,
        serverId: String,
        gameId: String,
        playerId: String,
        actionId: String = "",
        onRadarLocationUpdate: ((SignalRRadarLocationUpdateMessage) -> Unit)? = null,
    ): Boolean = signalRMirrorClient.connectIfEnabled(settings, serverId, gameId, playerId, actionId, onRadarLocationUpdate)

    suspend fun disconnectSignalRMirror() = signalRMirrorClient.disconnect()

    suspend fun sendSignalRActionSubmittedWakeup(
        syncSettings: GameSyncSettings,
        serverId: String,
        gameId: String,
        playerId: String,
        actionId: String,
        actionType: String,
    ): Boolean = signalRMirrorClient.sendActionSubmitted(syncSettings, serverId, gameId, playerId, actionId, actionType)

    suspend fun sendSignalRLocationMirrorPing(
        settings: GameSyncSettings,
        serverId: String,
        gameId: String,
        playerId: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?,
        speedMetersPerSecond: Double?,
    ): Boolean = signalRMirrorClient.sendLocationPing(
        settings, serverId, gameId, playerId, latitude, longitude, accuracyMeters, speedMetersPerSecond,
    )

    /** Keeps the relay's latest radar data for [serverId]; fetchGameSnapshot merges it in. */
    fun recordSignalRRadarLocationUpdate(serverId: String, update: SignalRRadarLocationUpdateMessage) {
        // Blank ids are skipped and ids are trimmed. The last update received replaces the stored
        // one whatever its time, and mergeRadar later ignores stale entries. Nothing here removes
        // entries.
        val cache = radarCacheFor(serverId)
        if (update.playerId.isNotBlank()) cache.locations[update.playerId.trim()] = update
        update.ghosts.filter { it.objectiveId.isNotBlank() }.forEach { cache.ghosts[it.objectiveId.trim()] = it }
        update.zombies.filter { it.entityId.isNotBlank() }.forEach { cache.zombies[it.entityId.trim()] = it }
        update.zombieExtraction?.let { cache.zombieExtraction = it }
    }

    /**
     * " Srv1 " and "srv1" share one cache.
     */
    private fun radarCacheFor(serverId: String): SignalRRadarCache =
        signalRRadarCaches.computeIfAbsent(serverId.trim().lowercase(Locale.US)) { SignalRRadarCache() }

    // Live game

    /** Reads settings/current once per server; forceRefresh reads it again. A missing document gives the defaults. */
    suspend fun fetchGameSyncSettings(serverId: String, forceRefresh: Boolean): GameSyncSettings {
        // Cached per server id as given; forceRefresh skips the cache and replaces it.
        if (!forceRefresh) syncSettingsByServerId[serverId]?.let { return it }
        // A missing document reads as an empty map, so every field takes its default. Mistyped
        // fields do too, a blank theme takes the default theme, and absent relay URL and keys read
        // as empty.
        val data = serverRef(serverId).collection("settings").document("current").get().await().data.orEmpty()
        val defaults = GameSyncSettings()
        val settings = GameSyncSettings(
            syncIntervalSeconds = data.long("syncIntervalSeconds", defaults.syncIntervalSeconds),
            testingSyncIntervalSeconds = data.long("testingSyncIntervalSeconds", defaults.testingSyncIntervalSeconds),
            useTestingIntervals = data.bool("useTestingIntervals", defaults.useTestingIntervals),
            locationUploadSeconds = data.long("locationUploadSeconds", defaults.locationUploadSeconds),
            locationMinDistanceMeters = data.long("locationMinDistanceMeters", defaults.locationMinDistanceMeters),
            maxLocationAgeSeconds = data.long("maxLocationAgeSeconds", defaults.maxLocationAgeSeconds),
            enableRealtimeCriticalUpdates = data.bool("enableRealtimeCriticalUpdates", defaults.enableRealtimeCriticalUpdates),
            allowProximityTagging = data.bool("allowProximityTagging", defaults.allowProximityTagging),
            proximityTagHoldSeconds = data.int("proximityTagHoldSeconds", defaults.proximityTagHoldSeconds),
            gameDurationMinutes = data.long("gameDurationMinutes", defaults.gameDurationMinutes),
            maxPlayers = data.long("maxPlayers", defaults.maxPlayers),
            theme = data.string("theme").ifBlank { defaults.theme },
            realtimeTransportMode = RealtimeTransportMode.fromFirestore(data["realtimeTransportMode"] as? String),
            signalRRelayUrl = data.string("signalRRelayUrl"),
            signalRTestAccessKey = data.string("signalRTestAccessKey"),
            signalRAccessKey = data.string("signalRAccessKey"),
            mirrorLocationUploads = data.bool("mirrorLocationUploads", defaults.mirrorLocationUploads),
            useSignalRForGps = data.bool("useSignalRForGps", defaults.useSignalRForGps),
            useSignalRForRadar = data.bool("useSignalRForRadar", defaults.useSignalRForRadar),
            useSignalRForNotices = data.bool("useSignalRForNotices", defaults.useSignalRForNotices),
            useSignalRForActionWakeups = data.bool("useSignalRForActionWakeups", defaults.useSignalRForActionWakeups),
            useSignalRForActionResults = data.bool("useSignalRForActionResults", defaults.useSignalRForActionResults),
            useFirestoreActionResultFallback = data.bool("useFirestoreActionResultFallback", defaults.useFirestoreActionResultFallback),
            useFirestoreGpsFallback = data.bool("useFirestoreGpsFallback", defaults.useFirestoreGpsFallback),
            useFirestoreRadarLocationFallback = data.bool("useFirestoreRadarLocationFallback", defaults.useFirestoreRadarLocationFallback),
            hostAck = data.bool("hostAck", defaults.hostAck),
        )
        syncSettingsByServerId[serverId] = settings
        return settings
    }

    /**
     * The server's live state from its listeners. With [signalRRealtimeActive] the relay's radar
     * data is merged in; a phone-hosted server (`and_…`) also takes the host's in-process radar.
     */
    suspend fun fetchGameSnapshot(serverId: String, signalRRealtimeActive: Boolean): GameSnapshot {
        // The first fetch for a server starts its listeners; later fetches reuse them until
        // resetEventLogListener removes the state.
        val state = liveGameSnapshotStates.computeIfAbsent(serverId) { startLiveGameSnapshotListeners(serverId) }
        awaitInitialLiveGameSnapshot(state)
        val root = state.serverRoot
        // gameModeId is read when gameMode is missing or not text.
        val gameMode = root.string("gameMode", "gameModeId")
        val zombieTag = root.nestedMap("zombieTag")
        // Zombie tag runtime states keyed by player id; the lookup below is case-sensitive.
        val runtimeStates = zombieTag.nestedMap("playerStates")
        // distinctBy keeps the first document per lowercased id, so the sort decides which
        // duplicate survives.
        val players = state.players
            // A document keyed by its own player id wins over another for the same player, then the newest.
            .sortedWith(UpdatedAtThenDescendingComparator(PlayerStrictIdsDescendingComparator(state.players.map { it.id }.toSet())))
            .map { it.data.orEmpty().toGamePlayer(it.id, serverId) }
            .distinctBy { it.playerId.lowercase(Locale.US) }
            .map { player ->
                val runtimeState = runtimeStates[player.playerId] as? String
                // Runtime states apply only in zombie_tag, and only to players that have one.
                if (!gameMode.equals("zombie_tag", ignoreCase = true) || runtimeState == null) return@map player
                // A zombie state gives team zombies, alive, and the name Zombies unless the player
                // was already on that team. Decoy gives survivors but counts as out. A blank state
                // keeps the stored team and playerState and counts as alive.
                val teamId = zombieTagTeamIdForRuntimeState(runtimeState).ifBlank { player.teamId }
                player.copy(
                    isAlive = isZombieTagRuntimeStateAlive(runtimeState),
                    playerState = runtimeState.ifBlank { player.playerState },
                    teamId = teamId,
                    teamName = if (teamId == player.teamId) player.teamName else teamNameForId(teamId),
                )
            }
            .sortedWith(ThenByHandleComparator<GamePlayer>(ScoreDescendingComparator<GamePlayer>()))
        // Location documents with no matching player still yield a location, with empty identity
        // fields and alive.
        val playersById = players.associateBy { it.playerId.lowercase(Locale.US) }
        val locations = state.locations.map { document ->
            val data = document.data.orEmpty()
            // The player id comes from the document's field, or from its id when blank.
            val playerId = data.string("playerId").ifBlank { document.id }
            playersById[playerId.lowercase(Locale.US)].toGamePlayerLocation(playerId, data)
        }
        // Teams come from the root's teams list. When it is empty they are derived from players
        // grouped by exact teamId, taking the first member's name and color and summing scores.
        val teams = root.mapList("teams").map {
            GameTeam(it.string("teamId"), it.string("name", "teamName"), it.string("colorHex", "teamColorHex"), it.int("score"))
        }.ifEmpty {
            players.filter { it.teamId.isNotBlank() }.groupBy { it.teamId }.map { (teamId, members) ->
                GameTeam(teamId, members.first().teamName.ifBlank { teamNameForId(teamId) }, members.first().teamColorHex, members.sumOf { it.score })
            }
        }
        // A missing playZone map yields a zone at 0,0 with radius 0 and no points.
        val basePlayZone = root.nestedMap("playZone").let { zone ->
            PlayZoneSnapshot(
                zoneId = zone.string("zoneId"),
                name = zone.string("name"),
                boundaryPoints = zone.mapList("boundaryPoints").map { PlayZonePoint(it.double("latitude") ?: 0.0, it.double("longitude") ?: 0.0) },
                centerLat = zone.double("centerLat") ?: 0.0,
                centerLng = zone.double("centerLng") ?: 0.0,
                radiusMeters = zone.double("radiusMeters") ?: 0.0,
                isPolygon = zone.bool("isPolygon", false),
            )
        }
        // In zombie_tag a positive arena radius replaces the play zone with the shrunken one built
        // below.
        val arenaRadiusMeters = zombieTag.double("arenaRadiusMeters") ?: 0.0
        val snapshot = GameSnapshot(
            players = players,
            locations = locations,
            scoreboard = state.scoreboard.map { document ->
                val data = document.data.orEmpty()
                // The handle is read from playerHandle, then handle, then displayName; the id
                // falls back to the document id.
                ScoreboardEntry(
                    playerId = data.string("playerId").ifBlank { document.id },
                    playerHandle = data.string("playerHandle", "handle", "displayName"),
                    teamId = data.string("teamId"),
                    teamName = data.string("teamName"),
                    teamColorHex = data.string("teamColorHex"),
                    score = data.int("score"),
                )
            }.sortedByDescending { it.score },
            status = root.string("gameStatus", "status"),
            gameMode = gameMode,
            ownerUserId = root.string("ownerUserId"),
            connectionStatus = root.string("connectionStatus"),
            allowProximityTagging = root.bool("allowProximityTagging", true),
            proximityTagHoldSeconds = root.int("proximityTagHoldSeconds"),
            startedAtMillis = root.millis("startedAtUtc", "startedAt"),
            endsAtMillis = root.millis("endsAtUtc", "endsAt"),
            pausedRemainingSeconds = root.long("pausedRemainingSeconds"),
            startSyncGenerationId = root.string("startSyncGenerationId", "syncGenerationId"),
            startSyncPhase = root.string("startSyncPhase", "gameLifecyclePhase"),
            startSyncStartedAtMillis = root.millis("startSyncStartedAtMillis", "syncStartedAtMillis"),
            startSyncReleaseAtMillis = root.millis("startSyncReleaseAtMillis", "syncReleaseAtMillis"),
            startSyncDurationSeconds = root.int("startSyncDurationSeconds", root.int("syncDurationSeconds")),
            gameplayStartDelayEndsAtMillis = root.millis("gameplayStartDelayEndsAtMillis", "gameplayStartDelayEndsAtUtc", "gameplayStartDelayEndsAt"),
            gameplayStartDelaySeconds = root.int("gameplayStartDelaySeconds"),
            ctfWarmupEndsAtMillis = root.millis("ctfWarmupEndsAtUtc", "ctfWarmupEndsAt"),
            ghostHuntRoundId = root.string("ghostHuntRoundId"),
            zombieExtractionRoundId = root.string("zombieExtractionRoundId"),
            zombieExtractionRoundSeed = root.int("zombieExtractionRoundSeed"),
            zombieExtractionFoundationOnly = root.bool("zombieExtractionFoundationOnly", false),
            zombieExtractionStartingZombieCount = root.int("zombieExtractionStartingZombieCount"),
            zombieExtractionBeaconPartCount = root.int("zombieExtractionBeaconPartCount"),
            zombieExtractionSupplyCrateCount = root.int("zombieExtractionSupplyCrateCount"),
            zombieExtractionResult = root.string("zombieExtractionResult"),
            zombieTagRoundId = root.string("zombieTagRoundId"),
            zombieTagReleaseAtMillis = root.millis("zombieTagReleaseAtMillis", "zombieTagReleaseAt"),
            zombieTagResult = root.string("zombieTagResult"),
            teams = teams,
            teamScores = teams.map { team ->
                val members = players.filter { it.teamId.equals(team.teamId, ignoreCase = true) }
                // Members match the team id in any case, unlike the exact grouping above. The two
                // counts are alive and out.
                TeamScoreEntry(team.teamId, team.name, team.colorHex, team.score, members.count { it.isAlive }, members.count { !it.isAlive })
            }.sortedWith(TeamIdComparator()),
            playZone = if (gameMode.equals("zombie_tag", ignoreCase = true) && arenaRadiusMeters > 0.0) {
                // The arena center falls back to the base zone's center.
                buildZombieTagShrunkenPlayZone(
                    basePlayZone,
                    zombieTag.double("arenaCenterLat") ?: basePlayZone.centerLat,
                    zombieTag.double("arenaCenterLng") ?: basePlayZone.centerLng,
                    arenaRadiusMeters,
                )
            } else {
                basePlayZone
            },
            objectives = state.objectives.map { it.data.orEmpty().toGameObjective(it.id) }
                .sortedWith(GameObjectiveNameThenComparator(GameObjectiveTeamIdThenComparator(GameObjectiveTypeComparator()))),
        )
        // Relay data is merged only while the relay is active; otherwise a cache filled earlier is
        // ignored.
        val withRelayRadar = if (signalRRealtimeActive) mergeRadar(snapshot, radarCacheFor(serverId)) else snapshot
        val gameId = root.string("gameId")
        // Only servers whose id starts with and_, in any case, and that have a known gameId, take
        // the host bridge's radar.
        if (!serverId.startsWith("and_", ignoreCase = true) || gameId.isBlank()) return withRelayRadar
        // Built fresh on every call and merged after the relay data under the same freshness
        // rules. Host entries therefore win wherever mergeRadar lets a later source win.
        val hostRadar = SignalRRadarCache().apply {
            this.locations.putAll(AndroidHostLocalRadarBridge.radarUpdatesFor(serverId, gameId))
            this.ghosts.putAll(AndroidHostLocalRadarBridge.ghostRadarFor(serverId, gameId))
            this.zombies.putAll(AndroidHostLocalRadarBridge.zombieRadarFor(serverId, gameId))
            zombieExtraction = AndroidHostLocalRadarBridge.zombieExtractionFor(serverId, gameId)
            zombieExtractionPlayerStates.putAll(AndroidHostLocalRadarBridge.zombieExtractionPlayerStatesFor(serverId, gameId))
        }
        return mergeRadar(withRelayRadar, hostRadar)
    }

    /**
     * The root listener ignores errors and completes its deferred even for a missing document,
     * leaving serverRoot empty.
     */
    private fun startLiveGameSnapshotListeners(serverId: String): LiveGameSnapshotState {
        val state = LiveGameSnapshotState()
        state.registrations += serverRef(serverId).addSnapshotListener { snapshot, _ ->
            snapshot?.data?.let { root ->
                state.serverRoot = root
                // Remembers the gameId so writeAction can stamp it on later actions.
                root.string("gameId").takeIf { it.isNotBlank() }?.let { gameIdsByServerId[serverId] = it }
            }
            state.initialServerRootLoaded.complete(Unit)
        }
        state.registrations += listenTo(serverRef(serverId).collection("players"), state.initialPlayersLoaded) { state.players = it }
        state.registrations += listenTo(serverRef(serverId).collection("locations"), state.initialLocationsLoaded) { state.locations = it }
        state.registrations += listenTo(serverRef(serverId).collection("scoreboard"), state.initialScoreboardLoaded) { state.scoreboard = it }
        state.registrations += listenTo(serverRef(serverId).collection("objectives"), state.initialObjectivesLoaded) { state.objectives = it }
        return state
    }

    /**
     * The deferred settles on the first event, success or error. A later error leaves the last
     * documents in place.
     */
    private fun listenTo(query: Query, initialLoaded: CompletableDeferred<Unit>, onDocuments: (List<DocumentSnapshot>) -> Unit): ListenerRegistration {
        return query.addSnapshotListener { snapshot, error ->
            if (error != null) {
                initialLoaded.completeExceptionally(error)
                return@addSnapshotListener
            }
            snapshot?.let { onDocuments(it.documents) }
            initialLoaded.complete(Unit)
        }
    }

    /** Fresh relay positions replace older Firestore ones; relay ghosts move or add ghost objectives. */
    private fun mergeRadar(snapshot: GameSnapshot, radar: SignalRRadarCache): GameSnapshot {
        // Freshness, with now at 100,000: 50,000 passes (50 s old), 30,000 fails (70 s), 109,000
        // passes (9 s ahead) and 111,000 fails. A time of 0 or less never passes.
        val nowMillis = System.currentTimeMillis()
        fun isFresh(updatedAtMillis: Long) = updatedAtMillis > 0L &&
            nowMillis - updatedAtMillis <= SIGNALR_RADAR_MAX_AGE_MILLIS &&
            updatedAtMillis - nowMillis <= SIGNALR_RADAR_FUTURE_SKEW_GRACE_MILLIS
        // Keyed by lowercased player id; if two snapshot entries share one, the later wins.
        val locations = snapshot.locations.associateBy { it.playerId.lowercase(Locale.US) }.toMutableMap()
        radar.locations.values.filter { isFresh(it.updatedAtUnixMillis) }.forEach { update ->
            val key = update.playerId.lowercase(Locale.US)
            // The relay wins ties. The replacement carries no team color, so teamColorHex becomes
            // empty.
            if ((locations[key]?.updatedAtMillis ?: 0L) <= update.updatedAtUnixMillis) {
                locations[key] = GamePlayerLocation(
                    update.playerId, update.handle, update.teamId, update.teamName, "", update.avatarUrl, update.avatarType,
                    update.avatarPackId, update.avatarPackUrl, update.avatarIndex, update.isAlive, update.playerState,
                    update.ctfCarryingFlagObjectiveId, update.ctfCarryingFlagTeamId, update.ctfCarryingFlagTeamName,
                    update.latitude, update.longitude, update.accuracyMeters, update.updatedAtUnixMillis,
                )
            }
        }
        val ghosts = radar.ghosts.values.filter { isFresh(it.updatedAtUnixMillis) }
            .associateBy { it.objectiveId.lowercase(Locale.US) }
        // A fresh ghost with a matching objective updates its position, radius, active flag and
        // time, and its state when not blank. Ghosts with no match are appended as new objectives
        // of type ghost.
        val objectives = snapshot.objectives.map { objective ->
            ghosts[objective.objectiveId.lowercase(Locale.US)]?.let { ghost ->
                objective.copy(
                    latitude = ghost.latitude,
                    longitude = ghost.longitude,
                    radiusMeters = ghost.radiusMeters,
                    active = ghost.active,
                    ghostState = ghost.ghostState.ifBlank { objective.ghostState },
                    updatedAtMillis = ghost.updatedAtUnixMillis,
                )
            } ?: objective
        } + ghosts.filterKeys { key -> snapshot.objectives.none { it.objectiveId.lowercase(Locale.US) == key } }.values.map { ghost ->
            GameObjective(
                objectiveId = ghost.objectiveId,
                objectiveType = "ghost",
                name = ghost.name,
                latitude = ghost.latitude,
                longitude = ghost.longitude,
                radiusMeters = ghost.radiusMeters,
                holdSecondsRequired = ghost.holdSecondsRequired,
                active = ghost.active,
                ghostType = ghost.ghostType,
                ghostDisplayName = ghost.ghostDisplayName,
                ghostState = ghost.ghostState,
                ghostRoundId = ghost.ghostRoundId,
                updatedAtMillis = ghost.updatedAtUnixMillis,
            )
        }
        // An empty fresh list keeps the snapshot's zombies rather than clearing them.
        val zombies = radar.zombies.values.filter { isFresh(it.updatedAtUnixMillis) }
        // Extraction player states are merged without a freshness check; radar entries win for the
        // same key, and a null extraction state keeps the snapshot's.
        return snapshot.copy(
            locations = locations.values.toList(),
            objectives = objectives,
            zombies = zombies.ifEmpty { snapshot.zombies },
            zombieExtractionLiveState = radar.zombieExtraction ?: snapshot.zombieExtractionLiveState,
            zombieExtractionPlayerStates = snapshot.zombieExtractionPlayerStates + radar.zombieExtractionPlayerStates,
        )
    }

    /** Newest first, at most [limit] events created at or after [sinceMillis]. */
    suspend fun fetchRecentEvents(serverId: String, sinceMillis: Long, limit: Long): List<GameEventItem> {
        // Draws only on the listener's 100 newest events, so sinceMillis and limit filter within
        // those. A negative limit makes take throw.
        val state = eventLogStates.computeIfAbsent(serverId) { startEventLogListener(serverId) }
        awaitEventLogInitialLoaded(state)
        return state.events
            .filter { it.createdAtMillis >= sinceMillis }
            .sortedWith(EventLogDescendingComparator<GameEventItem>())
            .take(limit.toInt())
    }

    /**
     * Firestore's orderBy leaves out documents without createdAtMillis, so events stamped only
     * with createdAt never appear here.
     */
    private fun startEventLogListener(serverId: String): EventLogListenerState {
        val state = EventLogListenerState()
        state.registration = serverRef(serverId).collection("events")
            .orderBy("createdAtMillis", Query.Direction.DESCENDING)
            .limit(EVENT_LOG_LISTENER_LIMIT)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    state.initialLoaded.completeExceptionally(error)
                    return@addSnapshotListener
                }
                snapshot?.let {
                    // eventId falls back to the document id when blank.
                    state.events = it.documents.map { document ->
                        val data = document.data.orEmpty()
                        GameEventItem(
                            eventId = data.string("eventId").ifBlank { document.id },
                            type = data.string("type"),
                            message = data.string("message"),
                            playerId = data.string("playerId"),
                            playerHandle = data.string("playerHandle"),
                            targetPlayerId = data.string("targetPlayerId"),
                            targetHandle = data.string("targetHandle"),
                            taggedByPlayerId = data.string("taggedByPlayerId"),
                            taggedByHandle = data.string("taggedByHandle"),
                            createdAtMillis = data.millis("createdAtMillis", "createdAt"),
                        )
                    }
                }
                state.initialLoaded.complete(Unit)
            }
        return state
    }

    /** Stops the server's listeners (event log, live game, pending updates); the next fetch starts them again. */
    fun resetEventLogListener(serverId: String) {
        // The radar cache, sync settings and known gameId for the server stay in place.
        eventLogStates.remove(serverId)?.registration?.remove()
        liveGameSnapshotStates.remove(serverId)?.registrations?.forEach { it.remove() }
        // Stops every player's pending updates listener for this server, found by the serverId|
        // key prefix.
        pendingPlayerUpdatesStates.keys.filter { it.startsWith("$serverId|") }.forEach { pendingPlayerUpdatesStates.remove(it)?.registration?.remove() }
    }

    /** The message of the server's newest event, then of each newer one. */
    fun watchLatestEvent(serverId: String): Flow<String?> = callbackFlow { watchLatestEvent(this@GameRepository, serverId) }

    /** The player's document, preferring an exact id match and then the newest. */
    fun watchPlayer(serverId: String, playerId: String): Flow<GamePlayer?> = callbackFlow {
        // Listens to the whole players collection, so a change to any player re-emits. The match
        // is by document id or playerId field, ignoring case; no match, or an error, sends null.
        val registration = serverRef(serverId).collection("players").addSnapshotListener { snapshot, _ ->
            val document = snapshot?.documents.orEmpty()
                .filter { it.id.equals(playerId, ignoreCase = true) || (it.data?.get("playerId") as? String).equals(playerId, ignoreCase = true) }
                .sortedWith(UpdatedAtThenDescendingComparator(PlayerStrictIdsDescendingComparator(setOf(playerId))))
                .firstOrNull()
            trySend(document?.let { it.data.orEmpty().toGamePlayer(it.id, serverId) })
        }
        awaitClose { registration.remove() }
    }

    /** The host's outcome of an action: null while it is pending, or when it predates the attempt at [onlyAfterMillis]. */
    fun watchActionResult(serverId: String, actionId: String, onlyAfterMillis: Long): Flow<GameActionResult?> = callbackFlow {
        // A missing document has a blank status and sends null like a pending one, as do listener
        // errors.
        val registration = actionsCollection(serverId).document(actionId).addSnapshotListener { snapshot, _ ->
            val data = snapshot?.data.orEmpty()
            val status = data.string("status")
            val resultTimeMillis = data.millis("resultTimeMillis", "processedAt")
            // As on the relay path, a result up to two minutes older than the attempt still counts:
            // the host's clock is another device's.
            val stale = onlyAfterMillis > 0L && resultTimeMillis in 1 until onlyAfterMillis - 120_000L
            trySend(
                if (status.isBlank() || status.equals("pending", ignoreCase = true) || stale) {
                    null
                } else {
                    GameActionResult(status, data.string("result"), data.string("message"), data.string("errorCode"), resultTimeMillis, data.string("joinRequestId"))
                },
            )
        }
        awaitClose { registration.remove() }
    }

    // Requests for the host

    /** Writes the join action that the host picks up; returns its id. */
    suspend fun requestJoinGame(
        invite: GameInvite,
        playerId: String,
        displayName: String,
        avatarIndex: Int,
        actionId: String,
        joinRequestId: String,
        achievementJoinBaseline: PlayerAchievementJoinBaseline,
    ): String {
        // Recorded before the write, so actions sent afterwards already carry this gameId.
        gameIdsByServerId[invite.serverId] = invite.gameId
        // The caller's actionId names the document, so a second call with the same id replaces the
        // first request. The avatar is always the default sprite pack.
        actionsCollection(invite.serverId).document(actionId).set(
            mapOf(
                "actionId" to actionId,
                "type" to "join_game",
                "status" to "pending",
                "serverId" to invite.serverId,
                "gameId" to invite.gameId,
                "joinCode" to invite.joinCode,
                "joinRequestId" to joinRequestId,
                "playerId" to playerId,
                "displayName" to displayName.trim(),
                "avatarType" to "sprite",
                "avatarPackId" to DEFAULT_AVATAR_PACK_ID,
                "avatarPackUrl" to DEFAULT_AVATAR_PACK_URL,
                "avatarIndex" to avatarIndex,
                "lifetimeStats" to achievementJoinBaseline.lifetimeStats,
                "earnedAchievementIds" to achievementJoinBaseline.earnedAchievementIds,
                "createdAt" to FieldValue.serverTimestamp(),
                "createdAtMillis" to System.currentTimeMillis(),
            ),
        ).await()
        return actionId
    }

    /**
     * The tagger is written both as playerId and as sourcePlayerId.
     */
    suspend fun requestTagPlayer(serverId: String, sourcePlayerId: String, targetPlayerId: String, tagMethod: String, heldSeconds: Int): String =
        writeAction(
            serverId,
            "tag_player",
            mapOf(
                "playerId" to sourcePlayerId,
                "sourcePlayerId" to sourcePlayerId,
                "targetPlayerId" to targetPlayerId,
                "tagMethod" to tagMethod,
                "heldSeconds" to heldSeconds,
            ),
        )

    suspend fun requestOutOfBounds(serverId: String, playerId: String): String =
        writeAction(serverId, "out_of_bounds", mapOf("playerId" to playerId))

    suspend fun requestLeaveGame(serverId: String, playerId: String, leaveOrigin: String): String =
        writeAction(serverId, "leave_game", mapOf("playerId" to playerId, "leaveOrigin" to leaveOrigin))

    suspend fun requestCtfWarmupReady(serverId: String, playerId: String): String =
        writeAction(serverId, "ctf_warmup_ready", mapOf("playerId" to playerId))

    /**
     * The flag and ghost requests share objectiveFields; capture_flag sends no target position.
     */
    suspend fun requestCaptureFlag(
        serverId: String,
        playerId: String,
        objectiveId: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?,
        holdDurationSeconds: Int,
    ): String = writeAction(
        serverId,
        "capture_flag",
        objectiveFields(playerId, objectiveId, latitude, longitude, accuracyMeters, holdDurationSeconds, null, null),
    )

    suspend fun requestGhostTrapStarted(
        serverId: String,
        playerId: String,
        objectiveId: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?,
        holdDurationSeconds: Int,
        targetLatitude: Double?,
        targetLongitude: Double?,
    ): String = writeAction(
        serverId,
        "begin_trap_ghost",
        objectiveFields(playerId, objectiveId, latitude, longitude, accuracyMeters, holdDurationSeconds, targetLatitude, targetLongitude),
    )

    suspend fun requestTrapGhost(
        serverId: String,
        playerId: String,
        objectiveId: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?,
        holdDurationSeconds: Int,
        targetLatitude: Double?,
        targetLongitude: Double?,
    ): String = writeAction(
        serverId,
        "trap_ghost",
        objectiveFields(playerId, objectiveId, latitude, longitude, accuracyMeters, holdDurationSeconds, targetLatitude, targetLongitude),
    )

    /**
     * The target player's position goes into the targetLatitude and targetLongitude fields.
     */
    suspend fun requestGhostTrapCancelled(
        serverId: String,
        playerId: String,
        objectiveId: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?,
        holdDurationSeconds: Int,
        targetPlayerLatitude: Double?,
        targetPlayerLongitude: Double?,
    ): String = writeAction(
        serverId,
        "cancel_trap_ghost",
        objectiveFields(playerId, objectiveId, latitude, longitude, accuracyMeters, holdDurationSeconds, targetPlayerLatitude, targetPlayerLongitude),
    )

    /**
     * A lure has no hold, so heldSeconds is 0.
     */
    suspend fun requestLureGhost(
        serverId: String,
        playerId: String,
        objectiveId: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?,
        targetLatitude: Double?,
        targetLongitude: Double?,
    ): String = writeAction(
        serverId,
        "lure_ghost",
        objectiveFields(playerId, objectiveId, latitude, longitude, accuracyMeters, 0, targetLatitude, targetLongitude),
    )

    /**
     * use_zombie_supply_item and use_zombie_tag_item carry the same fields and differ only in
     * type.
     */
    suspend fun requestUseZombieSupplyItem(
        serverId: String,
        playerId: String,
        itemType: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?,
    ): String = writeAction(
        serverId,
        "use_zombie_supply_item",
        mapOf("playerId" to playerId, "itemType" to itemType, "latitude" to latitude, "longitude" to longitude, "accuracyMeters" to accuracyMeters),
    )

    suspend fun requestUseZombieTagItem(
        serverId: String,
        playerId: String,
        itemType: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?,
    ): String = writeAction(
        serverId,
        "use_zombie_tag_item",
        mapOf("playerId" to playerId, "itemType" to itemType, "latitude" to latitude, "longitude" to longitude, "accuracyMeters" to accuracyMeters),
    )

    /**
     * This gameId overrides the one writeAction stamps, since fields are added last.
     */
    suspend fun requestInaccessibleObjectiveReport(
        serverId: String,
        gameId: String,
        reporterId: String,
        objectiveId: String,
        objectiveType: String,
        objectiveLabel: String,
        reason: String,
        latitude: Double?,
        longitude: Double?,
        accuracyMeters: Double?,
        targetLatitude: Double?,
        targetLongitude: Double?,
        heldSeconds: Int,
        cooldownSeconds: Int,
    ): String = writeAction(
        serverId,
        "report_inaccessible_objective",
        mapOf(
            "gameId" to gameId,
            "playerId" to reporterId,
            "sourcePlayerId" to reporterId,
            "targetObjectiveId" to objectiveId,
            "targetObjectiveType" to objectiveType,
            "targetObjectiveLabel" to objectiveLabel,
            "reportReason" to reason,
            "latitude" to latitude,
            "longitude" to longitude,
            "accuracyMeters" to accuracyMeters,
            "targetLatitude" to targetLatitude,
            "targetLongitude" to targetLongitude,
            "heldSeconds" to heldSeconds,
            "cooldownSeconds" to cooldownSeconds,
        ),
    )

    /**
     * playerId carries the relay player id, while requesterUserId and sourcePlayerId both carry
     * the requesting user.
     */
    suspend fun requestHostControl(
        serverId: String,
        gameId: String,
        requesterUserId: String,
        relayPlayerId: String,
        command: String,
        reportId: String,
    ): String = writeAction(
        serverId,
        "host_control",
        mapOf(
            "gameId" to gameId,
            "playerId" to relayPlayerId,
            "requesterUserId" to requesterUserId,
            "sourcePlayerId" to requesterUserId,
            "command" to command,
            "reportId" to reportId,
        ),
    )

    /** Firestore GPS fallback: the player's position in `locations/{playerId}` (not a host action). */
    suspend fun requestLocationUpdate(serverId: String, playerId: String, latitude: Double, longitude: Double, accuracyMeters: Double?) {
        // A merge write keeps the document's other fields. Both a server timestamp and device
        // millis are written, and the reader prefers updatedAtUnixMillis.
        serverRef(serverId).collection("locations").document(playerId).set(
            mapOf(
                "playerId" to playerId,
                "latitude" to latitude,
                "longitude" to longitude,
                "accuracyMeters" to accuracyMeters,
                "updatedAt" to FieldValue.serverTimestamp(),
                "updatedAtUnixMillis" to System.currentTimeMillis(),
            ),
            SetOptions.merge(),
        ).await()
    }

    /**
     * The objective goes in targetObjectiveId; a missing target position is written as null.
     */
    private fun objectiveFields(
        playerId: String,
        objectiveId: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?,
        heldSeconds: Int,
        targetLatitude: Double?,
        targetLongitude: Double?,
    ): Map<String, Any?> = mapOf(
        "playerId" to playerId,
        "targetObjectiveId" to objectiveId,
        "latitude" to latitude,
        "longitude" to longitude,
        "accuracyMeters" to accuracyMeters,
        "heldSeconds" to heldSeconds,
        "targetLatitude" to targetLatitude,
        "targetLongitude" to targetLongitude,
    )

    /** A pending gameplay action with a fresh id; [fields] may replace the server's known gameId. */
    private suspend fun writeAction(serverId: String, type: String, fields: Map<String, Any?>): String {
        // document() makes the id on the device, so it is known before the write and returned once
        // the write completes.
        val actionRef = actionsCollection(serverId).document()
        // gameId is empty if neither the root listener nor a join has supplied one. Keys in fields
        // override these base keys.
        actionRef.set(
            mapOf(
                "actionId" to actionRef.id,
                "type" to type,
                "status" to "pending",
                "serverId" to serverId,
                "gameId" to gameIdsByServerId[serverId].orEmpty(),
                "createdAt" to FieldValue.serverTimestamp(),
                "createdAtMillis" to System.currentTimeMillis(),
            ) + fields,
        ).await()
        return actionRef.id
    }

    // Lifetime updates and achievements

    suspend fun fetchPendingPlayerLifetimeUpdates(serverId: String, playerId: String): List<PlayerLifetimeUpdate> {
        // One listener per server and player pair, matching playerId and status pending exactly.
        // It keeps running after this call, so later calls read its latest list.
        val state = pendingPlayerUpdatesStates.computeIfAbsent("$serverId|$playerId") {
            PendingPlayerUpdatesListenerState().also { state ->
                state.registration = playerUpdatesCollection(serverId).whereEqualTo("playerId", playerId).whereEqualTo("status", "pending")
                    .addSnapshotListener { snapshot, error ->
                        if (error != null) {
                            state.initialLoaded.completeExceptionally(error)
                            return@addSnapshotListener
                        }
                        // A null snapshot keeps the previous list.
                        snapshot?.let { state.updates = it.documents.map { document -> document.data.orEmpty().toPlayerLifetimeUpdate(document.id) } }
                        state.initialLoaded.complete(Unit)
                    }
            }
        }
        awaitPendingPlayerLifetimeUpdates(state)
        return state.updates
    }

    /** Null when the update is missing, already claimed or someone else's. */
    suspend fun fetchPendingPlayerLifetimeUpdateById(serverId: String, playerId: String, updateId: String): PlayerLifetimeUpdate? {
        // A direct read, not the listener. The status must be exactly pending, while playerId
        // matches ignoring case.
        val data = playerUpdatesCollection(serverId).document(updateId).get().await().data ?: return null
        if (data.string("status") != "pending" || !data.string("playerId").equals(playerId, ignoreCase = true)) return null
        return data.toPlayerLifetimeUpdate(updateId)
    }

    /**
     * In one transaction: adds the pending updates' increments to the profile's lifetime stats
     * (unless the host already did), records the achievements they unlock, and marks them
     * claimed. Returns the newly unlocked achievements.
     */
    suspend fun applyAndClaimPlayerLifetimeUpdates(
        serverId: String,
        playerId: String,
        updates: List<PlayerLifetimeUpdate>,
    ): List<UnlockedAchievementNotification> {
        // With no updates, no definitions are read and no transaction runs.
        if (updates.isEmpty()) return emptyList()
        val definitions = fetchAchievementDefinitions()
            .sortedWith(ClientAchievementTitleThenComparator(ClientAchievementSortOrderUserComparator()))
        val userRef = userRef(playerId)
        // Firestore transactions need every read before any write, so the status and profile reads
        // come first. The function may run again on contention, which is why all working state is
        // built inside it.
        return firestore.runTransaction { transaction ->
            val pending = updates.distinctBy { it.updateId }.filter { update ->
                transaction.get(playerUpdatesCollection(serverId).document(update.updateId)).data?.get("status") == "pending"
            }
            // A missing profile starts from empty stats and no earned ids.
            val profile = transaction.get(userRef).data.orEmpty()
            val stats = profile.numberMap("lifetimeStats").toMutableMap()
            val earnedIds = stringList(profile["earnedAchievementIds"])
            // Insertion order sets the order of the returned notifications, and each id appears
            // once.
            val unlocked = linkedMapOf<String, String>()
            pending.forEach { update ->
                if (!update.statsAppliedByServer) {
                    // Example: lifetime tags of 4 plus an increment of 2 give 6, and a missing
                    // stat starts at 0. This is skipped when statsAppliedByServer is set.
                    update.increments.forEach { (statKey, value) -> stats[statKey] = (stats[statKey] ?: 0.0) + value }
                }
                // When achievementsAppliedByServer is set, all of the update's ids are reported,
                // even ones already earned; otherwise only unearned ones are.
                update.achievementIds.filter { update.achievementsAppliedByServer || it !in earnedIds }
                    .forEach { unlocked[it] = update.achievementTitles[it].orEmpty() }
                // The catalogue is checked after each update against the running totals, so a
                // later update can unlock what an earlier one nearly reached. Scope game checks
                // that update's own gameStats instead.
                definitions.filter { it.achievementId !in earnedIds && it.achievementId !in unlocked }
                    .filter { it.isReachedBy(if (it.scope.equals("game", ignoreCase = true)) update.gameStats else stats) }
                    .forEach { unlocked[it.achievementId] = it.title }
            }
            // One time stamps every unlock and claim in this commit.
            val nowMillis = System.currentTimeMillis()
            // The merge write leaves other profile fields alone. achievementUnlockedAtMillis gains
            // times only for ids not earned before, and its existing keys stay.
            transaction.set(
                userRef,
                mapOf(
                    "lifetimeStats" to stats,
                    "earnedAchievementIds" to (earnedIds + unlocked.keys).distinct(),
                    "achievementUnlockedAtMillis" to unlocked.keys.filter { it !in earnedIds }.associateWith { nowMillis },
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
                SetOptions.merge(),
            )
            // Each counted update is marked claimed in the same commit, so the stats and the
            // claims change together or not at all.
            pending.forEach { update ->
                transaction.update(
                    playerUpdatesCollection(serverId).document(update.updateId),
                    mapOf("status" to "claimed", "claimedAt" to FieldValue.serverTimestamp(), "claimedAtMillis" to nowMillis),
                )
            }
            // A blank title falls back to the catalogue's title, then to empty.
            unlocked.map { (achievementId, title) ->
                UnlockedAchievementNotification(
                    achievementId,
                    title.ifBlank { definitions.firstOrNull { it.achievementId == achievementId }?.title.orEmpty() },
                )
            }
        }.await()
    }

    /** The profile's lifetime stats and earned achievements, sent with a join request. */
    suspend fun loadAchievementJoinBaseline(playerId: String): PlayerAchievementJoinBaseline {
        // A missing profile gives empty stats and no earned ids.
        val profile = userRef(playerId).get().await().data.orEmpty()
        return PlayerAchievementJoinBaseline(profile.numberMap("lifetimeStats"), stringList(profile["earnedAchievementIds"]))
    }

    private suspend fun fetchAchievementDefinitions(): List<ClientAchievementDefinition> {
        val nowMillis = System.currentTimeMillis()
        // Within ten minutes of a load, the cached list is returned. A failed read throws before
        // the assignment below, keeping the previous list and time.
        if (achievementDefinitionsLoadedAtMillis > 0L && nowMillis - achievementDefinitionsLoadedAtMillis < ACHIEVEMENT_DEFINITION_CACHE_MILLIS) {
            return achievementDefinitions
        }
        // Missing fields give a trophy icon, the operator >= and a target of 0; the id falls back
        // to the document id.
        achievementDefinitions = firestore.collection("achievementDefinitions").get().await().documents.map { document ->
            val data = document.data.orEmpty()
            ClientAchievementDefinition(
                achievementId = data.string("achievementId").ifBlank { document.id },
                title = data.string("title"),
                description = data.string("description"),
                iconEmoji = data.string("iconEmoji").ifBlank { "🏆" },
                scope = data.string("scope"),
                statKey = data.string("statKey"),
                operator = data.string("operator").ifBlank { ">=" },
                targetValue = data.double("targetValue") ?: 0.0,
                sortOrder = data.int("sortOrder"),
            )
        }
        achievementDefinitionsLoadedAtMillis = nowMillis
        return achievementDefinitions
    }

    // Profile

    suspend fun fetchUserProfile(userId: String): UserProfile {
        val data = userRef(userId).get().await().data.orEmpty()
        // A missing profile reads as a blank name, the default sprite pack and avatar index -1.
        return UserProfile(
            displayName = data.string("displayName"),
            avatarType = data.string("avatarType").ifBlank { "sprite" },
            avatarPackId = data.string("avatarPackId").ifBlank { DEFAULT_AVATAR_PACK_ID },
            avatarPackUrl = data.string("avatarPackUrl").ifBlank { DEFAULT_AVATAR_PACK_URL },
            avatarIndex = data.int("avatarIndex", -1),
        )
    }

    suspend fun saveUserProfile(userId: String, displayName: String, avatarIndex: Int) {
        // The merge write keeps the profile's other fields, and the name is trimmed.
        userRef(userId).set(profileFields(displayName.trim(), avatarIndex), SetOptions.merge()).await()
    }

    /** Keeps a display name the profile already has; the avatar always follows the join. */
    suspend fun saveUserProfileFromJoin(playerId: String, displayName: String, avatarIndex: Int) {
        // A read, then a separate write rather than a transaction. The index is clamped into the
        // pack, so -1 becomes 0.
        val storedName = userRef(playerId).get().await().data.orEmpty().string("displayName")
        userRef(playerId).set(
            profileFields(storedName.ifBlank { displayName.trim() }, avatarIndex.coerceIn(0, DEFAULT_AVATAR_COUNT - 1)),
            SetOptions.merge(),
        ).await()
    }

    /**
     * Every profile save forces the sprite type and the default pack.
     */
    private fun profileFields(displayName: String, avatarIndex: Int): Map<String, Any?> = mapOf(
        "displayName" to displayName,
        "avatarType" to "sprite",
        "avatarPackId" to DEFAULT_AVATAR_PACK_ID,
        "avatarPackUrl" to DEFAULT_AVATAR_PACK_URL,
        "avatarIndex" to avatarIndex,
        "updatedAt" to FieldValue.serverTimestamp(),
    )

    /** Lifetime stats and every catalogued achievement, earned ones newest first. */
    suspend fun fetchUserProfileShowcase(userId: String): ProfileShowcaseData {
        // unlockedAtMillis and currentValue are 0 when the profile has no entry. Locked trophies
        // keep the catalogue order.
        val profile = userRef(userId).get().await().data.orEmpty()
        val stats = profile.numberMap("lifetimeStats")
        val earnedIds = stringList(profile["earnedAchievementIds"]).toSet()
        val unlockedAt = profile.numberMap("achievementUnlockedAtMillis")
        val trophies = fetchAchievementDefinitions()
            .sortedWith(ClientAchievementTitleThenShowcaseComparator(ClientAchievementSortOrderComparator()))
            .map { definition ->
                PlayerTrophy(
                    achievementId = definition.achievementId,
                    title = definition.title,
                    description = definition.description,
                    iconEmoji = definition.iconEmoji,
                    unlocked = definition.achievementId in earnedIds,
                    unlockedAtMillis = unlockedAt[definition.achievementId]?.toLong() ?: 0L,
                    statKey = definition.statKey,
                    targetValue = definition.targetValue,
                    currentValue = stats[definition.statKey] ?: 0.0,
                )
            }
        return ProfileShowcaseData(
            lifetimeStats = stats,
            earnedTrophies = trophies.filter { it.unlocked }
                .sortedWith(PlayerTrophyTitleThenComparator(PlayerTrophyUnlockedAtDescendingComparator())),
            lockedTrophies = trophies.filterNot { it.unlocked },
        )
    }

    // Entitlements and redemption codes

    suspend fun fetchProfileEntitlements(userId: String): ProfileEntitlementsData {
        // Every grant document is mapped and passed to effectiveAccessRecords; the compatibility
        // entitlement is null when its document is missing.
        val grants = grantsCollection(userId).get().await().documents.map(::mapProfileAccessGrant)
        val compatibility = compatibilityRef(userId).get().await().data?.let(::mapCompatibilityEntitlement)
        return ProfileEntitlementsData(effectiveAccessRecords(grants), compatibility)
    }

    /**
     * Rebuilds the signed-in user's compatibility entitlement from the codes behind their active,
     * unexpired redemption grants. It only adds what those codes give, as a redemption does.
     */
    suspend fun refreshProfileEntitlementAuthority() {
        // Throws when no user is signed in.
        val userId = FirebaseAuth.getInstance().currentUser?.uid ?: error("Sign in to rebuild account access.")
        val nowMillis = System.currentTimeMillis()
        // Only active, unexpired grants whose sourceType is redemption count, and no expiry means
        // never. Blank hashes are skipped, and each hash is used once, with its first grant's
        // transaction id.
        grantsCollection(userId).get().await().documents
            .map { mapProfileAccessGrant(it) to it.data.orEmpty() }
            .filter { (grant, data) ->
                data["sourceType"] == "redemption" && grant.status == "active" && (grant.expiresAtMillis ?: Long.MAX_VALUE) > nowMillis
            }
            .map { (_, data) -> data.string("redemptionCodeHash") to data.string("redemptionTransactionId") }
            .filter { (codeHash, _) -> codeHash.isNotBlank() }
            .distinctBy { (codeHash, _) -> codeHash }
            .forEach { (codeHash, transactionId) ->
                val codeSnapshot = redemptionCodeRef(codeHash).get().await()
                // A code document that no longer exists is skipped.
                val code = codeSnapshot.takeIf { it.exists() }?.toRedemptionCodeData() ?: return@forEach
                if (code.adminStatus == "active" && compatibilityCodeHasEffect(code)) {
                    val sync = syncProfileCompatibility(userId, code, codeHash, transactionId)
                    // The first failed sync throws and stops the loop; syncs already done stay
                    // committed.
                    if (sync.error.isNotBlank()) error(sync.error)
                }
            }
    }

    /**
     * Redeems a code in one transaction (grants, claim and transaction record), then updates the
     * compatibility entitlement. A code this user already used up replays its first receipt.
     */
    suspend fun redeemProfileCode(userId: String, code: String): ProfileRedeemReceipt {
        // The order of checks matters: a blank user is reported before a blank code.
        val normalizedCode = normalizeRedemptionCode(code)
        if (userId.isBlank()) error("Sign in to redeem a code.")
        if (normalizedCode.isBlank()) error("Enter a code to redeem.")
        // The hash of the normalized code names the code's document.
        val codeHash = sha256RedemptionCode(normalizedCode)
        val codeRef = redemptionCodeRef(codeHash)
        // A new id on every call. It names the transaction record unless the transaction reports
        // an earlier receipt.
        val transactionId = makeRedemptionTransactionId()
        // Ref holders let the transaction object report what it read and did; they are read only
        // after the commit.
        val redeemedCode = Ref.ObjectRef<RedemptionCodeData?>()
        val grantCount = Ref.IntRef()
        val redemptionCount = Ref.IntRef()
        val receiptTransactionId = Ref.ObjectRef<String?>()
        val alreadyRedeemed = Ref.BooleanRef()
        firestore.runTransaction(
            RedeemProfileCodeTransaction(
                codeRef,
                redeemedCode,
                grantCount,
                codeRef.collection("claims").document(userId),
                redemptionCount,
                receiptTransactionId,
                alreadyRedeemed,
                codeHash,
                userId,
                transactionId,
                firestore.collection("userEntitlementTransactions").document(userId).collection("transactions").document(transactionId),
                this,
            ),
        ).await()
        // When the transaction reported an earlier receipt's id, that id is returned instead of
        // the new one.
        val committedTransactionId = receiptTransactionId.element ?: transactionId
        val redeemed = redeemedCode.element
        // The compatibility sync runs after the redemption commits, in its own transaction. A
        // failure there is reported in the receipt instead of thrown.
        return ProfileRedeemReceipt(
            transactionId = committedTransactionId,
            grantCount = grantCount.element,
            redemptionCount = redemptionCount.element,
            alreadyRedeemed = alreadyRedeemed.element,
            compatibilitySync = if (redeemed != null && compatibilityCodeHasEffect(redeemed)) {
                syncProfileCompatibility(userId, redeemed, codeHash, committedTransactionId)
            } else {
                // Nothing is attempted when no code was read or it has no compatibility effect.
                ProfileCompatibilitySyncResult()
            },
        )
    }

    private suspend fun syncProfileCompatibility(
        userId: String,
        code: RedemptionCodeData,
        codeHash: String,
        transactionId: String,
    ): ProfileCompatibilitySyncResult {
        val changed = Ref.BooleanRef()
        // Any exception becomes an error text: its message, or else the exception's class name.
        // attempted is true either way.
        return try {
            firestore.runTransaction(
                SyncProfileCompatibilityTransaction(compatibilityRef(userId), code, userId, codeHash, transactionId, changed),
            ).await()
            ProfileCompatibilitySyncResult(attempted = true, changed = changed.element)
        } catch (exception: Exception) {
            ProfileCompatibilitySyncResult(attempted = true, error = exception.message ?: exception.javaClass.simpleName)
        }
    }

    // Paths

    private fun serverRef(serverId: String): DocumentReference = firestore.collection("servers").document(serverId)

    private fun actionsCollection(serverId: String): CollectionReference = serverRef(serverId).collection("actions")

    private fun playerUpdatesCollection(serverId: String): CollectionReference = serverRef(serverId).collection("playerUpdates")

    private fun userRef(userId: String): DocumentReference = firestore.collection("users").document(userId)

    private fun grantsCollection(userId: String): CollectionReference =
        firestore.collection("userEntitlementGrants").document(userId).collection("grants")

    private fun compatibilityRef(userId: String): DocumentReference = firestore.collection("userEntitlements").document(userId)

    /**
     * Code documents are named by the code's hash.
     */
    private fun redemptionCodeRef(codeHash: String): DocumentReference = firestore.collection("redemptionCodes").document(codeHash)
}

// Field readers: a missing or mistyped field reads as the default.

private fun Map<String, Any?>.string(vararg keys: String): String = keys.firstNotNullOfOrNull { this[it] as? String } ?: ""

/**
 * Any Number is accepted and truncated, so 2.9 reads as 2.
 */
private fun Map<String, Any?>.long(key: String, default: Long = 0L): Long = (this[key] as? Number)?.toLong() ?: default

/**
 * The same truncation applies; a Long outside the Int range keeps only its low 32 bits.
 */
private fun Map<String, Any?>.int(key: String, default: Int = 0): Int = (this[key] as? Number)?.toInt() ?: default

/**
 * Null when missing or not a number, so each caller picks its own default.
 */
private fun Map<String, Any?>.double(key: String): Double? = (this[key] as? Number)?.toDouble()

/**
 * Only a real Boolean counts; the text true reads as the default.
 */
private fun Map<String, Any?>.bool(key: String, default: Boolean): Boolean = this[key] as? Boolean ?: default

/**
 * The nested map's keys are not checked to be strings.
 */
@Suppress("UNCHECKED_CAST")
private fun Map<String, Any?>.nestedMap(key: String): Map<String, Any?> = this[key] as? Map<String, Any?> ?: emptyMap()

/**
 * Elements that are not maps are dropped.
 */
@Suppress("UNCHECKED_CAST")
private fun Map<String, Any?>.mapList(key: String): List<Map<String, Any?>> =
    (this[key] as? List<*>)?.filterIsInstance<Map<String, Any?>>() ?: emptyList()

/**
 * Non-numeric values are dropped, and numbers become doubles.
 */
private fun Map<String, Any?>.numberMap(key: String): Map<String, Double> =
    nestedMap(key).mapNotNull { (name, value) -> (value as? Number)?.let { name to it.toDouble() } }.toMap()

/** The first of [keys] that holds a time: a Timestamp, a Date, epoch millis or an ISO-8601 text. */
private fun Map<String, Any?>.millis(vararg keys: String): Long = keys.firstNotNullOfOrNull { key ->
    (this[key] as? String)?.let { runCatching { Instant.parse(it.trim()).toEpochMilli() }.getOrNull() } ?: timestampMillis(this[key])
} ?: 0L

/**
 * Defaults are the document id as player id, the given server id, avatar index -1, alive and state
 * alive. updatedAt is read before updatedAtUnixMillis, and the handle falls back to displayName.
 */
private fun Map<String, Any?>.toGamePlayer(documentId: String, serverId: String): GamePlayer = GamePlayer(
    playerId = string("playerId").ifBlank { documentId },
    serverId = string("serverId").ifBlank { serverId },
    gameId = string("gameId"),
    gameStatus = string("gameStatus"),
    lobbyGenerationUnixMillis = long("lobbyGenerationUnixMillis"),
    updatedAtMillis = millis("updatedAt", "updatedAtUnixMillis"),
    lastJoinRequestId = string("lastJoinRequestId"),
    pendingPlayerUpdateId = string("pendingPlayerUpdateId"),
    pendingPlayerUpdateIds = stringList(this["pendingPlayerUpdateIds"]),
    handle = string("handle", "displayName"),
    teamId = string("teamId"),
    teamName = string("teamName"),
    teamColorHex = string("teamColorHex"),
    avatarUrl = string("avatarUrl"),
    avatarType = string("avatarType"),
    avatarPackId = string("avatarPackId"),
    avatarPackUrl = string("avatarPackUrl"),
    avatarIndex = int("avatarIndex", -1),
    score = int("score"),
    isAlive = bool("isAlive", true),
    playerState = string("playerState").ifBlank { "alive" },
    ghostHuntHearts = int("ghostHuntHearts"),
    ghostHuntMaxHearts = int("ghostHuntMaxHearts"),
    ghostCapturesThisGame = int("ghostCapturesThisGame"),
    ghostDamageTakenThisGame = int("ghostDamageTakenThisGame"),
    ghostHuntInvulnerableUntilUtc = string("ghostHuntInvulnerableUntilUtc"),
    ctfCarryingFlagObjectiveId = string("ctfCarryingFlagObjectiveId"),
    ctfCarryingFlagTeamId = string("ctfCarryingFlagTeamId"),
    ctfCarryingFlagTeamName = string("ctfCarryingFlagTeamName"),
)

/** The position comes from the location document, who is there from the player's document. */
private fun GamePlayer?.toGamePlayerLocation(playerId: String, location: Map<String, Any?>): GamePlayerLocation = GamePlayerLocation(
    playerId = playerId,
    handle = this?.handle.orEmpty(),
    teamId = this?.teamId.orEmpty(),
    teamName = this?.teamName.orEmpty(),
    teamColorHex = this?.teamColorHex.orEmpty(),
    avatarUrl = this?.avatarUrl.orEmpty(),
    avatarType = this?.avatarType.orEmpty(),
    avatarPackId = this?.avatarPackId.orEmpty(),
    avatarPackUrl = this?.avatarPackUrl.orEmpty(),
    avatarIndex = this?.avatarIndex ?: -1,
    isAlive = this?.isAlive ?: true,
    playerState = this?.playerState ?: "alive",
    ctfCarryingFlagObjectiveId = this?.ctfCarryingFlagObjectiveId.orEmpty(),
    ctfCarryingFlagTeamId = this?.ctfCarryingFlagTeamId.orEmpty(),
    ctfCarryingFlagTeamName = this?.ctfCarryingFlagTeamName.orEmpty(),
    latitude = location.double("latitude") ?: 0.0,
    longitude = location.double("longitude") ?: 0.0,
    accuracyMeters = location.double("accuracyMeters"),
    updatedAtMillis = location.millis("updatedAtUnixMillis", "updatedAt"),
)

/**
 * Missing fields default to a hold of 5 s, active, at home, position 0,0 and radius 0.
 */
private fun Map<String, Any?>.toGameObjective(documentId: String): GameObjective = GameObjective(
    objectiveId = string("objectiveId").ifBlank { documentId },
    objectiveType = string("objectiveType"),
    name = string("name"),
    description = string("description"),
    teamId = string("teamId"),
    teamName = string("teamName"),
    teamColorHex = string("teamColorHex"),
    latitude = double("latitude") ?: 0.0,
    longitude = double("longitude") ?: 0.0,
    radiusMeters = double("radiusMeters") ?: 0.0,
    holdSecondsRequired = int("holdSecondsRequired", 5),
    active = bool("active", true),
    currentOwnerTeamId = string("currentOwnerTeamId"),
    carrierPlayerId = string("carrierPlayerId"),
    atHome = bool("atHome", true),
    role = string("role"),
    pointValue = int("pointValue"),
    ghostType = string("ghostType"),
    ghostDisplayName = string("ghostDisplayName"),
    ghostState = string("ghostState"),
    ghostCapturedByPlayerId = string("ghostCapturedByPlayerId"),
    ghostCapturedByHandle = string("ghostCapturedByHandle"),
    ghostRoundId = string("ghostRoundId"),
    zombieExtractionRole = string("zombieExtractionRole"),
    zombieExtractionRoundId = string("zombieExtractionRoundId"),
    zombieExtractionState = string("zombieExtractionState"),
    updatedAtMillis = millis("updatedAtMillis", "updatedAt"),
    createdAtMillis = millis("createdAtMillis", "createdAt"),
)

/**
 * Non-text achievement titles are dropped. Both applied flags default to false, so
 * applyAndClaimPlayerLifetimeUpdates adds the stats itself.
 */
private fun Map<String, Any?>.toPlayerLifetimeUpdate(documentId: String): PlayerLifetimeUpdate = PlayerLifetimeUpdate(
    updateId = string("updateId").ifBlank { documentId },
    playerId = string("playerId"),
    gameId = string("gameId"),
    reason = string("reason"),
    increments = numberMap("increments"),
    gameStats = numberMap("gameStats"),
    achievementIds = stringList(this["achievementIds"]),
    achievementTitles = nestedMap("achievementTitles").mapNotNull { (id, title) -> (title as? String)?.let { id to it } }.toMap(),
    statsAppliedByServer = bool("statsAppliedByServer", false),
    achievementsAppliedByServer = bool("achievementsAppliedByServer", false),
    createdAtMillis = millis("createdAtMillis", "createdAt"),
)

/** An achievement without a stat key is never reached here; the host awards those. */
private fun ClientAchievementDefinition.isReachedBy(values: Map<String, Double>): Boolean {
    val value = values[statKey] ?: return false
    // Any other operator, >= included, compares with >=. With a target of 10, a value of 10 meets
    // >=, <= and == but not > or <; == compares doubles exactly.
    return when (operator.trim()) {
        ">" -> value > targetValue
        "==", "=" -> value == targetValue
        "<=" -> value <= targetValue
        "<" -> value < targetValue
        else -> value >= targetValue
    }
}
