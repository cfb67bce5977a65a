/*
 * Makes an Android phone the host authority for a game. It loads the host's tier and catalogue,
 * creates, starts and stops the lobby through the repository, and keeps every per-game runtime in
 * memory. The roster and pending actions arrive through repository watchers. Location pings and
 * action wakeups arrive through the SignalR relay and the local radar bridge, and each one can
 * tick the runtime of the session's mode. Ghost Hunt and Zombie Tag loop here, and Zombie
 * Extraction runs an engine object looped by an extension function. Gameplay actions are claimed
 * by key, run one at a time under a mutex, and answered with relay notices, radar updates and new
 * copies of the UI state.
 */
package com.galmelix.qrtaggame.host

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galmelix.qrtaggame.game.AndroidHostLocalRadarBridge
import com.galmelix.qrtaggame.game.SignalRActionSubmittedMessage
import com.galmelix.qrtaggame.game.SignalRGhostRadarUpdate
import com.galmelix.qrtaggame.game.SignalRLocationPingMessage
import com.galmelix.qrtaggame.game.SignalRRadarLocationUpdateMessage
import com.galmelix.qrtaggame.game.SignalRZombieExtractionLiveState
import com.galmelix.qrtaggame.game.SignalRZombieExtractionObjectiveLive
import com.galmelix.qrtaggame.game.SignalRZombieExtractionPlayerStateUpdate
import com.galmelix.qrtaggame.game.SignalRZombieExtractionTemporaryEffect
import com.galmelix.qrtaggame.game.inaccessibleObjectiveReportCooldownMillis
import com.galmelix.qrtaggame.game.inaccessibleObjectiveReportCooldownRemainingText
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import com.galmelix.qrtaggame.ui.gametheme.GameThemeEntitlements
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val ANDROID_HOST_GHOST_ENGINE_TICK_MILLIS = 1_000L

private const val ANDROID_HOST_GHOST_TRAP_PRESSURE_RANGE_METERS = 8.25

private const val ANDROID_HOST_GHOST_AGGRESSIVE_PRESSURE_RANGE_METERS = 16.2

private const val ANDROID_HOST_GHOST_DANGER_RANGE_METERS = 12.0

/**
 * Flee radius around a hunter who is charging a trap on a different ghost. A ghost inside it flees
 * that hunter, and the ghost being trapped itself is exempt, as
 * nearestActiveTrapHunterForOtherGhost checks.
 */
private const val ANDROID_HOST_GHOST_TRAP_AURA_FLEE_RANGE_METERS = 15.0

private const val ANDROID_HOST_GHOST_CONTACT_RANGE_METERS = 2.0

/**
 * Minimum gap between two attacks by the same ghost on the same hunter, checked per ghost|player
 * key in reserveGhostAttack. With an attack at t, the next one is possible from t + 10000.
 */
private const val ANDROID_HOST_GHOST_ATTACK_COOLDOWN_MILLIS = 10_000L

/**
 * Added on top of the held seconds when a trap begin action records a charge. A 3 s hold keeps the
 * charge hint until now + 3000 + 2000, that is now + 5000 ms.
 */
private const val ANDROID_HOST_GHOST_TRAP_CHARGE_GRACE_MILLIS = 2_000L

/**
 * Keeps a planned trap-break attack at least this far behind the break itself. A break at T with a
 * reported attack at T + 200 is scheduled to attack at T + 550.
 */
private const val ANDROID_HOST_GHOST_TRAP_BREAK_NOTICE_BUFFER_MILLIS = 550L

/**
 * Shield length set by every reserved ghost attack. It is also the fallback expiry when an attack,
 * a shield rejection or a trap break result gives no expiry in the future.
 */
private const val ANDROID_HOST_GHOST_LOCAL_SHIELD_MILLIS = 10_000L

private const val ANDROID_HOST_GHOST_MOVING_THRESHOLD_METERS = 0.75

/**
 * Opening shield length used when the session has no gameplay start delay still ahead.
 */
private const val ANDROID_HOST_GHOST_OPENING_SAFETY_FALLBACK_MILLIS = 10_000L

private const val ANDROID_HOST_GHOST_SPREAD_MIN_METERS = 8.0

private const val ANDROID_HOST_GHOST_SPAWN_PLAYER_HARD_MIN_METERS = 10.0

/**
 * How long a SignalR trap-begin wakeup marks the player as charging, before the fetched action
 * replaces or clears that hint.
 */
private const val ANDROID_HOST_GHOST_TRAP_WAKEUP_HINT_MILLIS = 5_500L

private const val ANDROID_HOST_GHOST_ENGINE_DIAGNOSTIC_MILLIS = 10_000L

private const val ANDROID_HOST_GHOST_ENGINE_MIN_BROADCAST_MILLIS = 700L

/**
 * Minimum gap between two fan-outs of radar to every located player that are triggered by location
 * pings. A sender still gets its own radar on every ping.
 */
private const val ANDROID_HOST_RADAR_LOCATION_FANOUT_MIN_MILLIS = 650L

/**
 * How long a player may stay outside the play zone before the host raises an out_of_bounds action
 * for them.
 */
private const val ANDROID_HOST_OUT_OF_BOUNDS_GRACE_MILLIS = 30_000L

private const val ANDROID_HOST_OUT_OF_BOUNDS_GRACE_SECONDS = 30L

private const val ANDROID_HOST_ZOMBIE_ENGINE_TICK_MILLIS = 1_000L

/**
 * Pause between Zombie Tag runtime ticks in the loop that startZombieTagEngineIfNeeded launches.
 */
private const val ANDROID_HOST_ZOMBIE_TAG_ENGINE_TICK_MILLIS = 1_000L

/**
 * Crates spawn inside this share of the current arena radius, and never inside less than 10 m. A
 * 100 m arena gives a 60 m spawn circle.
 */
private const val ANDROID_HOST_ZOMBIE_TAG_CRATE_SPAWN_SCALE = 0.60

/**
 * A crate whose distance to the arena edge is this or less is removed, so a shrinking arena takes
 * crates away before they fall outside it.
 */
private const val ANDROID_HOST_ZOMBIE_TAG_EDGE_DESPAWN_METERS = 5.0

/**
 * Heartbeat for remote Zombie Extraction radar per player. A send needs a due heartbeat or changed
 * state, and also the player's open stagger slot.
 */
private const val ANDROID_HOST_ZOMBIE_EXTRACTION_REMOTE_RADAR_MIN_MILLIS = 2_000L

/**
 * Width of one stagger slot. With a 2000 ms interval each player key owns one of 8 slots, and with
 * 2500 ms one of 10.
 */
private const val ANDROID_HOST_ZOMBIE_EXTRACTION_REMOTE_STAGGER_SLOT_MILLIS = 250L

/**
 * Heartbeat for remote private Zombie Extraction state per player. Changed state skips both the
 * heartbeat and the slot.
 */
private const val ANDROID_HOST_ZOMBIE_EXTRACTION_REMOTE_PLAYER_STATE_HEARTBEAT_MILLIS = 2_500L

/**
 * An active ghost closer than this to any hunter once the start delay ends is moved away. The
 * value also appears in log text.
 */
internal const val GhostHardMinSpawnDistanceFromHunterMeters = 10.0
/**
 * Number of evenly spaced bearings tried on each candidate ring, 5 degrees apart (360 / 72).
 */
private const val GhostSpawnSafetyAngleSamples = 72

/**
 * Distance away from the hunter that a ghost aims for after contact, whatever the attack outcome
 * was.
 */
private const val GHOST_ATTACK_RETREAT_DISTANCE_METERS = 14.25

/**
 * Contact radius for shy ghosts. The other ghost types use at least 4 m.
 */
private const val GHOST_PASS_THROUGH_ATTACK_IF_HUNTER_IS_CLOSE_METERS = 2.0

/**
 * A hunter counts as moving after moving this far between its last two pings, or at a reported 0.9
 * m/s or more. The same threshold picks the reason sent with an attack.
 */
private const val GHOST_MOVING_HUNTER_REPLAY_METERS = 0.75

/**
 * A shy ghost flees a moving hunter within this distance and aims 20 m (12 + 8) away from them.
 */
private const val GHOST_SHY_FLEE_DISTANCE_METERS = 12.0

/**
 * Distance a ghost aims to put between itself and a hunter charging a trap on a different ghost.
 */
private const val GHOST_TRAP_FLEE_DISTANCE_METERS = 21.0

/**
 * A normal ghost starts hunting a hunter within this range.
 */
private const val GHOST_NORMAL_NOTICE_METERS = 8.25

/**
 * An aggressive ghost starts hunting a hunter within this range, about twice the normal range.
 */
private const val GHOST_AGGRESSIVE_NOTICE_METERS = 16.2

/**
 * A trickster within this range of its nearest hunter may flicker away to 16.25 m (12.25 + 4).
 */
private const val GHOST_TRICKSTER_INSPECT_DISTANCE_METERS = 12.25

/**
 * Chance per tick that a trickster inside the inspect range flickers instead of hunting or
 * wandering.
 */
private const val GHOST_TRICKSTER_INSPECT_CHANCE = 0.35

/**
 * A trickster within this range that does not flicker hunts the hunter.
 */
private const val GHOST_NORMAL_INSPECT_DISTANCE_METERS = 8.25

/**
 * When another active ghost is closer than this, the ghost steers 14 m (8 + 6) away from it,
 * unless the ghost is lured.
 */
private const val GHOST_GHOST_COLLISION_STEP_METERS = 8.0

/**
 * Within this distance of its target the ghost picks a new random target.
 */
private const val GHOST_ARRIVAL_DISTANCE_METERS = 2.0

/**
 * Both collaborators are constructor defaults, so the view model can be built without a factory.
 * They are internal, so the extension in the engine-start file can use repo directly.
 */
class AndroidHostViewModel(
    internal val repo: AndroidHostRepository = AndroidHostRepository(),
    internal val hostSignalRClient: AndroidHostSignalRAuthorityClient = AndroidHostSignalRAuthorityClient()
) : ViewModel() {
    /**
     * Every update reads the current value, copies it and writes it back. Code that suspends reads
     * _state.value again afterwards, so it does not overwrite fields that changed while it waited.
     */
    internal val _state = MutableStateFlow(AndroidHostUiState())
    private var gameplayActionWatchJob: Job? = null
    val state: StateFlow<AndroidHostUiState> = _state.asStateFlow()
    /**
     * The Ghost Hunt loop job. It is internal and cancelled from several places, including an
     * attack that ends the game.
     */
    internal var ghostEngineJob: Job? = null
    private var joinActionWatchJob: Job? = null
    /**
     * Time of the last diagnostic log from the ghost engine, which limits those logs to one every
     * 10 s.
     */
    private var lastGhostEngineDiagnosticMillis = 0L
    /**
     * Time of the last ghost tick. A ping-driven tick is skipped within 700 ms of it unless
     * forced.
     */
    private var lastGhostEngineTickMillis = 0L
    /**
     * Time of the last ghost radar broadcast. After 2 s a broadcast is sent even when no ghost
     * changed.
     */
    private var lastGhostRadarBroadcastMillis = 0L
    /**
     * Time of the last radar fan-out triggered by a ping, compared against the 650 ms minimum.
     */
    private var lastRadarLocationFanoutMillis = 0L
    /**
     * Limits the Zombie Extraction bridge log to one line every 5 s, plus one line on the
     * finishing tick.
     */
    internal var lastZombieExtractionBridgeTickLogMillis = 0L
    private var playerWatchJob: Job? = null
    /**
     * Built by runZombieExtractionEngineLoop and rebuilt only when the round id changes. It is
     * null outside Zombie Extraction, and supply items and relocations then get a not-active
     * result.
     */
    internal var zombieEngine: AndroidHostZombieExtractionEngine? = null
    private var zombieEngineJob: Job? = null
    /**
     * Output of the latest engine tick. sendRadarForPlayer reads it for zombie positions, live
     * state and each player's alive state.
     */
    internal var zombieOutput: AndroidHostZombieTickOutput? = null
    private var zombieTagEngineJob: Job? = null
    /**
     * Live state built by the latest Zombie Tag tick. It goes out with every radar update in
     * Zombie Tag.
     */
    private var zombieTagLiveState: SignalRZombieExtractionLiveState? = null
    /**
     * Earliest time the next Zombie Tag crate may spawn. 0 means no respawn is waiting, so missing
     * crates are refilled at once.
     */
    private var zombieTagNextCrateSpawnAtMillis = 0L
    /**
     * Start of the Zombie Tag round on this host. 0 means the runtime is not initialized, and the
     * release delay and arena shrink are counted from it.
     */
    private var zombieTagStartedAtMillis = 0L
    /**
     * Zombie Extraction remote radar throttle, keyed by lower-case player id. Cleared when the
     * round or mode changes.
     */
    private val remoteRadarLastSentAtByPlayerId: MutableMap<String, Long> = mutableMapOf()
    private val remoteRadarLastImportantSignatureByPlayerId: MutableMap<String, String> = mutableMapOf()
    /**
     * Zombie Extraction private-state throttle, keyed by lower-case player id in the same way as
     * the radar maps.
     */
    private val zombieExtractionPrivateStateLastSentAtByPlayerId: MutableMap<String, Long> = mutableMapOf()
    private val zombieExtractionPrivateStateLastImportantSignatureByPlayerId: MutableMap<String, String> = mutableMapOf()
    /**
     * The round this Zombie Tag runtime belongs to: the game id, or the server id when the game id
     * is blank.
     */
    private var zombieTagRoundId = ""
    /**
     * A linked map keeps crates in spawn order, so pickup and relocation searches meet older
     * crates first.
     */
    private val zombieTagCratesById = linkedMapOf<String, AndroidHostZombieTagRuntimeCrate>()
    /**
     * Zombie Tag item each survivor carries, keyed by lower-case id. A survivor holds at most one,
     * and a bite removes it.
     */
    private val zombieTagCarriedItemByPlayerId = mutableMapOf<String, String>()
    /**
     * Expiry times for rot masks and panic shields. The runtime tick drops expired ones.
     */
    private val zombieTagRotMaskUntilByPlayerId = mutableMapOf<String, Long>()
    private val zombieTagPanicShieldUntilByPlayerId = mutableMapOf<String, Long>()
    /**
     * Per-player crate and item counts handed to the repository when a bite is processed or the
     * timer ends the game.
     */
    private val zombieTagRuntimeStatsByPlayerId = mutableMapOf<String, AndroidHostZombieTagRuntimeStats>()
    /**
     * Active decoy effects, at most one per survivor, pruned when they expire.
     */
    private val zombieTagDecoyEffectsById = linkedMapOf<String, AndroidHostZombieTagRuntimeEffect>()
    /**
     * Round id whose final Zombie Extraction state was already persisted, so a finishing round is
     * written only once.
     */
    internal var zombieFinalPersistedRoundId = ""
    /**
     * Join claim keys. A linked set keeps insertion order, so trimming with takeLast keeps the
     * newest claims.
     */
    private val processingActionIds = linkedSetOf<String>()
    /**
     * Gameplay claim keys for actions and ghost reports. They are released when processing fails,
     * so the action can be retried.
     */
    private val processingGameplayActionIds = linkedSetOf<String>()
    /**
     * Time and action id of each player's last accepted inaccessible-objective report, keyed by
     * server|game|player.
     */
    private val inaccessibleReportCooldownByGamePlayerKey = mutableMapOf<String, AndroidHostReportCooldownStamp>()
    /**
     * Only gameplay actions take this lock. Engine ticks and ping handlers touch the same maps
     * without it.
     */
    private val gameplayActionMutex = Mutex()
    /**
     * Players whose out_of_bounds action was accepted. enforcePlayZoneForLocation stops timing
     * them until a start or lobby command clears the set.
     */
    private val outOfBoundsPlayerIds = linkedSetOf<String>()
    /**
     * When each player was first seen outside the zone. An inside ping removes the entry and
     * restarts the grace time.
     */
    private val outOfBoundsStartedAtByPlayerId = mutableMapOf<String, Long>()
    /**
     * Latest ping per player id, exactly as sent. Radar, the engines and pickups read it, and only
     * fully located players take part in any of them.
     */
    private val latestLocationByPlayerId = mutableMapOf<String, SignalRLocationPingMessage>()
    /**
     * The ping before the latest one, used to measure how far a hunter moved between pings.
     */
    private val previousLocationByPlayerId = mutableMapOf<String, SignalRLocationPingMessage>()
    /**
     * The host's copy of every ghost, keyed by objective id. The ghost tick replaces it, and radar
     * broadcasts read it.
     */
    private val ghostRadarUpdatesById = mutableMapOf<String, SignalRGhostRadarUpdate>()
    /**
     * Lower-case ids of ghosts captured on this host. Any ghost found here is reported as
     * captured, whatever later data says.
     */
    internal val ghostCapturedObjectiveIds = linkedSetOf<String>()
    /**
     * Each ghost's current movement target, kept between ticks so a wandering ghost keeps one
     * heading.
     */
    private val ghostTargetById = mutableMapOf<String, AndroidHostGhostTarget>()
    /**
     * A lure pulls its ghost to the lure point until this time. The ghost tick drops lures that
     * have expired.
     */
    private val ghostLureUntilByObjectiveId = mutableMapOf<String, Long>()
    private val ghostLureTargetByObjectiveId = mutableMapOf<String, AndroidHostGhostTarget>()
    /**
     * Last attack time per ghost|player key, which enforces the attack cooldown.
     */
    private val ghostLastAttackAtByKey = mutableMapOf<String, Long>()
    /**
     * Shield expiry per player id. A shielded hunter cannot be attacked, and the ghost tick
     * ignores them.
     */
    private val ghostShieldUntilByPlayerId = mutableMapOf<String, Long>()
    /**
     * Charge expiry per ghost|player key. It tells whether a hunter is still charging a trap on a
     * given ghost.
     */
    private val ghostTrapChargeUntilByKey = mutableMapOf<String, Long>()
    /**
     * Charge expiry per lower-case player id, for any ghost. A charging hunter is neither attacked
     * nor counted as the nearest hunter.
     */
    private val ghostTrapChargeAnyUntilByPlayerId = mutableMapOf<String, Long>()
    /**
     * Trap-break plans per ghost|player key, replaced when a new break is scheduled for the same
     * key.
     */
    internal val ghostPendingTrapBreakByKey = mutableMapOf<String, AndroidHostGhostTrapBreakPlan>()
    /**
     * Until this time a hunter waits for a trap-break attack, and ordinary ghost attacks skip
     * them.
     */
    internal val ghostTrapBreakPendingAttackUntilByPlayerId = mutableMapOf<String, Long>()
    /**
     * Ghost|player keys and player ids with a ghost attack request still running. They allow one
     * attack per pair and per player at a time.
     */
    private val ghostAttackInFlightKeys = mutableSetOf<String>()
    private val ghostAttackInFlightPlayerIds = mutableSetOf<String>()
    /**
     * server|game|start-delay key of the last spawn safety pass. Clearing it lets the pass run
     * again.
     */
    private var ghostSpawnSafetyAppliedKey = ""

    /**
     * Fire and forget. Only the catalogue for the given language is fetched and stored, and no
     * loading flag is raised.
     */
    fun refreshPlatformStatusForHome(playerLanguageId: String = "") {
        viewModelScope.launch {
            try {
                val catalog = repo.fetchHostCloudCatalogue(playerLanguageId)
                _state.value = _state.value.copy(
                    cloudCatalogue = catalog
                )
            } catch (_: Exception) {
                // Catalogue refresh failures leave the current state unchanged.
            }
        }
    }

    /**
     * A blank user id resets entitlements and the tier to Free at once, without a network call.
     * Otherwise tier, modes, themes and catalogue are fetched one after another. If any call
     * throws, none of the results is applied, and only loadingTier and error change.
     */
    fun loadTier(userId: String, playerLanguageId: String = "") {
        if (userId.isBlank()) {
            _state.value = _state.value.copy(
                unlockedGameModes = emptySet(),
                unlockedThemes = emptySet(),
                cloudCatalogue = AndroidHostCloudCatalog(),
                tier = AndroidHostTier.Free
            )
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(loadingTier = true, error = null)
            try {
                val tier = repo.fetchHostTier(userId)
                val unlockedModes = repo.fetchHostUnlockedGameModes(userId)
                val unlockedThemes = repo.fetchHostUnlockedThemes(userId)
                val cloudCatalog = repo.fetchHostCloudCatalogue(playerLanguageId)
                _state.value = _state.value.copy(
                    loadingTier = false,
                    unlockedGameModes = unlockedModes,
                    unlockedThemes = unlockedThemes,
                    cloudCatalogue = cloudCatalog,
                    tier = tier,
                    message = "Android Host ${tier.displayName}: ${tier.maxPlayers} players max. ${cloudCatalog.message}".trim()
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    loadingTier = false,
                    error = e.message ?: "Could not load host tier."
                )
            }
        }
    }

    /**
     * Resets all per-session runtime, then checks the platform hosting block, the block on new
     * servers, theme ownership and mode availability, in that order. The first failing check
     * writes an error and ends. When all pass, the repository creates the session, and the
     * watchers start on it.
     */
    fun createHostSession(
        userId: String,
        displayName: String,
        avatarType: String,
        avatarPackId: String,
        avatarPackUrl: String,
        avatarIndex: Int,
        setupConfig: AndroidHostSetupConfig
    ) {
        if (userId.isBlank()) {
            _state.value = _state.value.copy(error = "Sign in before hosting a game.")
            return
        }

        viewModelScope.launch {
            // Clears everything left from a previous lobby before creating a new one: watchers,
            // claim sets, report cooldowns, out-of-bounds timers, the relay connection and the
            // local location handler.
            stopWatchers()
            processingActionIds.clear()
            processingGameplayActionIds.clear()
            inaccessibleReportCooldownByGamePlayerKey.clear()
            outOfBoundsPlayerIds.clear()
            outOfBoundsStartedAtByPlayerId.clear()
            hostSignalRClient.disconnect()
            AndroidHostLocalRadarBridge.clearRadar()
            AndroidHostLocalRadarBridge.setLocalLocationHandler("", "", null)
            // Read before any network call, so the tier is whatever loadTier last stored.
            val tier = _state.value.tier
            _state.value = _state.value.copy(
                creating = true,
                message = "Creating Android-hosted lobby...",
                error = null
            )

            try {
                // Reuse the cached catalogue when it has already been loaded
                val catalogue = _state.value.cloudCatalogue.takeIf { it.loaded } ?: repo.fetchHostCloudCatalogue()
                val platformStatus = catalogue.platformStatus
                if (platformStatus.hostingBlocked) {
                    _state.value = _state.value.copy(
                        creating = false,
                        cloudCatalogue = catalogue,
                        message = null,
                        error = platformStatus.hostingBlockReason.ifBlank { "Hosting is temporarily unavailable." }
                    )
                    return@launch
                }
                // Here the stored reason is used as given, without the fallback text that the
                // hosting block uses.
                if (platformStatus.newServerRegistrationBlocked) {
                    _state.value = _state.value.copy(
                        creating = false,
                        cloudCatalogue = catalogue,
                        message = null,
                        error = platformStatus.newServerRegistrationBlockReason
                    )
                    return@launch
                }
                // The theme check uses the themes that loadTier last stored for this host.
                if (!GameThemeEntitlements.isThemeOwned(setupConfig.cleanThemeId, _state.value.unlockedThemes)) {
                    _state.value = _state.value.copy(
                        creating = false,
                        cloudCatalogue = catalogue,
                        message = null,
                        error = "Haunted theme requires the Haunted DLC to host. Guests can still preview it when an entitled host uses it."
                    )
                    return@launch
                }
                // Availability combines the catalogue with the modes this host has unlocked. A
                // blank reason gets the default text.
                val modeAvailability = catalogue.availabilityForMode(setupConfig.cleanGameMode, _state.value.unlockedGameModes)
                if (!modeAvailability.available) {
                    _state.value = _state.value.copy(
                        creating = false,
                        cloudCatalogue = catalogue,
                        message = null,
                        error = modeAvailability.reason.ifBlank { "This game mode is not available." }
                    )
                    return@launch
                }

                val session = repo.createHostSession(
                    ownerUserId = userId,
                    hostDisplayName = displayName,
                    hostAvatarType = avatarType,
                    hostAvatarPackId = avatarPackId,
                    hostAvatarPackUrl = avatarPackUrl,
                    hostAvatarIndex = avatarIndex,
                    setupConfig = setupConfig,
                    tier = tier
                )

                _state.value = _state.value.copy(
                    creating = false,
                    session = session,
                    message = "${session.serverName} is ready. You auto-joined as player 1.",
                    error = null
                )
                // Watchers start only after state holds the new session, so collectors and relay
                // handlers that read state find it.
                startWatchers(session)
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    creating = false,
                    message = null,
                    error = e.message ?: "Could not create Android host lobby."
                )
            }
        }
    }

    /**
     * Does nothing without a session. startWatchers cancels any running watcher and engine jobs
     * before starting new ones, so calling it again does not duplicate them.
     */
    fun resumeCurrentHostSession() {
        val session = _state.value.session ?: return
        startWatchers(session)
    }

    fun prepareFreshHostSetup() {
        clearHostSession()
    }

    /**
     * Without a session, clears local state and calls back at once. With one, the repository stop
     * must succeed before local state is cleared and onStopped runs. On failure the session stays
     * and stopping returns to false.
     */
    fun stopHostSession(onStopped: (() -> Unit)? = null) {
        val session = _state.value.session ?: run {
            clearHostSession()
            onStopped?.invoke()
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(stopping = true, error = null)
            try {
                repo.stopHostSession(session)
                clearHostSession()
                onStopped?.invoke()
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    stopping = false,
                    error = e.message ?: "Could not stop Android host lobby."
                )
            }
        }
    }

    fun startAndroidHostedGame(onStarted: ((AndroidHostSession, AndroidHostLobbyPlayer) -> Unit)? = null) {
        val session = _state.value.session
        if (session == null || !session.isActive) {
            _state.value = _state.value.copy(error = "Create an Android host lobby before starting.")
            return
        }
        // Stops a second start while one is running. The flag is raised only by the state write
        // after the catalogue checks.
        if (_state.value.starting) return

        // Mode names are matched without case. Any other mode is labelled Team Elimination.
        val modeLabel = when {
            session.gameMode.equals("capture_the_flag", ignoreCase = true) -> "Capture the Flag"
            session.gameMode.equals("ghost_hunt", ignoreCase = true) -> "Ghost Hunt"
            session.gameMode.equals("zombie_extraction", ignoreCase = true) -> "Zombie Extraction"
            session.gameMode.equals("zombie_tag", ignoreCase = true) -> "Zombie Tag"
            else -> "Team Elimination"
        }

        viewModelScope.launch {
            try {
                // The catalogue is reused when loaded, so a block set after loading shows up only
                // when the catalogue is fetched again.
                val freshCatalog = _state.value.cloudCatalogue.takeIf { it.loaded } ?: repo.fetchHostCloudCatalogue()
                val platformStatus = freshCatalog.platformStatus

                if (platformStatus.hostingBlocked) {
                    _state.value = _state.value.copy(
                        cloudCatalogue = freshCatalog,
                        starting = false,
                        message = null,
                        error = platformStatus.hostingBlockReason.ifBlank { "Hosting is temporarily unavailable." },
                    )
                    return@launch
                }

                val availability = freshCatalog.availabilityForMode(
                    session.gameMode,
                    _state.value.unlockedGameModes,
                )

                if (!availability.available) {
                    _state.value = _state.value.copy(
                        cloudCatalogue = freshCatalog,
                        starting = false,
                        message = null,
                        error = availability.reason.ifBlank { "This game mode is not available." },
                    )
                    return@launch
                }

                _state.value = _state.value.copy(
                    cloudCatalogue = freshCatalog,
                    starting = true,
                    message = "Starting Android-hosted $modeLabel...",
                    error = null,
                )

                // Ghost Hunt and Zombie Extraction pass each player's latest position to the
                // repository's start call as a latitude and longitude pair keyed by player id.
                // Other modes pass an empty map.
                val ghostPositions = if (
                    session.gameMode.equals("ghost_hunt", ignoreCase = true) ||
                    session.gameMode.equals("zombie_extraction", ignoreCase = true)
                ) {
                    latestLocationByPlayerId.mapValues { (_, ping) -> ping.latitude to ping.longitude }
                } else {
                    emptyMap()
                }

                // Ghost runtime is cleared before the start call. Locations stay, since
                // ghostPositions already holds them and the spawn safety pass needs them after the
                // start. The bridge entry for this session is cleared.
                if (session.gameMode.equals("ghost_hunt", ignoreCase = true)) {
                    clearGhostHuntRuntime(
                        session = session,
                        clearLocations = false,
                        clearBridge = true,
                    )
                }

                val lobbyPlayers = _state.value.players
                val startedSession = repo.startAndroidHostedGame(
                    session,
                    lobbyPlayers,
                    ghostPositions,
                )

                _state.value = _state.value.copy(
                    starting = false,
                    androidEngineActive = true,
                    session = startedSession,
                    message = "Android-hosted $modeLabel is active.",
                    error = null,
                )

                // Out-of-bounds timers restart with the new game.
                outOfBoundsPlayerIds.clear()
                outOfBoundsStartedAtByPlayerId.clear()
                // The relay connects before the watchers restart. Its handlers resolve the session
                // from state, which already holds startedSession.
                connectHostSignalRNow(startedSession)
                // stopWatchers also drops pending trap breaks, the spawn safety key and the Zombie
                // Tag runtime, and startWatchers then starts the engines for the new status.
                stopWatchers()
                startWatchers(startedSession)

                // Every known player gets the opening shield, and the ghost cache is refilled from
                // the repository before the first ghost tick moves anything.
                if (startedSession.gameMode.equals("ghost_hunt", ignoreCase = true)) {
                    applyGhostHuntOpeningLocalSafety(startedSession)
                    refreshGhostRadarCache(startedSession)
                }

                // startWatchers already launched these loops, so here each call returns early when
                // its loop is running.
                startGhostHuntEngineIfNeeded(startedSession)
                startZombieExtractionEngineIfNeeded(startedSession)
                startZombieTagEngineIfNeeded(startedSession)

                // Ghost Hunt, Zombie Extraction and Zombie Tag have no fixed teams.
                val useTeams = !(
                    startedSession.gameMode.equals("ghost_hunt", ignoreCase = true) ||
                        startedSession.gameMode.equals("zombie_extraction", ignoreCase = true)
                    ) && !startedSession.gameMode.equals("zombie_tag", ignoreCase = true)

                val hostPlayer = _state.value.players.firstOrNull { player ->
                    player.playerId.equals(startedSession.ownerUserId, ignoreCase = true)
                } ?: AndroidHostLobbyPlayer(
                    playerId = startedSession.ownerUserId,
                    displayName = startedSession.hostDisplayName.ifBlank { "Android Host" },
                    teamId = if (useTeams) "red" else "",
                    teamName = if (useTeams) startedSession.redTeamName.ifBlank { "Red Team" } else "",
                    teamColorHex = if (useTeams) startedSession.redTeamColorHex.ifBlank { "#FF4B4B" } else "",
                )

                // Runs only after a successful start, with the started session and the host's
                // player.
                onStarted?.invoke(startedSession, hostPlayer)
            } catch (error: Exception) {
                _state.value = _state.value.copy(
                    starting = false,
                    message = null,
                    error = error.message ?: "Could not start Android-hosted game.",
                )
            }
        }
    }

    /**
     * Kept as another entry point with the same behaviour as startAndroidHostedGame.
     */
    fun startTeamEliminationGame(onStarted: ((AndroidHostSession, AndroidHostLobbyPlayer) -> Unit)? = null) {
        startAndroidHostedGame(onStarted)
    }

    /**
     * Tears down every mode's runtime synchronously, and only the relay disconnect is launched.
     * clearGhostHuntRuntime reads the session before state is wiped, so the bridge entry for that
     * session is cleared too.
     */
    fun clearHostSession() {
        stopWatchers()
        processingActionIds.clear()
        processingGameplayActionIds.clear()
        inaccessibleReportCooldownByGamePlayerKey.clear()
        outOfBoundsPlayerIds.clear()
        outOfBoundsStartedAtByPlayerId.clear()
        clearGhostHuntRuntime(_state.value.session, clearLocations = true, clearBridge = true)
        AndroidHostLocalRadarBridge.setLocalLocationHandler("", "", null)
        zombieEngineJob?.cancel()
        zombieEngineJob = null
        zombieEngine = null
        zombieOutput = null
        lastZombieExtractionBridgeTickLogMillis = 0L
        clearRemoteBroadcastThrottleState()
        zombieFinalPersistedRoundId = ""

        // disconnect suspends, so it runs in a coroutine, and the state below is cleared without
        // waiting for it.
        viewModelScope.launch {
            hostSignalRClient.disconnect()
        }

        _state.value = _state.value.copy(
            creating = false,
            starting = false,
            stopping = false,
            processingJoins = false,
            androidEngineActive = false,
            session = null,
            players = emptyList(),
            message = null,
            error = null,
        )
    }

    /**
     * Cancels the ghost loop and forgets every ghost cache, timer and reservation. Locations stay
     * unless asked for, because other modes and the start call still use them.
     */
    private fun clearGhostHuntRuntime(
        session: AndroidHostSession? = null,
        clearLocations: Boolean = false,
        clearBridge: Boolean = false
    ) {
        ghostEngineJob?.cancel()
        ghostEngineJob = null
        ghostRadarUpdatesById.clear()
        ghostCapturedObjectiveIds.clear()
        ghostTargetById.clear()
        ghostLastAttackAtByKey.clear()
        ghostShieldUntilByPlayerId.clear()
        ghostTrapChargeUntilByKey.clear()
        ghostTrapChargeAnyUntilByPlayerId.clear()
        ghostPendingTrapBreakByKey.clear()
        ghostTrapBreakPendingAttackUntilByPlayerId.clear()
        ghostAttackInFlightKeys.clear()
        ghostAttackInFlightPlayerIds.clear()
        ghostSpawnSafetyAppliedKey = ""
        lastGhostEngineTickMillis = 0L
        lastGhostRadarBroadcastMillis = 0L
        lastGhostEngineDiagnosticMillis = 0L
        // Location history is shared by every mode, so only a full teardown clears it.
        if (clearLocations) {
            latestLocationByPlayerId.clear()
            previousLocationByPlayerId.clear()
        }
        // The bridge is cleared only for a session with both a server id and a game id.
        if (clearBridge && session != null && session.serverId.isNotBlank() && session.gameId.isNotBlank()) {
            AndroidHostLocalRadarBridge.clearRadar(session.serverId, session.gameId)
        }
        AndroidFirestoreUsageLogger.info(
            "android_host_ghost_hunt_runtime_cleared",
            "serverId=${session?.serverId.orEmpty()} gameId=${session?.gameId.orEmpty()} clearLocations=$clearLocations clearBridge=$clearBridge"
        )
    }

    private fun startWatchers(session: AndroidHostSession) {
        // Cancelling first leaves one collector of each kind. It also stops all three engine
        // loops, which the calls at the end start again according to the session's mode and
        // status.
        cancelWatcherJobs()

        // The roster and the pending join and gameplay actions come from the repository's
        // listeners; LobbyPlayersCollector and PendingActionsCollector apply each emission.
        playerWatchJob = viewModelScope.launch {
            repo.watchLobbyPlayers(session).collect(LobbyPlayersCollector(this@AndroidHostViewModel, session))
        }
        joinActionWatchJob = viewModelScope.launch {
            repo.watchPendingHostActions(session).collect(PendingActionsCollector(this@AndroidHostViewModel, session))
        }

        // Each of these stops its engine when the mode does not match and starts it only for an
        // Active session.
        startGhostHuntEngineIfNeeded(session)
        startZombieExtractionEngineIfNeeded(session)
        startZombieTagEngineIfNeeded(session)
    }

    /**
     * Used from inside the gameplay mutex. The connection runs in its own coroutine, and the
     * caller does not wait for it.
     */
    private fun connectHostSignalR(session: AndroidHostSession) {
        viewModelScope.launch { connectHostSignalRNow(session) }
    }

    private suspend fun connectHostSignalRNow(session: AndroidHostSession): Boolean {
        // The local handler is registered before the relay connects, so local pings reach
        // handleSignalRLocationPing even if connect returns false. The handlers read the session
        // in state when a message arrives, so a pause or the end of the game reaches them.
        AndroidHostLocalRadarBridge.setLocalLocationHandler(session.serverId, session.gameId) { ping ->
            _state.value.session?.let { current -> handleSignalRLocationPing(current, ping) }
        }
        // The callbacks read the session from state, so relay messages that arrive after
        // clearHostSession find no session and are dropped.
        val connected = hostSignalRClient.connect(
            session = session,
            relayUrl = repo.defaultSignalRRelayUrl(),
            onLocationPing = { ping -> _state.value.session?.let { current -> handleSignalRLocationPing(current, ping) } },
            onActionSubmitted = { action -> _state.value.session?.let { current -> handleSignalRActionSubmitted(current, action) } }
        )
        // Players who connected before the relay came up receive the sync countdown now.
        if (connected) {
            broadcastGhostHuntSyncStateNoticeIfActive(session)
        }
        // The message replaces whatever state held before, including the text
        // startAndroidHostedGame wrote just before this.
        _state.value = _state.value.copy(
            signalRConnected = connected,
            message = if (connected) {
                "Android Host relay connected. GPS/radar/action wakeups are live through SignalR."
            } else {
                "Game started, but Android Host could not connect to the SignalR relay."
            }
        )
        return connected
    }

    /**
     * Tells one player how long the Ghost Hunt start delay still runs. The action id holds the
     * ready time and the player id, so every notice for the same delay and player carries the same
     * id.
     */
    private fun sendGhostHuntSyncStateNoticeIfActive(
        session: AndroidHostSession,
        playerId: String
    ) {
        if (!session.gameMode.equals("ghost_hunt", ignoreCase = true) || playerId.isBlank()) return
        val readyAtMillis = ghostHuntStartDelayEndsAtMillis(session)
        // Remaining start delay, rounded up to whole seconds.
        val remainingSeconds = ((readyAtMillis - System.currentTimeMillis() + 999L) / 1_000L).coerceAtLeast(0L)
        // With 1500 ms left the notice says 2 s, with 1 ms left it says 1 s, and at or after the
        // deadline nothing is sent.
        if (remainingSeconds <= 0L) return
        viewModelScope.launch {
            hostSignalRClient.sendActionResultNotice(
                session = session,
                actionId = "ghost_hunt_sync_until_${readyAtMillis}_$playerId",
                actionType = "gameplay_sync_state",
                playerId = playerId,
                accepted = true,
                message = "Round syncing. Traps unlock in ${remainingSeconds}s.",
                errorCode = ""
            )
        }
    }

    /**
     * Sends the countdown to every roster player and the owner, compared without case so nobody
     * gets two, and only while the delay has not ended.
     */
    private fun broadcastGhostHuntSyncStateNoticeIfActive(session: AndroidHostSession) {
        if (!session.gameMode.equals("ghost_hunt", ignoreCase = true)) return
        if (ghostHuntStartDelayEndsAtMillis(session) <= System.currentTimeMillis()) return
        (_state.value.players.map { it.playerId } + session.ownerUserId)
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase(Locale.US) }
            .forEach { playerId ->
                sendGhostHuntSyncStateNoticeIfActive(session, playerId)
            }
    }

    private fun handleSignalRLocationPing(
        session: AndroidHostSession,
        message: SignalRLocationPingMessage
    ) {
        val scopedForCurrentSession =
            message.serverId.equals(session.serverId, ignoreCase = true) &&
                message.gameId.equals(session.gameId, ignoreCase = true)
        // Pings for another server or game, or with no player id, are ignored.
        if (!scopedForCurrentSession || message.playerId.isBlank()) return
        // The ping being replaced is kept as the previous one, so the ghost tick can tell how far
        // this hunter moved between its last two pings.
        latestLocationByPlayerId[message.playerId]?.let { previous ->
            previousLocationByPlayerId[message.playerId] = previous
        }
        latestLocationByPlayerId[message.playerId] = message
        // The sender gets its countdown and its own radar on every ping, whatever the fan-out
        // throttle says.
        sendGhostHuntSyncStateNoticeIfActive(session, message.playerId)
        sendRadarForPlayer(session, message.playerId, null)
        val nowTickMillis = System.currentTimeMillis()
        // Fan radar updates out to all located players at most once every 650 ms.
        if (nowTickMillis - lastRadarLocationFanoutMillis >= ANDROID_HOST_RADAR_LOCATION_FANOUT_MIN_MILLIS) {
            lastRadarLocationFanoutMillis = nowTickMillis
            broadcastRadarToLocatedPlayers(session)
        }
        // Zone checks wait for the start delay to end.
        if (ghostHuntStartDelayEndsAtMillis(session) <= nowTickMillis) {
            enforcePlayZoneForLocation(session, message)
        }
        // Each ping also launches the tick of the session's mode, on top of the timed loops. The
        // ghost tick is not forced, so it is skipped within 700 ms of the last one.
        if (session.gameMode.equals("ghost_hunt", ignoreCase = true)) {
            viewModelScope.launch {
                tickGhostHuntEngineSafely(session = session, force = false)
            }
        }
        if (session.gameMode.equals("zombie_extraction", ignoreCase = true)) {
            viewModelScope.launch {
                tickZombieExtractionEngineSafely(session = session)
            }
        }
        if (session.gameMode.equals("zombie_tag", ignoreCase = true)) {
            viewModelScope.launch {
                // The time limit is checked before the tick, so an expired round is marked
                // Finished and the tick then returns early.
                finishZombieTagIfExpiredSafely(session = session)
                tickZombieTagEngineSafely(session = session)
            }
        }
    }

    /**
     * Asks the repository whether the Zombie Tag time limit has ended, handing it each player's
     * crate and item counts. Null or not finished leaves everything as it is. A finished game
     * clears the engine flag and marks the session Finished, and later ticks return at once
     * because the status is no longer Active.
     */
    private suspend fun finishZombieTagIfExpiredSafely(session: AndroidHostSession) {
        try {
            val result = repo.finishZombieTagIfExpired(
                session = session,
                runtimeStatsByPlayerId = zombieTagRuntimeStatsSnapshot(),
            ) ?: return
            if (!result.gameFinished) return
            _state.value = _state.value.copy(
                androidEngineActive = false,
                session = _state.value.session?.copy(status = "Finished"),
                message = result.message,
            )
        } catch (error: Exception) {
            AndroidFirestoreUsageLogger.info(
                "android_host_zombie_tag_timer_finish_failed",
                "serverId=${session.serverId} gameId=${session.gameId} error=${error.message.orEmpty()}",
            )
        }
    }

    /**
     * The relay carries only ids and a type, so the full action is fetched before it is processed.
     * The trap wakeup hint is recorded first, so ghosts stop treating a charging hunter as a
     * target without waiting for the fetch.
     */
    private fun handleSignalRActionSubmitted(
        session: AndroidHostSession,
        message: SignalRActionSubmittedMessage
    ) {
        val scopedForCurrentSession =
            message.serverId.equals(session.serverId, ignoreCase = true) &&
                message.gameId.equals(session.gameId, ignoreCase = true)
        if (!scopedForCurrentSession || message.actionId.isBlank()) return
        rememberGhostTrapWakeupHint(message)
        viewModelScope.launch {
            try {
                // An action the repository cannot find is dropped quietly.
                val action = repo.fetchGameplayAction(session, message.actionId) ?: return@launch
                // Reports go through their own cooldown path. Everything else goes through the
                // claimed and locked gameplay path.
                if (action.type.equals("report_inaccessible_objective", ignoreCase = true)) {
                    handleInaccessibleObjectiveReportAction(session, action)
                } else {
                    processGameplayActionOnce(session, action)
                }
            } catch (error: Exception) {
                AndroidFirestoreUsageLogger.info(
                    "android_host_signalr_action_fetch_failed",
                    "serverId=${session.serverId} gameId=${session.gameId} actionId=${message.actionId} error=${error.message.orEmpty()}"
                )
            }
        }
    }

    fun processJoinActionOnce(session: AndroidHostSession, action: AndroidHostJoinAction) {
        if (action.actionId.isBlank()) return
        // Claim key so the same join request is only processed once; the set is trimmed to the newest 100 entries.
        val claimKey = listOf(session.serverId, session.gameId, action.actionId, action.joinRequestId)
            .joinToString("|")
        // add gives false for a key already claimed, so a second emission or wakeup for the same
        // join ends here.
        if (!processingActionIds.add(claimKey)) return
        // Trimming starts only past 300 entries. takeLast(100) keeps the newest claims, so a very
        // old key could be processed again if it ever came back.
        if (processingActionIds.size > 300) {
            val kept = processingActionIds.toList().takeLast(100)
            processingActionIds.clear()
            processingActionIds.addAll(kept)
        }

        viewModelScope.launch {
            _state.value = _state.value.copy(
                processingJoins = true
            )
            try {
                // The repository decides acceptance. A rejected or skipped join is only logged,
                // and the current message stays.
                val accepted = repo.processJoinAction(session, action)
                AndroidFirestoreUsageLogger.info(
                    if (accepted) "android_host_join_processed" else "android_host_join_rejected_or_skipped",
                    "serverId=${session.serverId} gameId=${session.gameId} actionId=${action.actionId} playerId=${action.playerId}"
                )
                _state.value = _state.value.copy(
                    processingJoins = false,
                    message = if (accepted) {
                        "Accepted ${action.displayName.ifBlank { "player" }}."
                    } else {
                        _state.value.message
                    }
                )
            } catch (error: Exception) {
                AndroidFirestoreUsageLogger.info(
                    "android_host_join_process_failed",
                    "serverId=${session.serverId} gameId=${session.gameId} actionId=${action.actionId} error=${error.message.orEmpty()}"
                )
                // A failure releases the claim, so the next emission of the same join is processed
                // again.
                processingActionIds.remove(claimKey)
                _state.value = _state.value.copy(
                    processingJoins = false,
                    error = error.message ?: "Could not process join request."
                )
            }
        }
    }

    /**
     * Ghost Hunt reports are settled without the host's review. The ghost is retargeted, the
     * report is resolved with that outcome, and the reporter is told. The claim key carries a
     * ghost-report tag, so it cannot clash with a gameplay key for the same action.
     */
    private fun processGhostHuntInaccessibleGhostReportOnce(
        session: AndroidHostSession,
        action: AndroidHostGameplayAction
    ) {
        val processingKey = listOf<String>(
            session.serverId,
            session.gameId,
            "ghost_inaccessible_report",
            action.actionId
        ).joinToString("|")
        if (!processingGameplayActionIds.add(processingKey)) return
        // Keep only the 100 most recent keys once the set grows past 300.
        if (processingGameplayActionIds.size > 300) {
            val keep = processingGameplayActionIds.toList().takeLast(100)
            processingGameplayActionIds.clear()
            processingGameplayActionIds.addAll(keep)
        }
        viewModelScope.launch {
            try {
                // The relocation runs before the repository call, so the stored result shows
                // whether the ghost actually moved.
                val relocation = retargetInaccessibleGhost(session, action, System.currentTimeMillis())
                val reportResult = repo.resolveInaccessibleObjectiveReport(session, action, relocation.relocated, relocation)
                hostSignalRClient.sendActionResultNotice(session, reportResult.actionId, reportResult.actionType, reportResult.playerId.ifBlank { action.playerId }, reportResult.accepted, reportResult.message, reportResult.errorCode)
                // Only a moved ghost needs new radar for every located player.
                if (relocation.relocated) broadcastRadarToLocatedPlayers(session)
                // Drops the report from the pending list in case it was queued there, and shows
                // the relocation message.
                val existing = _state.value.pendingInaccessibleObjectiveIssues.filterNot { it.actionId == action.actionId }
                _state.value = _state.value.copy(pendingInaccessibleObjectiveIssues = existing, message = relocation.message, error = null)
            } catch (exception: Exception) {
                // Allow the same report to be retried after a failure.
                processingGameplayActionIds.remove(processingKey)
                AndroidFirestoreUsageLogger.info("android_host_ghost_inaccessible_report_failed", "serverId=${session.serverId} gameId=${session.gameId} actionId=${action.actionId} ghostId=${action.targetObjectiveId} error=${exception.message.orEmpty()}")
                _state.value = _state.value.copy(error = exception.message ?: "Could not reroute ghost report.")
            }
        }
    }

    fun handleInaccessibleObjectiveReportAction(
        session: AndroidHostSession,
        action: AndroidHostGameplayAction
    ) {
        // Cooldown comes first, so a rejected repeat neither moves a ghost nor enters the host's
        // queue.
        val cooldownDecision = claimInaccessibleReportCooldown(session, action, System.currentTimeMillis())
        if (!cooldownDecision.allowed) {
            rejectInaccessibleObjectiveReportForCooldown(session, action, cooldownDecision)
            return
        }
        // Ghost Hunt reports are settled at once. Other modes wait for the host to accept or
        // decline them.
        if (session.gameMode.equals("ghost_hunt", ignoreCase = true)) {
            processGhostHuntInaccessibleGhostReportOnce(session, action)
        } else {
            rememberInaccessibleObjectiveIssue(action)
        }
    }

    /**
     * Allows one accepted report per server, game and player per cooldown. A repeat of the
     * accepted action id passes without renewing the stamp. For example, with a 5 minute cooldown
     * and a report at t, a new report at t + 120000 has 180000 ms left and is rejected. A blank
     * player or action id passes without a stamp.
     */
    private fun claimInaccessibleReportCooldown(
        session: AndroidHostSession,
        action: AndroidHostGameplayAction,
        nowMillis: Long
    ): AndroidHostReportCooldownDecision {
        val playerId = action.playerId.ifBlank { action.sourcePlayerId }.trim()
        // No key can be built, so the report passes with the default values of the decision.
        if (playerId.isBlank() || action.actionId.isBlank()) return AndroidHostReportCooldownDecision(true, playerId = playerId)
        // The cooldown length depends on the game's duration in minutes.
        val cooldownMillis = inaccessibleObjectiveReportCooldownMillis(session.gameDurationMinutes.toLong())
        val key = listOf(session.serverId, session.gameId, playerId).joinToString("|")
        val existing = inaccessibleReportCooldownByGamePlayerKey[key]
        if (existing != null) {
            // A repeat delivery of the same action is not a new report.
            if (existing.actionId == action.actionId) return AndroidHostReportCooldownDecision(true, cooldownMillis = cooldownMillis, playerId = playerId)
            val remaining = cooldownMillis - (nowMillis - existing.reportedAtMillis)
            if (remaining > 0L) return AndroidHostReportCooldownDecision(false, remaining, cooldownMillis, playerId)
        }
        // Only allowed reports stamp the time, so rejected ones do not push the cooldown further
        // out.
        inaccessibleReportCooldownByGamePlayerKey[key] = AndroidHostReportCooldownStamp(action.actionId, nowMillis)
        // Keep only the 100 most recent stamps once the map grows past 300.
        if (inaccessibleReportCooldownByGamePlayerKey.size > 300) {
            // Sorted by report time, so the oldest stamps go. A player whose stamp was trimmed can
            // report again at once.
            val keep = inaccessibleReportCooldownByGamePlayerKey.entries
                .sortedBy { it.value.reportedAtMillis }
                .takeLast(100)
                .associate { it.key to it.value }
            inaccessibleReportCooldownByGamePlayerKey.clear()
            inaccessibleReportCooldownByGamePlayerKey.putAll(keep)
        }
        return AndroidHostReportCooldownDecision(true, cooldownMillis = cooldownMillis, playerId = playerId)
    }

    private fun rejectInaccessibleObjectiveReportForCooldown(
        session: AndroidHostSession,
        action: AndroidHostGameplayAction,
        decision: AndroidHostReportCooldownDecision
    ) {
        // The player id falls back from the decision to the action's player and then to its source
        // player.
        val playerId = decision.playerId.ifBlank { action.playerId.ifBlank { action.sourcePlayerId } }
        val remainingText = inaccessibleObjectiveReportCooldownRemainingText(decision.remainingMillis)
        // Rounds up to whole minutes for the log, with at least 1: 90000 ms gives 2 and 0 gives 1.
        val cooldownMinutes = ((decision.cooldownMillis + 59_999L) / 60_000L).coerceAtLeast(1L)
        val message = "Report cooldown active. Try again in $remainingText."
        viewModelScope.launch {
            try {
                // A rejection still goes through the repository, so the stored action is resolved
                // with the cooldown reason and the player gets a notice.
                val rejectedResult = repo.resolveInaccessibleObjectiveReport(
                    session = session,
                    action = action,
                    relocated = false,
                    message = message,
                    reason = "inaccessible_report_cooldown"
                )
                // The rejection notice is sent with accepted false, whatever the repository
                // returned.
                hostSignalRClient.sendActionResultNotice(session, rejectedResult.actionId, rejectedResult.actionType, rejectedResult.playerId.ifBlank { playerId }, false, rejectedResult.message, rejectedResult.errorCode)
                val existing = _state.value.pendingInaccessibleObjectiveIssues.filterNot { it.actionId == action.actionId }
                _state.value = _state.value.copy(
                    pendingInaccessibleObjectiveIssues = existing,
                    message = "Report cooldown blocked a repeat report from ${playerId.ifBlank { "player" }}.",
                    error = null
                )
                AndroidFirestoreUsageLogger.info(
                    "android_host_inaccessible_report_cooldown_rejected",
                    "serverId=${session.serverId} gameId=${session.gameId} playerId=$playerId actionId=${action.actionId} cooldownMinutes=$cooldownMinutes remainingMillis=${decision.remainingMillis}"
                )
            } catch (exception: Exception) {
                AndroidFirestoreUsageLogger.info("android_host_inaccessible_report_cooldown_reject_failed", "serverId=${session.serverId} gameId=${session.gameId} playerId=$playerId actionId=${action.actionId} error=${exception.message.orEmpty()}")
            }
        }
    }

    /**
     * Queues a report for the host's review. An entry with the same action id is replaced, and the
     * list is kept sorted by creation time.
     */
    private fun rememberInaccessibleObjectiveIssue(action: AndroidHostGameplayAction) {
        if (action.actionId.isBlank()) {
            return
        }
        val playerId = action.playerId.ifBlank { action.sourcePlayerId }
        val player = _state.value.players.firstOrNull { it.playerId.equals(playerId, ignoreCase = true) }
        // The name is the roster name, then the player id, then "Player" when the id is blank.
        val playerName = player?.displayName?.ifBlank { playerId } ?: playerId.ifBlank { "Player" }
        val issue = AndroidHostInaccessibleObjectiveIssue(
            action.actionId,
            playerId,
            playerName,
            action.targetObjectiveId,
            action.targetObjectiveType,
            action.targetObjectiveLabel,
            action.reportReason,
            action.createdAtMillis
        )
        // Replace any earlier entry for the same action and keep only the 12 most recent reports.
        val pending = (_state.value.pendingInaccessibleObjectiveIssues.filter { it.actionId != issue.actionId } + issue)
            .sortedBy { it.createdAtMillis }
            .takeLast(12)
        _state.value = _state.value.copy(
            pendingInaccessibleObjectiveIssues = pending,
            message = "Objective issue reported by ${playerName.ifBlank { "player" }}."
        )
        AndroidFirestoreUsageLogger.info(
            "android_host_inaccessible_objective_issue_pending",
            "actionId=${action.actionId} playerId=$playerId objectiveId=${action.targetObjectiveId} type=${action.targetObjectiveType}"
        )
    }

    /**
     * The lobby's start of QR hosting: watches the current session again.
     */
    fun startHostSession() = resumeCurrentHostSession()

    /**
     * The lobby's and the issue overlay's answers to an objective report: the action accepts it,
     * the config change and the dismissal decline it.
     */
    fun onHostLobbyAction(actionId: String) = acceptInaccessibleObjectiveIssue(actionId)

    /**
     * A config change declines the pending report with this id.
     */
    fun onHostConfigChanged(actionId: String) = declineInaccessibleObjectiveIssue(actionId)

    fun onIssueAction(actionId: String) = acceptInaccessibleObjectiveIssue(actionId)

    fun onIssueDismissed(actionId: String) = declineInaccessibleObjectiveIssue(actionId)

    fun acceptInaccessibleObjectiveIssue(actionId: String) {
        resolveInaccessibleObjectiveIssue(actionId, true)
    }

    fun declineInaccessibleObjectiveIssue(actionId: String) {
        resolveInaccessibleObjectiveIssue(actionId, false)
    }

    /**
     * Settles a queued report with the host's decision. The action is fetched again, and a missing
     * or different action is removed from the list with an error. On acceptance, zombie modes try
     * to move the objective first. The repository stores the outcome, the reporter is told, and
     * the engine is ticked so the new position goes out.
     */
    private fun resolveInaccessibleObjectiveIssue(actionId: String, accepted: Boolean) {
        val session = _state.value.session ?: return
        // A blank id after trimming does nothing.
        val cleanActionId = actionId.trim()
        if (cleanActionId.isBlank()) {
            return
        }
        viewModelScope.launch {
            try {
                val action = repo.fetchGameplayAction(session, cleanActionId)
                if (action == null || !action.type.equals("report_inaccessible_objective", ignoreCase = true)) {
                    _state.value = _state.value.copy(
                        pendingInaccessibleObjectiveIssues = _state.value.pendingInaccessibleObjectiveIssues
                            .filter { it.actionId != cleanActionId },
                        error = "That objective report is no longer pending."
                    )
                    return@launch
                }
                val isZombieExtraction = session.gameMode.equals("zombie_extraction", ignoreCase = true)
                val isZombieTag = session.gameMode.equals("zombie_tag", ignoreCase = true)
                // Only an acceptance in a zombie mode tries a move. Other modes and declines carry
                // no relocation.
                val relocation: AndroidHostZombieObjectiveRelocationResult? = if (accepted && isZombieExtraction) {
                    // Without an engine the result is a failure with its own error code, so the
                    // report is not approved.
                    zombieEngine?.relocateInaccessibleObjective(action, System.currentTimeMillis())
                        ?: AndroidHostZombieObjectiveRelocationResult(
                            false,
                            "Could not move the reported objective: Zombie Extraction live state is not ready.",
                            "zombie_extraction_engine_unavailable",
                            action.targetObjectiveId,
                            action.targetObjectiveType,
                            action.targetObjectiveLabel
                        )
                } else if (accepted && isZombieTag) {
                    relocateInaccessibleZombieTagCrate(session, action, System.currentTimeMillis())
                } else {
                    null
                }
                // In zombie modes an accepted report only counts once the objective was actually moved.
                val approved = accepted && (!(isZombieExtraction || isZombieTag) || relocation?.relocated == true)
                val result = repo.resolveInaccessibleObjectiveReport(session, action, approved, relocation)
                hostSignalRClient.sendActionResultNotice(
                    session,
                    result.actionId,
                    result.actionType,
                    result.playerId.ifBlank { action.playerId },
                    result.accepted,
                    result.message,
                    result.errorCode
                )
                // An immediate tick puts the moved objective into live state and radar without
                // waiting for the loop.
                if (relocation != null && relocation.relocated) {
                    if (isZombieExtraction) {
                        tickZombieExtractionEngineSafely(session)
                    } else if (isZombieTag) {
                        tickZombieTagEngineSafely(session)
                    }
                }
                // The relocation's own text comes first, then the failure fallbacks for each
                // zombie mode, then plain accept or decline text.
                val message = when {
                    relocation != null && relocation.relocated -> relocation.message
                    accepted && isZombieExtraction -> relocation?.message ?: "Could not move the reported objective."
                    accepted && isZombieTag -> relocation?.message ?: "Could not move the reported crate."
                    accepted -> "Accepted inaccessible objective report."
                    else -> "Declined inaccessible objective report."
                }
                _state.value = _state.value.copy(
                    pendingInaccessibleObjectiveIssues = _state.value.pendingInaccessibleObjectiveIssues
                        .filter { it.actionId != cleanActionId },
                    message = message
                )
            } catch (e: Exception) {
                AndroidFirestoreUsageLogger.info(
                    "android_host_inaccessible_objective_issue_resolve_failed",
                    "actionId=$cleanActionId accepted=$accepted error=${e.message ?: ""}"
                )
                _state.value = _state.value.copy(
                    error = e.message ?: "Could not resolve objective report."
                )
            }
        }
    }

    /**
     * Processes a single gameplay action once: routes it to the matching handler,
     * applies the resulting UI and runtime changes, and sends the notices that follow.
     */
    fun processGameplayActionOnce(
        session: AndroidHostSession,
        action: AndroidHostGameplayAction
    ) {
        if (action.actionId.isBlank()) return

        // Reports skip the claim key here, since their cooldown path handles repeats.
        if (action.type.equals("report_inaccessible_objective", ignoreCase = true)) {
            handleInaccessibleObjectiveReportAction(
                session = session,
                action = action
            )
            return
        }

        // The key includes the type, so one id under two types is processed twice.
        val actionKey = listOf(
            session.serverId,
            session.gameId,
            action.type,
            action.actionId
        ).joinToString("|")

        // A key already claimed means this action is already being processed or is done.
        if (!processingGameplayActionIds.add(actionKey)) return

        // Same trimming as the join claims: past 300 keys, only the newest 100 stay.
        if (processingGameplayActionIds.size > 300) {
            val keep = processingGameplayActionIds.toList().takeLast(100)
            processingGameplayActionIds.clear()
            processingGameplayActionIds.addAll(keep)
        }

        viewModelScope.launch {
            _state.value = _state.value.copy(
                processingGameplayActions = true
            )

            try {
                // Actions run one at a time here, so trap hints, lure targets and the session copy
                // are not changed by a second action across the suspending repository calls.
                gameplayActionMutex.withLock {
                    // Recorded before processing, so a trap begin protects the hunter from ghost
                    // attacks while its own request is running.
                    rememberGhostTrapChargeHint(action)

                    // Three type names count as leaving.
                    val isLeaveAction = action.type.equals("leave_game", ignoreCase = true) ||
                        action.type.equals("leave", ignoreCase = true) ||
                        action.type.equals("player_left", ignoreCase = true)

                    // The first matching case wins. Leave and out-of-bounds actions in modes not
                    // named fall to the Team Elimination handlers, and any type not matched ends
                    // at processTeamEliminationTagAction.
                    val result = when {
                        action.type.equals("host_control", ignoreCase = true) ->
                            repo.processHostControlAction(session, action)

                        isLeaveAction && session.gameMode.equals("capture_the_flag", ignoreCase = true) ->
                            repo.processCaptureTheFlagLeaveAction(session, action)

                        isLeaveAction && session.gameMode.equals("ghost_hunt", ignoreCase = true) ->
                            repo.processGhostHuntLeaveAction(session, action)

                        isLeaveAction ->
                            repo.processTeamEliminationLeaveAction(session, action)

                        action.type.equals("out_of_bounds", ignoreCase = true) &&
                            session.gameMode.equals("capture_the_flag", ignoreCase = true) ->
                            repo.processCaptureTheFlagOutOfBoundsAction(session, action)

                        action.type.equals("out_of_bounds", ignoreCase = true) &&
                            session.gameMode.equals("ghost_hunt", ignoreCase = true) ->
                            repo.processGhostHuntOutOfBoundsAction(session, action)

                        action.type.equals("out_of_bounds", ignoreCase = true) ->
                            repo.processTeamEliminationOutOfBoundsAction(session, action)

                        // A trap action gets the host's copy of the target ghost and whether this
                        // hunter's charge on it is still live.
                        isGhostHuntTrapActionType(action.type) -> {
                            val targetObjectiveId = action.targetObjectiveId
                            val chargingPlayerId = action.playerId.ifBlank { action.sourcePlayerId }
                            val nowMillis = System.currentTimeMillis()
                            val isHunterCurrentlyCharging = isHunterChargingTrapForGhost(
                                chargingPlayerId,
                                targetObjectiveId,
                                nowMillis
                            )

                            repo.processGhostHuntTrapAction(
                                session,
                                action,
                                ghostRadarUpdatesById[targetObjectiveId],
                                isHunterCurrentlyCharging
                            )
                        }

                        // Missing coordinates become NaN, and useSupplyItem replaces NaN with the
                        // survivor's last known position or the zone centre.
                        action.type.equals("use_zombie_supply_item", ignoreCase = true) &&
                            session.gameMode.equals("zombie_extraction", ignoreCase = true) -> {
                            val playerId = action.playerId.ifBlank { action.sourcePlayerId }

                            val supplyResult = zombieEngine?.useSupplyItem(
                                playerId,
                                action.itemType,
                                action.latitude ?: Double.NaN,
                                action.longitude ?: Double.NaN,
                                action.accuracyMeters,
                                System.currentTimeMillis()
                            ) ?: AndroidHostZombieSupplyItemResult(
                                accepted = false,
                                message = "Zombie Extraction is not active.",
                                errorCode = "game_not_active",
                                itemType = action.itemType
                            )

                            repo.completeZombieExtractionSupplyItemAction(
                                session,
                                action,
                                supplyResult
                            )
                        }
                        // Zombie Tag items and bites run on this host's runtime and are then
                        // completed through the repository.
                        action.type.equals("use_zombie_tag_item", ignoreCase = true) &&
                            session.gameMode.equals("zombie_tag", ignoreCase = true) ->
                            processZombieTagItemAction(session, action)
                        // Both ready type names go to the Capture the Flag warmup handler,
                        // whatever the mode.
                        action.type.equals("ctf_warmup_ready", ignoreCase = true) ||
                            action.type.equals("ctf_ready", ignoreCase = true) ->
                            repo.processCaptureTheFlagWarmupReadyAction(session, action)
                        action.type.equals("capture_flag", ignoreCase = true) ->
                            repo.processCaptureTheFlagAction(session, action)

                        action.type.equals("tag_player", ignoreCase = true) &&
                            session.gameMode.equals("capture_the_flag", ignoreCase = true) ->
                            repo.processCaptureTheFlagTagAction(session, action)

                        action.type.equals("tag_player", ignoreCase = true) &&
                            session.gameMode.equals("zombie_tag", ignoreCase = true) ->
                            processZombieTagBiteAction(session, action)

                        else ->
                            repo.processTeamEliminationTagAction(session, action)
                    }

                    // A trap completion or cancel, by the requested type or by the type of the
                    // result, ends the charge hint for this hunter and ghost.
                    if (
                        shouldClearGhostTrapChargeHint(action.type) ||
                        shouldClearGhostTrapChargeHint(result.actionType)
                    ) {
                        clearGhostTrapChargeHint(
                            action.playerId.ifBlank { action.sourcePlayerId },
                            action.targetObjectiveId
                        )
                    }

                    // An accepted trap that the result says will break free gets a delayed break
                    // and attack.
                    if (result.accepted && result.ghostTrapWillBreakFree) {
                        scheduleGhostTrapBreakIfNeeded(
                            session,
                            action,
                            result
                        )
                    }

                    if (result.accepted) {
                        // A lure keeps the ghost heading to the action's position for 6 s. Without
                        // coordinates or a ghost id nothing is stored.
                        if (
                            result.actionType.equals("lure_ghost", ignoreCase = true) ||
                            result.actionType.equals("ghost_lure", ignoreCase = true)
                        ) {
                            val lureObjectiveId =
                                result.ghostObjectiveId.ifBlank { action.targetObjectiveId }
                            val lureLat = action.latitude
                            val lureLng = action.longitude

                            if (
                                lureObjectiveId.isNotBlank() &&
                                lureLat != null &&
                                lureLng != null
                            ) {
                                ghostLureUntilByObjectiveId[lureObjectiveId] =
                                    System.currentTimeMillis() + 6000L
                                ghostLureTargetByObjectiveId[lureObjectiveId] =
                                    AndroidHostGhostTarget(lureLat, lureLng)
                            }
                        }

                        // An accepted out-of-bounds result marks the player, so the zone check
                        // stops timing them and raises no more actions.
                        if (result.actionType.equals("out_of_bounds", ignoreCase = true)) {
                            val outOfBoundsPlayerId = result.playerId.ifBlank { action.playerId }

                            if (outOfBoundsPlayerId.isNotBlank()) {
                                outOfBoundsStartedAtByPlayerId.remove(outOfBoundsPlayerId)
                                outOfBoundsPlayerIds += outOfBoundsPlayerId
                            }
                        }
                    }

                    val currentSession = _state.value.session
                    // The new status comes from the result when the game finished, otherwise from
                    // the host command. A rejected or unknown command keeps the current session.
                    val updatedSession = when {
                        result.gameFinished -> currentSession?.copy(status = "Finished")

                        result.actionType.equals("host_control", ignoreCase = true) &&
                            result.accepted -> when (action.command.lowercase()) {
                            "start_game", "start", "resume", "resume_game",
                            "unpause", "unpause_game" -> currentSession?.copy(status = "Active")

                            "return_to_lobby", "ready", "rematch" ->
                                currentSession?.copy(status = "Ready")

                            "finish", "stop", "stop_game", "end_game" ->
                                currentSession?.copy(status = "Finished")

                            "pause_game", "pause" ->
                                currentSession?.copy(status = "Paused")

                            else -> currentSession
                        }

                        else -> currentSession
                    }

                    if (
                        result.actionType.equals("host_control", ignoreCase = true) &&
                        result.accepted
                    ) {
                        // Starting or returning to the lobby clears every out-of-bounds mark and
                        // timer.
                        when (action.command.lowercase()) {
                            "start_game", "start",
                            "return_to_lobby", "rematch", "ready" -> {
                                outOfBoundsPlayerIds.clear()
                                outOfBoundsStartedAtByPlayerId.clear()
                            }
                        }

                        updatedSession?.let { finalSession ->
                            val command = action.command.lowercase(Locale.US)

                            // For Ghost Hunt, start, lobby and end commands wipe the ghost runtime
                            // but keep locations. The next call starts the loop only if the new
                            // status is Active.
                            if (finalSession.gameMode.equals("ghost_hunt", ignoreCase = true)) {
                                when (command) {
                                    "start_game", "start",
                                    "return_to_lobby", "rematch",
                                    "ready", "finish", "stop",
                                    "stop_game", "end_game" -> {
                                        clearGhostHuntRuntime(
                                            finalSession,
                                            false,
                                            true
                                        )
                                    }
                                }
                            }

                            startGhostHuntEngineIfNeeded(finalSession)

                            // Pause freezes the engine clock and stops its loop. Resume shifts the
                            // engine's timers and restarts both zombie loops. Lobby and end
                            // commands drop the engine and the Zombie Tag runtime. Other commands
                            // just make sure the loops run.
                            when (command) {
                                "pause_game", "pause" -> {
                                    zombieEngine?.pause(System.currentTimeMillis())
                                    zombieEngineJob?.cancel()
                                    zombieEngineJob = null
                                }

                                "unpause", "resume", "resume_game", "unpause_game" -> {
                                    zombieEngine?.resume(System.currentTimeMillis())
                                    startZombieExtractionEngineIfNeeded(finalSession)
                                    startZombieTagEngineIfNeeded(finalSession)
                                }

                                "return_to_lobby", "rematch",
                                "ready", "finish", "stop", "stop_game", "end_game" -> {
                                    zombieEngineJob?.cancel()
                                    zombieEngineJob = null
                                    zombieEngine = null
                                    zombieOutput = null
                                    zombieTagEngineJob?.cancel()
                                    zombieTagEngineJob = null
                                    resetZombieTagRuntime()
                                }

                                else -> {
                                    startZombieExtractionEngineIfNeeded(finalSession)
                                    startZombieTagEngineIfNeeded(finalSession)
                                }
                            }
                        }
                    }

                    // The engine counts as active while the game is Active or Paused. A blank
                    // result message keeps the current one.
                    _state.value = _state.value.copy(
                        processingGameplayActions = false,
                        session = updatedSession,
                        androidEngineActive = updatedSession?.status?.let {
                            it.equals("Active", ignoreCase = true) ||
                                it.equals("Paused", ignoreCase = true)
                        } ?: false,
                        message = result.message.ifBlank { _state.value.message }
                    )

                    // After a start command the ghost cache is refilled, the relay connects again
                    // without being awaited, and the Zombie Tag runtime starts.
                    if (
                        result.actionType.equals("host_control", ignoreCase = true) &&
                        result.accepted &&
                        (
                            action.command.equals("start", ignoreCase = true) ||
                                action.command.equals("start_game", ignoreCase = true)
                            ) &&
                        updatedSession != null
                    ) {
                        refreshGhostRadarCache(updatedSession)
                        connectHostSignalR(updatedSession)
                        startZombieTagEngineIfNeeded(updatedSession)
                    }

                    // Returns at once unless this was an accepted bite in Zombie Tag.
                    applyZombieTagBiteRuntimeUpdate(
                        session,
                        result
                    )

                    // For a successful trap result, the code passes targetPlayerId on as the
                    // captured ghost's objective id.
                    val ghostCapturedThisTick: String? = if (result.accepted) {
                        if (isSuccessfulGhostTrapResult(result.actionType)) {
                            result.targetPlayerId
                        } else {
                            ""
                        }
                    } else {
                        ""
                    }

                    if (!ghostCapturedThisTick.isNullOrBlank()) {
                        // Other hunters still charging on the same ghost are told it is gone, and
                        // their hints and break plans are dropped.
                        notifyOtherChargingHuntersGhostCaptured(
                            session,
                            ghostCapturedThisTick,
                            result.playerId,
                            result.targetDisplayName.ifBlank { "Ghost" }
                        )

                        markGhostCapturedForLiveRadar(
                            session,
                            ghostCapturedThisTick
                        )
                    }

                    // The acting player always gets the outcome, accepted or not.
                    hostSignalRClient.sendActionResultNotice(
                        session,
                        result.actionId,
                        result.actionType,
                        result.playerId.ifBlank { action.playerId },
                        result.accepted,
                        result.message,
                        result.errorCode
                    )

                    // An accepted tag also tells the victim. In Zombie Tag every bite is
                    // announced, and in other modes only an elimination.
                    if (
                        result.accepted &&
                        result.actionType.equals("tag_player", ignoreCase = true) &&
                        result.targetPlayerId.isNotBlank()
                    ) {
                        if (session.gameMode.equals("zombie_tag", ignoreCase = true)) {
                            hostSignalRClient.sendActionResultNotice(
                                session,
                                result.actionId,
                                result.actionType,
                                result.targetPlayerId,
                                true,
                                "You have been bitten! You are now a zombie.",
                                "zombie_tag_bitten"
                            )
                        } else if (result.targetEliminated) {
                            val victimMessage = if (
                                session.gameMode.equals("capture_the_flag", ignoreCase = true)
                            ) {
                                "You got oops’d. Back to base before you resume being a problem."
                            } else {
                                "You are out. Please enjoy your new career as scenery."
                            }

                            hostSignalRClient.sendActionResultNotice(
                                session,
                                result.actionId,
                                result.actionType,
                                result.targetPlayerId,
                                true,
                                victimMessage,
                                "player_tagged"
                            )
                        }
                    }

                    // Keeps the local shield cache in line with attack and trap-break results from
                    // the repository.
                    syncGhostShieldCacheFromResult(result)

                    // An eliminated target's radar shows them dead, and the tagger's shows them
                    // alive.
                    if (result.accepted && result.targetEliminated) {
                        sendRadarForPlayer(session, result.targetPlayerId, false)

                        if (!result.sourcePlayerId.equals(result.targetPlayerId, ignoreCase = true)) {
                            sendRadarForPlayer(session, result.sourcePlayerId, true)
                        }
                    }

                    if (
                        result.accepted &&
                        result.actionType.equals("capture_flag", ignoreCase = true) &&
                        result.playerId.isNotBlank()
                    ) {
                        sendRadarForPlayer(session, result.playerId, null)
                    }

                    // After a capture the capturer is refreshed first, then the ghost list goes to
                    // every located player.
                    if (!ghostCapturedThisTick.isNullOrBlank()) {
                        result.playerId.ifBlank { null }?.let { capturingPlayerId ->
                            sendRadarForPlayer(session, capturingPlayerId, null)
                        }
                        broadcastRadarToLocatedPlayers(session)
                    }
                }
            } catch (e: Exception) {
                AndroidFirestoreUsageLogger.info(
                    "android_host_gameplay_action_process_failed",
                    "serverId=${session.serverId} gameId=${session.gameId} " +
                        "actionId=${action.actionId} type=${action.type} error=${e.message.orEmpty()}"
                )

                // The claim is released so a retry of the same action is processed. withLock frees
                // the mutex when the exception leaves the block.
                processingGameplayActionIds.remove(actionKey)
                _state.value = _state.value.copy(
                    processingGameplayActions = false,
                    error = e.message ?: "Could not process gameplay action."
                )
            }
        }
    }

    /**
     * Mirrors an accepted Zombie Tag bite into the roster: the bitten player and the biter both
     * join the zombies, and the biter scores one point.
     */
    private fun applyZombieTagBiteRuntimeUpdate(
        session: AndroidHostSession,
        result: AndroidHostTagProcessResult
    ) {
        if (!session.gameMode.equals("zombie_tag", ignoreCase = true)) return
        if (!result.accepted) return
        if (!result.actionType.equals("tag_player", ignoreCase = true)) return

        val tagged = result.targetPlayerId
        val tagger = result.sourcePlayerId
        if (tagged.isBlank() || tagger.isBlank()) return

        val currentGameId = session.gameId
        _state.value = _state.value.copy(
            players = _state.value.players.map { player ->
                if (player.playerId.equals(tagged, ignoreCase = true)) {
                    player.copy(
                        teamId = "zombies",
                        teamName = "Zombies",
                        teamColorHex = "#67C15E",
                        playerState = "zombie"
                    )
                } else if (player.playerId.equals(tagger, ignoreCase = true)) {
                    player.copy(
                        teamId = "zombies",
                        teamName = "Zombies",
                        teamColorHex = "#67C15E",
                        score = player.score + 1,
                        playerState = "zombie"
                    )
                } else {
                    player
                }
            }
        )

        // A bite changes the private team/role/state of two players, so each of them gets
        // a radar update and a private state update right away.
        val nowUnixMillis = System.currentTimeMillis()
        // distinctBy sends once when biter and bitten share an id. Each gets alive radar and a
        // private update with health 0 and state zombie.
        listOf(tagged, tagger).distinctBy { it.lowercase(Locale.US) }.forEach { affectedPlayerId ->
            sendRadarForPlayer(session, affectedPlayerId, isAliveOverride = true)
            val score = _state.value.players.firstOrNull { it.playerId.equals(affectedPlayerId, ignoreCase = true) }?.score ?: 0
            viewModelScope.launch {
                hostSignalRClient.sendZombieExtractionPlayerStateUpdate(SignalRZombieExtractionPlayerStateUpdate(
                    serverId = session.serverId,
                    gameId = session.gameId,
                    playerId = affectedPlayerId,
                    roundId = currentGameId,
                    health = 0,
                    playerState = "zombie",
                    contributionScore = score,
                    updatedAtUnixMillis = nowUnixMillis
                ))
            }
        }
    }

    private fun enforcePlayZoneForLocation(
        session: AndroidHostSession,
        message: SignalRLocationPingMessage
    ) {
        // Sessions without a server id are skipped.
        if (session.serverId.isBlank()) return
        val playerId = message.playerId.takeIf { it.isNotBlank() } ?: return
        // Zombie Tag's arena and the extraction engine keep their own bounds, and a confirmed
        // player is not timed again.
        if (!session.status.equals("Active", ignoreCase = true) || session.gameMode.startsWith("zombie_")) return
        // A player already confirmed out of bounds is not timed again.
        if (playerId in outOfBoundsPlayerIds) return
        val centerLat = session.playZoneCenterLat ?: return
        val centerLng = session.playZoneCenterLng ?: return
        // The radius serves as the circle's radius and as a square's half side.
        val radius = session.playZoneRadiusMeters.toDouble()
        val distance = distanceMeters(centerLat, centerLng, message.latitude, message.longitude)
        val inside = if (session.playZoneMode.equals("square", ignoreCase = true)) {
            // The offset is turned back by the zone's rotation; a square's half side is the radius.
            val angle = atan2(
                (message.longitude - centerLng) * cos(Math.toRadians(centerLat)),
                message.latitude - centerLat
            ) - Math.toRadians(session.playZoneRotationDegrees)
            // With radius 50 and no rotation, a point 40 m north and 40 m east is 56.6 m away at
            // 45 degrees. Both projections are 40 m, so it is inside the square though outside a
            // 50 m circle.
            abs(cos(angle) * distance) <= radius && abs(sin(angle) * distance) <= radius
        } else {
            distance <= radius
        }
        if (inside) {
            outOfBoundsStartedAtByPlayerId.remove(playerId)
            return
        }
        val nowMillis = System.currentTimeMillis()
        // The first ping outside starts the timer. Later pings outside keep the first time.
        val startedAtMillis = outOfBoundsStartedAtByPlayerId.getOrPut(playerId) { nowMillis }
        // After the grace time outside, the host raises the out-of-bounds action itself.
        if (nowMillis - startedAtMillis < ANDROID_HOST_OUT_OF_BOUNDS_GRACE_MILLIS) return
        // The action id holds the time the player left, so every ping after the grace time repeats
        // one id, and the claim key drops the repeats. Once the action is accepted the player is
        // marked, and timing stops.
        processGameplayActionOnce(
            session,
            AndroidHostGameplayAction(
                actionId = "out_of_bounds_${playerId}_$startedAtMillis",
                type = "out_of_bounds",
                playerId = playerId,
                serverId = session.serverId,
                gameId = session.gameId,
                latitude = message.latitude,
                longitude = message.longitude,
                accuracyMeters = message.accuracyMeters,
                createdAtMillis = nowMillis
            )
        )
    }

    /**
     * Haversine distance on a 6371 km sphere. 0.001 degrees of latitude gives about 111.2 m.
     */
    private fun distanceMeters(fromLat: Double, fromLng: Double, toLat: Double, toLng: Double): Double {
        val earthRadius = 6371000.0
        val dLat = Math.toRadians(toLat - fromLat)
        val dLng = Math.toRadians(toLng - fromLng)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(fromLat)) * cos(Math.toRadians(toLat)) *
            sin(dLng / 2) * sin(dLng / 2)
        return earthRadius * (2 * atan2(sqrt(a), sqrt(1 - a)))
    }

    /**
     * Forgetting the signatures makes the next radar and private-state send for every player count
     * as a first send.
     */
    internal fun clearRemoteBroadcastThrottleState() {
        remoteRadarLastSentAtByPlayerId.clear()
        remoteRadarLastImportantSignatureByPlayerId.clear()
        zombieExtractionPrivateStateLastSentAtByPlayerId.clear()
        zombieExtractionPrivateStateLastImportantSignatureByPlayerId.clear()
    }

    // Spreads broadcasts over 250 ms ticks: each key gets one tick per interval, picked by its hash.
    private fun isZombieExtractionRemoteBroadcastSlotOpen(
        key: String,
        nowUnixMillis: Long,
        desiredIntervalMillis: Long
    ): Boolean {
        val tickMillis = ANDROID_HOST_ZOMBIE_EXTRACTION_REMOTE_STAGGER_SLOT_MILLIS.coerceAtLeast(1L)
        val intervalTicks = (desiredIntervalMillis / tickMillis).coerceAtLeast(1L)
        // An interval of 2000 ms gives 8 ticks. A key whose hash gives 3 may send only when (now /
        // 250) mod 8 is 3, one 250 ms window every 2 s.
        val jitterTicks = abs(key.hashCode().toLong()) % intervalTicks
        return (nowUnixMillis / tickMillis) % intervalTicks == jitterTicks
    }

    private fun shouldSendRemoteRadarLocationUpdate(
        session: AndroidHostSession,
        player: AndroidHostLobbyPlayer,
        isAlive: Boolean,
        playerState: String,
        zombieExtraction: SignalRZombieExtractionLiveState?,
        nowUnixMillis: Long
    ): Boolean {
        // Other modes send on every call. Only Zombie Extraction throttles remote radar.
        val isZombieExtractionSession = session.gameMode.equals("zombie_extraction", ignoreCase = true)
        if (!isZombieExtractionSession) return true

        val playerKey = player.playerId.lowercase(Locale.US)
        // The signature holds the parts a client must see quickly: game and player status, team,
        // round phase, counts, and every objective and effect.
        val signature = buildString {
            append(session.gameId).append('|')
            append(session.status).append('|')
            append(player.teamId).append('|')
            append(isAlive).append('|')
            append(playerState).append('|')
            append(zombieExtraction?.roundId.orEmpty()).append('|')
            append(zombieExtraction?.phase.orEmpty()).append('|')
            append(zombieExtraction?.activeZombieCount ?: 0).append('|')
            append(zombieExtraction?.beaconPartsCollected ?: 0).append('|')
            append(zombieExtraction?.beaconPartsRequired ?: 0).append('|')
            append(zombieExtraction?.livingSurvivorCount ?: 0).append('|')
            append(zombieExtraction?.eligibleSurvivorCount ?: 0).append('|')
            append(zombieExtraction?.extractionActive ?: false).append('|')
            append((zombieExtraction?.objectives.orEmpty()).joinToString(",") {
                "${it.objectiveId}:${it.role}:${it.state}:${it.active}"
            }).append('|')
            append((zombieExtraction?.effects.orEmpty()).joinToString(",") {
                "${it.effectId}:${it.effectType}:${it.state}:${it.sourcePlayerId}:${it.endsAtUnixMillis}"
            })
        }

        val previousSignature = remoteRadarLastImportantSignatureByPlayerId[playerKey]
        val lastSentAt = remoteRadarLastSentAtByPlayerId[playerKey] ?: 0L
        // A first send, with no stored signature, does not count as a change. It is caught as an
        // expired heartbeat instead.
        val importantStateChanged = previousSignature != null && previousSignature != signature
        // Due when first seen, changed or 2 s old. Even a change still waits for the player's open
        // slot.
        val heartbeatExpired = previousSignature == null || lastSentAt <= 0L || importantStateChanged || nowUnixMillis - lastSentAt >= ANDROID_HOST_ZOMBIE_EXTRACTION_REMOTE_RADAR_MIN_MILLIS
        val sendSlotOpen = isZombieExtractionRemoteBroadcastSlotOpen(playerKey, nowUnixMillis, ANDROID_HOST_ZOMBIE_EXTRACTION_REMOTE_RADAR_MIN_MILLIS)
        val should = heartbeatExpired && sendSlotOpen
        if (!should) return false

        // The signature and time are stored only when the update is actually sent.
        remoteRadarLastImportantSignatureByPlayerId[playerKey] = signature
        remoteRadarLastSentAtByPlayerId[playerKey] = nowUnixMillis
        return true
    }

    /**
     * Private fields whose change should reach the player without delay. The average speed is not
     * included, so speed changes alone wait for the heartbeat.
     */
    private fun zombieExtractionPrivateStateImportantSignature(update: SignalRZombieExtractionPlayerStateUpdate): String =
        buildString {
            append(update.gameId).append('|')
            append(update.roundId).append('|')
            append(update.health).append('|')
            append(update.maxHealth).append('|')
            append(update.playerState).append('|')
            append(update.carriedItem).append('|')
            append(update.shieldUntilUnixMillis).append('|')
            append(update.beaconPartsCollected).append('|')
            append(update.supplyCratesOpened).append('|')
            append(update.supplyItemsUsed).append('|')
            append(update.damageTaken).append('|')
            append(update.contributionScore)
        }

    /**
     * A changed signature is sent at once, whatever the slot. A first send or an expired 2.5 s
     * heartbeat waits for the player's slot. The prefix "private:" makes this slot hash apart from
     * the radar slot.
     */
    private fun shouldSendZombieExtractionPrivateStateRemote(
        update: SignalRZombieExtractionPlayerStateUpdate,
        nowUnixMillis: Long
    ): Boolean {
        val playerKey = update.playerId.lowercase(Locale.US)
        val signature = zombieExtractionPrivateStateImportantSignature(update)
        val previousSignature = zombieExtractionPrivateStateLastImportantSignatureByPlayerId[playerKey]
        val lastSentAt = zombieExtractionPrivateStateLastSentAtByPlayerId[playerKey] ?: 0L
        val importantStateChanged = previousSignature != null && previousSignature != signature
        val heartbeatExpired = nowUnixMillis - lastSentAt >= ANDROID_HOST_ZOMBIE_EXTRACTION_REMOTE_PLAYER_STATE_HEARTBEAT_MILLIS
        val firstSend = previousSignature == null || lastSentAt <= 0L
        val sendSlotOpen = isZombieExtractionRemoteBroadcastSlotOpen("private:$playerKey", nowUnixMillis, ANDROID_HOST_ZOMBIE_EXTRACTION_REMOTE_PLAYER_STATE_HEARTBEAT_MILLIS)
        val should = importantStateChanged || ((firstSend || heartbeatExpired) && sendSlotOpen)
        if (!should) return false

        zombieExtractionPrivateStateLastImportantSignatureByPlayerId[playerKey] = signature
        zombieExtractionPrivateStateLastSentAtByPlayerId[playerKey] = nowUnixMillis
        return true
    }

    internal fun sendRadarForPlayer(session: AndroidHostSession, playerId: String, isAliveOverride: Boolean? = null)
    {
        // Players not in the roster or without a ping are skipped quietly.
        if (playerId.isBlank()) return

        val player = _state.value.players.firstOrNull { current ->
            current.playerId.equals(playerId, ignoreCase = true)
        } ?: return

        val locationMessage = latestLocationByPlayerId[player.playerId] ?: return

        // The radar is always published to the local bridge, and sent through the relay only when
        // the throttle allows.
        viewModelScope.launch {
            try {
                val nowMillis = System.currentTimeMillis()
                // Looked up without case, so the engine's id spelling need not match the roster's.
                val zombieRuntime = zombieOutput?.playerStates?.entries?.firstOrNull { current ->
                    current.key.equals(player.playerId, ignoreCase = true)
                }?.value

                // In Zombie Tag, team, team name and state come from the live runtime view, so
                // masks and shields show on radar.
                val localPlayerView = zombieTagPlayerState(player, nowMillis)
                val isZombieTag = session.gameMode.equals("zombie_tag", ignoreCase = true)
                val radarPlayer = player.copy(
                    teamId = if (isZombieTag) zombieTagTeamForState(localPlayerView.playerState) else player.teamId,
                    teamName = if (isZombieTag) zombieTagTeamNameForState(localPlayerView.playerState) else player.teamName,
                    playerState = if (isZombieTag) localPlayerView.playerState else player.playerState
                )

                // The override wins. Zombie Tag players are always alive, Zombie Extraction uses
                // the engine's state, and other modes use the roster.
                val isAlive = when {
                    isAliveOverride != null -> isAliveOverride
                    isZombieTag -> true
                    zombieRuntime != null -> zombieRuntime.playerState == "alive" || zombieRuntime.playerState == "extracted"
                    else -> player.isAlive
                }

                // A blank state falls back to alive or dead according to isAlive.
                val stateText = radarPlayer.playerState.ifBlank { if (isAlive) "alive" else "dead" }

                val ghostRadar = if (session.gameMode.equals("ghost_hunt", ignoreCase = true)) {
                    ghostRadarUpdatesForBroadcast()
                } else {
                    emptyList()
                }

                val zombieRadar = if (session.gameMode.equals("zombie_extraction", ignoreCase = true)) {
                    zombieOutput?.zombies ?: emptyList()
                } else {
                    emptyList()
                }

                val zombieLiveState = when {
                    session.gameMode.equals("zombie_extraction", ignoreCase = true) -> zombieOutput?.liveState
                    session.gameMode.equals("zombie_tag", ignoreCase = true) -> zombieTagLiveState
                    else -> null
                }
                // Ghost Hunt uses the later of the two stored start delays, so an extended delay
                // in state counts.
                val delayEndsAtMillis = if (session.gameMode.equals("ghost_hunt", ignoreCase = true)) {
                    ghostHuntStartDelayEndsAtMillis(session)
                } else {
                    session.gameplayStartDelayEndsAtMillis
                }

                // Published before the remote throttle runs, so the host's own screen sees every
                // update.
                AndroidHostLocalRadarBridge.publishRadarLocationUpdate(
                    SignalRRadarLocationUpdateMessage(
                        serverId = session.serverId,
                        gameId = session.gameId,
                        playerId = radarPlayer.playerId,
                        handle = radarPlayer.displayName,
                        teamId = radarPlayer.teamId,
                        teamName = radarPlayer.teamName,
                        avatarType = radarPlayer.avatarType,
                        avatarPackId = radarPlayer.avatarPackId,
                        avatarPackUrl = radarPlayer.avatarPackUrl,
                        avatarIndex = radarPlayer.avatarIndex,
                        isAlive = isAlive,
                        playerState = stateText,
                        ctfCarryingFlagObjectiveId = radarPlayer.ctfCarryingFlagObjectiveId,
                        ctfCarryingFlagTeamId = radarPlayer.ctfCarryingFlagTeamId,
                        ctfCarryingFlagTeamName = radarPlayer.ctfCarryingFlagTeamName,
                        latitude = locationMessage.latitude,
                        longitude = locationMessage.longitude,
                        accuracyMeters = locationMessage.accuracyMeters,
                        updatedAtUnixMillis = nowMillis,
                        gameStatus = session.status,
                        gameMode = session.gameMode,
                        gameplayStartDelayEndsAtMillis = delayEndsAtMillis,
                        ghosts = ghostRadar,
                        zombies = zombieRadar,
                        zombieExtraction = zombieLiveState
                    )
                )

                val shouldSendRemote = shouldSendRemoteRadarLocationUpdate(
                    session = session,
                    player = radarPlayer,
                    isAlive = isAlive,
                    playerState = stateText,
                    zombieExtraction = zombieLiveState,
                    nowUnixMillis = nowMillis
                )

                if (shouldSendRemote) {
                    // The remote update leaves out zombies, which go in the shared snapshot. Live
                    // state is included only for Zombie Tag.
                    hostSignalRClient.sendRadarLocationUpdate(
                        session = session,
                        player = radarPlayer,
                        location = locationMessage,
                        isAlive = isAlive,
                        ghosts = ghostRadar,
                        zombies = emptyList(),
                        zombieExtraction = if (session.gameMode.equals("zombie_tag", ignoreCase = true)) zombieLiveState else null,
                        gameplayStartDelayEndsAtMillis = delayEndsAtMillis
                    )
                }
            } catch (exception: Exception) {
                AndroidFirestoreUsageLogger.info(
                    "android_host_send_radar_failed",
                    "serverId=${session.serverId} gameId=${session.gameId} playerId=$playerId error=${exception.message.orEmpty()}"
                )
            }
        }
    }



    private suspend fun sendZombieExtractionSharedRadarSnapshot(
        session: AndroidHostSession,
        output: AndroidHostZombieTickOutput,
        nowMillis: Long
    ) {
        // Sends one remote radar update carrying the zombie list and live state for every client,
        // under the anchor player's identity and position.
        val zombieRadarState = output.zombies

        // The shared snapshot is sent on behalf of the first player with a known location.
        val anchorPlayer = _state.value.players
            .asSequence()
            .filter { latestLocationByPlayerId.containsKey(it.playerId) }
            .sortedBy { it.playerId }
            .firstOrNull()
            ?: run {
                // With no located player nothing is sent this tick.
                return
            }

        val locationMessage = latestLocationByPlayerId[anchorPlayer.playerId] ?: run {
            return
        }

        val runtime = output.playerStates.entries.firstOrNull { current ->
            current.key.equals(anchorPlayer.playerId, ignoreCase = true)
        }?.value

        // The anchor's alive flag follows the engine when it has a state for them, otherwise the
        // roster.
        val anchorIsAlive = when {
            runtime != null -> runtime.playerState == "alive" || runtime.playerState == "extracted"
            else -> anchorPlayer.isAlive
        }

        // The ping's client time is set to now, so the snapshot reads as fresh although the
        // position may be older.
        val sharedZombieMessage = locationMessage.copy(
            clientUnixMillis = nowMillis
        )

        val sent = hostSignalRClient.sendRadarLocationUpdate(
            session = session,
            player = anchorPlayer,
            location = sharedZombieMessage,
            isAlive = anchorIsAlive,
            ghosts = emptyList(),
            zombies = zombieRadarState,
            zombieExtraction = output.liveState,
            gameplayStartDelayEndsAtMillis = session.gameplayStartDelayEndsAtMillis
        )

        // A failed send is logged only. The next tick sends again.
        if (!sent) {
            AndroidFirestoreUsageLogger.info(
                "android_host_zombie_extraction_shared_snapshot_send_failed",
                "serverId=${session.serverId} gameId=${session.gameId} anchorPlayerId=${anchorPlayer.playerId} zombies=${zombieRadarState.size}"
            )
        }
    }

    private fun startZombieTagEngineIfNeeded(session: AndroidHostSession) {
        // Another mode stops the loop and drops the Zombie Tag runtime.
        if (!session.gameMode.equals("zombie_tag", ignoreCase = true)) {
            zombieTagEngineJob?.cancel()
            zombieTagEngineJob = null
            resetZombieTagRuntime()
            return
        }

        // A pause stops the loop but keeps crates, items and timers for the resume.
        if (session.status.equals("Paused", ignoreCase = true)) {
            zombieTagEngineJob?.cancel()
            zombieTagEngineJob = null
            return
        }

        // Statuses other than Active and Paused leave any running loop alone. Its ticks return
        // early.
        if (!session.status.equals("Active", ignoreCase = true)) {
            return
        }

        // A running loop is kept, so repeated calls launch only one.
        if (zombieTagEngineJob?.isActive == true) {
            return
        }

        // Runs before the loop starts, so the round start time is set once per round.
        initializeZombieTagRuntimeIfNeeded(session)
        // Tick the engine once per second until the coroutine is cancelled.
        zombieTagEngineJob = viewModelScope.launch {
            while (isActive) {
                // Every tick reads the session in state, so a paused or finished game stops ticking.
                tickZombieTagEngineSafely(_state.value.session ?: break)
                delay(ANDROID_HOST_ZOMBIE_TAG_ENGINE_TICK_MILLIS)
            }
        }
    }

    private fun resetZombieTagRuntime() {
        zombieTagRoundId = ""
        zombieTagStartedAtMillis = 0L
        zombieTagLiveState = null
        zombieTagCratesById.clear()
        zombieTagCarriedItemByPlayerId.clear()
        zombieTagRotMaskUntilByPlayerId.clear()
        zombieTagPanicShieldUntilByPlayerId.clear()
        zombieTagRuntimeStatsByPlayerId.clear()
        zombieTagDecoyEffectsById.clear()
        zombieTagNextCrateSpawnAtMillis = 0L
    }

    private fun zombieTagRuntimeStatsSnapshot(): Map<String, AndroidHostZombieTagRuntimeStats> {
        // mapValues builds a new map, so later changes to the runtime map do not reach the
        // repository call.
        return zombieTagRuntimeStatsByPlayerId.mapValues { it.value }
    }

    private fun incrementZombieTagRuntimeStats(
        playerId: String,
        cratesOpened: Int = 0,
        itemsUsed: Int = 0,
        rotMasksUsed: Int = 0,
        decoyMeatsUsed: Int = 0,
        panicShieldsUsed: Int = 0
    ) {
        // A blank id is not counted.
        if (playerId.isBlank()) {
            return
        }

        // Stats are keyed by lower-case id. The crate pickup passes its 1 by position, which is
        // cratesOpened.
        val key = playerId.lowercase(Locale.US)
        val existing = zombieTagRuntimeStatsByPlayerId[key] ?: AndroidHostZombieTagRuntimeStats()
        zombieTagRuntimeStatsByPlayerId[key] = existing.copy(
            cratesOpened = existing.cratesOpened + cratesOpened,
            itemsUsed = existing.itemsUsed + itemsUsed,
            rotMasksUsed = existing.rotMasksUsed + rotMasksUsed,
            decoyMeatsUsed = existing.decoyMeatsUsed + decoyMeatsUsed,
            panicShieldsUsed = existing.panicShieldsUsed + panicShieldsUsed
        )
    }

    private fun initializeZombieTagRuntimeIfNeeded(session: AndroidHostSession) {
        // The round is the game id, or the server id when the game id is blank.
        val roundId = session.gameId.takeIf { it.isNotBlank() } ?: session.serverId
        // The same round, already started, keeps its runtime. A new round resets everything and
        // starts its clock now.
        if (zombieTagRoundId.equals(roundId, ignoreCase = true) && zombieTagStartedAtMillis > 0L) {
            return
        }

        resetZombieTagRuntime()
        zombieTagRoundId = roundId
        zombieTagStartedAtMillis = System.currentTimeMillis()
    }

    /**
     * Zombie Tag's runtime step. Expired effects and edge crates go first, then pickups, then
     * spawns, then live state, then radar and private state for the players.
     */
    private suspend fun tickZombieTagEngineSafely(session: AndroidHostSession) {
        if (
            !session.gameMode.equals("zombie_tag", ignoreCase = true) ||
            !session.status.equals("Active", ignoreCase = true)
        ) {
            return
        }

        try {
            initializeZombieTagRuntimeIfNeeded(session)

            val nowMillis = System.currentTimeMillis()
            val settings = session.zombieTag.normalized()
            // Without a play-zone centre the tick ends here inside the try, and nothing is
            // published.
            val centerLat = session.playZoneCenterLat ?: return
            val centerLng = session.playZoneCenterLng ?: return

            val arena = zombieTagArenaFor(
                session = session,
                settings = settings,
                nowMillis = nowMillis
            )

            // Expired effects go first, so a rot mask or shield that just ended no longer shows.
            pruneZombieTagRuntime(nowMillis)

            pruneZombieTagCratesNearBoundary(
                centerLat = centerLat,
                centerLng = centerLng,
                currentRadiusMeters = arena.radiusMeters,
                settings = settings,
                nowMillis = nowMillis
            )

            // Runs after edge pruning, so a survivor cannot pick up a crate that was just removed.
            autoPickupZombieTagCrates(settings = settings, nowMillis = nowMillis)

            spawnZombieTagCrates(
                centerLat = centerLat,
                centerLng = centerLng,
                currentRadiusMeters = arena.radiusMeters,
                settings = settings,
                nowMillis = nowMillis
            )

            val players = _state.value.players
            // A player counts as a zombie by state or by team, and everyone else counts as human.
            val zombieCount = players.count { player ->
                player.playerState.equals("zombie", ignoreCase = true) ||
                        player.teamId.equals("zombies", ignoreCase = true)
            }
            val humanCount = players.size - zombieCount
            // With a 30 s release delay and a 10 minute limit, starting at S, the hunt begins at S
            // + 30000 and ends at S + 630000. Before release, effectiveNow holds at the release
            // time, so 600 s are shown.
            val releaseAt = zombieTagRoundStartsAtMillis(settings)
            val effectiveNow = maxOf(nowMillis, releaseAt)
            val roundEndsAt = releaseAt + settings.timeLimitMinutes * 60_000L
            val secondsRemaining = ((roundEndsAt - effectiveNow + 999L) / 1_000L).coerceAtLeast(0L).toInt()

            zombieTagLiveState = SignalRZombieExtractionLiveState(
                roundId = zombieTagRoundId.ifBlank { session.gameId },
                phase = if (nowMillis < releaseAt) "release_delay" else "hunt",
                activeZombieCount = zombieCount.coerceAtLeast(0),
                supplyCrateCount = zombieTagCratesById.size,
                livingSurvivorCount = humanCount.coerceAtLeast(0),
                eligibleSurvivorCount = humanCount.coerceAtLeast(0),
                remainingRoundSeconds = secondsRemaining,
                currentArenaPercent = arena.percent,
                nextArenaShrinkAtUnixMillis = arena.nextShrinkAtMillis,
                shrinkTickIntervalSeconds = settings.shrinkTickIntervalSeconds.coerceIn(15, 600),
                shrinkStartDelaySeconds = settings.shrinkStartDelaySeconds.coerceIn(0, 1_800),
                zombieReleaseDelaySeconds = settings.zombieReleaseDelaySeconds.coerceIn(0, 600),
                roundStartsAtUnixMillis = releaseAt,
                objectives = zombieTagCratesById.values.map { crate ->
                    SignalRZombieExtractionObjectiveLive(
                        objectiveId = crate.objectiveId,
                        role = "zombie_tag_crate",
                        state = "available",
                        active = true,
                        latitude = crate.latitude,
                        longitude = crate.longitude,
                        radiusMeters = 8.0,
                        updatedAtUnixMillis = crate.updatedAtMillis
                    )
                },
                effects = zombieTagDecoyEffectsById.values.map { effect ->
                    SignalRZombieExtractionTemporaryEffect(
                        effectId = effect.effectId,
                        effectType = effect.effectType,
                        sourcePlayerId = effect.sourcePlayerId,
                        latitude = effect.latitude,
                        longitude = effect.longitude,
                        radiusMeters = effect.radiusMeters,
                        sourcePlayerName = effect.sourcePlayerName,
                        state = "active",
                        endsAtUnixMillis = effect.endsAtMillis
                    )
                },
                updatedAtUnixMillis = nowMillis
            )

            // Radar goes to located players only, and everyone is sent as alive.
            players
                .filter { latestLocationByPlayerId.containsKey(it.playerId) }
                .forEach { player ->
                    sendRadarForPlayer(
                        session = session,
                        playerId = player.playerId,
                        isAliveOverride = true
                    )
                }

            // Every roster player gets private state locally and remotely on every tick, without
            // throttling, whether or not they are located.
            players.forEach { player ->
                val runtime = zombieTagPlayerState(player, nowMillis)

                val update = SignalRZombieExtractionPlayerStateUpdate(
                    serverId = session.serverId,
                    gameId = session.gameId,
                    playerId = player.playerId,
                    roundId = zombieTagRoundId.ifBlank { session.gameId },
                    playerState = runtime.playerState,
                    carriedItem = runtime.carriedItem,
                    shieldUntilUnixMillis = zombieTagPanicShieldUntilByPlayerId[player.playerId.lowercase(Locale.US)] ?: 0L,
                    contributionScore = player.score,
                    updatedAtUnixMillis = nowMillis
                )

                AndroidHostLocalRadarBridge.publishZombieExtractionPlayerStateUpdate(update)
                hostSignalRClient.sendZombieExtractionPlayerStateUpdate(update)
            }
        } catch (ex: Exception) {
            AndroidFirestoreUsageLogger.info(
                "android_host_zombie_tag_runtime_tick_failed",
                "serverId=${session.serverId} gameId=${session.gameId} error=${ex.message.orEmpty()}"
            )
        }
    }

    private fun zombieTagRoundStartsAtMillis(settings: ZombieTagHostSettings): Long {
        val startedAt = zombieTagStartedAtMillis
        // Not started means 0, and the arena then treats the round as not started.
        if (startedAt <= 0L) {
            return 0L
        }
        // The release delay is clamped to 0..600 s. A 30 s delay puts the hunt 30000 ms after the
        // local start.
        return startedAt + settings.zombieReleaseDelaySeconds.coerceIn(0, 600) * 1_000L
    }

    private fun zombieTagArenaFor(
        session: AndroidHostSession,
        settings: ZombieTagHostSettings,
        nowMillis: Long
    ): AndroidHostZombieTagArena {
        // The base radius is at least 25 m.
        val baseRadius = session.playZoneRadiusMeters.toDouble().coerceAtLeast(25.0)

        if (!settings.shrinkingArenaEnabled) {
            return AndroidHostZombieTagArena(
                percent = 100,
                radiusMeters = baseRadius
            )
        }

        val startedAt = zombieTagStartedAtMillis
        // Before the runtime starts, the arena stays full size with no shrink scheduled.
        if (startedAt <= 0L) {
            return AndroidHostZombieTagArena(
                percent = 100,
                radiusMeters = baseRadius
            )
        }

        // Shrinking starts after the release delay plus the shrink delay, clamped to 0..1800 s,
        // and the first step comes one tick later.
        val shrinkStartAt = zombieTagRoundStartsAtMillis(settings) +
                settings.shrinkStartDelaySeconds.coerceIn(0, 1_800) * 1_000L
        val tickMillis = settings.shrinkTickIntervalSeconds
            .coerceIn(15, 600)
            .times(1_000L)
            .coerceAtLeast(1_000L)

        val firstShrinkAt = shrinkStartAt + tickMillis
        if (nowMillis < firstShrinkAt) {
            return AndroidHostZombieTagArena(
                percent = 100,
                radiusMeters = baseRadius,
                nextShrinkAtMillis = firstShrinkAt
            )
        }

        // With a 30 s tick and the first step at F, now = F gives 1 step and now = F + 35000 gives
        // 2. At 10% a step that is 90% then 80% of the base radius.
        val completedTicks = (((nowMillis - firstShrinkAt) / tickMillis) + 1L)
            .toInt()
            .coerceAtLeast(1)

        val percent = (100 - (settings.shrinkPercentPerTick * completedTicks))
            .coerceAtLeast(settings.minimumArenaPercent)

        // Once the arena has reached its minimum size no further shrink is scheduled.
        val nextShrinkAt = if (percent <= settings.minimumArenaPercent) {
            // Shrinking stops at the floor. For example 10% steps with a 40% floor stop after 6
            // steps.
            0L
        } else {
            firstShrinkAt + completedTicks * tickMillis
        }

        return AndroidHostZombieTagArena(
            percent = percent,
            radiusMeters = baseRadius * percent / 100.0,
            nextShrinkAtMillis = nextShrinkAt
        )
    }

    private fun pruneZombieTagRuntime(nowMillis: Long) {
        // Every timed effect that ends at or before now is removed in one pass.
        zombieTagDecoyEffectsById.entries.removeIf { entry ->
            entry.value.endsAtMillis <= nowMillis
        }

        zombieTagRotMaskUntilByPlayerId.entries.removeIf { entry ->
            entry.value <= nowMillis
        }

        zombieTagPanicShieldUntilByPlayerId.entries.removeIf { entry ->
            entry.value <= nowMillis
        }
    }

    private fun pruneZombieTagCratesNearBoundary(
        centerLat: Double,
        centerLng: Double,
        currentRadiusMeters: Double,
        settings: ZombieTagHostSettings,
        nowMillis: Long
    ) {
        // Crates removed for expiry or the edge schedule one respawn, however many were removed.
        var removed = false

        zombieTagCratesById.entries.removeIf { entry ->
            val crate = entry.value
            val distance = distanceMeters(
                fromLat = centerLat,
                fromLng = centerLng,
                toLat = crate.latitude,
                toLng = crate.longitude
            )

            // Drop expired crates, crates outside the arena and crates within 5 m of its edge.
            val shouldRemove =
                crate.expiresAtMillis <= nowMillis ||
                        distance > currentRadiusMeters ||
                        currentRadiusMeters - distance <= ANDROID_HOST_ZOMBIE_TAG_EDGE_DESPAWN_METERS

            if (shouldRemove) {
                removed = true
            }

            shouldRemove
        }

        if (removed) {
            scheduleZombieTagCrateRespawn(settings, nowMillis)
        }
    }

    // Survivors without an item pick up the first crate within 8 m of their last known location.
    private fun autoPickupZombieTagCrates(settings: ZombieTagHostSettings, nowMillis: Long) {
        // A survivor is anyone neither in the zombie state nor on the zombie team.
        val survivors = _state.value.players.filter {
            !it.playerState.equals("zombie", ignoreCase = true) && !it.teamId.equals("zombies", ignoreCase = true)
        }
        for (player in survivors) {
            val playerKey = player.playerId.lowercase(Locale.US)
            val carriedItem = zombieTagCarriedItemByPlayerId[playerKey].orEmpty()
            if (carriedItem.isNotBlank()) continue
            val location = latestLocationByPlayerId[player.playerId] ?: continue
            // The crate map keeps spawn order, so of two crates in reach the older one is taken.
            val crate = zombieTagCratesById.values.firstOrNull {
                distanceMeters(location.latitude, location.longitude, it.latitude, it.longitude) <= 8.0
            } ?: continue
            // The item is one of the three Zombie Tag items, chosen with equal odds.
            val item = randomZombieTagItem()
            zombieTagCarriedItemByPlayerId[playerKey] = item
            AndroidFirestoreUsageLogger.info(
                "android_host_zombie_tag_crate_auto_pickup",
                "playerId=${player.playerId} crateId=${crate.objectiveId} item=$item",
            )
            incrementZombieTagRuntimeStats(player.playerId, 1)
            // The crate goes at once, so no later survivor in this loop can take it, and a respawn
            // is scheduled.
            zombieTagCratesById.remove(crate.objectiveId)
            scheduleZombieTagCrateRespawn(settings, nowMillis)
        }
    }

    private fun scheduleZombieTagCrateRespawn(settings: ZombieTagHostSettings, nowMillis: Long) {
        // Keeps the earliest pending time. With a 20 s delay and a spawn already due at now +
        // 5000, the earlier time stays.
        val respawnAt = nowMillis + settings.crateRespawnDelaySeconds * 1000L
        val current = zombieTagNextCrateSpawnAtMillis
        zombieTagNextCrateSpawnAtMillis = if (current > 0L) minOf(current, respawnAt) else respawnAt
    }

    private fun spawnZombieTagCrates(
        centerLat: Double,
        centerLng: Double,
        currentRadiusMeters: Double,
        settings: ZombieTagHostSettings,
        nowMillis: Long,
    ) {
        // The target is the active count clamped to 0..max(maxActiveCrates, activeCrateCount).
        // With 5 active and a maximum of 3 it stays 5.
        val targetCount = settings.activeCrateCount.coerceIn(
            0,
            settings.maxActiveCrates.coerceAtLeast(settings.activeCrateCount),
        )
        // Below the target, a respawn time still ahead blocks spawning. With no pending time,
        // missing crates refill at once.
        if (zombieTagCratesById.size < targetCount) {
            val nextSpawnAt = zombieTagNextCrateSpawnAtMillis
            if (nextSpawnAt > 0L && nextSpawnAt > nowMillis) {
                return
            }
        }
        // New crates fall inside 60% of the current arena radius, so they keep clear of the
        // edge-despawn band.
        val spawnRadius = (ANDROID_HOST_ZOMBIE_TAG_CRATE_SPAWN_SCALE * currentRadiusMeters).coerceAtLeast(10.0)
        while (zombieTagCratesById.size < targetCount) {
            val (lat, lng) = randomPointInCircle(centerLat, centerLng, spawnRadius)
            // Ids combine the spawn time, the current count and a random suffix, so crates made in
            // one tick get distinct ids.
            val crateId = "zt_crate_${nowMillis}_${zombieTagCratesById.size}_${Random.nextInt(1000, 9999)}"
            // Each crate expires crateLifetimeSeconds after the tick that created it.
            zombieTagCratesById[crateId] = AndroidHostZombieTagRuntimeCrate(
                crateId,
                lat,
                lng,
                nowMillis,
                settings.crateLifetimeSeconds * 1000L + nowMillis,
                nowMillis,
            )
        }
        // A full set clears the pending respawn time.
        if (zombieTagCratesById.size >= targetCount) {
            zombieTagNextCrateSpawnAtMillis = 0L
        }
    }

    private fun relocateInaccessibleZombieTagCrate(
        session: AndroidHostSession,
        action: AndroidHostGameplayAction,
        nowMillis: Long,
    ): AndroidHostZombieObjectiveRelocationResult {
        // Outside Zombie Tag the report cannot move anything.
        if (!session.gameMode.equals("zombie_tag", ignoreCase = true)) {
            return AndroidHostZombieObjectiveRelocationResult(
                false,
                "Could not move Zombie Tag crate.",
                "invalid_zombie_tag_crate_report",
                action.targetObjectiveId,
                action.targetObjectiveType.ifBlank { "zombie_tag_crate" },
                action.targetObjectiveLabel.ifBlank { "Supply Crate" },
            )
        }
        val crateId = action.targetObjectiveId.trim()
        val objectiveType = action.targetObjectiveType.trim()
        // A report counts as a crate by its objective type, or by a label that contains "crate".
        val isCrate = objectiveType.equals("zombie_supply_crate", ignoreCase = true) ||
            objectiveType.equals("zombie_tag_crate", ignoreCase = true) ||
            action.targetObjectiveLabel.contains("crate", ignoreCase = true)
        if (crateId.isBlank() || !isCrate) {
            return AndroidHostZombieObjectiveRelocationResult(
                false,
                "Only Zombie Tag supply crates can be moved by this report.",
                "invalid_zombie_tag_crate_report",
                crateId,
                objectiveType.ifBlank { "zombie_tag_crate" },
                action.targetObjectiveLabel.ifBlank { "Supply Crate" },
            )
        }
        // Initializes the runtime if needed, so the arena and spawn radius use this round's clock.
        initializeZombieTagRuntimeIfNeeded(session)
        val centerLat = session.playZoneCenterLat
        val centerLng = session.playZoneCenterLng
        if (centerLat == null || centerLng == null) {
            return AndroidHostZombieObjectiveRelocationResult(
                false,
                "Could not move the crate: play-zone center is missing.",
                "zombie_tag_play_zone_missing",
                crateId,
                "zombie_tag_crate",
                action.targetObjectiveLabel.ifBlank { "Supply Crate" },
            )
        }
        // The crate is matched by map key or objective id, without case.
        val entry = zombieTagCratesById.entries.firstOrNull { (key, crate) ->
            key.equals(crateId, ignoreCase = true) || crate.objectiveId.equals(crateId, ignoreCase = true)
        } ?: return AndroidHostZombieObjectiveRelocationResult(
            false,
            "That Zombie Tag crate is no longer active.",
            "zombie_tag_crate_not_found",
            crateId,
            "zombie_tag_crate",
            action.targetObjectiveLabel.ifBlank { "Supply Crate" },
        )
        // The new spot falls in the same 60% circle as fresh spawns, with at least 10 m.
        val settings = session.zombieTag.normalized()
        val spawnRadius = (zombieTagArenaFor(session, settings, nowMillis).radiusMeters * ANDROID_HOST_ZOMBIE_TAG_CRATE_SPAWN_SCALE).coerceAtLeast(10.0)
        val crate = entry.value
        val oldLat = crate.latitude
        val oldLng = crate.longitude
        // Keep the last candidate that is at least 18 m from the old spot and 10 m from other crates.
        var newPoint = randomPointInCircle(centerLat, centerLng, spawnRadius)
        repeat(18) {
            val candidate = randomPointInCircle(centerLat, centerLng, spawnRadius)
            val farFromOld = distanceMeters(oldLat, oldLng, candidate.first, candidate.second) >= 18.0
            val clearOfOthers = zombieTagCratesById.values
                .filter { !it.objectiveId.equals(crate.objectiveId, ignoreCase = true) }
                .none { distanceMeters(candidate.first, candidate.second, it.latitude, it.longitude) < 10.0 }
            if (farFromOld && clearOfOthers) {
                newPoint = candidate
            }
        }
        // The moved crate gets a new lifetime, clamped to 30..1800 s, counted from now.
        val movedCrate = crate.copy(
            latitude = newPoint.first,
            longitude = newPoint.second,
            expiresAtMillis = nowMillis + settings.crateLifetimeSeconds.coerceIn(30, 1800) * 1000L,
            updatedAtMillis = nowMillis,
        )
        zombieTagCratesById[entry.key] = movedCrate
        // Clears any pending respawn time, so a missing crate refills on the next tick.
        zombieTagNextCrateSpawnAtMillis = 0L
        AndroidFirestoreUsageLogger.info(
            "android_host_zombie_tag_crate_relocated",
            "serverId=${session.serverId} gameId=${session.gameId} actionId=${action.actionId} " +
                "crateId=${movedCrate.objectiveId} oldLat=$oldLat oldLng=$oldLng " +
                "newLat=${movedCrate.latitude} newLng=${movedCrate.longitude}",
        )
        return AndroidHostZombieObjectiveRelocationResult(
            true,
            "Zombie Tag crate was reported inaccessible and moved to a safer spot.",
            "zombie_tag_crate_relocated",
            movedCrate.objectiveId,
            "zombie_tag_crate",
            action.targetObjectiveLabel.ifBlank { "Supply Crate" },
            oldLat,
            oldLng,
            movedCrate.latitude,
            movedCrate.longitude,
        )
    }

    // Uniform random point inside a circle; 111320 m per degree of latitude.
    private fun randomPointInCircle(centerLat: Double, centerLng: Double, radiusMeters: Double): Pair<Double, Double> {
        val angle = Random.nextDouble(0.0, 2 * Math.PI)
        // With sqrt, about half the points fall within 0.707 of the radius, which spreads them
        // evenly by area.
        val distance = sqrt(Random.nextDouble(0.0, 1.0)) * radiusMeters
        val northMeters = cos(angle) * distance
        val eastMeters = sin(angle) * distance
        // Below 0.05 the longitude scale is held, so east offsets stay finite near the poles.
        val lngScale = cos(Math.PI * centerLat / 180.0).coerceAtLeast(0.05)
        return (northMeters / 111320.0 + centerLat).coerceIn(-90.0, 90.0) to
            (eastMeters / (lngScale * 111320.0) + centerLng).coerceIn(-180.0, 180.0)
    }

    /**
     * The three items come with equal odds, since nextInt(0, 3) returns 0, 1 or 2.
     */
    private fun randomZombieTagItem(): String = when (Random.nextInt(0, 3)) {
        0 -> "rot_mask"
        1 -> "decoy_meat"
        else -> "panic_shield"
    }

    private fun zombieTagPlayerState(player: AndroidHostLobbyPlayer, nowMillis: Long): ZombieTagPlayerRuntimeView {
        val playerKey = player.playerId.lowercase(Locale.US)
        // Being a zombie wins, then an active rot mask, then an active panic shield, then plain
        // survivor.
        val state = if (player.playerState.equals("zombie", ignoreCase = true) ||
            player.teamId.equals("zombies", ignoreCase = true)
        ) {
            "zombie"
        } else if ((zombieTagRotMaskUntilByPlayerId[playerKey] ?: 0L) > nowMillis) {
            "hidden_survivor"
        } else if ((zombieTagPanicShieldUntilByPlayerId[playerKey] ?: 0L) > nowMillis) {
            "shielded_survivor"
        } else {
            "survivor"
        }
        return ZombieTagPlayerRuntimeView(state, zombieTagCarriedItemByPlayerId[playerKey].orEmpty())
    }

    private fun zombieTagTeamForState(state: String): String =
        if (state.equals("zombie", ignoreCase = true)) "zombies" else "survivors"

    private fun zombieTagTeamNameForState(state: String): String =
        if (state.equals("zombie", ignoreCase = true)) "Zombies" else "Survivors"

    // Handling of zombie tag item use and bite actions, including rejections and the runtime
    // effects they create.
    private suspend fun processZombieTagItemAction(
        session: AndroidHostSession,
        action: AndroidHostGameplayAction
    ): AndroidHostTagProcessResult {
        // Checks that the player exists, is not a zombie and carries this exact item. Then it
        // applies the item, counts it, empties the hand, ticks the runtime and completes the
        // action as accepted.
        val playerId = action.playerId.ifBlank { action.sourcePlayerId }
        val normalizedPlayerId = playerId.lowercase(Locale.US)
        val now = System.currentTimeMillis()
        val player = _state.value.players.firstOrNull { it.playerId.equals(playerId, true) }
        val carried = zombieTagCarriedItemByPlayerId[normalizedPlayerId].orEmpty()
        // "Panic-Shield" and "panic shield" both become "panic_shield".
        val itemType = action.itemType.trim().lowercase(Locale.US).replace("-", "_").replace(" ", "_")

        if (player == null) return rejectZombieTagItemAction(session, action, itemType, "player_not_found", "Survivor not found.")
        if (player.playerState.equals("zombie", true) || player.teamId.equals("zombies", true)) {
            return rejectZombieTagItemAction(session, action, itemType, "zombie_cannot_use_item", "Zombies cannot use survivor items.")
        }
        // An empty hand or a different item is rejected, and the carried item stays.
        if (carried.isBlank() || !carried.equals(itemType, true)) {
            return rejectZombieTagItemAction(session, action, itemType, "item_not_carried", "You are not carrying that item.")
        }

        val currentLocation = latestLocationByPlayerId[player.playerId]
        when (itemType) {
            "rot_mask" -> zombieTagRotMaskUntilByPlayerId[normalizedPlayerId] = now + session.zombieTag.normalized().rotMaskDurationSeconds * 1000L
            "panic_shield" -> zombieTagPanicShieldUntilByPlayerId[normalizedPlayerId] = now + session.zombieTag.normalized().panicShieldDurationSeconds * 1000L
            "decoy_meat" -> {
                // The decoy centre is the action's position, then the last known ping, then the
                // zone centre, then 0.0.
                val centerLat = action.latitude ?: currentLocation?.latitude ?: session.playZoneCenterLat
                ?: 0.0
                val centerLng = action.longitude ?: currentLocation?.longitude ?: session.playZoneCenterLng
                ?: 0.0
                // A survivor keeps at most one decoy: drop earlier ones by owner or by id prefix
                zombieTagDecoyEffectsById.entries.removeIf { (key, effect) ->
                    effect.sourcePlayerId.equals(player.playerId, true) || key.startsWith("zt_decoy_${player.playerId}_", true)
                }
                // The decoy lands at a random point within 35 m of that centre, so it does not
                // show the survivor's exact spot.
                val (decoyLat, decoyLng) = randomPointInCircle(centerLat, centerLng, 35.0)
                val effectId = "zt_decoy_${player.playerId}_${now}_${Random.nextInt(1000, 9999)}"
                zombieTagDecoyEffectsById[effectId] = AndroidHostZombieTagRuntimeEffect(
                    effectId = effectId,
                    effectType = "decoy_meat",
                    latitude = decoyLat,
                    longitude = decoyLng,
                    radiusMeters = 6.0,
                    endsAtMillis = now + session.zombieTag.normalized().decoyMeatDurationSeconds * 1000L,
                    sourcePlayerId = player.playerId,
                    sourcePlayerName = player.displayName.ifBlank { player.playerId }
                )
            }
            else -> return rejectZombieTagItemAction(session, action, itemType, "unknown_item", "Unknown Zombie Tag item.")
        }

        // One use counts once overall and once for its own item.
        incrementZombieTagRuntimeStats(
            playerId = playerId,
            itemsUsed = 1,
            rotMasksUsed = if (itemType == "rot_mask") 1 else 0,
            decoyMeatsUsed = if (itemType == "decoy_meat") 1 else 0,
            panicShieldsUsed = if (itemType == "panic_shield") 1 else 0
        )
        // The item is removed only after a successful use. A rejection returns earlier and keeps
        // it.
        zombieTagCarriedItemByPlayerId.remove(normalizedPlayerId)
        // Runs an immediate tick, so the effect shows before the action is answered.
        tickZombieTagEngineSafely(session)
        return repo.completeZombieTagRuntimeAction(session, action, true, "Survivor item used.", "", itemType)
    }

    private suspend fun rejectZombieTagItemAction(
        session: AndroidHostSession,
        action: AndroidHostGameplayAction,
        itemType: String,
        code: String,
        message: String
    ): AndroidHostTagProcessResult = repo.completeZombieTagRuntimeAction(session, action, false, message, code, itemType)

    private suspend fun processZombieTagBiteAction(
        session: AndroidHostSession,
        action: AndroidHostGameplayAction
    ): AndroidHostTagProcessResult {
        val target = action.targetPlayerId.lowercase(Locale.US)
        val now = System.currentTimeMillis()
        // An active panic shield on the target rejects the bite before the repository is called.
        if ((zombieTagPanicShieldUntilByPlayerId[target] ?: 0L) > now) {
            return repo.completeZombieTagRuntimeAction(session, action, false, "That survivor panic-shielded the bite.", "panic_shield_active", "")
        }

        val result = repo.processZombieTagBiteAction(session, action, zombieTagRuntimeStatsSnapshot())
        if (result.accepted && result.targetPlayerId.isNotBlank()) {
            // A bitten survivor loses their item, mask and shield, so no survivor effect stays on
            // a new zombie.
            val targetId = result.targetPlayerId.lowercase(Locale.US)
            zombieTagCarriedItemByPlayerId.remove(targetId)
            zombieTagRotMaskUntilByPlayerId.remove(targetId)
            zombieTagPanicShieldUntilByPlayerId.remove(targetId)
        }
        return result
    }

    private fun startZombieExtractionEngineIfNeeded(
        session: AndroidHostSession
    ) {
        // Another mode drops the engine, its last output and the throttles.
        if (!session.gameMode.equals("zombie_extraction", ignoreCase = true)) {
            zombieEngineJob?.cancel()
            zombieEngineJob = null
            zombieEngine = null
            zombieOutput = null
            lastZombieExtractionBridgeTickLogMillis = 0L
            clearRemoteBroadcastThrottleState()
            return
        }

        // Pausing keeps the engine, which already holds the pause time, and stops only its loop.
        if (session.status.equals("Paused", ignoreCase = true)) {
            zombieEngineJob?.cancel()
            zombieEngineJob = null
            return
        }

        if (!session.status.equals("Active", ignoreCase = true)) {
            return
        }

        // A running loop is kept. A new one is launched for an Active session.
        if (zombieEngineJob?.isActive == true) {
            return
        }

        zombieEngineJob = viewModelScope.launch {
            runZombieExtractionEngineLoop(
                session = session
            )
        }
    }

    // Runs one engine tick and pushes its results to the UI state, the local radar bridge and
    // remote clients; a failure is logged instead of being thrown.
    internal suspend fun tickZombieExtractionEngineSafely(
        session: AndroidHostSession
    ) {
        // Without an engine, for example before the loop has built one, nothing happens.
        val engine = zombieEngine ?: return

        try {
            val nowMillis = System.currentTimeMillis()
            // The engine gets a copy of the locations, so pings arriving during the tick do not
            // change its input.
            val output = engine.tick(
                players = _state.value.players,
                locationByPlayerId = latestLocationByPlayerId.toMap(),
                nowUnixMillis = nowMillis
            )

            zombieOutput = output

            AndroidHostLocalRadarBridge.publishZombieExtractionLiveState(
                serverId = session.serverId,
                gameId = session.gameId,
                zombies = output.zombies,
                liveState = output.liveState
            )

            // Logs at most once every 5 s while zombies and a round id exist, and always on the
            // tick that reports a result.
            if (
                output.zombies.isNotEmpty() &&
                output.liveState.roundId.isNotBlank() &&
                (
                    nowMillis - lastZombieExtractionBridgeTickLogMillis >= 5_000L ||
                        output.finishedResult != null
                    )
            ) {
                lastZombieExtractionBridgeTickLogMillis = nowMillis
                AndroidFirestoreUsageLogger.info(
                    "android_host_zombie_extraction_live_state_bridge_tick",
                    "serverId=${session.serverId} gameId=${session.gameId} engineRoundId=${engine.roundId} bridgeRoundId=${output.liveState.roundId} zombies=${output.zombies.size} phase=${output.liveState.phase}"
                )
            }

            val playerStateById = output.playerStates

            // Score, alive state and player state come from the engine, and players the engine
            // does not know stay as they are.
            _state.value = _state.value.copy(
                players = _state.value.players.map { player ->
                    val runtimeState = playerStateById.entries
                        .firstOrNull { entry ->
                            entry.key.equals(player.playerId, ignoreCase = true)
                        }
                        ?.value

                    if (runtimeState == null) {
                        player
                    } else {
                        player.copy(
                            score = runtimeState.contributionScore,
                            isAlive = runtimeState.playerState == "alive" ||
                                runtimeState.playerState == "extracted",
                            playerState = runtimeState.playerState
                        )
                    }
                }
            )

            // Uses the roster just updated, so radar shows the new alive state.
            _state.value.players
                .filter { player ->
                    latestLocationByPlayerId.containsKey(player.playerId)
                }
                .forEach { player ->
                    sendRadarForPlayer(
                        session = session,
                        playerId = player.playerId,
                        isAliveOverride = null
                    )
                }

            sendZombieExtractionSharedRadarSnapshot(
                session = session,
                output = output,
                nowMillis = nowMillis
            )

            // Every private update goes to the local bridge. Remote sends follow the private-state
            // throttle.
            output.playerStates.values.forEach { runtimeState ->
                val privateUpdate = engine.privateUpdate(
                    serverId = session.serverId,
                    gameId = session.gameId,
                    state = runtimeState,
                    nowUnixMillis = nowMillis
                )

                AndroidHostLocalRadarBridge.publishZombieExtractionPlayerStateUpdate(
                    update = privateUpdate
                )

                if (
                    shouldSendZombieExtractionPrivateStateRemote(
                        update = privateUpdate,
                        nowUnixMillis = nowMillis
                    )
                ) {
                    hostSignalRClient.sendZombieExtractionPlayerStateUpdate(privateUpdate)
                }
            }

            sendZombieExtractionPlayerDiedNotices(
                session = session,
                output = output,
                nowMillis = nowMillis
            )

            val finished = output.finishedResult
            // The final state is persisted once per engine round, and the session is marked
            // Finished locally.
            if (
                finished != null &&
                !zombieFinalPersistedRoundId.equals(engine.roundId, ignoreCase = true)
            ) {
                zombieFinalPersistedRoundId = engine.roundId
                repo.persistZombieExtractionFinalState(
                    session = session,
                    output = output
                )

                _state.value = _state.value.copy(
                    androidEngineActive = false,
                    session = _state.value.session?.copy(
                        status = "Finished"
                    ),
                    message = if (finished == "win") {
                        "The survivors extracted."
                    } else {
                        "Zombie Extraction failed."
                    }
                )

                // The loop's next delay sees the cancellation and ends the loop.
                zombieEngineJob?.cancel()
                zombieEngineJob = null
            }
        } catch (error: Exception) {
            AndroidFirestoreUsageLogger.info(
                "android_host_zombie_engine_tick_failed",
                "serverId=${session.serverId} gameId=${session.gameId} error=${error.message ?: ""}"
            )
        }
    }

    private suspend fun sendZombieExtractionPlayerDiedNotices(
        session: AndroidHostSession,
        output: AndroidHostZombieTickOutput,
        nowMillis: Long
    ) {
        // Ids are deduplicated without case, so one death sends one set of notices.
        val eliminatedIds = output.newlyEliminatedPlayerIds
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase(Locale.US) }
        if (eliminatedIds.isEmpty()) return
        val players = _state.value.players.filter { it.playerId.isNotBlank() }
        eliminatedIds.forEach { eliminatedId ->
            val eliminatedName = players
                .firstOrNull { it.playerId.equals(eliminatedId, ignoreCase = true) }
                ?.displayName
                ?.takeIf { it.isNotBlank() }
                ?: "A survivor"
            // Everyone on the roster except the dead player is told, one notice each. The action
            // id holds the recipient, so every notice is distinct.
            val recipients = players.filter { !it.playerId.equals(eliminatedId, ignoreCase = true) }
            recipients.forEach { recipient ->
                hostSignalRClient.sendActionResultNotice(
                    session = session,
                    actionId = "ze_death_${output.liveState.roundId}_${eliminatedId}_${nowMillis}_${recipient.playerId}",
                    actionType = "zombie_extraction_player_died",
                    playerId = recipient.playerId,
                    accepted = true,
                    message = "$eliminatedName has died. Keep moving.",
                    errorCode = "zombie_extraction_player_died"
                )
            }
            AndroidFirestoreUsageLogger.info(
                "android_host_zombie_extraction_death_notices_sent",
                "serverId=${session.serverId} gameId=${session.gameId} eliminatedPlayerId=$eliminatedId recipients=${recipients.size}"
            )
        }
    }

    private fun refreshGhostRadarCache(session: AndroidHostSession) {
        // Outside Ghost Hunt the cache and the bridge entry are cleared.
        if (!session.gameMode.equals("ghost_hunt", ignoreCase = true)) {
            ghostRadarUpdatesById.clear()
            ghostCapturedObjectiveIds.clear()
            AndroidHostLocalRadarBridge.clearRadar(session.serverId, session.gameId)
            return
        }
        viewModelScope.launch {
            try {
                // The fetched list replaces the cache. The captured set is kept, so ghosts
                // captured here stay captured.
                val updates = repo.fetchGhostRadarUpdates(session)
                ghostRadarUpdatesById.clear()
                for (update in updates) {
                    if (update.objectiveId.isBlank()) continue
                    val ghost = ghostWithCapturedAuthority(update)
                    // An inactive ghost from the repository joins the captured set, so later data
                    // cannot revive it.
                    if (!ghost.active) {
                        ghostCapturedObjectiveIds.add(ghost.objectiveId.lowercase(Locale.US))
                    }
                    ghostRadarUpdatesById[ghost.objectiveId] = ghost
                    // A new ghost gets a random target. A known one keeps its target.
                    ensureGhostTarget(session, ghost)
                }
                publishGhostRadarToLocalHostUi(session)
            } catch (error: Exception) {
                AndroidFirestoreUsageLogger.info(
                    "android_host_refresh_ghost_radar_failed",
                    "serverId=${session.serverId} gameId=${session.gameId} error=${error.message.orEmpty()}"
                )
            }
        }
    }

    private fun applyGhostHuntOpeningLocalSafety(session: AndroidHostSession) {
        val now = System.currentTimeMillis()
        // The shield lasts until the start delay ends, or 10 s from now when no delay is ahead.
        val openingSafetyUntil = session.gameplayStartDelayEndsAtMillis
            .takeIf { it > now }
            ?: (now + ANDROID_HOST_GHOST_OPENING_SAFETY_FALLBACK_MILLIS)

        val knownPlayerIds = _state.value.players
            .map { it.playerId }
            .plus(session.ownerUserId)
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase(Locale.US) }

        // max keeps a longer shield that is already cached.
        knownPlayerIds.forEach { playerId ->
            ghostShieldUntilByPlayerId[playerId] = max(
                ghostShieldUntilByPlayerId[playerId] ?: 0L,
                openingSafetyUntil
            )
        }

        AndroidFirestoreUsageLogger.info(
            "android_host_ghost_hunt_opening_local_safety_applied",
            "serverId=${session.serverId} gameId=${session.gameId} players=${knownPlayerIds.size} untilMillis=$openingSafetyUntil fallbackMillis=10000"
        )
    }

    private fun startGhostHuntEngineIfNeeded(
        session: AndroidHostSession
    ) {
        // Another mode or status stops the loop.
        if (!session.gameMode.equals(GHOST_HUNT_MODE, ignoreCase = true)) {
            ghostEngineJob?.cancel()
            ghostEngineJob = null
            return
        }

        if (!session.status.equals(GAME_STATUS_ACTIVE, ignoreCase = true)) {
            ghostEngineJob?.cancel()
            ghostEngineJob = null
            return
        }

        if (ghostEngineJob?.isActive == true) {
            return
        }

        AndroidFirestoreUsageLogger.info(
            "android_host_ghost_engine_started",
            "serverId=${session.serverId} gameId=${session.gameId}"
        )

        // The loop keeps the session it was started with. tickGhostHuntEngine reads the live
        // status from state on each pass.
        ghostEngineJob = viewModelScope.launch {
            while (isActive) {
                tickGhostHuntEngineSafely(
                    session = session,
                    force = true
                )

                delay(GHOST_ENGINE_TICK_MILLIS)
            }
        }
    }

    private fun ghostHuntStartDelayEndsAtMillis(
        session: AndroidHostSession
    ): Long {
        // The later of the passed session's delay and the one in state, so a delay extended in
        // state holds every caller.
        return maxOf(
            session.gameplayStartDelayEndsAtMillis,
            _state.value.session?.gameplayStartDelayEndsAtMillis ?: 0L
        )
    }

    private fun isGhostHuntStartSyncActive(
        session: AndroidHostSession,
        nowMillis: Long = System.currentTimeMillis()
    ): Boolean {
        return ghostHuntStartDelayEndsAtMillis(session) > nowMillis
    }

    private suspend fun tickGhostHuntEngineSafely(
        session: AndroidHostSession,
        force: Boolean
    ) {
        try {
            tickGhostHuntEngine(
                session = session,
                force = force
            )
        } catch (error: Exception) {
            // Errors are logged with their class and shown as the state message. The loop carries
            // on to its next tick.
            AndroidFirestoreUsageLogger.info(
                "android_host_ghost_engine_tick_failed",
                "serverId=${session.serverId} " +
                        "gameId=${session.gameId} " +
                        "errorClass=${error.javaClass.simpleName} " +
                        "error=${error.message.orEmpty()}"
            )

            _state.value = _state.value.copy(
                message = error.message
                    ?: "Android Host ghost engine skipped a tick."
            )
        }
    }

    private suspend fun tickGhostHuntEngine(
        session: AndroidHostSession,
        force: Boolean
    ) {
        if (!session.gameMode.equals(GHOST_HUNT_MODE, ignoreCase = true)) {
            return
        }

        // Stops when the session in state is gone or not Active, so pause and finish stop ghost
        // movement even though the loop keeps running.
        val currentSession = _state.value.session ?: return

        if (!currentSession.status
                .equals(GAME_STATUS_ACTIVE, ignoreCase = true)
        ) {
            return
        }

        val now = System.currentTimeMillis()

        val startDelayEndsAtMillis =
            ghostHuntStartDelayEndsAtMillis(session)

        // Ghosts stay still until the gameplay start delay has passed.
        if (startDelayEndsAtMillis > now) {
            if (
                now - lastGhostEngineDiagnosticMillis >=
                GHOST_ENGINE_DIAGNOSTIC_INTERVAL_MILLIS
            ) {
                lastGhostEngineDiagnosticMillis = now

                // Shows at least 1 s: 1 ms left logs 1.
                val remainingSeconds =
                    ((startDelayEndsAtMillis - now + 999L) / 1000L)
                        .coerceAtLeast(1L)

                AndroidFirestoreUsageLogger.info(
                    "android_host_ghost_engine_sync_delay_hold",
                    "serverId=${session.serverId} " +
                            "gameId=${session.gameId} " +
                            "remainingSeconds=$remainingSeconds"
                )
            }

            return
        }

        // Ping ticks are not forced and are skipped within 700 ms of the last tick. Loop ticks
        // always run.
        if (
            !force &&
            now - lastGhostEngineTickMillis <
            GHOST_ENGINE_MIN_TICK_MILLIS
        ) {
            return
        }

        lastGhostEngineTickMillis = now

        // An empty cache is refilled in the background, and this tick moves nothing.
        if (ghostRadarUpdatesById.isEmpty()) {
            refreshGhostRadarCache(session)
            return
        }

        val hunters =
            buildGhostHunterSnapshots()

        // No located, living hunter means no ghost moves.
        if (hunters.isEmpty()) {
            return
        }

        var shouldBroadcast = false

        // The spawn safety pass runs once per round key and may move ghosts before they take their
        // first step.
        if (
            applyGhostSpawnSafetyAfterSync(
                session = session,
                hunters = hunters,
                nowMillis = now
            )
        ) {
            shouldBroadcast = true
        }

        val updatedGhosts =
            ghostRadarUpdatesById.values
                .toList()
                .mapNotNull { ghost ->
                    val currentGhost = ghostWithCapturedAuthority(ghost)

                    // Captured ghosts pass through unchanged and stay in the captured set.
                    if (!currentGhost.active) {
                        ghostCapturedObjectiveIds += currentGhost.objectiveId
                            .lowercase(Locale.US)

                        return@mapNotNull currentGhost
                    }

                    val movedGhost =
                        moveGhostForAndroidHost(
                            session,
                            currentGhost,
                            hunters,
                            now
                        )

                    val capturedMovedGhost =
                        ghostWithCapturedAuthority(
                            ghost = movedGhost
                        )

                    // Compared with equals, so a change to any field, including the timestamp,
                    // asks for a broadcast.
                    if (capturedMovedGhost != currentGhost) {
                        shouldBroadcast = true
                    }

                    capturedMovedGhost
                }
                .associateBy { it.objectiveId }

        if (updatedGhosts.isNotEmpty()) {
            // The captured override is applied again, covering ghosts captured while a move was
            // suspended on an attack call.
            val immutableGhosts =
                updatedGhosts.mapValues { (_, ghost) ->
                    ghostWithCapturedAuthority(ghost)
                }

            ghostRadarUpdatesById.clear()
            ghostRadarUpdatesById.putAll(immutableGhosts)

            publishGhostRadarToLocalHostUi(session)
        }

        if (
            now - lastGhostEngineDiagnosticMillis >=
            GHOST_ENGINE_DIAGNOSTIC_INTERVAL_MILLIS
        ) {
            lastGhostEngineDiagnosticMillis = now

            val firstGhostDetail = updatedGhosts.values.firstOrNull()?.let { ghost ->
                    " firstGhost=${ghost.objectiveId} " +
                            "lat=${String.format(Locale.US, "%.7f", ghost.latitude)} " +
                            "lng=${String.format(Locale.US, "%.7f", ghost.longitude)} " +
                            "updatedAt=${ghost.updatedAtUnixMillis}"
                }
                .orEmpty()

            AndroidFirestoreUsageLogger.info(
                "android_host_ghost_engine_tick",
                "serverId=${session.serverId} " +
                        "gameId=${session.gameId} " +
                        "ghosts=${updatedGhosts.size} " +
                        "hunters=${hunters.size} " +
                        "changed=$shouldBroadcast " +
                        "locatedPlayers=${latestLocationByPlayerId.size}" +
                        firstGhostDetail
            )
        }

        // Even with no change, radar goes out every 2 s so late joiners and lost updates catch up.
        val shouldHeartbeatBroadcast =
            now - lastGhostRadarBroadcastMillis >=
                    GHOST_RADAR_REPLAY_INTERVAL_MILLIS

        if (shouldBroadcast || shouldHeartbeatBroadcast) {
            lastGhostRadarBroadcastMillis = now
            broadcastRadarToLocatedPlayers(session)
        }
    }

    private fun buildGhostHunterSnapshots(): List<AndroidHostGhostHunterSnapshot> {
        // Only living players with a ping are hunters. Being dead by state or by flag excludes
        // them.
        return _state.value.players
            .filter { player ->
                player.isAlive &&
                        !player.playerState.equals(PLAYER_STATE_DEAD, ignoreCase = true)
            }
            .mapNotNull { player ->
                val current = latestLocationByPlayerId[player.playerId] ?: return@mapNotNull null

                val previous = previousLocationByPlayerId[player.playerId]

                // Without an earlier ping, the reported speed stands in for the distance moved.
                // 1.2 m/s counts as 1.2 m and marks the hunter as moving.
                val movedMeters =
                    if (previous == null) {
                        current.speedMetersPerSecond?.coerceAtLeast(0.0) ?: 0.0
                    } else {
                        distanceMeters(
                            fromLat = previous.latitude,
                            fromLng = previous.longitude,
                            toLat = current.latitude,
                            toLng = current.longitude
                        )
                    }

                AndroidHostGhostHunterSnapshot(
                    player,
                    current,
                    movedMeters
                )
            }
    }

    // Moves active ghosts that sit closer than the hard minimum to a hunter; runs once per spawn key.
    private fun applyGhostSpawnSafetyAfterSync(
        session: AndroidHostSession,
        hunters: List<AndroidHostGhostHunterSnapshot>,
        nowMillis: Long
    ): Boolean {
        // The key holds the start-delay end, so a new round or an extended delay runs the pass
        // again.
        val key = "${session.serverId}|${session.gameId}|${ghostHuntStartDelayEndsAtMillis(session)}"
        if (ghostSpawnSafetyAppliedKey == key) {
            return false
        }
        if (hunters.isEmpty()) {
            return false
        }

        var changed = false
        // Moves go into a copy, which replaces the cache in one step at the end.
        val updatesById = ghostRadarUpdatesById.toMutableMap()

        ghostRadarUpdatesById.values.forEach { current ->
            val ghost = ghostWithCapturedAuthority(current)
            // Captured ghosts are left alone.
            if (!ghost.active || ghost.ghostState.equals("captured", ignoreCase = true)) {
                return@forEach
            }

            val nearestHunterDistance = hunters
                .minOfOrNull { hunter ->
                    distanceMeters(
                        ghost.latitude,
                        ghost.longitude,
                        hunter.location.latitude,
                        hunter.location.longitude
                    )
                }
                ?: return@forEach

            // A ghost at 10 m or more from every hunter stays where it is.
            if (nearestHunterDistance >= GhostHardMinSpawnDistanceFromHunterMeters) {
                return@forEach
            }

            val safeTarget = safeGhostSpawnTargetAwayFromHunters(
                session = session,
                ghost = ghost,
                hunters = hunters
            )

            if (safeTarget == null) {
                return@forEach
            }

            // The ghost jumps straight to the safe spot and is set to wandering.
            val moved = ghost.copy(
                ghostState = "wandering",
                latitude = safeTarget.latitude,
                longitude = safeTarget.longitude,
                updatedAtUnixMillis = nowMillis
            )

            updatesById[ghost.objectiveId] = moved
            // A fresh random target keeps it from walking back toward the hunters.
            ghostTargetById[ghost.objectiveId] = randomGhostTarget(session, moved)

            val newNearestHunterDistance = hunters
                .minOfOrNull { hunter ->
                    distanceMeters(
                        moved.latitude,
                        moved.longitude,
                        hunter.location.latitude,
                        hunter.location.longitude
                    )
                }
                ?: 0.0

            AndroidFirestoreUsageLogger.info(
                "android_host_ghost_spawn_sync_safety_move",
                "serverId=${session.serverId} gameId=${session.gameId} ghostId=${ghost.objectiveId} oldNearest=${String.format(Locale.US, "%.2f", nearestHunterDistance)} newNearest=${String.format(Locale.US, "%.2f", newNearestHunterDistance)} hardMin=${GhostHardMinSpawnDistanceFromHunterMeters}"
            )

            changed = true
        }

        // Marked as done even when nothing moved, so later ticks skip the pass.
        ghostSpawnSafetyAppliedKey = key

        if (changed) {
            ghostRadarUpdatesById.clear()
            ghostRadarUpdatesById.putAll(updatesById)
            publishGhostRadarToLocalHostUi(session)
        }

        return changed
    }

    private fun safeGhostSpawnTargetAwayFromHunters(
        session: AndroidHostSession,
        ghost: SignalRGhostRadarUpdate,
        hunters: List<AndroidHostGhostHunterSnapshot>
    ): AndroidHostGhostTarget? {
        // Candidates circle the play-zone centre, or the ghost itself when the session has no
        // centre.
        val centerLat = session.playZoneCenterLat ?: ghost.latitude
        val centerLng = session.playZoneCenterLng ?: ghost.longitude
        val radius = session.playZoneRadiusMeters.coerceIn(25, 5_000).toDouble()
        val maxSafeRadius = radius * 0.95

        // For a 100 m zone the rings are 58, 78 and 38 m, capped at 95. For a 25 m zone they are
        // 14.5, 19.5 and 9.5 m. distinct drops rings that the caps make equal.
        val preferredRadii = listOf(
            (radius * 0.58).coerceAtLeast(12.0).coerceAtMost(maxSafeRadius),
            (radius * 0.78).coerceAtLeast(12.0).coerceAtMost(maxSafeRadius),
            (radius * 0.38).coerceAtLeast(8.0).coerceAtMost(maxSafeRadius)
        ).distinct()

        var bestTarget: AndroidHostGhostTarget? = null
        var bestNearestHunterDistance = -1.0

        // Three rings of 72 bearings give up to 216 candidates. The one farthest from its nearest
        // hunter wins, and the first one wins a tie.
        preferredRadii.forEach { candidateRadius ->
            repeat(GhostSpawnSafetyAngleSamples) { index ->
                val angle = (index.toDouble() / GhostSpawnSafetyAngleSamples.toDouble()) * (Math.PI * 2.0)
                val candidate = offsetPoint(
                    centerLatitude = centerLat,
                    centerLongitude = centerLng,
                    distanceMeters = candidateRadius,
                    angleRadians = angle
                )

                val nearestHunterDistance = hunters
                    .minOfOrNull { hunter ->
                        distanceMeters(
                            candidate.first,
                            candidate.second,
                            hunter.location.latitude,
                            hunter.location.longitude
                        )
                    }
                    ?: 0.0

                if (nearestHunterDistance > bestNearestHunterDistance) {
                    bestNearestHunterDistance = nearestHunterDistance
                    bestTarget = AndroidHostGhostTarget(candidate.first, candidate.second)
                }
            }
        }

        // No candidate met the hard minimum, so the best one is still used, and the shortfall is
        // logged.
        if (bestNearestHunterDistance < GhostHardMinSpawnDistanceFromHunterMeters) {
            AndroidFirestoreUsageLogger.info(
                "android_host_ghost_spawn_sync_safety_best_effort",
                "serverId=${session.serverId} gameId=${session.gameId} ghostId=${ghost.objectiveId} bestNearest=${String.format(Locale.US, "%.2f", bestNearestHunterDistance)} hardMin=${GhostHardMinSpawnDistanceFromHunterMeters} hunters=${hunters.size}"
            )
        }

        return bestTarget
    }

    // Picks the ghost's next target (lure, flight, attack, hunt or wander) and moves it one step toward it.
    private suspend fun moveGhostForAndroidHost(
        session: AndroidHostSession,
        ghost: SignalRGhostRadarUpdate,
        hunters: List<AndroidHostGhostHunterSnapshot>,
        nowMillis: Long,
    ): SignalRGhostRadarUpdate {
        // Captured or inactive ghosts are returned as captured and do not move.
        if (!ghost.active || ghost.ghostState.equals("captured", true)) {
            return ghost.copy(ghostState = "captured", active = false, updatedAtUnixMillis = nowMillis)
        }
        // During the start delay only the timestamp changes.
        if (isGhostHuntStartSyncActive(session, nowMillis)) {
            return ghost.copy(updatedAtUnixMillis = nowMillis)
        }

        // The ghost type decides the behaviour. A blank type counts as normal.
        val behavior = ghost.ghostType.ifBlank { "normal" }.lowercase()
        val trapHunter = nearestActiveTrapHunterForOtherGhost(ghost, hunters, nowMillis)
        // Shielded hunters, hunters waiting for a trap-break attack and hunters charging a trap
        // are neither chased nor attacked.
        val eligibleHunters = hunters.filter { hunter ->
            val playerId = hunter.player.playerId
            (ghostShieldUntilByPlayerId[playerId] ?: 0L) <= nowMillis &&
                !isGhostTrapBreakAttackPending(playerId, nowMillis) &&
                !isHunterChargingAnyGhostTrapLocally(playerId, nowMillis)
        }
        val nearestHunter = eligibleHunters.minByOrNull { hunter ->
            distanceMeters(ghost.latitude, ghost.longitude, hunter.location.latitude, hunter.location.longitude)
        }
        // A hunter is moving after 0.75 m between pings or at a reported 0.9 m/s. Shy ghosts flee
        // only moving hunters.
        val nearestMoving = eligibleHunters
            .filter { hunter -> hunter.movedMeters >= GHOST_MOVING_HUNTER_REPLAY_METERS || (hunter.location.speedMetersPerSecond ?: 0.0) >= 0.9 }
            .minByOrNull { hunter ->
                distanceMeters(ghost.latitude, ghost.longitude, hunter.location.latitude, hunter.location.longitude)
            }

        var nextState = ghost.ghostState.ifBlank { "wandering" }
        val currentTarget = ghostTargetById[ghost.objectiveId] ?: ensureGhostTarget(session, ghost)

        // Shy ghosts only touch a hunter at very close range; the others reach a bit further.
        val attackRadius = if (behavior == "shy") {
            GHOST_PASS_THROUGH_ATTACK_IF_HUNTER_IS_CLOSE_METERS
        } else {
            // 2.0 raised to at least 4.0 gives non-shy ghosts a 4 m contact radius.
            GHOST_PASS_THROUGH_ATTACK_IF_HUNTER_IS_CLOSE_METERS.coerceAtLeast(4.0)
        }
        val contactHunter = nearestHunter?.takeIf { hunter ->
            !isHunterChargingAnyGhostTrapLocally(hunter.player.playerId, nowMillis) &&
                distanceMeters(ghost.latitude, ghost.longitude, hunter.location.latitude, hunter.location.longitude) <= attackRadius
        }

        val activeLureTarget = ghostLureTargetByObjectiveId[ghost.objectiveId]
        // A lure past its time is removed, so the ghost goes back to its other targets.
        val lureActive = activeLureTarget != null && (ghostLureUntilByObjectiveId[ghost.objectiveId] ?: 0L) > nowMillis
        if (!lureActive && (ghostLureUntilByObjectiveId[ghost.objectiveId] ?: 0L) > 0L) {
            ghostLureUntilByObjectiveId.remove(ghost.objectiveId)
            ghostLureTargetByObjectiveId.remove(ghost.objectiveId)
        }

        // Lure comes first, then fleeing a charging hunter, then contact attack, then trickster,
        // shy and notice behaviour.
        val targetPoint = when {
            activeLureTarget != null && (ghostLureUntilByObjectiveId[ghost.objectiveId] ?: 0L) > nowMillis -> {
                nextState = "lured"
                activeLureTarget
            }
            trapHunter != null -> {
                nextState = "fleeing"
                pointAwayFromHunter(session, ghost, trapHunter, GHOST_TRAP_FLEE_DISTANCE_METERS)
            }
            // The reservation is tried only when a hunter is in contact, and a failed reservation
            // falls through to the later cases.
            contactHunter != null && reserveGhostAttack(ghost, contactHunter.player.playerId, nowMillis) -> {
                val attackedPlayerId = contactHunter.player.playerId
                val attackResult = try {
                    repo.applyGhostHuntGhostAttack(
                        session = session,
                        playerId = attackedPlayerId,
                        ghost = ghost,
                        reason = if (contactHunter.movedMeters >= GHOST_MOVING_HUNTER_REPLAY_METERS) "ghost_contact_moving_hunter" else "ghost_contact_hunter",
                    )
                } catch (throwable: Exception) {
                    AndroidFirestoreUsageLogger.info(
                        "android_host_ghost_attack_failed",
                        "serverId=${session.serverId} gameId=${session.gameId} playerId=$attackedPlayerId ghostId=${ghost.objectiveId} error=${throwable.message.orEmpty()}",
                    )
                    null
                } finally {
                    // The in-flight reservation is released whether the call succeeds or fails.
                    // The cooldown and shield set by the reservation remain.
                    releaseGhostAttackReservation(ghost, attackedPlayerId)
                }

                attackResult?.let { syncGhostShieldCacheFromResult(it) }

                when {
                    attackResult == null -> Unit

                    !attackResult.accepted -> {
                        // A hunter_shielded rejection caches the shield: the server's expiry when
                        // it lies ahead, otherwise 10 s.
                        if (attackResult.errorCode.equals("hunter_shielded", ignoreCase = true)) {
                            val shieldUntilMillis = attackResult.targetShieldUntilMillis.takeIf { it > nowMillis }
                                ?: (nowMillis + ANDROID_HOST_GHOST_LOCAL_SHIELD_MILLIS)
                            ghostShieldUntilByPlayerId[attackedPlayerId] = max(
                                ghostShieldUntilByPlayerId[attackedPlayerId] ?: 0L,
                                shieldUntilMillis,
                            )
                        }
                    }

                    else -> {
                        hostSignalRClient.sendActionResultNotice(
                            session = session,
                            actionId = "ghost_attack_${ghost.objectiveId}_${attackedPlayerId}_$nowMillis",
                            actionType = "ghost_attack",
                            playerId = attackedPlayerId,
                            accepted = true,
                            message = attackResult.message,
                            errorCode = if (attackResult.targetEliminated) "ghost_attack_eliminated" else "ghost_attack",
                        )
                        // An attack that ends the game stops the ghost loop and marks the session
                        // Finished.
                        if (attackResult.gameFinished) {
                            _state.value = _state.value.copy(
                                androidEngineActive = false,
                                session = _state.value.session?.copy(status = "Finished"),
                                message = attackResult.message,
                            )
                            ghostEngineJob?.cancel()
                            ghostEngineJob = null
                        }
                        // An eliminated player's radar marks them as no longer alive.
                        sendRadarForPlayer(session, attackedPlayerId, isAliveOverride = !attackResult.targetEliminated)
                    }
                }
                // The ghost passes through and aims 14.25 m away, even when the attack failed.
                nextState = "passing_through"
                pointAwayFromHunter(
                    session = session,
                    ghost = ghost,
                    hunter = contactHunter,
                    desiredMeters = GHOST_ATTACK_RETREAT_DISTANCE_METERS,
                )
            }
            // Tricksters within 12.25 m flicker away 35% of the time. Otherwise they hunt within
            // 8.25 m and keep their target beyond that.
            behavior == "trickster" && nearestHunter != null -> {
                val distanceMeters = distanceMeters(ghost.latitude, ghost.longitude, nearestHunter.location.latitude, nearestHunter.location.longitude)
                when {
                    distanceMeters <= GHOST_TRICKSTER_INSPECT_DISTANCE_METERS && Random.nextDouble() < GHOST_TRICKSTER_INSPECT_CHANCE -> {
                        nextState = "flickering"
                        pointAwayFromHunter(session, ghost, nearestHunter, GHOST_TRICKSTER_INSPECT_DISTANCE_METERS + 4.0)
                    }
                    distanceMeters <= GHOST_NORMAL_INSPECT_DISTANCE_METERS -> {
                        nextState = "hunting"
                        AndroidHostGhostTarget(nearestHunter.location.latitude, nearestHunter.location.longitude)
                    }
                    else -> currentTarget
                }
            }
            // Shy ghosts and ghosts with no eligible hunter keep their target, unless a shy one
            // has a moving hunter within 12 m.
            behavior == "shy" || nearestHunter == null -> {
                if (behavior == "shy" && nearestMoving != null && distanceMeters(ghost.latitude, ghost.longitude, nearestMoving.location.latitude, nearestMoving.location.longitude) <= GHOST_SHY_FLEE_DISTANCE_METERS) {
                    nextState = "fleeing"
                    pointAwayFromHunter(session, ghost, nearestMoving, GHOST_SHY_FLEE_DISTANCE_METERS + 8.0)
                } else {
                    currentTarget
                }
            }
            else -> {
                // Normal and other types hunt within 8.25 m, aggressive ghosts within 16.2 m.
                val radius = if (behavior == "aggressive") GHOST_AGGRESSIVE_NOTICE_METERS else GHOST_NORMAL_NOTICE_METERS
                if (distanceMeters(ghost.latitude, ghost.longitude, nearestHunter.location.latitude, nearestHunter.location.longitude) > radius) {
                    currentTarget
                } else {
                    nextState = "hunting"
                    AndroidHostGhostTarget(nearestHunter.location.latitude, nearestHunter.location.longitude)
                }
            }
        }

        val nearestGhost = nearestActiveGhostNeighbor(ghost)
        // Unless lured, a nearby ghost overrides the target. Hunting, fleeing and flickering names
        // survive, and anything else becomes wandering.
        val finalTarget = if (!lureActive && nearestGhost != null && nearestGhost.second < GHOST_GHOST_COLLISION_STEP_METERS) {
            if (nextState != "hunting" && nextState != "fleeing" && nextState != "flickering") {
                nextState = "wandering"
            }
            pointAwayFromGhost(session, ghost, nearestGhost.first, GHOST_GHOST_COLLISION_STEP_METERS + 6.0)
        } else {
            targetPoint
        }

        // Close to the target, the ghost picks a new random target, and behaviours without a kept
        // name become wandering.
        val arrivedAtTarget = distanceMeters(ghost.latitude, ghost.longitude, finalTarget.latitude, finalTarget.longitude) <= GHOST_ARRIVAL_DISTANCE_METERS
        val resolvedTarget = if (arrivedAtTarget) {
            if (nextState != "hunting" && nextState != "fleeing" && nextState != "flickering") {
                nextState = "wandering"
            }
            randomGhostTarget(session, ghost)
        } else {
            finalTarget
        }

        ghostTargetById[ghost.objectiveId] = resolvedTarget
        // The speed is used as meters per call, one second's worth at the 1 s loop tick.
        // Ping-driven ticks, at least 700 ms apart, add extra steps.
        val speed = ghostSpeedMetersPerSecond(behavior, nextState)
        val next = moveToward(ghost.latitude, ghost.longitude, resolvedTarget.latitude, resolvedTarget.longitude, speed)
        return ghost.copy(
            latitude = next.first,
            longitude = next.second,
            ghostState = nextState,
            updatedAtUnixMillis = nowMillis,
        )
    }

    private fun scheduleGhostTrapBreakIfNeeded(session: AndroidHostSession, action: AndroidHostGameplayAction, processResult: AndroidHostTagProcessResult) {
        // The attacker falls back from the result to the action's player and then its source
        // player. The ghost falls back from the result's ghost id to its target and then the
        // action's target.
        val attackerId = processResult.playerId.ifBlank { action.playerId.ifBlank { action.sourcePlayerId } }
        val ghostObjectiveId = processResult.ghostObjectiveId.ifBlank { processResult.targetPlayerId.ifBlank { action.targetObjectiveId } }
        // Without both times from the repository, no break is scheduled.
        if (attackerId.isBlank() || ghostObjectiveId.isBlank() || processResult.ghostTrapBreakAtMillis <= 0L || processResult.ghostTrapAttackAtMillis <= 0L) return
        val key = ghostAttackKey(ghostObjectiveId, attackerId)
        // The plan copies the trap action with a "_break_attack" id suffix, type ghost_trap_broken
        // and at least 1 held second. The attack comes at least 550 ms after the break.
        val plan = AndroidHostGhostTrapBreakPlan(action.copy(actionId = action.actionId + "_break_attack", type = "ghost_trap_broken", playerId = attackerId, targetObjectiveId = ghostObjectiveId, heldSeconds = action.heldSeconds.coerceAtLeast(1)), attackerId, ghostObjectiveId, processResult.targetDisplayName.ifBlank { "Ghost" }, processResult.ghostTrapBreakAtMillis, maxOf(processResult.ghostTrapAttackAtMillis, processResult.ghostTrapBreakAtMillis + ANDROID_HOST_GHOST_TRAP_BREAK_NOTICE_BUFFER_MILLIS), processResult.ghostTrapBreakChance)
        ghostPendingTrapBreakByKey[key] = plan
        // runGhostTrapBreak waits for the break time and then the attack time, looking the plan up
        // by key each time, so a plan removed or replaced in the meantime is looked up afresh.
        viewModelScope.launch { runGhostTrapBreak(plan, key, session, action) }
    }

    private fun nearestActiveTrapHunterForOtherGhost(ghost: SignalRGhostRadarUpdate, hunters: List<AndroidHostGhostHunterSnapshot>, nowMillis: Long): AndroidHostGhostHunterSnapshot? {
        // Keys are compared in lower case, the same form ghostAttackKey uses.
        val targetObjectiveKey = normalizedGhostObjectiveKey(ghost.objectiveId)
        if (targetObjectiveKey.isBlank() || hunters.isEmpty()) return null
        // A ghost under a charge of its own does not flee other trappers.
        if (isGhostCurrentlyBeingTrapped(targetObjectiveKey, nowMillis)) return null
        // Charge keys have the form "objective|player"; expired ones are dropped while scanning.
        val activeTrapHunterIds = ghostTrapChargeUntilByKey.entries.toList().mapNotNull { entry ->
            val parts = entry.key.split("|", limit = 2)
            if (parts.size != 2) return@mapNotNull null
            if (entry.value <= nowMillis) { ghostTrapChargeUntilByKey.remove(entry.key); return@mapNotNull null }
            if (parts[0].equals(targetObjectiveKey, ignoreCase = true)) return@mapNotNull null
            parts[1]
        }.toSet()
        if (activeTrapHunterIds.isEmpty()) return null
        // Of the hunters charging on other ghosts, the nearest one within 15 m is the one to flee.
        return hunters.filter { hunter -> activeTrapHunterIds.any { id -> id.equals(hunter.player.playerId, ignoreCase = true) } }
            .filter { hunter -> distanceMeters(ghost.latitude, ghost.longitude, hunter.location.latitude, hunter.location.longitude) <= ANDROID_HOST_GHOST_TRAP_AURA_FLEE_RANGE_METERS }
            .minByOrNull { hunter -> distanceMeters(ghost.latitude, ghost.longitude, hunter.location.latitude, hunter.location.longitude) }
    }

    private fun isGhostCurrentlyBeingTrapped(objectiveId: String, nowMillis: Long): Boolean {
        // Returns whether any live charge targets this ghost, and drops expired charges along the
        // way.
        val key = normalizedGhostObjectiveKey(objectiveId); if (key.isBlank()) return false
        return ghostTrapChargeUntilByKey.entries.toList().any { entry ->
            val parts = entry.key.split("|", limit = 2)
            if (parts.size != 2) return@any false
            if (entry.value <= nowMillis) { ghostTrapChargeUntilByKey.remove(entry.key); return@any false }
            parts[0].equals(key, ignoreCase = true)
        }
    }

    private fun retargetInaccessibleGhost(session: AndroidHostSession, action: AndroidHostGameplayAction, nowMillis: Long): AndroidHostZombieObjectiveRelocationResult {
        // Finds the ghost by normalized id, turns down captured ghosts and ghosts being trapped,
        // and then sends it toward a new target.
        val rawObjectiveId = action.targetObjectiveId.trim(); val objectiveKey = normalizedGhostObjectiveKey(rawObjectiveId)
        if (!session.gameMode.equals("ghost_hunt", ignoreCase = true) || objectiveKey.isBlank()) return AndroidHostZombieObjectiveRelocationResult(false, "Could not reroute ghost signal.", "invalid_ghost_report", rawObjectiveId, action.targetObjectiveType.ifBlank { "ghost" }, action.targetObjectiveLabel.ifBlank { "Ghost" })
        val entry = ghostRadarUpdatesById.entries.firstOrNull { normalizedGhostObjectiveKey(it.key) == objectiveKey || normalizedGhostObjectiveKey(it.value.objectiveId) == objectiveKey } ?: return AndroidHostZombieObjectiveRelocationResult(false, "That ghost signal is no longer active.", "ghost_not_found", rawObjectiveId, "ghost", action.targetObjectiveLabel.ifBlank { "Ghost" })
        val ghost = entry.value; val resolvedObjectiveId = ghost.objectiveId.ifBlank { entry.key }; val ghostName = ghost.ghostDisplayName.ifBlank { ghost.name.ifBlank { action.targetObjectiveLabel.ifBlank { "Ghost" } } }
        if (!ghost.active || ghost.ghostState.equals("captured", ignoreCase = true)) return AndroidHostZombieObjectiveRelocationResult(false, ghostName + " was already captured.", "ghost_already_captured", resolvedObjectiveId, "ghost", ghostName, ghost.latitude, ghost.longitude)
        if (isGhostCurrentlyBeingTrapped(resolvedObjectiveId, nowMillis)) return AndroidHostZombieObjectiveRelocationResult(false, ghostName + " is being trapped right now. Report ignored.", "ghost_being_trapped", resolvedObjectiveId, "ghost", ghostName, ghost.latitude, ghost.longitude)
        val oldLatitude = ghost.latitude; val oldLongitude = ghost.longitude; var target = randomGhostTarget(session = session, ghost = ghost)
        // Up to 11 draws are made. The first target at least 15 m from the old spot is kept, since
        // return@repeat leaves it unchanged, and otherwise the last draw is used.
        repeat(10) { if (distanceMeters(oldLatitude, oldLongitude, target.latitude, target.longitude) >= 15.0) return@repeat; target = randomGhostTarget(session = session, ghost = ghost) }
        // The ghost moves 8 m toward the new target at once, so the report shows an effect before
        // the next tick.
        ghostTargetById[resolvedObjectiveId] = target; val nextLocation = moveToward(oldLatitude, oldLongitude, target.latitude, target.longitude, 8.0); val nextLatitude = nextLocation.first; val nextLongitude = nextLocation.second
        ghostRadarUpdatesById[entry.key] = ghost.copy(ghostState = "wandering", latitude = nextLatitude, longitude = nextLongitude, updatedAtUnixMillis = nowMillis)
        publishGhostRadarToLocalHostUi(session)
        AndroidFirestoreUsageLogger.info("android_host_ghost_inaccessible_retargeted", "serverId=" + session.serverId + " gameId=" + session.gameId + " actionId=" + action.actionId + " ghostId=" + resolvedObjectiveId + " oldLat=" + oldLatitude + " oldLng=" + oldLongitude + " targetLat=" + target.latitude + " targetLng=" + target.longitude)
        return AndroidHostZombieObjectiveRelocationResult(true, ghostName + " was reported stuck and is drifting to a new haunt.", "ghost_retargeted", resolvedObjectiveId, "ghost", ghostName, oldLatitude, oldLongitude, nextLatitude, nextLongitude)
    }

    /**
     * Sends a ghost 17 m away from the player, or toward a random target when the player is
     * unknown or has no ping. It moves 5 m now.
     */
    internal fun forceGhostFleeFromPlayer(session: AndroidHostSession, ghostId: String, playerId: String, nowMillis: Long) {
        // Only the exact map key is looked up. A captured ghost stays where it is.
        val ghost = ghostRadarUpdatesById[ghostId] ?: return; if (!ghost.active || ghost.ghostState.equals("captured", ignoreCase = true)) return
        val hunter = _state.value.players.firstOrNull { it.playerId.equals(playerId, ignoreCase = true) }; val location = latestLocationByPlayerId[playerId]
        val target = if (hunter != null && location != null) pointAwayFromHunter(session, ghost, AndroidHostGhostHunterSnapshot(hunter, location, 0.0), 17.0) else randomGhostTarget(session = session, ghost = ghost)
        ghostTargetById[ghostId] = target; val nextLocation = moveToward(ghost.latitude, ghost.longitude, target.latitude, target.longitude, 5.0); val nextLatitude = nextLocation.first; val nextLongitude = nextLocation.second
        ghostRadarUpdatesById[ghostId] = ghost.copy(ghostState = "fleeing", latitude = nextLatitude, longitude = nextLongitude, updatedAtUnixMillis = nowMillis); publishGhostRadarToLocalHostUi(session)
    }

    private fun rememberGhostTrapWakeupHint(message: SignalRActionSubmittedMessage) {
        val playerId = message.playerId.trim(); if (playerId.isBlank()) return
        // A begin wakeup marks the player as charging for 5.5 s. A completing or cancelling type
        // removes the mark.
        when { isBeginGhostTrapAction(message.actionType) -> ghostTrapChargeAnyUntilByPlayerId[playerId.lowercase()] = System.currentTimeMillis() + ANDROID_HOST_GHOST_TRAP_WAKEUP_HINT_MILLIS; shouldClearGhostTrapChargeHint(message.actionType) -> ghostTrapChargeAnyUntilByPlayerId.remove(playerId.lowercase()) }
    }

    private fun rememberGhostTrapChargeHint(action: AndroidHostGameplayAction) {
        val playerId = action.playerId.ifBlank { action.sourcePlayerId }; val objectiveId = action.targetObjectiveId; if (playerId.isBlank() || objectiveId.isBlank()) return
        val key = ghostAttackKey(objectiveId, playerId)
        // A begin with 3 held seconds sets both charge marks to now + 5000. A cancel removes both.
        when { isBeginGhostTrapAction(action.type) -> { val chargeMillis = action.heldSeconds.coerceAtLeast(1) * 1000L; val holdUntil = System.currentTimeMillis() + chargeMillis + ANDROID_HOST_GHOST_TRAP_CHARGE_GRACE_MILLIS; ghostTrapChargeUntilByKey[key] = holdUntil; ghostTrapChargeAnyUntilByPlayerId[playerId.lowercase()] = holdUntil } isCancelGhostTrapAction(action.type) -> { ghostTrapChargeUntilByKey.remove(key); ghostTrapChargeAnyUntilByPlayerId.remove(playerId.lowercase()) } }
    }

    private suspend fun notifyOtherChargingHuntersGhostCaptured(
        session: AndroidHostSession,
        objectiveId: String,
        winningPlayerId: String,
        ghostName: String
    ) {
        // Does nothing when the objective id normalizes to blank.
        val safeObjectiveId = normalizedGhostObjectiveKey(objectiveId)
        if (safeObjectiveId.isBlank()) return
        val nowMillis = System.currentTimeMillis()
        // Trap charge keys have the form "objectiveId|playerId".
        val affectedPlayerIds = ghostTrapChargeUntilByKey.entries.toList()
            .mapNotNull { (key, value) ->
                val parts = key.split("|", limit = 2)
                // Only live charges on this ghost count, and expired ones are removed. Charging
                // players must be on the roster, and the roster's spelling of the id is used.
                if (parts.size != 2 || !parts[0].equals(safeObjectiveId, ignoreCase = true)) {
                    null
                } else if (value > nowMillis) {
                    _state.value.players.firstOrNull { it.playerId.equals(parts[1], ignoreCase = true) }?.playerId
                } else {
                    ghostTrapChargeUntilByKey.remove(key)
                    null
                }
            }
            .distinctBy { it.lowercase(Locale.US) }
        affectedPlayerIds.forEach { affectedPlayerId ->
            if (affectedPlayerId.equals(winningPlayerId, ignoreCase = true)) return@forEach
            clearGhostTrapChargeHint(affectedPlayerId, objectiveId)
            ghostPendingTrapBreakByKey.remove(ghostAttackKey(objectiveId, affectedPlayerId))
            ghostTrapBreakPendingAttackUntilByPlayerId.remove(affectedPlayerId.lowercase(Locale.US))
            hostSignalRClient.sendActionResultNotice(
                session = session,
                actionId = "ghost_already_captured_${safeObjectiveId}_${affectedPlayerId}_$nowMillis",
                actionType = "ghost_trap",
                playerId = affectedPlayerId,
                accepted = false,
                message = "Someone else already trapped $ghostName. Pick another target.",
                errorCode = "ghost_already_captured"
            )
        }
    }

    internal fun clearGhostTrapChargeHint(playerId: String, objectiveId: String) {
        // Both the per-ghost and the per-player mark go, so the hunter can be attacked again.
        if (playerId.isBlank() || objectiveId.isBlank()) return
        ghostTrapChargeUntilByKey.remove(ghostAttackKey(objectiveId, playerId))
        ghostTrapChargeAnyUntilByPlayerId.remove(playerId.lowercase(Locale.ROOT))
    }

    private fun isHunterChargingAnyGhostTrapLocally(playerId: String, nowMillis: Long): Boolean {
        if (playerId.isBlank()) return false
        val key = playerId.lowercase(Locale.US)
        // A live mark means charging. An expired one is removed and means not charging.
        return (ghostTrapChargeAnyUntilByPlayerId[key] ?: 0L)
            .let { until ->
                if (until <= nowMillis) {
                    ghostTrapChargeAnyUntilByPlayerId.remove(key)
                    false
                } else {
                    true
                }
            }
    }

    internal fun isHunterChargingTrapForGhost(
        playerId: String,
        objectiveId: String,
        nowMillis: Long
    ): Boolean {
        if (playerId.isBlank() || objectiveId.isBlank()) return false
        val key = ghostAttackKey(objectiveId, playerId)

        // The same check for one ghost: true while the charge lasts, and an expired entry is
        // removed.
        return (ghostTrapChargeUntilByKey[key] ?: 0L)
            .let { until ->
                if (until <= nowMillis) {
                    ghostTrapChargeUntilByKey.remove(key)
                    false
                } else {
                    true
                }
            }
    }

    private fun isGhostTrapBreakAttackPending(
        playerId: String,
        nowMillis: Long
    ): Boolean {
        val key = playerId.lowercase(Locale.ROOT)

        // True while a trap-break attack is pending for the player, and an expired entry is
        // removed.
        return (ghostTrapBreakPendingAttackUntilByPlayerId[key] ?: 0L)
            .let { until ->
                if (until <= nowMillis) {
                    ghostTrapBreakPendingAttackUntilByPlayerId.remove(key)
                    false
                } else {
                    true
                }
            }
    }

    private fun reserveGhostAttack(
        ghost: SignalRGhostRadarUpdate,
        playerId: String,
        nowMillis: Long
    ): Boolean {
        // Checks in order: ghost active, hunter unshielded, no pending break attack, not charging,
        // cooldown passed, no attack in flight.
        if (!ghost.active || ghost.ghostState.equals("captured", ignoreCase = true)) return false

        if ((ghostShieldUntilByPlayerId[playerId] ?: 0L) > nowMillis) return false
        if (isGhostTrapBreakAttackPending(playerId, nowMillis)) return false
        if (isHunterChargingAnyGhostTrapLocally(playerId, nowMillis)) return false
        val key = ghostAttackKey(ghost.objectiveId, playerId)
        val playerKey = playerId.lowercase(Locale.ROOT)
        val lastAttackAt = ghostLastAttackAtByKey[key] ?: 0L

        // With a 10 s cooldown, an attack at t blocks this ghost and hunter until t + 10000.
        if (nowMillis - lastAttackAt < ANDROID_HOST_GHOST_ATTACK_COOLDOWN_MILLIS) return false
        // One attack per ghost and hunter at a time. The key is released again if the player
        // already has an attack running.
        if (!ghostAttackInFlightKeys.add(key)) return false
        if (!ghostAttackInFlightPlayerIds.add(playerKey)) {
            ghostAttackInFlightKeys.remove(key)
            return false
        }

        // The cooldown and a 10 s shield are set before the request goes out, so other ghosts skip
        // this hunter meanwhile.
        ghostLastAttackAtByKey[key] = nowMillis
        ghostShieldUntilByPlayerId[playerId] = nowMillis + ANDROID_HOST_GHOST_LOCAL_SHIELD_MILLIS
        return true
    }

    private fun releaseGhostAttackReservation(
        ghost: SignalRGhostRadarUpdate,
        playerId: String
    ) {
        ghostAttackInFlightKeys.remove(ghostAttackKey(ghost.objectiveId, playerId))
        ghostAttackInFlightPlayerIds.remove(playerId.lowercase(Locale.ROOT))
    }

    private fun ghostAttackKey(objectiveId: String, playerId: String): String =
        "${objectiveId.lowercase(Locale.ROOT)}|${playerId.lowercase(Locale.ROOT)}"

    private fun ghostSpeedMetersPerSecond(ghostType: String, state: String): Double {
        // The base speed depends on the type, the multiplier on type and state, with random jitter
        // of ±0.09 m/s. An aggressive ghost hunting moves about 1.39 m/s, a shy one fleeing about
        // 0.97.
        val baseSpeed = when (ghostType) {
            "aggressive" -> 0.98
            "shy" -> 0.82
            "trickster" -> 0.62
            else -> 0.72
        }

        val stateMultiplier = when {
            state == "hunting" && ghostType == "aggressive" -> 1.42
            state == "fleeing" && ghostType == "shy" -> 1.18
            state == "passing_through" -> 0.92
            state == "flickering" -> 0.72
            else -> 1.0
        }

        val randomJitter = (Random.nextDouble() - 0.5) * 0.18
        // Clamped to 0.15..2.2 m/s.
        return (baseSpeed * stateMultiplier + randomJitter).coerceIn(0.15, 2.2)
    }

    private fun moveToward(
        fromLatitude: Double,
        fromLongitude: Double,
        toLatitude: Double,
        toLongitude: Double,
        metersToMove: Double
    ): Pair<Double, Double> {
        // A step straight along the line in degrees. Within 0.5 m of the target, or with no step
        // length, the point stays.
        val distance = distanceMeters(fromLatitude, fromLongitude, toLatitude, toLongitude)

        if (distance <= 0.5 || metersToMove <= 0.0) {
            return fromLatitude to fromLongitude
        }

        // The ratio is capped at 1, so the step never passes the target. Moving 0.72 m toward a
        // point 10 m away covers 7.2%.
        val ratio = (metersToMove / distance).coerceIn(0.0, 1.0)

        return (fromLatitude + (toLatitude - fromLatitude) * ratio) to
            (fromLongitude + (toLongitude - fromLongitude) * ratio)
    }

    private fun ensureGhostTarget(
        session: AndroidHostSession,
        ghost: SignalRGhostRadarUpdate
    ): AndroidHostGhostTarget {
        // Creates and stores a random target only when the ghost has none.
        return ghostTargetById.getOrPut(ghost.objectiveId) {
            randomGhostTarget(session, ghost)
        }
    }

    private fun randomGhostTarget(
        session: AndroidHostSession,
        ghost: SignalRGhostRadarUpdate
    ): AndroidHostGhostTarget {
        // Targets circle the zone centre, or the ghost when there is no centre.
        val centerLatitude = session.playZoneCenterLat ?: ghost.latitude
        val centerLongitude = session.playZoneCenterLng ?: ghost.longitude
        val zoneRadius = session.playZoneRadiusMeters.coerceIn(25, 5_000).toDouble()
        // For a 100 m zone the target lies 12.96..72 m from the centre, for a 25 m zone 6..18 m.
        // The distance is drawn evenly along the radius.
        val targetRadius = zoneRadius * 0.72
        val minRadius = (targetRadius * 0.18).coerceAtLeast(6.0)
        val distance = Random.nextDouble() * (targetRadius - minRadius).coerceAtLeast(1.0) + minRadius
        val angle = Random.nextDouble() * 2.0 * Math.PI

        val point = offsetPoint(
            centerLatitude = centerLatitude,
            centerLongitude = centerLongitude,
            distanceMeters = distance,
            angleRadians = angle
        )

        return AndroidHostGhostTarget(point.first, point.second)
    }

    private fun nearestActiveGhostNeighbor(
        ghost: SignalRGhostRadarUpdate
    ): Pair<SignalRGhostRadarUpdate, Double>? {
        // Only other active, uncaptured ghosts with ids count, and the nearest one is returned
        // with its distance.
        val candidates = ghostRadarUpdatesById.values.asSequence()
            .filter { candidate ->
                candidate.objectiveId.isNotBlank() &&
                    !candidate.objectiveId.equals(ghost.objectiveId, ignoreCase = true) &&
                    candidate.active &&
                    !candidate.ghostState.equals("captured", ignoreCase = true)
            }
            .map { candidate ->
                candidate to distanceMeters(
                    fromLat = ghost.latitude,
                    fromLng = ghost.longitude,
                    toLat = candidate.latitude,
                    toLng = candidate.longitude
                )
            }

        return candidates.minByOrNull { (_, distance) -> distance }
    }

    private fun pointAwayFromGhost(
        session: AndroidHostSession,
        ghost: SignalRGhostRadarUpdate,
        otherGhost: SignalRGhostRadarUpdate,
        desiredMeters: Double
    ): AndroidHostGhostTarget {
        // The direction runs from the other ghost through this one, in degree space.
        val latDelta = ghost.latitude - otherGhost.latitude
        val lngDelta = ghost.longitude - otherGhost.longitude

        // Positions within 0.000001 degrees, about 0.11 m, cannot give a direction, so a random
        // target is used.
        if (abs(latDelta) < 0.000001 && abs(lngDelta) < 0.000001) {
            return randomGhostTarget(session, ghost)
        }

        val magnitude = sqrt(latDelta * latDelta + lngDelta * lngDelta)
        val latitudeMetersPerDegree = 111_320.0
        // Floored at 1 m per degree, so the division stays finite near the poles.
        val metersPerLongitudeDegree = (
            latitudeMetersPerDegree *
                kotlin.math.cos(ghost.latitude * Math.PI / 180.0)
            ).coerceAtLeast(1.0)

        val candidateLatitude = ghost.latitude +
            (latDelta / magnitude) * desiredMeters / latitudeMetersPerDegree
        val candidateLongitude = ghost.longitude +
            (lngDelta / magnitude) * desiredMeters / metersPerLongitudeDegree

        val center = session.playZoneCenterLat?.let { lat ->
            session.playZoneCenterLng?.let { lng -> lat to lng }
        }
        val zoneRadius = session.playZoneRadiusMeters.coerceIn(25, 5_000).toDouble()

        // Without a known play zone center the target is picked at random.
        return if (
            center != null &&
            distanceMeters(
                fromLat = center.first,
                fromLng = center.second,
                toLat = candidateLatitude,
                toLng = candidateLongitude
            ) <= zoneRadius
        ) {
            AndroidHostGhostTarget(candidateLatitude, candidateLongitude)
        } else {
            randomGhostTarget(session, ghost)
        }
    }

    private fun pointAwayFromHunter(
        session: AndroidHostSession,
        ghost: SignalRGhostRadarUpdate,
        hunter: AndroidHostGhostHunterSnapshot,
        desiredMeters: Double
    ): AndroidHostGhostTarget {
        // Points directly away from the hunter, in the same way as the ghost-avoidance point.
        val latDelta = ghost.latitude - hunter.location.latitude
        val lngDelta = ghost.longitude - hunter.location.longitude

        if (abs(latDelta) < 0.000001 && abs(lngDelta) < 0.000001) {
            return randomGhostTarget(session, ghost)
        }

        val magnitude = sqrt(latDelta * latDelta + lngDelta * lngDelta)
        val latitudeMetersPerDegree = 111_320.0
        val metersPerLongitudeDegree = (
            latitudeMetersPerDegree *
                kotlin.math.cos(ghost.latitude * Math.PI / 180.0)
            ).coerceAtLeast(1.0)

        val candidateLatitude = ghost.latitude +
            (latDelta / magnitude) * desiredMeters / latitudeMetersPerDegree
        val candidateLongitude = ghost.longitude +
            (lngDelta / magnitude) * desiredMeters / metersPerLongitudeDegree

        val zoneCenterLatitude = session.playZoneCenterLat
        val zoneCenterLongitude = session.playZoneCenterLng
        // The target must stay within the zone radius, clamped to 25..5000 m, or a random target
        // is used.
        val zoneRadius = session.playZoneRadiusMeters.coerceIn(25, 5_000).toDouble()

        // Without a known play zone center the target is picked at random.
        return if (
            zoneCenterLatitude != null &&
            zoneCenterLongitude != null &&
            distanceMeters(
                fromLat = zoneCenterLatitude,
                fromLng = zoneCenterLongitude,
                toLat = candidateLatitude,
                toLng = candidateLongitude
            ) <= zoneRadius
        ) {
            AndroidHostGhostTarget(candidateLatitude, candidateLongitude)
        } else {
            randomGhostTarget(session, ghost)
        }
    }

    private fun offsetPoint(
        centerLatitude: Double,
        centerLongitude: Double,
        distanceMeters: Double,
        angleRadians: Double
    ): Pair<Double, Double> {
        val earthRadiusMeters = 6_371_000.0
        // Converts a north/east offset into degrees on a 6371 km sphere. 100 m north adds about
        // 0.000899 degrees of latitude.
        val deltaNorth = cos(angleRadians) * distanceMeters
        val deltaEast = sin(angleRadians) * distanceMeters

        val latitudeDelta = (deltaNorth / earthRadiusMeters) * 180.0 / Math.PI

        // The cosine is floored at 0.1, so longitude offsets stay bounded near the poles.
        val longitudeDelta =
            (deltaEast / (earthRadiusMeters * cos(centerLatitude * Math.PI / 180.0).coerceAtLeast(0.1))) *
                180.0 /
                Math.PI

        return (centerLatitude + latitudeDelta).coerceIn(-90.0, 90.0) to
            (centerLongitude + longitudeDelta).coerceIn(-180.0, 180.0)
    }

    internal fun normalizedGhostObjectiveKey(objectiveId: String): String =
        objectiveId.trim().lowercase(Locale.US)

    // Once a ghost has been captured locally, the radar keeps reporting it as captured.
    private fun ghostWithCapturedAuthority(ghost: SignalRGhostRadarUpdate): SignalRGhostRadarUpdate =
        if (normalizedGhostObjectiveKey(ghost.objectiveId).let { it.isNotBlank() && it in ghostCapturedObjectiveIds }) {
            ghost.copy(
                ghostState = "captured",
                active = false,
                updatedAtUnixMillis = maxOf(ghost.updatedAtUnixMillis, System.currentTimeMillis()),
            )
        } else {
            ghost
        }

    private fun ghostRadarUpdatesForBroadcast(): List<SignalRGhostRadarUpdate> =
        ghostRadarUpdatesById.values.map(::ghostWithCapturedAuthority)

    private fun markGhostCapturedForLiveRadar(session: AndroidHostSession, objectiveId: String) {
        val canonicalObjectiveId = normalizedGhostObjectiveKey(objectiveId)
        if (canonicalObjectiveId.isBlank()) return

        // Once in the set, the ghost stays captured for radar and engine until the ghost runtime
        // is cleared.
        ghostCapturedObjectiveIds += canonicalObjectiveId

        val capturedAt = System.currentTimeMillis()
        // The cache entry is found by normalized key or by objective id.
        ghostRadarUpdatesById
            .entries
            .firstOrNull { entry ->
                normalizedGhostObjectiveKey(entry.key) == canonicalObjectiveId ||
                    normalizedGhostObjectiveKey(entry.value.objectiveId) == canonicalObjectiveId
            }
            ?.let { (key, update) ->
                ghostRadarUpdatesById[key] = update.copy(
                    ghostState = "captured",
                    active = false,
                    updatedAtUnixMillis = maxOf(update.updatedAtUnixMillis, capturedAt),
                )
            }

        // The target is removed under the raw id and under any key that normalizes to the same id.
        ghostTargetById.remove(objectiveId)
        ghostTargetById.keys
            .firstOrNull { normalizedGhostObjectiveKey(it) == canonicalObjectiveId }
            ?.let(ghostTargetById::remove)

        publishGhostRadarToLocalHostUi(session)

        AndroidFirestoreUsageLogger.info(
            "android_host_ghost_live_radar_capture_locked",
            "serverId=${session.serverId} gameId=${session.gameId} ghostId=$objectiveId captured=${ghostCapturedObjectiveIds.size}",
        )
    }

    private fun publishGhostRadarToLocalHostUi(session: AndroidHostSession) {
        // Only Ghost Hunt sessions publish ghosts to the bridge.
        if (!session.gameMode.equals(GHOST_HUNT_GAME_MODE, ignoreCase = true)) return
        AndroidHostLocalRadarBridge.publishGhostRadar(
            serverId = session.serverId,
            gameId = session.gameId,
            ghosts = ghostRadarUpdatesForBroadcast(),
        )
    }

    internal fun broadcastRadarToLocatedPlayers(session: AndroidHostSession) {
        // Publishes locally first, then every located player gets the countdown and fresh radar.
        publishGhostRadarToLocalHostUi(session)
        _state.value
            .players
            .filter { latestLocationByPlayerId.containsKey(it.playerId) }
            .forEach { player ->
                sendGhostHuntSyncStateNoticeIfActive(session, player.playerId)
                sendRadarForPlayer(session, player.playerId, null)
            }
    }

    private fun isSuccessfulGhostTrapResult(actionType: String): Boolean =
        actionType.equals("trap_ghost", ignoreCase = true) ||
            actionType.equals("ghost_trapped", ignoreCase = true) ||
            actionType.equals("ghost_captured", ignoreCase = true)

    private fun isGhostTrapBrokenResult(actionType: String): Boolean =
        actionType.equals("ghost_trap_broken", ignoreCase = true) ||
            actionType.equals("trap_broken_attack", ignoreCase = true) ||
            actionType.equals("ghost_escaped", ignoreCase = true) ||
            actionType.equals("ghost_escape", ignoreCase = true)

    internal fun syncGhostShieldCacheFromResult(result: AndroidHostTagProcessResult) {
        // Only shield rejections, and accepted or shielded trap-break and ghost attack results,
        // touch the cache.
        val belongsToGhostShieldFlow = result.errorCode.equals("hunter_shielded", ignoreCase = true) ||
            (
                (result.accepted || result.errorCode.equals("hunter_shielded", ignoreCase = true)) &&
                    (
                        isGhostTrapBrokenResult(result.actionType) ||
                            result.actionType.equals("ghost_attack", ignoreCase = true)
                        )
                )
        if (!belongsToGhostShieldFlow) return

        // The shielded player is the target, or the actor when there is no target.
        val targetId = result.targetPlayerId.ifBlank { result.playerId }
        if (targetId.isBlank()) return

        val now = System.currentTimeMillis()
        // Without a future expiry from the result, fall back to a 10 second shield.
        val explicitShieldUntil = result.targetShieldUntilMillis.takeIf { it > now }
        val expiresAt = explicitShieldUntil ?: (now + ANDROID_HOST_GHOST_LOCAL_SHIELD_MILLIS)
        // The cache uses the roster's spelling of the id, the same key the ghost tick reads
        // through player.playerId.
        val playerKey = _state.value.players
            .firstOrNull { it.playerId.equals(targetId, ignoreCase = true) }
            ?.playerId
            ?: targetId

        // max keeps a longer shield already cached.
        ghostShieldUntilByPlayerId[playerKey] = maxOf(
            ghostShieldUntilByPlayerId[playerKey] ?: 0L,
            expiresAt,
        )

        AndroidFirestoreUsageLogger.info(
            "android_host_ghost_local_shield_cache_synced",
            "playerId=$playerKey actionType=${result.actionType} accepted=${result.accepted} untilMillis=$expiresAt",
        )
    }

    private fun shouldClearGhostTrapChargeHint(actionType: String): Boolean =
        actionType.equals("trap_ghost", ignoreCase = true) ||
            actionType.equals("ghost_trap", ignoreCase = true) ||
            actionType.equals("capture_ghost", ignoreCase = true) ||
            isCancelGhostTrapAction(actionType)

    private fun stopWatchers() {
        // Apart from the jobs, drops pending trap breaks, the spawn safety key and the Zombie Tag
        // runtime.
        cancelWatcherJobs()
        ghostPendingTrapBreakByKey.clear()
        ghostTrapBreakPendingAttackUntilByPlayerId.clear()
        ghostSpawnSafetyAppliedKey = ""
        resetZombieTagRuntime()
    }

    private fun cancelWatcherJobs() {
        // Cancels the roster and action collectors and all three engine loops, and clears their
        // references so the start checks see no running job.
        playerWatchJob?.cancel()
        playerWatchJob = null
        joinActionWatchJob?.cancel()
        joinActionWatchJob = null
        gameplayActionWatchJob?.cancel()
        gameplayActionWatchJob = null
        ghostEngineJob?.cancel()
        ghostEngineJob = null
        zombieEngineJob?.cancel()
        zombieEngineJob = null
        zombieTagEngineJob?.cancel()
        zombieTagEngineJob = null
    }

    override fun onCleared() {
        stopWatchers()
        // viewModelScope is already cancelled here, so the disconnect runs in its own scope.
        CoroutineScope(Dispatchers.IO).launch {
            hostSignalRClient.disconnect()
        }
        super.onCleared()
    }

    /**
     * A Zombie Tag player's derived state and carried item for one moment.
     */
    private data class ZombieTagPlayerRuntimeView(
        val playerState: String,
        val carriedItem: String,
    )

    companion object {
        private const val PLAYER_STATE_DEAD = "dead"
        private const val GHOST_HUNT_MODE = "ghost_hunt"
        private const val GAME_STATUS_ACTIVE = "Active"
        private const val GHOST_ENGINE_TICK_MILLIS = 1_000L
        /**
         * Ping-driven ghost ticks are skipped within 700 ms of the last tick.
         */
        private const val GHOST_ENGINE_MIN_TICK_MILLIS = 700L
        /**
         * Heartbeat for the ghost radar broadcast when nothing changed.
         */
        private const val GHOST_RADAR_REPLAY_INTERVAL_MILLIS = 2_000L
        private const val GHOST_ENGINE_DIAGNOSTIC_INTERVAL_MILLIS = 10_000L
        private const val GHOST_HUNT_GAME_MODE = "ghost_hunt"
    }
}
