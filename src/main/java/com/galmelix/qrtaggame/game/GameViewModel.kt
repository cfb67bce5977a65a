/*
 * Runs the client side of a location-based tag game. It joins a game through a request, watch and
 * timeout handshake. It then polls the server's event log, game snapshot and pending lifetime
 * updates once a second, and turns events, SignalR action-result notices and snapshot differences
 * into one deduplicated notification queue. Player actions go to the repository and are followed
 * by SignalR wake-ups, some retried until the snapshot shows the effect. The state flows,
 * seen/shown id sets and job handles are shared by all these paths, and requestJoinGame and
 * leaveActiveGame reset them. Per-player filters only act once a join or a hosted attach has set
 * the active player.
 */
package com.galmelix.qrtaggame.game

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import com.galmelix.qrtaggame.scan.GameInvite
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Read by recordZombieTagBiteNoticeForUi: a bite notice whose processed time is more than 15 s
 * behind the local clock is logged and dropped, for example one processed at now minus 20 000 ms.
 */
const val ZOMBIE_BITE_NOTICE_MAX_AGE_MILLIS = 15_000L
/**
 * The same check accepts a notice stamped up to 60 s ahead of the local clock, so a server clock
 * running ahead does not hide a fresh bite; one stamped at now plus 61 000 ms is dropped.
 */
const val ZOMBIE_BITE_NOTICE_CLOCK_SKEW_MILLIS = 60_000L

/**
 * Notices from the repository's SignalR action-result stream are collected for the lifetime of
 * viewModelScope, starting at construction.
 *
 * Coordinates a join attempt across player snapshots, SignalR or Firestore action results, and a
 * response timeout. Only the first outcome that passes the request ID checks changes the join
 * state.
 *
 * Every public action launches its routine in viewModelScope and returns at once. Pending work is
 * cancelled when the ViewModel is cleared.
 */
class GameViewModel(
    internal val repo: GameRepository = GameRepository()
) : ViewModel() {

    /**
     * Timing and GPS-filter limits shared by the join handshake, notification display and lifetime
     * distance tracking; each value is in the unit its name ends with.
     */
    companion object {
        private const val ACHIEVEMENT_TOAST_MILLIS = 3000L
        /**
         * When SignalR action results are primary, watchJoinResult waits this long and then starts
         * the Firestore action-result watch if the join has still not been accepted.
         */
        private const val ACTION_RESULT_FIRESTORE_FALLBACK_DELAY_MILLIS = 60000L
        /**
         * Auto-dismiss time of the local player's ghost jump-scare modal; other players' ghost
         * events use fixed 2.5 s or 3 s toasts.
         */
        private const val GHOST_JUMPSCARE_ANIMATION_MILLIS = 1900L
        private const val INITIAL_EVENT_LOG_BACKFILL_MILLIS = 0L
        /**
         * startJoinResponseTimeout picks the 30 s value only when wake-ups and results both go
         * through SignalR and the Firestore result fallback is off; every other combination gets
         * the 90 s value below.
         */
        private const val JOIN_RESPONSE_SIGNALR_ONLY_TIMEOUT_SECONDS = 30L
        private const val JOIN_RESPONSE_TIMEOUT_SECONDS = 90L
        /**
         * A location reading with accuracy above 65 m adds no distance; a missing, negative or
         * non-finite accuracy is taken as exactly 65 m and therefore still passes.
         */
        private const val LIFETIME_MOVEMENT_MAX_ACCURACY_METERS = 65.0
        /**
         * Two samples must be between 1 and 90 s apart for the distance between them to count.
         */
        private const val LIFETIME_MOVEMENT_MAX_SAMPLE_GAP_SECONDS = 90.0
        /**
         * Upper bound on one counted segment, however much time passed between the samples.
         */
        private const val LIFETIME_MOVEMENT_MAX_SEGMENT_METERS = 180.0
        /**
         * Used twice: a reported speed above 12 m/s discards the segment, and 12 m/s times the
         * elapsed seconds bounds the plausible distance.
         */
        private const val LIFETIME_MOVEMENT_MAX_SPEED_METERS_PER_SECOND = 12.0
        private const val LOCAL_LISTENER_DRAIN_MILLIS = 1000L
        private const val MODAL_MESSAGE_MILLIS = 3000L
        /**
         * How long requestJoinGame waits for fresh sync settings before going on with the ones
         * already held.
         */
        private const val PREJOIN_SETTINGS_PRELOAD_TIMEOUT_MILLIS = 750L
        // Minimum time between two SignalR GPS primary attempts.
        private const val SIGNALR_GPS_PRIMARY_MIN_INTERVAL_MILLIS = 5000L
        /**
         * Minimum spacing between two live snapshot drains; a drain requested sooner waits out the
         * remainder.
         */
        private const val SIGNALR_LIVE_SNAPSHOT_DRAIN_MILLIS = 250L
        private const val SYSTEM_TOAST_MILLIS = 2000L
        /**
         * Each delay is waited after the previous attempt, so host control wake-up retries go out
         * about 0.65 s, 2.15 s and 5.15 s after the retry starts.
         */
        private val HOST_CONTROL_WAKEUP_RETRY_DELAYS_MILLIS = longArrayOf(650L, 1500L, 3000L)
        /**
         * Clamp for the locally tracked distance merged into one lifetime update.
         */
        private const val LOCAL_LIFETIME_MOVEMENT_MAX_TOTAL_DELTA_METERS = 1_000_000.0
    }

    /**
     * Set once a join is accepted or a hosted player is attached; the join wake-up retries and the
     * delayed Firestore fallback stop when they see it.
     */
    internal var currentJoinAccepted: Boolean = false
    /**
     * Server whose first event-log poll already finished, so a restarted polling job for that same
     * server skips the initial-drain filtering.
     */
    private var eventLogInitialDrainCompleteForServerId: String? = null
    /**
     * Together with eventLogPollingServerId this makes startEventLogPolling a no-op while an
     * active job already polls the same server.
     */
    private var eventLogPollingJob: Job? = null
    private var eventLogPollingServerId: String? = null
    private var gameSnapshotPollingJob: Job? = null
    // Start time of the current join attempt. Server cancel events created more than
    // a second before it are treated as stale and ignored.
    internal var joinAttemptStartedAtMillis: Long = 0L
    internal var joinTimeoutJob: Job? = null
    /**
     * Lower bound for the first event-log poll; 0 means not set, and markLobbyJoinedNow and
     * startEventLogPolling only fill it in then.
     */
    private var joinedServerAtMillis: Long = 0L
    /**
     * Player document seen during the join; applyJoinActionResult takes it as the accepted player,
     * falling back to the active player.
     */
    internal var lastSeenJoinPlayer: GamePlayer? = null
    /**
     * 0 means no SignalR GPS attempt yet, so the first reading is never throttled.
     */
    private var lastSignalRGpsPrimaryAttemptAtMillis: Long = 0L
    /** Time of the last completed drain. */
    private var lastSignalRLiveSnapshotDrainAtMillis: Long = 0L
    /**
     * False until the first snapshot after a reset has recorded the lobby roster; that first
     * snapshot announces nobody.
     */
    private var lobbyPresenceBaselineReady: Boolean = false
    /**
     * "serverId|playerId" of the leave in flight; leaveServer drops a second request with the same
     * key until runLeaveServer clears it.
     */
    private var pendingLeaveGameKey: String? = null
    private var playerUpdatesPollingJob: Job? = null
    /**
     * "serverId|playerId" the lifetime update loop is polling for.
     */
    private var playerUpdatesPollingKey: String? = null
    internal var playerWatchJob: Job? = null
    /**
     * User whose showcase was last requested; with the loading flag it lets loadProfileShowcase
     * skip repeated loads.
     */
    private var profileShowcaseLoadedForUserId: String? = null
    internal var resultWatchJob: Job? = null
    /**
     * True while a SignalR GPS send runs; readings arriving meanwhile are skipped without a
     * Firestore write.
     */
    private var signalRGpsPrimaryInFlight: Boolean = false
    /** Only one drain runs at a time so bursts of SignalR updates trigger a single refresh. */
    private var signalRLiveSnapshotDrainJob: Job? = null
    internal var signalRResultWatchJob: Job? = null
    /**
     * The running settings fetch, the server it is fetching for, and the server and game the
     * current settings belong to; loadSyncSettings uses these four to skip, share or restart
     * loads.
     */
    private var syncSettingsLoadJob: Job? = null
    private var syncSettingsLoadedForGameId: String? = null
    private var syncSettingsLoadedForServerId: String? = null
    private var syncSettingsLoadingForServerId: String? = null
    /**
     * Set before the fetch starts, so a failed fetch for the same user is not retried by
     * loadUserProfile.
     */
    private var userProfileDisplayNameLoadedForUserId: String? = null

    internal val lastInaccessibleObjectiveReportAtByGamePlayerKey = mutableMapOf<String, Long>()

    init {
        // The stream is collected before any join; each recorder returns early while no invite or
        // player is active.
        viewModelScope.launch {
            repo.observeSignalRActionResultNotices().collect { notice ->
                handleSignalRActionResultNotice(notice)
            }
        }
    }

    /**
     * Forwards each SignalR action result notice to every UI recorder of the view model.
     * Every notice goes to all seven recorders in this order; an exception from one skips the rest
     * and propagates to the collecting flow.
     */
    private fun handleSignalRActionResultNotice(value: SignalRActionResultNoticeMessage) {
        recordTagActionResultForUi(value)
        recordGhostHuntActionResultForUi(value)
        recordZombieTagBiteNoticeForUi(value)
        recordPlayerOutActionResultNoticeForUi(value)
        recordZombieExtractionPlayerDiedNoticeForUi(value)
        recordHostInaccessibleReportNoticeForUi(value)
        recordInaccessibleObjectiveReportNoticeForUi(value)
    }

    /**
     * The mutable flows are internal so other code in the module can write them, while the UI
     * reads the read-only StateFlow views.
     */
    internal val _syncSettings = MutableStateFlow(GameSyncSettings())
    val syncSettings: StateFlow<GameSyncSettings> = _syncSettings

    /**
     * Tracks the join attempt only; an accepted player moves into _activeGameState.
     */
    internal val _joinState = MutableStateFlow(JoinGameUiState())
    val joinState: StateFlow<JoinGameUiState> = _joinState

    private val _userProfile = MutableStateFlow(UserProfile())
    val userProfile: StateFlow<UserProfile> = _userProfile

    private val _profileSaveState = MutableStateFlow(ProfileSaveUiState())
    val profileSaveState: StateFlow<ProfileSaveUiState> = _profileSaveState

    private val _profileShowcaseState = MutableStateFlow(ProfileShowcaseUiState())
    val profileShowcaseState: StateFlow<ProfileShowcaseUiState> = _profileShowcaseState

    private val _profileEntitlementsState = MutableStateFlow(ProfileEntitlementsUiState())
    val profileEntitlementsState: StateFlow<ProfileEntitlementsUiState> = _profileEntitlementsState

    private val _profileRedeemState = MutableStateFlow(ProfileRedeemUiState())
    val profileRedeemState: StateFlow<ProfileRedeemUiState> = _profileRedeemState

    /**
     * Waiting notifications: ordinary ones are appended, important ones go to the head, and
     * dismissCurrentNotification shows the head next.
     */
    private val notificationQueue = mutableListOf<GameNotification>()
    private val _currentNotification = MutableStateFlow<GameNotification?>(null)
    val currentNotification: StateFlow<GameNotification?> = _currentNotification

    /**
     * Creation time of the newest event seen; after the first poll, each poll asks for events from
     * one second before it.
     */
    private var lastSeenEventMillis: Long = 0L

    private var latestEventWatchJob: Job? = null

    /**
     * Holds the invite, the accepted player and the status texts; most paths copy it, while join,
     * hosted attach and leave replace it whole.
     */
    internal val _activeGameState = MutableStateFlow(ActiveGameUiState())

    val activeGameState: StateFlow<ActiveGameUiState> = _activeGameState

    /**
     * Both movement maps are only read or written inside synchronized blocks on this lock, because
     * the location path and the lifetime update coroutines both touch them.
     */
    private val localLifetimeMovementLock = Any()
    /**
     * Last sample per lowercased "game|player" key; every reading that passes the game, timing and
     * accuracy checks replaces it, even one whose distance is then rejected.
     */
    private val localLifetimeMovementSamplesByKey = mutableMapOf<String, LocalLifetimeMovementSample>()
    /**
     * Meters counted per key since the last applied lifetime update; removed once an update for
     * that key is applied.
     */
    private val localLifetimeDistanceMetersByKey = mutableMapOf<String, Double>()

    private val _locationUploadState = MutableStateFlow(LocationUploadState())
    val locationUploadState: StateFlow<LocationUploadState> = _locationUploadState

    private val _proximityTaggingState = MutableStateFlow(ProximityTaggingUiState())
    val proximityTaggingState: StateFlow<ProximityTaggingUiState> = _proximityTaggingState

    /**
     * Blank means no join is being tracked; applyJoinActionResult only filters results by request
     * id when this is set.
     */
    internal var currentJoinRequestId: String = ""
    /**
     * Ids of the other players in the previous snapshot, compared with the next one to find joins
     * and leaves.
     */
    private val knownLobbyPresencePlayerIds = mutableSetOf<String>()
    /**
     * Last announced kind per player key, so a player is not announced as joined twice in a row.
     */
    private val lastLobbyPresenceNotificationKindByPlayerKey = mutableMapOf<String, String>()

    /**
     * At most 25 events, newest first.
     */
    private val _eventFeed = MutableStateFlow<List<GameEventItem>>(emptyList())
    val eventFeed: StateFlow<List<GameEventItem>> = _eventFeed

    /**
     * Event ids already merged into the feed, so overlapping polls do not add them again.
     */
    private val seenEventIds = mutableSetOf<String>()
    /**
     * Events already turned into notifications, keyed by event id, or by type, time and message
     * when the id is blank.
     */
    private val shownEventNotificationIds = mutableSetOf<String>()
    /**
     * Keys of session-level notices: player-out per round, game started, ended, paused and
     * resumed.
     */
    private val shownSnapshotNotificationIds = mutableSetOf<String>()
    /**
     * Normalised achievement names already announced this session.
     */
    private val shownAchievementNotificationIds = mutableSetOf<String>()
    /**
     * When each notification fingerprint was last let through; entries older than 60 s are pruned
     * on every check.
     */
    private val recentNotificationShownAtByFingerprint = mutableMapOf<String, Long>()

    /**
     * Tag action ids that have received any result notice; startTagActionWakeupRetry stops once
     * its action id appears here.
     */
    internal val completedTagActionIds = mutableSetOf<String>()

    /**
     * Replaced by snapshot polling and live drains, and reset to the default on join and leave.
     */
    private val _gameSnapshot = MutableStateFlow(GameSnapshot())
    val gameSnapshot: StateFlow<GameSnapshot> = _gameSnapshot

    /** Update ids already applied for the current player. */
    private val appliedPlayerUpdateIds = mutableSetOf<String>()

    /** Update ids currently being applied, preventing repeated local execution. */
    private val applyingPlayerUpdateIds = mutableSetOf<String>()

    /** Update ids with a pointer fetch currently in flight. */
    private val pendingPlayerUpdatePointerFetchIds = mutableSetOf<String>()

    /** Recent update pointers already inspected. */
    private val seenPlayerUpdatePointerIds = mutableSetOf<String>()


    /**
     * Takes each state the BLE proximity effect reports.
     */
    fun onProximityTag(state: ProximityTaggingUiState) {
        _proximityTaggingState.value = state
    }

    fun clearProximityTaggingState() {
        _proximityTaggingState.value = ProximityTaggingUiState()
    }


    /**
     * Recognises the "Oops, You're Dead" modal by its title; those modals get the longer duplicate
     * window and a shared fingerprint.
     */
    private fun isDeathModalNotification(notification: GameNotification): Boolean =
        notification.displayMode == GameNotificationDisplayMode.Modal &&
            notification.title.contains("Oops, You're Dead", ignoreCase = true)

    /**
     * A death modal or game-ended notification matching one let through less than 60 s ago is
     * dropped; every other type uses a 5 s window.
     */
    private fun notificationDuplicateWindowMillis(notification: GameNotification): Long = when {
        isDeathModalNotification(notification) -> 60_000L
        notification.type == GameNotificationType.GameEnded -> 60_000L
        else -> 5_000L
    }

    /**
     * True for tagged or died modals with "Oops" in the title; showNotification then closes the
     * fullscreen scanner and waits 180 ms before queuing.
     */
    private fun shouldDismissGameplayQrBeforeNotification(notification: GameNotification): Boolean =
        notification.displayMode == GameNotificationDisplayMode.Modal &&
            (
                notification.type == GameNotificationType.Tagged ||
                notification.type == GameNotificationType.Died
            ) &&
            notification.title.contains("Oops", ignoreCase = true)

    /**
     * Type, trimmed lowercase title and message joined with "|"; death modals use a fixed message
     * part, so two death modals with different wording collapse into one key such as "Died|oops,
     * you're dead|death_modal".
     */
    private fun notificationFingerprint(notification: GameNotification): String {
        val normalizedMessage = when {
            isDeathModalNotification(notification) -> "death_modal"
            else -> notification.message.trim().lowercase()
        }

        return listOf(
            notification.type.name,
            notification.title.trim().lowercase(),
            normalizedMessage
        ).joinToString("|")
    }

    /**
     * Achievements are never suppressed here. Every call prunes entries older than 60 s, the
     * longest window, and a suppressed notification does not refresh its timestamp, so the window
     * runs from the last one actually let through. Example: a 5 s toast let through at t=0 s is
     * dropped at t=3 s and let through again at t=6 s.
     */
    private fun wasSimilarNotificationShownRecently(notification: GameNotification): Boolean {
        if (notification.type == GameNotificationType.AchievementEarned) return false

        val fingerprint = notificationFingerprint(notification)
        if (fingerprint.isBlank()) return false

        val now = System.currentTimeMillis()
        val windowMs = notificationDuplicateWindowMillis(notification)
        val lastShownAt = recentNotificationShownAtByFingerprint[fingerprint]

        recentNotificationShownAtByFingerprint.entries.removeAll { (_, shownAt) ->
            now - shownAt > 60_000L
        }

        if (lastShownAt != null && now - lastShownAt < windowMs) {
            return true
        }

        // Only a notification that gets through records its time.
        recentNotificationShownAtByFingerprint[fingerprint] = now
        return false
    }

    /**
     * Ids waiting out the 180 ms scanner-dismiss delay; calls for the same id during that gap
     * return early.
     */
    private val deferredTagDeathNotificationIds = mutableSetOf<String>()

    /**
     * Normalises durations and fills a blank id, then drops the notification if a similar one was
     * let through recently or its id is already showing, queued or deferred. Tagged or died modals
     * first ask the scanner to close and are queued 180 ms later; everything else goes straight to
     * enqueueReadyNotificationNow.
     */
    fun showNotification(notification: GameNotification) {
        val finalNotification = when {
            // Toasts override any caller duration: achievement toasts get 3000 ms and are made
            // non-persistent, other toasts get 2000 ms. Modals and other modes keep their own
            // values, such as the 6.5 s death modal.
            notification.type == GameNotificationType.AchievementEarned &&
                    notification.displayMode == GameNotificationDisplayMode.Toast ->
                notification.copy(autoDismissMillis = ACHIEVEMENT_TOAST_MILLIS, persistent = false)

            notification.displayMode == GameNotificationDisplayMode.Toast ->
                notification.copy(autoDismissMillis = SYSTEM_TOAST_MILLIS)

            else ->
                notification
        }.let {
            // A blank id becomes the type plus the current time, so two blank-id notifications of
            // one type in the same millisecond share an id and the second is dropped.
            it.copy(
                id = it.id.ifBlank { "${it.type.name}_${System.currentTimeMillis()}" }
            )
        }

        // This check runs before the id checks, so it records the fingerprint time even when an id
        // check below then drops the notification.
        if (wasSimilarNotificationShownRecently(finalNotification)) return

        val current = _currentNotification.value
        if (current?.id == finalNotification.id) return
        if (notificationQueue.any { it.id == finalNotification.id }) return
        if (deferredTagDeathNotificationIds.contains(finalNotification.id)) return

        if (shouldDismissGameplayQrBeforeNotification(finalNotification)) {
            // Recorded before the delay so repeated calls during the wait are dropped by the check
            // above.
            deferredTagDeathNotificationIds.add(finalNotification.id)

            // Dismiss the fullscreen scanner before showing the modal.
            GameplayQrAutoDismissBus.requestDismissBeforeTagNotification()

            viewModelScope.launch {
                // Wait briefly after the dismiss request, then enqueue unless already shown or queued.
                delay(180L)
                // Removed before the checks so the id is free again whether or not this coroutine
                // queues it.
                deferredTagDeathNotificationIds.remove(finalNotification.id)

                val now = _currentNotification.value
                if (now?.id == finalNotification.id) return@launch
                if (notificationQueue.any { it.id == finalNotification.id }) return@launch

                enqueueReadyNotificationNow(finalNotification)
            }
            return
        }

        enqueueReadyNotificationNow(finalNotification)
    }


    // Important non-achievement notifications drop queued ordinary ones and take over the
    // current slot unless another important one is showing; a displaced achievement is requeued first.
    private fun enqueueReadyNotificationNow(notification: GameNotification) {
        // Important here means concernsCurrentPlayer on any type other than an achievement. Queued
        // ordinary notifications are discarded, while queued achievements and important ones stay.
        if (notification.concernsCurrentPlayer && notification.type != GameNotificationType.AchievementEarned) {
            notificationQueue.removeAll { !it.concernsCurrentPlayer && it.type != GameNotificationType.AchievementEarned }

            val current = _currentNotification.value
            if (current == null) {
                _currentNotification.value = notification
                return
            }
            // An important notification already showing keeps the slot; the new one goes to the
            // head, so among waiting important notifications the newest comes first.
            if (current.concernsCurrentPlayer) {
                notificationQueue.add(0, notification)
                return
            }
            // Only a displaced achievement is put back; a displaced ordinary notification is
            // dropped.
            if (current.type == GameNotificationType.AchievementEarned) {
                notificationQueue.add(0, current)
            }
            _currentNotification.value = notification
            return
        }

        if (_currentNotification.value == null) {
            _currentNotification.value = notification
            return
        }
        // Ordinary notifications and achievements queue in arrival order behind whatever is
        // already waiting.
        notificationQueue.add(notification)
    }

    /**
     * Moving the queue head in right away makes notifications appear back to back; with an empty
     * queue the slot stays null.
     */
    fun dismissCurrentNotification() {
        _currentNotification.value = null

        if (notificationQueue.isNotEmpty()) {
            _currentNotification.value = notificationQueue.removeAt(0)
        }
    }

    /**
     * Compared in lowercase, so "Achievement_Unlocked" matches too.
     */
    private fun isAchievementEvent(event: GameEventItem): Boolean {
        val type = event.type.lowercase()
        return type == "achievement_unlocked" ||
                type == "achievement_earned" ||
                type == "achievement"
    }

    /**
     * False while no active player is known, so no event counts as the player's own before
     * joining; otherwise the ids are compared ignoring case.
     */
    private fun isEventForCurrentPlayer(event: GameEventItem): Boolean {
        val currentPlayerId = _activeGameState.value.player?.playerId.orEmpty()

        if (currentPlayerId.isBlank()) return false

        return event.playerId.equals(currentPlayerId, ignoreCase = true)
    }

    /**
     * Covers both join and leave spellings; events of these types are dropped during the initial
     * event-log drain, and the player's own ones never become notifications.
     */
    private fun isLobbyPresenceEventType(type: String): Boolean {
        val normalized = type.lowercase()
        return normalized == "player_joined_lobby" ||
                normalized == "player_joined" ||
                normalized == "player_left_lobby" ||
                normalized == "joined" ||
                normalized == "rejoined" ||
                normalized == "join_game" ||
                normalized == "leave_game" ||
                normalized == "left" ||
                normalized == "player_rejoined" ||
                normalized == "player_left" ||
                normalized == "player_rejoined_lobby"
    }

    private fun isLobbyPresenceEvent(event: GameEventItem): Boolean {
        return isLobbyPresenceEventType(event.type)
    }

    /**
     * Lowercase match on both cancel spellings.
     */
    private fun isServerCancelEventType(type: String): Boolean {
        val normalized = type.lowercase()
        return normalized == "server_cancelled" || normalized == "cancelled"
    }

    /**
     * Returns true if this event is a server cancel event created more than a second
     * before the current join attempt started.
     */
    private fun isStaleServerCancelEvent(event: GameEventItem): Boolean {
        // Example: a join started at 10 000 ms; a cancel created at 8 500 ms gives 9 500, which is
        // below 10 000, so it is stale, while one created at 9 200 ms gives 10 200 and is kept.
        if (!isServerCancelEventType(event.type)) return false
        // With no join attempt timestamp, as after attaching a hosted player or resetting the
        // join, no cancel event is treated as stale.
        if (joinAttemptStartedAtMillis <= 0L) return false
        val eventTime = event.createdAtMillis
        // An event without a creation time (0 or less) is never stale.
        return eventTime > 0L && eventTime + 1_000L < joinAttemptStartedAtMillis
    }

    /**
     * The join subset of the lobby presence types; leave types are left out.
     */
    private fun isLobbyJoinEventType(type: String): Boolean {
        val normalized = type.lowercase()
        return normalized == "player_joined" ||
                normalized == "joined" ||
                normalized == "rejoined" ||
                normalized == "join_game" ||
                normalized == "player_rejoined"
    }

    private fun isCurrentPlayerJoinEvent(event: GameEventItem): Boolean {
        return isLobbyJoinEventType(event.type) && isEventForCurrentPlayer(event)
    }

    /**
     * Only the first call after a reset sets the time, so a later acceptance does not move the
     * event-log starting point.
     */
    internal fun markLobbyJoinedNow() {
        if (joinedServerAtMillis <= 0L) {
            joinedServerAtMillis = System.currentTimeMillis()
        }
    }

    /**
     * Decides which events from the initial event-log drain become notifications. Only
     * achievements of the current player aged 0 to 120 s qualify; every other type, and any event
     * dated in the future, stays silent. Example: an achievement created 30 s ago is notified, one
     * created 3 minutes ago is not.
     */
    private fun shouldNotifyInitialEvent(event: GameEventItem): Boolean {
        // Only recent achievements of the current player are notified.
        if (isAchievementEvent(event)) {
            if (!isEventForCurrentPlayer(event)) return false

            val eventAge = System.currentTimeMillis() - event.createdAtMillis
            return eventAge in 0..120_000
        }

        return false
    }

    /**
     * Round identity for player-out keys: the snapshot start time when set, else the invite's game
     * id, else "unknown_round".
     */
    private fun snapshotNotificationRoundKey(snapshot: GameSnapshot = _gameSnapshot.value): String {
        return snapshot.startedAtMillis
            .takeIf { it > 0L }
            ?.toString()
            ?: _activeGameState.value.invite?.gameId?.takeIf { it.isNotBlank() }
            ?: "unknown_round"
    }

    /**
     * Example: round 123456 and player "p1" give "live_player_out_123456_p1"; a blank player id
     * becomes "unknown".
     */
    private fun playerOutNotificationKey(
        playerId: String,
        roundKey: String = snapshotNotificationRoundKey()
    ): String {
        val safePlayerId = playerId
            .takeIf { it.isNotBlank() }
            ?: "unknown"

        return "live_player_out_${roundKey}_$safePlayerId"
    }

    /**
     * True only the first time a player is marked out in a round. The tag and death events, the
     * SignalR player-out notice and the snapshot diff all go through this set, so one death
     * produces at most one of their notifications when they agree on the round.
     */
    private fun markPlayerOutNotificationShown(
        playerId: String,
        roundKey: String = snapshotNotificationRoundKey()
    ): Boolean {
        return shownSnapshotNotificationIds.add(playerOutNotificationKey(playerId, roundKey))
    }

    /**
     * Drops every player-out key, whatever its round, so players can be announced out again after
     * a new round begins.
     */
    private fun clearPlayerOutNotificationsForNewRound() {
        shownSnapshotNotificationIds.removeAll { it.startsWith("live_player_out_") }
    }

    /**
     * Any value that is not one of the leave spellings counts as joined, including an empty kind.
     */
    private fun cleanLobbyPresenceKind(kind: String): String {
        return when (kind.lowercase()) {
            "leave", "left", "leave_game", "player_left" -> "left"
            else -> "joined"
        }
    }

    /**
     * Uses the fallback, then "unknown", when the player id is blank; the result is trimmed and
     * lowercased.
     */
    private fun lobbyPresencePlayerKey(playerId: String, fallback: String = ""): String {
        val safeKey = playerId.takeIf { it.isNotBlank() } ?: fallback.ifBlank { "unknown" }
        return safeKey.trim().lowercase()
    }

    /**
     * Example: kind "player_left" and player "P1" give "lobby_left_p1"; the event and snapshot
     * paths build the same id for the same player, so the queue checks merge them.
     */
    private fun lobbyPresenceNotificationKey(kind: String, playerId: String, fallback: String = ""): String {
        return "lobby_${cleanLobbyPresenceKind(kind)}_${lobbyPresencePlayerKey(playerId, fallback)}"
    }

    /**
     * Unknown players are always announced. Otherwise a notice is shown only when its kind differs
     * from the last one recorded for the player, and showing it records the new kind. Example:
     * joined, joined, left, joined shows the first, third and fourth.
     */
    private fun shouldShowLobbyPresenceNotification(kind: String, playerId: String, fallback: String = ""): Boolean {
        val cleanedKind = cleanLobbyPresenceKind(kind)
        val playerKey = lobbyPresencePlayerKey(playerId, fallback)

        if (playerKey.isBlank() || playerKey == "unknown") return true

        val lastKind = lastLobbyPresenceNotificationKindByPlayerKey[playerKey]
        if (lastKind == cleanedKind) return false

        lastLobbyPresenceNotificationKindByPlayerKey[playerKey] = cleanedKind
        return true
    }

    /**
     * Called on join, hosted attach and leave, so the next snapshot sets a fresh roster baseline.
     */
    private fun resetLobbyPresenceTracking() {
        lobbyPresenceBaselineReady = false
        knownLobbyPresencePlayerIds.clear()
        lastLobbyPresenceNotificationKindByPlayerKey.clear()
    }

    /**
     * The current player is left out, ignoring case, as are blank ids.
     */
    private fun lobbyPresencePlayerIds(players: List<GamePlayer>, currentPlayerId: String?): Set<String> {
        return players
            .mapNotNull { it.playerId.takeIf { playerId -> playerId.isNotBlank() } }
            .filterNot { it.equals(currentPlayerId, ignoreCase = true) }
            .toSet()
    }

    /**
     * The first non-blank round id wins in this order: zombie tag, zombie extraction, ghost hunt,
     * then the start time. Example: zombie tag round "r9" gives "game_started_current_session_r9";
     * a snapshot with none of them gives the bare key.
     */
    private fun gameStartedNotificationKey(snapshot: GameSnapshot? = null): String {
        val roundId = snapshot?.zombieTagRoundId?.takeIf { it.isNotBlank() }
            ?: snapshot?.zombieExtractionRoundId?.takeIf { it.isNotBlank() }
            ?: snapshot?.ghostHuntRoundId?.takeIf { it.isNotBlank() }
            ?: snapshot?.startedAtMillis?.takeIf { it > 0L }?.toString()
            ?: ""

        return if (roundId.isBlank()) {
            "game_started_current_session"
        } else {
            "game_started_current_session_$roundId"
        }
    }

    /**
     * Session-wide keys without a round part; a new round clears them in
     * handleSnapshotNotifications.
     */
    private fun gameEndedNotificationKey(): String = "game_ended_current_session"

    private fun gamePausedNotificationKey(): String = "game_paused_current_session"

    private fun gameResumedNotificationKey(): String = "game_resumed_current_session"

    /**
     * Key for the achievement dedupe set; "Alex unlocked the achievement: first_blood" and a raw
     * "first_blood" both become "first blood".
     */
    private fun normalizeAchievementNotificationKey(rawAchievementId: String): String {
        val cleanedAchievement = cleanAchievementDisplayName(rawAchievementId)
        return cleanedAchievement
            .trim()
            .lowercase()
    }

    /**
     * A name that cleans to blank returns true without being stored, so it is shown every time.
     */
    private fun markAchievementNotificationShown(rawAchievementId: String): Boolean {
        val key = normalizeAchievementNotificationKey(rawAchievementId)
        if (key.isBlank()) return true
        return shownAchievementNotificationIds.add(key)
    }

    /**
     * Case-insensitive match against the running-status spellings below.
     */
    private fun isStartedGameStatus(status: String?): Boolean {
        return status.equals("Started", true) ||
                status.equals("Active", true) ||
                status.equals("Running", true) ||
                status.equals("InProgress", true) ||
                status.equals("In Progress", true) ||
                status.equals("In_Progress", true)
    }

    /**
     * Either a start time or a running status marks a started game.
     */
    private fun isGameStartedSnapshot(snapshot: GameSnapshot): Boolean {
        return snapshot.startedAtMillis > 0L || isStartedGameStatus(snapshot.status)
    }

    /**
     * False for the default empty snapshot, so the first snapshot after a reset is not compared
     * with nothing as if the game had just started.
     */
    private fun hasUsablePreviousSnapshot(snapshot: GameSnapshot): Boolean {
        return snapshot.players.isNotEmpty() ||
                snapshot.locations.isNotEmpty() ||
                snapshot.scoreboard.isNotEmpty() ||
                snapshot.status.isNotBlank() ||
                snapshot.startedAtMillis > 0L
    }

    /**
     * Strips an "X unlocked/earned (the) achievement:" or "achievement unlocked/earned:" prefix,
     * then a leftover header before the last colon that mentions achievement, then turns
     * underscores into spaces and collapses whitespace. Example: "Alex unlocked the achievement:
     * last_man_standing" becomes "Last Man Standing".
     */
    private fun cleanAchievementDisplayName(rawMessage: String): String {
        val raw = rawMessage.trim()
        var value = raw
            .replace(Regex("^.+?\\s+unlocked\\s+the\\s+achievement\\s*:\\s*", RegexOption.IGNORE_CASE), "")
            .replace(Regex("^.+?\\s+unlocked\\s+achievement\\s*:\\s*", RegexOption.IGNORE_CASE), "")
            .replace(Regex("^.+?\\s+earned\\s+the\\s+achievement\\s*:\\s*", RegexOption.IGNORE_CASE), "")
            .replace(Regex("^.+?\\s+earned\\s+achievement\\s*:\\s*", RegexOption.IGNORE_CASE), "")
            .replace(Regex("^unlocked\\s+the\\s+achievement\\s*:\\s*", RegexOption.IGNORE_CASE), "")
            .replace(Regex("^unlocked\\s+achievement\\s*:\\s*", RegexOption.IGNORE_CASE), "")
            .replace(Regex("^achievement\\s+unlocked\\s*:\\s*", RegexOption.IGNORE_CASE), "")
            .replace(Regex("^achievement\\s+earned\\s*:\\s*", RegexOption.IGNORE_CASE), "")
            .trim()

        // Catches headers the prefix patterns miss: "Achievement get: speed demon" becomes "speed
        // demon"; the part before the colon must mention achievement.
        value = when {
            value.contains(":") && value.substringBefore(":").contains("achievement", ignoreCase = true) ->
                value.substringAfterLast(":").trim()
            else -> value
        }

        // The named id is replaced before underscores turn into spaces, so it gets title case
        // while other ids keep their own case.
        val cleaned = value
            .replace("last_man_standing", "Last Man Standing", ignoreCase = true)
            .replace('_', ' ')
            .replace(Regex("\\s+"), " ")
            .trim()

        return cleaned
    }

    /**
     * Used when an achievement notification has a blank title.
     */
    private fun formatAchievementMessage(message: String): String {
        val cleanedAchievement = cleanAchievementDisplayName(message)
        return cleanedAchievement.ifBlank { "Achievement unlocked!" }
    }

    /**
     * Drops stale cancel events, then lets each event key through once per session before building
     * a notification. The key is the event id, or type, time and message when the id is blank.
     */
    private fun showEventNotification(event: GameEventItem) {
        // Skip server cancel events that are stale.
        if (isStaleServerCancelEvent(event)) {
            AndroidFirestoreUsageLogger.info(
                "stale_server_cancel_event_ignored",
                "eventId=${event.eventId} eventCreatedAt=${event.createdAtMillis} joinStartedAt=$joinAttemptStartedAtMillis"
            )
            return
        }
        val eventKey = event.eventId.takeUnless { it.isNullOrBlank() }
            ?: "${event.type}_${event.createdAtMillis}_${event.message}"

        if (!shownEventNotificationIds.add(eventKey)) {
            return
        }

        notificationFromEvent(event)?.let { notification ->
            showNotification(notification)
        }
    }

    /**
     * True when the type is a break-free type or the message text uses one of these phrases.
     */
    private fun isGhostTrapBreakFreeEvent(type: String, message: String): Boolean {
        val normalizedType = type.lowercase()
        val normalizedMessage = message.lowercase()

        return normalizedType == "ghost_trap_broken" ||
                normalizedType == "trap_broken_attack" ||
                normalizedType == "ghost_escaped" ||
                normalizedType == "ghost_escape" ||
                normalizedMessage.contains("broke free") ||
                normalizedMessage.contains("break free") ||
                normalizedMessage.contains("broke out") ||
                normalizedMessage.contains("got loose") ||
                normalizedMessage.contains("escaped the trap") ||
                normalizedMessage.contains("trap broken") ||
                normalizedMessage.contains("trap_broken")
    }

    /**
     * The type is lowercased here; the break-free check lowercases the message itself.
     */
    private fun isSuccessfulGhostCaptureEvent(type: String, message: String): Boolean {
        val normalizedType = type.lowercase()

        // An event where the ghost broke free of the trap never counts as a capture.
        if (isGhostTrapBreakFreeEvent(normalizedType, message)) return false

        return normalizedType == "ghost_captured" || normalizedType == "ghost_trapped"
    }

    /**
     * Maps one event to a notification or null. Some branches also change session state: start
     * events clear player-out keys, pause and resume swap their keys, game end records its key,
     * and tag and death events mark the player out.
     */
    private fun notificationFromEvent(event: GameEventItem): GameNotification? {
        if (isStaleServerCancelEvent(event)) return null
        val eventType = event.type.lowercase()
        // The local player's id, or empty before a player is known.
        val me = _activeGameState.value.player?.playerId.orEmpty()
        // The local player's own lobby join/leave events are not announced back to them.
        if (event.playerId.isNotBlank() && event.playerId == me && isLobbyPresenceEventType(eventType)) {
            return null
        }
        // Events without a server message get a canned text for their type.
        val message = event.message.ifBlank {
            when (eventType) {
                "tag_player", "tagged" -> "You got tagged. The title warned you."
                "player_tagged" -> "Someone just got turned into a cautionary tale."
                "join_game", "joined", "player_joined", "player_joined_lobby", "rejoined", "player_rejoined", "player_rejoined_lobby" ->
                    "${event.playerHandle.ifBlank { "A player" }} entered the chaos."
                "leave_game", "left", "player_left", "player_left_lobby" ->
                    "${event.playerHandle.ifBlank { "A player" }} escaped the lobby."
                "ghost_captured", "ghost_trapped" -> "Ghost bagged. Probably complaining."
                "ghost_escape", "trap_broken_attack", "ghost_escaped", "ghost_trap_broken" -> "The ghost broke free and attacked."
                "objective_claimed", "objective_capture", "objective_captured" -> "Objective claimed. Very official."
                "start_game", "game_started", "round_started" -> "The chaos has started. Try to look busy."
                "end_game", "game_ended", "game_finished" -> "The round is over. Check the receipts."
                "eliminated", "died", "player_eliminated", "player_died" -> "You are out. Please enjoy your new career as scenery."
                "cancelled", "server_cancelled" -> "The host cancelled the lobby. Everyone pretend this was planned."
                "flag_taken" -> "Flag heist in progress!"
                "flag_captured" -> "Flag crime successful!"
                "flag_returned" -> "Flag crawled home."
                "ghost_attack" -> if (isGhostTrapBreakFreeEvent(eventType, event.message)) {
                    "The ghost broke free and attacked."
                } else {
                    "A ghost got too close. Rude."
                }
                "ghost_hunt_started" -> "The ghost hunt has started. Try not to be interesting."
                "player_respawned" -> "Someone respawned. Suspicious."
                "achievement_earned", "achievement_unlocked", "achievement" -> "Trophy unlocked. Brag responsibly."
                "offline", "server_offline" -> "The server fell over. You’ll be sent home before it gets weird."
                else -> ""
            }
        }

        return when (eventType) {
            "tag_player", "tagged" -> {
                // The target falls back to the actor and then to the local player, so a tag event
                // without ids is treated as the local player's own. Marking fails for a player
                // already out this round, and the event is then dropped.
                val targetPlayerId = event.targetPlayerId.ifBlank { event.playerId }.ifBlank { me }
                if (!markPlayerOutNotificationShown(targetPlayerId)) return null
                // Compared ignoring case here, while most other branches compare ids exactly.
                if (targetPlayerId.equals(me, ignoreCase = true)) {
                    GameNotification(
                        id = event.eventId,
                        type = GameNotificationType.Tagged,
                        title = "Oops, You're Dead",
                        message = message.ifBlank { "You got tagged. The title warned you." },
                        displayMode = GameNotificationDisplayMode.Modal,
                        autoDismissMillis = 6_500L,
                        concernsCurrentPlayer = true
                    )
                } else {
                    val targetName = event.targetHandle.ifBlank { "A player" }
                    val taggerName = event.playerHandle.ifBlank { "Someone" }
                    // With a target id the text names both players; without one the server message
                    // is used.
                    val toastMessage = when {
                        event.targetPlayerId.isNotBlank() ->
                            "$taggerName tagged $targetName. The chaos accepts this offering."
                        else -> message.ifBlank { "$targetName got tagged." }
                    }
                    GameNotification(
                        id = event.eventId,
                        type = GameNotificationType.Tagged,
                        title = "Another One Oops’d",
                        message = toastMessage,
                        displayMode = GameNotificationDisplayMode.Toast,
                        autoDismissMillis = 4_500L
                    )
                }
            }
            "join_game", "joined", "player_joined", "player_joined_lobby", "rejoined", "player_rejoined", "player_rejoined_lobby" -> {
                // Player id, then handle, then event id serves as the presence key; the event id
                // is also passed as the key helpers' fallback.
                val stablePlayerId = event.playerId.ifBlank { event.playerHandle.ifBlank { event.eventId } }
                if (!shouldShowLobbyPresenceNotification("joined", stablePlayerId, event.eventId)) return null
                GameNotification(
                    id = lobbyPresenceNotificationKey("joined", stablePlayerId, event.eventId),
                    type = GameNotificationType.PlayerJoined,
                    title = "New Gremlin",
                    message = message,
                    displayMode = GameNotificationDisplayMode.Toast,
                    autoDismissMillis = 3_000L,
                    concernsCurrentPlayer = true
                )
            }
            "leave_game", "left", "player_left", "player_left_lobby" -> {
                val stablePlayerId = event.playerId.ifBlank { event.playerHandle.ifBlank { event.eventId } }
                if (!shouldShowLobbyPresenceNotification("left", stablePlayerId, event.eventId)) return null
                GameNotification(
                    id = lobbyPresenceNotificationKey("left", stablePlayerId, event.eventId),
                    type = GameNotificationType.PlayerLeft,
                    title = "Gremlin Escaped",
                    message = message,
                    displayMode = GameNotificationDisplayMode.Toast,
                    autoDismissMillis = 3_000L,
                    concernsCurrentPlayer = true
                )
            }
            "system", "system_message" -> GameNotification(
                id = event.eventId,
                type = GameNotificationType.SystemMessage,
                title = "Goblin Bulletin",
                message = message,
                displayMode = GameNotificationDisplayMode.Toast,
                autoDismissMillis = 2_000L
            )
            "start_game", "game_started", "round_started" -> {
                // Start events only reset the player-out keys; no notification is shown.
                clearPlayerOutNotificationsForNewRound()
                null
            }
            "player_tagged" -> {
                val targetName = event.targetHandle.ifBlank { "a player" }
                val actorName = event.playerHandle.ifBlank { "A player" }
                GameNotification(
                    id = event.eventId,
                    type = GameNotificationType.Tagged,
                    title = when {
                        event.targetPlayerId == me -> "Oops, You're Dead"
                        event.playerId == me -> "Tag Scored"
                        else -> "Someone Got Oops’d"
                    },
                    message = when {
                        event.playerId == me -> "You tagged $targetName. Villain behavior. Approved."
                        event.targetPlayerId == me -> "$actorName tagged you. The title warned you."
                        event.targetHandle.isNotBlank() -> "$actorName tagged $targetName. The chaos accepts this offering."
                        else -> message
                    },
                    displayMode = if (event.targetPlayerId == me) {
                        GameNotificationDisplayMode.Modal
                    } else {
                        GameNotificationDisplayMode.Toast
                    },
                    autoDismissMillis = 4_500L
                )
            }
            "objective_captured", "objective_capture", "objective_claimed" -> GameNotification(
                id = event.eventId,
                type = GameNotificationType.ObjectiveClaimed,
                title = "Objective Nabbed",
                message = message,
                displayMode = GameNotificationDisplayMode.Toast,
                autoDismissMillis = 4_500L
            )
            "ghost_captured", "ghost_trapped" -> {
                // Returns null when the message says the ghost broke free, even though the type
                // reads as a capture.
                if (!isSuccessfulGhostCaptureEvent(eventType, message)) {
                    null
                } else {
                    GameNotification(
                        id = event.eventId,
                        type = GameNotificationType.ObjectiveClaimed,
                        title = "Spook Bagged",
                        message = message,
                    displayMode = GameNotificationDisplayMode.Toast,
                    autoDismissMillis = 3_500L
                    )
                }
            }
            "ghost_escape", "trap_broken_attack", "ghost_escaped", "ghost_trap_broken" -> {
                // The local player gets a modal lasting the jump-scare time and marked as
                // concerning them; others get a 3 s toast.
                GameNotification(
                    id = event.eventId,
                    type = GameNotificationType.Tagged,
                    title = if (event.playerId == me) "Jump Scare!" else "Spook Got Loose",
                    message = message,
                    displayMode = if (event.playerId == me) {
                        GameNotificationDisplayMode.Modal
                    } else {
                        GameNotificationDisplayMode.Toast
                    },
                    autoDismissMillis = if (event.playerId == me) GHOST_JUMPSCARE_ANIMATION_MILLIS else 3_000L,
                    concernsCurrentPlayer = event.playerId == me
                )
            }
            "ghost_attack" -> {
                // A ghost_attack whose message describes a break-free uses the escape titles;
                // otherwise it gets a too-close title and a 2.5 s toast for other players.
                if (isGhostTrapBreakFreeEvent(eventType, message)) {
                    GameNotification(
                        id = event.eventId,
                        type = GameNotificationType.Tagged,
                        title = if (event.playerId == me) "Jump Scare!" else "Spook Got Loose",
                        message = message,
                        displayMode = if (event.playerId == me) {
                            GameNotificationDisplayMode.Modal
                        } else {
                            GameNotificationDisplayMode.Toast
                        },
                        autoDismissMillis = if (event.playerId == me) GHOST_JUMPSCARE_ANIMATION_MILLIS else 3_000L,
                        concernsCurrentPlayer = event.playerId == me
                    )
                } else {
                GameNotification(
                    id = event.eventId,
                    type = GameNotificationType.Tagged,
                    title = if (event.playerId == me) "Jump Scare!" else "Spook Too Close",
                    message = message,
                    displayMode = if (event.playerId == me) {
                        GameNotificationDisplayMode.Modal
                    } else {
                        GameNotificationDisplayMode.Toast
                    },
                    autoDismissMillis = if (event.playerId == me) GHOST_JUMPSCARE_ANIMATION_MILLIS else 2_500L,
                    concernsCurrentPlayer = event.playerId == me
                )
                }
            }
            "eliminated", "died", "player_died", "player_eliminated" -> {
                // Only the local player's own death is the "Oops, You're Dead" modal; another
                // player's is a toast. For "eliminated", "died" and "player_died" a blank playerId
                // falls back to me; "player_eliminated" passes a blank playerId to the check as it is.
                val targetPlayerId = if (eventType == "player_eliminated") event.playerId else event.playerId.ifBlank { me }
                // Same per-round guard as the tag branch, keyed on the resolved player id.
                if (!markPlayerOutNotificationShown(targetPlayerId)) return null
                // Exact comparison with the local id decides between the 6.5 s modal and a toast.
                if (targetPlayerId == me) {
                    GameNotification(
                        id = event.eventId,
                        type = GameNotificationType.Died,
                        title = "Oops, You're Dead",
                        message = message,
                        displayMode = GameNotificationDisplayMode.Modal,
                        autoDismissMillis = 6_500L,
                        concernsCurrentPlayer = true
                    )
                } else {
                    val eliminated = event.playerHandle.ifBlank { "A player" }
                    val tagger = event.taggedByHandle.ifBlank { "" }
                    GameNotification(
                        id = event.eventId,
                        type = GameNotificationType.Died,
                        title = "Another One Oops’d",
                        message = if (tagger.isNotBlank()) {
                            "$tagger turned $eliminated into a cautionary tale."
                        } else {
                            message
                        },
                        displayMode = GameNotificationDisplayMode.Toast,
                        autoDismissMillis = 4_500L
                    )
                }
            }
            "flag_taken" -> {
                GameNotification(
                    id = event.eventId,
                    type = GameNotificationType.SystemMessage,
                    title = "Flag Heist",
                    message = message,
                    displayMode = GameNotificationDisplayMode.Toast,
                    autoDismissMillis = 3_500L
                )
            }
            "flag_returned" -> GameNotification(
                id = event.eventId,
                type = GameNotificationType.SystemMessage,
                title = "Flag Crawled Home",
                message = message,
                displayMode = GameNotificationDisplayMode.Toast,
                autoDismissMillis = 3_500L
            )
            "flag_captured" -> {
                GameNotification(
                    id = event.eventId,
                    type = GameNotificationType.ObjectiveClaimed,
                    title = "Flag Crime Successful",
                    message = message,
                    displayMode = GameNotificationDisplayMode.Toast,
                    autoDismissMillis = 4_500L,
                    concernsCurrentPlayer = true
                )
            }
            "achievement_earned" -> null
            "achievement_unlocked" -> null
            "achievement" -> null
            "player_respawned" -> {
                if (event.playerId == me) {
                    GameNotification(
                        id = event.eventId,
                        type = GameNotificationType.SystemMessage,
                        title = "You’re Back, Somehow",
                        message = "You’re back, somehow. Try to make it look intentional.",
                        displayMode = GameNotificationDisplayMode.Modal,
                        autoDismissMillis = 3_000L,
                        concernsCurrentPlayer = true
                    )
                } else {
                    GameNotification(
                        id = event.eventId,
                        type = GameNotificationType.SystemMessage,
                        title = "Someone Respawned",
                        message = message,
                        displayMode = GameNotificationDisplayMode.Toast,
                        autoDismissMillis = 3_500L
                    )
                }
            }
            "ghost_hunt_started" -> null
            "pause_game", "game_paused" -> {
                // Clearing the resumed key lets the next resume be announced; if the pause key is
                // already set, for example by a snapshot diff, the event is dropped.
                shownSnapshotNotificationIds.remove(gameResumedNotificationKey())
                if (!shownSnapshotNotificationIds.add(gamePausedNotificationKey())) return null
                GameNotification(
                    id = gamePausedNotificationKey(),
                    type = GameNotificationType.SystemMessage,
                    title = "Chaos Paused",
                    message = message.ifBlank { "Freeze. The host touched the forbidden pause button." },
                    displayMode = GameNotificationDisplayMode.Modal,
                    autoDismissMillis = 3_500L,
                    concernsCurrentPlayer = true
                )
            }
            "resume_game", "unpause_game", "game_resumed" -> {
                // Mirror image of the pause branch.
                shownSnapshotNotificationIds.remove(gamePausedNotificationKey())
                if (!shownSnapshotNotificationIds.add(gameResumedNotificationKey())) return null
                GameNotification(
                    id = gameResumedNotificationKey(),
                    type = GameNotificationType.SystemMessage,
                    title = "Chaos Resumed",
                    message = message.ifBlank { "Chaos resumed. Continue making questionable choices." },
                    displayMode = GameNotificationDisplayMode.Modal,
                    autoDismissMillis = 3_000L,
                    concernsCurrentPlayer = true
                )
            }
            "game_finished", "game_ended", "end_game" -> {
                // One game-ended modal per session; the key is cleared only when a snapshot shows
                // a new round starting.
                if (!shownSnapshotNotificationIds.add(gameEndedNotificationKey())) return null
                val snapshot = _gameSnapshot.value
                val finishMessage = when {
                    // Zombie extraction rounds get a summary computed from the current snapshot
                    // instead of the event text.
                    isZombieExtractionSnapshot(snapshot) -> zombieExtractionFinishMessage(snapshot)
                    else -> message
                }
                GameNotification(
                    id = gameEndedNotificationKey(),
                    type = GameNotificationType.GameEnded,
                    title = "Damage Report",
                    message = finishMessage,
                    displayMode = GameNotificationDisplayMode.Modal,
                    autoDismissMillis = 3_000L,
                    concernsCurrentPlayer = true
                )
            }
            "cancelled", "server_cancelled" -> {
                GameNotification(
                    id = event.eventId,
                    type = GameNotificationType.ServerCancelled,
                    title = "Host Pulled the Plug",
                    message = message,
                    displayMode = GameNotificationDisplayMode.Modal
                )
            }
            "offline", "server_offline" -> {
                GameNotification(
                    id = event.eventId,
                    type = GameNotificationType.ServerOffline,
                    title = "Server Fell Over",
                    message = message,
                    displayMode = GameNotificationDisplayMode.Modal
                )
            }
            else -> null
        }
    }

    /**
     * Ignored when no player is active or the ids differ exactly. The invite is resolved again
     * from the player's server and game ids, and stays null when none exists.
     */
    fun updateCurrentPlayerFromSnapshot(player: GamePlayer) {
        val currentPlayer = _activeGameState.value.player ?: return
        if (player.playerId != currentPlayer.playerId) return
        // Keep the current invite when no joined-player invite can be resolved.
        val nextInvite = _activeGameState.value.invite?.let { currentInvite ->
            resolvedInviteForJoinedPlayer(
                invite = currentInvite,
                player = player,
            ) ?: currentInvite
        }
        _activeGameState.value = _activeGameState.value.copy(
            invite = nextInvite,
            player = player,
        )
    }

    /**
     * Attaches the player when this phone hosts the game and skips the join handshake: the join
     * counts as accepted at once, the player and result watchers and the join timeout are
     * cancelled, and settings, event-log, snapshot and lifetime update polling start for the
     * invite's server. Blank server, game or player ids do nothing.
     */
    fun attachAndroidHostedPlayer(
        invite: GameInvite,
        player: GamePlayer,
        initialSnapshot: GameSnapshot = GameSnapshot(),
    ) {
        if (
            invite.serverId.isBlank() ||
            invite.gameId.isBlank() ||
            player.playerId.isBlank()
        ) return

        // Zero turns off the stale server-cancel filter for this session.
        joinAttemptStartedAtMillis = 0L
        currentJoinAccepted = true
        lastSeenJoinPlayer = player
        joinedServerAtMillis = System.currentTimeMillis()
        // Adopts the player's last join request id so later action results are filtered against
        // it.
        currentJoinRequestId = player.lastJoinRequestId
        resetLobbyPresenceTracking()
        playerWatchJob?.cancel()
        resultWatchJob?.cancel()
        signalRResultWatchJob?.cancel()
        joinTimeoutJob?.cancel()
        _joinState.value = JoinGameUiState()
        _activeGameState.value = ActiveGameUiState(
            invite = invite,
            player = player,
            message = "Hosting and playing from this phone.",
        )

        // Only a snapshot with a status or game mode replaces the current one, so the default
        // argument leaves it alone.
        if (initialSnapshot.status.isNotBlank() || initialSnapshot.gameMode.isNotBlank()) {
            _gameSnapshot.value = initialSnapshot
        }

        loadSyncSettings(invite.serverId)
        startEventLogPolling(invite.serverId)
        startGameSnapshotPolling(invite.serverId)
        startPlayerLifetimeUpdatePolling(invite.serverId, player.playerId)
    }

    /**
     * One fetch per user id; a failure resets the profile to its defaults rather than keeping the
     * old one.
     */
    fun loadUserProfile(userId: String) {
        if (userId.isBlank() || userId == userProfileDisplayNameLoadedForUserId) return
        userProfileDisplayNameLoadedForUserId = userId
        viewModelScope.launch {
            try {
                _userProfile.value = repo.fetchUserProfile(userId)
            } catch (_: Exception) {
                _userProfile.value = UserProfile()
            }
        }
    }

    /**
     * A blank id clears the showcase. Otherwise the load is skipped only when the same user is
     * already recorded and no load is running; force always reloads. An error keeps no old
     * showcase, only the message.
     */
    fun loadProfileShowcase(userId: String, force: Boolean = false) {
        if (userId.isBlank()) {
            _profileShowcaseState.value = ProfileShowcaseUiState()
            profileShowcaseLoadedForUserId = null
            return
        }
        if (!force && profileShowcaseLoadedForUserId == userId && !_profileShowcaseState.value.loading) return
        profileShowcaseLoadedForUserId = userId
        viewModelScope.launch {
            _profileShowcaseState.value = _profileShowcaseState.value.copy(
                loading = true,
                error = null,
            )
            try {
                val showcase = repo.fetchUserProfileShowcase(userId)
                _profileShowcaseState.value = ProfileShowcaseUiState(loading = false, showcase = showcase)
            } catch (exception: Exception) {
                _profileShowcaseState.value = ProfileShowcaseUiState(
                    loading = false,
                    error = exception.message ?: "Could not load stats and trophies.",
                )
            }
        }
    }

    fun resetProfileSaveState() {
        _profileSaveState.value = ProfileSaveUiState()
    }

    fun resetProfileRedeemState() {
        _profileRedeemState.value = ProfileRedeemUiState()
    }

    /**
     * A blank id clears the state. Without force the fetch is skipped once some non-default data
     * is loaded and no load is running; redeemProfileCode and loadHome pass force.
     */
    fun loadProfileEntitlements(userId: String, force: Boolean = false) {
        if (userId.isBlank()) {
            _profileEntitlementsState.value = ProfileEntitlementsUiState()
            return
        }
        if (!force && _profileEntitlementsState.value.data != ProfileEntitlementsData() && !_profileEntitlementsState.value.loading) return
        viewModelScope.launch {
            _profileEntitlementsState.value = _profileEntitlementsState.value.copy(
                loading = true,
                error = null,
            )
            try {
                val data = repo.fetchProfileEntitlements(userId)
                _profileEntitlementsState.value = ProfileEntitlementsUiState(
                    loading = false,
                    data = data,
                )
            } catch (exception: Exception) {
                _profileEntitlementsState.value = ProfileEntitlementsUiState(
                    loading = false,
                    error = exception.message ?: "Could not load account access.",
                )
            }
        }
    }

    /**
     * Asks the repository to rebuild entitlements, then fetches them. If either step fails, one
     * more fetch tries to show the current data alongside the first error; if that fails too, only
     * the error remains.
     */
    fun refreshProfileEntitlements(userId: String) {
        if (userId.isBlank()) {
            _profileEntitlementsState.value = ProfileEntitlementsUiState()
            return
        }
        viewModelScope.launch {
            _profileEntitlementsState.value = _profileEntitlementsState.value.copy(
                loading = true,
                error = null,
            )
            try {
                repo.refreshProfileEntitlementAuthority()
                val data = repo.fetchProfileEntitlements(userId)
                _profileEntitlementsState.value = ProfileEntitlementsUiState(
                    loading = false,
                    data = data,
                )
            } catch (exception: Exception) {
                // Rebuilding failed: still show the current entitlements alongside the error.
                try {
                    val data = repo.fetchProfileEntitlements(userId)
                    _profileEntitlementsState.value = ProfileEntitlementsUiState(
                        loading = false,
                        error = exception.message ?: "Could not rebuild account access.",
                        data = data,
                    )
                } catch (_: Exception) {
                    _profileEntitlementsState.value = ProfileEntitlementsUiState(
                        loading = false,
                        error = exception.message ?: "Could not rebuild account access.",
                    )
                }
            }
        }
    }

    /**
     * The success text joins a redeem part and a sync part. A new code with 3 grants and no sync
     * error gives "Code redeemed. 3 access grants added."; 1 grant gives "1 access grant added." A
     * sync error is appended in every case, and an already redeemed code whose cache changed adds
     * "Access cache refreshed."
     */
    fun redeemProfileCode(userId: String, code: String) {
        viewModelScope.launch {
            _profileRedeemState.value = ProfileRedeemUiState(isRedeeming = true)
            try {
                val receipt = repo.redeemProfileCode(userId, code)
                val syncLabel = when {
                    receipt.compatibilitySync.error.isNotBlank() -> {
                        " Access grant is recorded, but the entitlement cache could not refresh: " + receipt.compatibilitySync.error
                    }
                    receipt.alreadyRedeemed && receipt.compatibilitySync.changed -> " Access cache refreshed."
                    else -> ""
                }
                val redeemLabel = if (receipt.alreadyRedeemed) {
                    "Code was already redeemed on this account."
                } else {
                    "Code redeemed. ${receipt.grantCount} access grant${if (receipt.grantCount == 1) "" else "s"} added."
                }
                _profileRedeemState.value = ProfileRedeemUiState(
                    isRedeeming = false,
                    success = redeemLabel + syncLabel
                )
                // Forced reload so the new grants show even though entitlements were already
                // loaded.
                loadProfileEntitlements(userId, force = true)
            } catch (e: Exception) {
                _profileRedeemState.value = ProfileRedeemUiState(
                    isRedeeming = false,
                    error = e.message ?: "Could not redeem that code."
                )
            }
        }
    }

    /**
     * Trims the name and clamps the avatar index into 0..79 (85 becomes 79, -3 becomes 0) before
     * saving; the local profile is replaced only after the repository call returns.
     */
    fun saveUserProfile(userId: String, displayName: String, avatarIndex: Int) {
        viewModelScope.launch {
            _profileSaveState.value = ProfileSaveUiState(isSaving = true)
            try {
                val cleaned = displayName.trim()
                val safeIndex = avatarIndex.coerceIn(0, 79)
                repo.saveUserProfile(userId, cleaned, safeIndex)
                _userProfile.value = UserProfile(
                    displayName = cleaned,
                    avatarType = "sprite",
                    avatarPackId = "free_3d_avatars_001",
                    avatarPackUrl = "https://media.example/uploads/avatars.png",
                    avatarIndex = safeIndex
                )
                _profileSaveState.value = ProfileSaveUiState(
                    isSaving = false,
                    success = "Profile saved."
                )
            } catch (e: Exception) {
                _profileSaveState.value = ProfileSaveUiState(
                    isSaving = false,
                    error = e.message ?: "Could not save profile."
                )
            }
        }
    }

    /**
     * Resets the per-session sets, queue, feed and polling jobs synchronously and sets the request
     * and action ids, then in a coroutine saves the profile, preloads settings, sends the request
     * and starts the result watch, wake-up retries and response timeout. An exception anywhere in
     * that sequence ends the join with an error message.
     */
    fun requestJoinGame(invite: GameInvite, playerId: String, displayName: String, avatarIndex: Int) {
        // Stamped first; the stale cancel filter and the SignalR result watch compare against it.
        joinAttemptStartedAtMillis = System.currentTimeMillis()
        joinedServerAtMillis = 0L
        currentJoinAccepted = false
        lastSeenJoinPlayer = null
        lastSeenEventMillis = 0L
        eventLogPollingServerId = null
        eventLogInitialDrainCompleteForServerId = null
        resetLobbyPresenceTracking()
        eventLogPollingJob?.cancel()
        gameSnapshotPollingJob?.cancel()
        playerUpdatesPollingJob?.cancel()
        // Resets the repository's listener for this server before new polling begins.
        repo.resetEventLogListener(invite.serverId)
        playerUpdatesPollingKey = null
        seenEventIds.clear()
        shownEventNotificationIds.clear()
        shownSnapshotNotificationIds.clear()
        shownAchievementNotificationIds.clear()
        recentNotificationShownAtByFingerprint.clear()
        appliedPlayerUpdateIds.clear()
        applyingPlayerUpdateIds.clear()
        pendingPlayerUpdatePointerFetchIds.clear()
        seenPlayerUpdatePointerIds.clear()
        notificationQueue.clear()
        _currentNotification.value = null
        _eventFeed.value = emptyList()
        _gameSnapshot.value = GameSnapshot()

        // The request and action ids are fixed before the join coroutine starts.
        val joinRequestId = createJoinRequestId(playerId)
        // For player "p/1" at time 5000 the request id is "p_1_join_5000"; it already starts with
        // the player prefix, so the action id is the same string.
        val joinActionId = createJoinActionId(playerId, joinRequestId)
        currentJoinRequestId = joinRequestId

        viewModelScope.launch {
            _joinState.value = JoinGameUiState(isJoining = true)
            _activeGameState.value = ActiveGameUiState(invite = invite)
            try {
                repo.saveUserProfileFromJoin(playerId, displayName, avatarIndex)
                // An existing display name is kept; the typed one only fills a blank name.
                _userProfile.value = _userProfile.value.copy(
                    displayName = _userProfile.value.displayName.ifBlank { displayName.trim() },
                    avatarType = "sprite",
                    avatarPackId = "free_3d_avatars_001",
                    avatarPackUrl = "https://media.example/uploads/avatars.png",
                    avatarIndex = avatarIndex.coerceIn(0, 79)
                )

                // The realtime settings decide whether the join result watcher starts before
                // or after the join request is sent.
                val realtimeSettingsPreload = preloadRealtimeSettingsForJoinQuick(invite, playerId)
                val usingSignalRJoinResult = realtimeSettingsPreload.shouldUseSignalRActionResults

                // In SignalR mode the watch starts before the request goes out, so the result
                // stream is already being collected when the host answers.
                if (usingSignalRJoinResult) {
                    AndroidFirestoreUsageLogger.info(
                        "signalr_join_action_result_watch_prestarted",
                        "serverId=${invite.serverId} gameId=${invite.gameId} actionId=$joinActionId"
                    )
                    watchJoinResult(invite, playerId, joinActionId)
                }

                // Loaded before the request so it can travel with it.
                val achievementJoinBaseline = repo.loadAchievementJoinBaseline(playerId)
                val requestedJoinId = repo.requestJoinGame(
                    invite = invite,
                    playerId = playerId,
                    displayName = displayName,
                    avatarIndex = avatarIndex,
                    actionId = joinActionId,
                    joinRequestId = joinRequestId,
                    achievementJoinBaseline = achievementJoinBaseline
                )
                // joinedRequestSent is what startJoinActionWakeupRetry checks before each retry.
                _joinState.value = JoinGameUiState(isJoining = false, joinedRequestSent = true)
                if (!usingSignalRJoinResult) {
                    // In Firestore mode the watch starts only after the request exists.
                    watchJoinResult(invite, playerId, joinActionId)
                }

                // Warm up SignalR in the background.
                startSignalRJoinWarmupInBackground(
                    settings = realtimeSettingsPreload,
                    invite = invite,
                    playerId = playerId,
                    actionId = requestedJoinId
                )

                // A separate coroutine, so the wake-up retries and the timeout start without
                // waiting for the follow-up check.
                viewModelScope.launch {
                    runJoinFollowUp(invite, playerId, requestedJoinId)
                }
                startJoinActionWakeupRetry(invite, playerId, requestedJoinId)
                startJoinResponseTimeout(invite)
            } catch (e: Exception) {
                _joinState.value = JoinGameUiState(
                    isJoining = false,
                    message = e.message ?: "Could not join game."
                )
            }
        }
    }
    /**
     * Replaces "/", "#" and "?" with "_" in both ids and prefixes the request id with
     * "<player>_join_" unless it already has it. Example: player "a/b" and request "x" give
     * "a_b_join_x".
     */
    private fun createJoinActionId(playerId: String, joinRequestId: String): String {
        val safePlayerId = playerId.ifBlank { "player" }
            .replace("/", "_")
            .replace("#", "_")
            .replace("?", "_")
        val safeRequestId = joinRequestId.ifBlank {
            "${safePlayerId}_join_${System.currentTimeMillis()}"
        }
            .replace("/", "_")
            .replace("#", "_")
            .replace("?", "_")
        return if (safeRequestId.startsWith("${safePlayerId}_join_")) {
            safeRequestId
        } else {
            "${safePlayerId}_join_$safeRequestId"
        }
    }

    /**
     * The same character replacement; the id differs per player and millisecond.
     */
    private fun createJoinRequestId(playerId: String): String {
        val safePlayerId = playerId.ifBlank { "player" }
            .replace("/", "_")
            .replace("#", "_")
            .replace("?", "_")
        return "${safePlayerId}_join_${System.currentTimeMillis()}"
    }

    /**
     * Returns the held settings when this server and game are already loaded. Otherwise fetches,
     * forcing a refresh when only the game changed, and waits at most 750 ms. On timeout or error
     * the current settings come back without being marked as loaded, so loadSyncSettings fetches
     * again later.
     */
    private suspend fun preloadRealtimeSettingsForJoinQuick(
        invite: GameInvite,
        playerId: String
    ): GameSyncSettings {
        val serverId = invite.serverId
        if (serverId.isBlank()) return _syncSettings.value
        if (syncSettingsLoadedForServerId == serverId && syncSettingsLoadedForGameId == invite.gameId) {
            return _syncSettings.value
        }

        // Same server but a different game: the cached settings must be refetched.
        val forceRefresh = syncSettingsLoadedForServerId == serverId && syncSettingsLoadedForGameId != invite.gameId
        val settings = try {
            withTimeoutOrNull(PREJOIN_SETTINGS_PRELOAD_TIMEOUT_MILLIS) {
                repo.fetchGameSyncSettings(serverId, forceRefresh)
            }
        } catch (error: Exception) {
            AndroidFirestoreUsageLogger.info(
                "join_realtime_settings_preload_failed",
                "serverId=$serverId error=${error.message.orEmpty()}"
            )
            null
        }

        if (settings == null) {
            AndroidFirestoreUsageLogger.info(
                "join_realtime_settings_preload_timeout",
                "serverId=$serverId timeoutMillis=$PREJOIN_SETTINGS_PRELOAD_TIMEOUT_MILLIS"
            )
            return _syncSettings.value
        }

        // Only a successful fetch records the server and game, which loadSyncSettings later treats
        // as already loaded.
        _syncSettings.value = settings
        syncSettingsLoadedForServerId = serverId
        syncSettingsLoadedForGameId = invite.gameId
        AndroidFirestoreUsageLogger.info(
            "join_realtime_settings_preloaded",
            "serverId=$serverId mode=${settings.realtimeTransportMode.name} mirror=${settings.mirrorLocationUploads} gps=${settings.useSignalRForGps} radar=${settings.useSignalRForRadar} actionWakeups=${settings.useSignalRForActionWakeups} actionResults=${settings.useSignalRForActionResults} shouldUseGpsPrimary=${settings.shouldUseSignalRForGpsPrimary}"
        )
        return settings
    }

    /**
     * Sends at most two extra join wake-ups, about 3 s and 8 s after launch, each only while the
     * join is unaccepted and joinState still reports the request as sent.
     */
    private fun startJoinActionWakeupRetry(invite: GameInvite, playerId: String, actionId: String) {
        val serverId = invite.serverId
        val gameId = invite.gameId
        if (serverId.isBlank() || gameId.isBlank() || playerId.isBlank() || actionId.isBlank()) return

        viewModelScope.launch {
            // Absolute retry times since launch; each wait covers only the remaining gap.
            val delaysMillis = longArrayOf(3_000L, 8_000L)
            var previousDelay = 0L
            delaysMillis.forEachIndexed { index, delayMillis ->
                delay((delayMillis - previousDelay).coerceAtLeast(0L))
                previousDelay = delayMillis
                if (currentJoinAccepted || !_joinState.value.joinedRequestSent) return@launch
                AndroidFirestoreUsageLogger.info(
                    "join_action_wakeup_retry",
                    "serverId=$serverId gameId=$gameId playerId=$playerId actionId=$actionId attempt=${index + 1}"
                )
                sendSignalRActionWakeupIfEnabled(
                    serverId = serverId,
                    gameId = gameId,
                    playerId = playerId,
                    actionId = actionId,
                    actionType = "joinGame"
                )
            }
        }
    }

    /**
     * Connects the SignalR mirror in the background only when SignalR is on, at least one of
     * action wake-ups, action results or location mirroring uses it, and all three ids are set.
     * Radar updates from that connection feed recordSignalRRadarLocationUpdateAndDrain; a failure
     * is logged as a skipped warm-up.
     */
    private fun startSignalRJoinWarmupInBackground(
        settings: GameSyncSettings,
        invite: GameInvite,
        playerId: String,
        actionId: String
    ) {
        val serverId = invite.serverId
        val gameId = invite.gameId
        val shouldWarm = settings.isSignalREnabled && (
            settings.shouldUseSignalRActionWakeups ||
                settings.shouldUseSignalRActionResults ||
                settings.isSignalRMirrorLocationEnabled
            ) && serverId.isNotBlank() && gameId.isNotBlank() && playerId.isNotBlank()
        if (!shouldWarm) {
            AndroidFirestoreUsageLogger.info(
                "signalr_join_prewarm_not_needed",
                "serverId=$serverId gameId=$gameId playerId=$playerId enabled=${settings.isSignalREnabled} actionWakeups=${settings.shouldUseSignalRActionWakeups} actionResults=${settings.shouldUseSignalRActionResults}"
            )
            return
        }

        viewModelScope.launch {
            val connected = try {
                repo.connectSignalRMirrorIfEnabled(
                    settings = settings,
                    serverId = serverId,
                    gameId = gameId,
                    playerId = playerId,
                    actionId = actionId,
                    onRadarLocationUpdate = { update ->
                        recordSignalRRadarLocationUpdateAndDrain(serverId, update)
                    }
                )
            } catch (error: Exception) {
                AndroidFirestoreUsageLogger.info(
                    "signalr_join_prewarm_failed",
                    "serverId=$serverId gameId=$gameId playerId=$playerId error=${error.message.orEmpty()}"
                )
                false
            }
            AndroidFirestoreUsageLogger.info(
                if (connected) "signalr_join_prewarm_connected" else "signalr_join_prewarm_skipped",
                "serverId=$serverId gameId=$gameId playerId=$playerId actionWakeups=${settings.shouldUseSignalRActionWakeups} actionResults=${settings.shouldUseSignalRActionResults}"
            )
        }
    }

    /**
     * Takes the server and game ids from the player document when they are set and differ from the
     * invite ignoring case; otherwise the invite comes back unchanged. Example: invite server
     * "abc" with player server "and_p1" yields an invite for "and_p1" with the same game.
     */
    internal fun resolvedInviteForJoinedPlayer(invite: GameInvite, player: GamePlayer): GameInvite {
        val canonicalServerId = player.serverId
            .takeIf { it.isNotBlank() && !it.equals(invite.serverId, ignoreCase = true) }
        val canonicalGameId = player.gameId
            .takeIf { it.isNotBlank() && !it.equals(invite.gameId, ignoreCase = true) }
        if (canonicalServerId == null && canonicalGameId == null) return invite
        return invite.copy(
            serverId = canonicalServerId ?: invite.serverId,
            gameId = canonicalGameId ?: invite.gameId
        )
    }

    // Prefers the player document, then the invite, then the caller's fallback values.
    private fun resolveActiveRelayIdentity(
        fallbackServerId: String,
        fallbackGameId: String,
        fallbackPlayerId: String
    ): ActiveRelayIdentity? {
        val activeState = _activeGameState.value
        val player = activeState.player
        val invite = activeState.invite
        val playerServerId = player?.serverId.orEmpty().trim()
        val playerGameId = player?.gameId.orEmpty().trim()
        val playerPlayerId = player?.playerId.orEmpty().trim()
        val inviteServerId = invite?.serverId.orEmpty().trim()
        val inviteGameId = invite?.gameId.orEmpty().trim()

        val resolvedServerId = playerServerId.ifBlank { inviteServerId.ifBlank { fallbackServerId.trim() } }
        val resolvedGameId = playerGameId.ifBlank { inviteGameId.ifBlank { fallbackGameId.trim() } }
        // The player id skips the invite tier and falls back straight to the caller's value.
        val resolvedPlayerId = playerPlayerId.ifBlank { fallbackPlayerId.trim() }
        if (resolvedServerId.isBlank() || resolvedGameId.isBlank() || resolvedPlayerId.isBlank()) {
            return null
        }

        // The source names the highest tier that supplied a server or game id; a player id alone
        // does not make it "player_doc".
        val source = when {
            playerServerId.isNotBlank() || playerGameId.isNotBlank() -> "player_doc"
            inviteServerId.isNotBlank() || inviteGameId.isNotBlank() -> "invite"
            else -> "fallback"
        }
        return ActiveRelayIdentity(
            serverId = resolvedServerId,
            gameId = resolvedGameId,
            playerId = resolvedPlayerId,
            source = source
        )
    }

    /**
     * Logs only when a non-blank requested id differs from the resolved one ignoring case, or the
     * identity came from the player document.
     */
    private fun logRelayIdentityCorrectionIfNeeded(
        reason: String,
        requestedServerId: String,
        requestedGameId: String,
        requestedPlayerId: String,
        resolved: ActiveRelayIdentity
    ) {
        val requestedServer = requestedServerId.trim()
        val requestedGame = requestedGameId.trim()
        val requestedPlayer = requestedPlayerId.trim()
        val corrected = (requestedServer.isNotBlank() && !resolved.serverId.equals(requestedServer, ignoreCase = true)) ||
            (requestedGame.isNotBlank() && !resolved.gameId.equals(requestedGame, ignoreCase = true)) ||
            (requestedPlayer.isNotBlank() && !resolved.playerId.equals(requestedPlayer, ignoreCase = true)) ||
            resolved.source == "player_doc"
        if (!corrected) return

        AndroidFirestoreUsageLogger.info(
            reason,
            "source=${resolved.source} requestedServerId=$requestedServer resolvedServerId=${resolved.serverId} " +
                "requestedGameId=$requestedGame resolvedGameId=${resolved.gameId} requestedPlayerId=$requestedPlayer resolvedPlayerId=${resolved.playerId}"
        )
    }

    /**
     * Replaces every earlier join watcher: the player document stream, the action-result watch
     * (SignalR with a delayed Firestore fallback, or Firestore alone, per settings) and the
     * latest-event stream. The join timeout is cancelled here too and started again by
     * requestJoinGame afterwards.
     */
    private fun watchJoinResult(invite: GameInvite, playerId: String, joinRequestId: String) {
        playerWatchJob?.cancel()
        resultWatchJob?.cancel()
        signalRResultWatchJob?.cancel()
        latestEventWatchJob?.cancel()
        joinTimeoutJob?.cancel()

        // Once the join request is sent, the player document the host writes settles the join;
        // an action result can settle it too.
        playerWatchJob = viewModelScope.launch {
            repo.watchPlayer(invite.serverId, playerId).collect(JoinPlayerCollector(this@GameViewModel, invite, playerId))
        }

        // The mode is read from the settings at call time, which the preload in requestJoinGame
        // refreshed if it finished within its timeout.
        if (_syncSettings.value.shouldUseSignalRActionResults) {
            AndroidFirestoreUsageLogger.info(
                "signalr_action_result_primary_enabled",
                "serverId=${invite.serverId} gameId=${invite.gameId} actionId=$joinRequestId fallbackDelayMillis=${ACTION_RESULT_FIRESTORE_FALLBACK_DELAY_MILLIS}"
            )
            signalRResultWatchJob = viewModelScope.launch {
                repo.watchSignalRActionResult(invite.serverId, invite.gameId, joinRequestId, joinAttemptStartedAtMillis)
                    .collect(JoinActionResultCollector(invite, joinRequestId, this@GameViewModel))
            }
            resultWatchJob = viewModelScope.launch {
                delay(ACTION_RESULT_FIRESTORE_FALLBACK_DELAY_MILLIS)
                // The fallback runs only if nothing accepted the join within the delay; a SignalR
                // acceptance cancels this job before then.
                if (!currentJoinAccepted) {
                    AndroidFirestoreUsageLogger.info(
                        "signalr_action_result_timeout_using_firestore_fallback",
                        "serverId=${invite.serverId} gameId=${invite.gameId} actionId=$joinRequestId timeoutMillis=${ACTION_RESULT_FIRESTORE_FALLBACK_DELAY_MILLIS}"
                    )
                    startFirestoreActionResultWatch(invite, joinRequestId, "firestore_timeout_fallback")
                }
            }
        } else {
            AndroidFirestoreUsageLogger.info(
                "signalr_action_result_primary_disabled_firestore_result_watch",
                "serverId=${invite.serverId} gameId=${invite.gameId} actionId=$joinRequestId"
            )
            // Without relay results, the host's answer is read from the action document.
            startFirestoreActionResultWatch(invite, joinRequestId, "firestore_primary")
        }

        latestEventWatchJob = viewModelScope.launch {
            repo.watchLatestEvent(invite.serverId).collect(InviteErrorCollector(this@GameViewModel, invite))
        }
    }

    /**
     * Settles the join from one action result. Results for another request id are ignored; a
     * result without a request id is ignored from Firestore while one is expected, but accepted
     * from SignalR. Example: expecting "p_join_5000", a result for "p_join_4000" is logged and
     * dropped.
     */
    internal fun applyJoinActionResult(invite: GameInvite, joinRequestId: String, result: GameActionResult, source: String) {
        if (
            currentJoinRequestId.isNotBlank() &&
            result.joinRequestId.isNotBlank() &&
            !result.joinRequestId.equals(currentJoinRequestId, ignoreCase = true)
        ) {
            AndroidFirestoreUsageLogger.info(
                "join_stale_action_result_ignored",
                "serverId=${invite.serverId} gameId=${invite.gameId} source=$source actionId=$joinRequestId " +
                    "expectedJoinRequestId=$currentJoinRequestId resultJoinRequestId=${result.joinRequestId}"
            )
            return
        }
        if (
            source == "firestore" &&
            currentJoinRequestId.isNotBlank() &&
            result.joinRequestId.isBlank()
        ) {
            AndroidFirestoreUsageLogger.info(
                "join_legacy_blank_action_result_ignored",
                "serverId=${invite.serverId} gameId=${invite.gameId} actionId=$joinRequestId expectedJoinRequestId=$currentJoinRequestId"
            )
            return
        }
        AndroidFirestoreUsageLogger.info(
            "join_action_result_applied",
            "serverId=${invite.serverId} gameId=${invite.gameId} source=$source actionId=$joinRequestId accepted=${result.accepted} rejected=${result.rejected}"
        )
        val resultMessage = result.displayMessage
        // Rejection stops the timeout and the player and result watchers, and shows the server's
        // reason or a default text.
        if (result.rejected) {
            joinTimeoutJob?.cancel()
            val failedMessage = resultMessage.ifBlank { "The game server rejected the join request." }
            _joinState.value = JoinGameUiState(isJoining = false, joined = false, message = failedMessage)
            _activeGameState.value = _activeGameState.value.copy(invite = invite, activationMessage = resultMessage)
            playerWatchJob?.cancel()
            resultWatchJob?.cancel()
            signalRResultWatchJob?.cancel()
        } else if (result.accepted) {
            currentJoinAccepted = true
            val acceptedPlayer = lastSeenJoinPlayer ?: _activeGameState.value.player
            if (acceptedPlayer != null) {
                markLobbyJoinedNow()
                joinTimeoutJob?.cancel()
                _joinState.value = JoinGameUiState(isJoining = false, joined = false, message = null)
                _activeGameState.value = _activeGameState.value.copy(
                    invite = resolvedInviteForJoinedPlayer(invite, acceptedPlayer),
                    player = acceptedPlayer
                )
                // Lifetime update polling starts as soon as the player is known.
                startPlayerLifetimeUpdatePolling(invite.serverId, acceptedPlayer.playerId)
            }
            // A SignalR acceptance makes the delayed Firestore fallback unnecessary.
            if (source == "signalr") {
                resultWatchJob?.cancel()
            }
        }
        // A non-blank result message also becomes the activation message, keeping the current
        // invite when there is one.
        if (resultMessage.isNotBlank()) {
            _activeGameState.value = _activeGameState.value.copy(invite = _activeGameState.value.invite ?: invite, activationMessage = resultMessage)
        }
    }

    /**
     * Cancels any earlier Firestore watch first, so at most one runs.
     */
    private fun startFirestoreActionResultWatch(invite: GameInvite, joinRequestId: String, reason: String) {
        resultWatchJob?.cancel()
        resultWatchJob = viewModelScope.launch {
            FirestoreActionResultWatch(invite, joinRequestId, reason, this@GameViewModel).run()
        }
    }

    /**
     * Sends the first wake-up for the join action, then logs after a minute whether the join was
     * settled.
     */
    private suspend fun runJoinFollowUp(invite: GameInvite, playerId: String, actionId: String) {
        sendJoinGameActionWakeup(invite, playerId, actionId)
        JoinResultFallbackCheck(invite, actionId, this).run()
    }

    /**
     * Replaces any running timeout. Example: wake-ups and results both on SignalR with no
     * Firestore result fallback give 30 s; every other combination gives 90 s.
     */
    private fun startJoinResponseTimeout(invite: GameInvite) {
        joinTimeoutJob?.cancel()
        val settings = _syncSettings.value
        // Relying only on SignalR wakeups and results gives a shorter timeout and a connectivity hint.
        val useWakeupTimeoutMessage = settings.shouldUseSignalRActionWakeups &&
            settings.shouldUseSignalRActionResults &&
            !settings.shouldUseFirestoreActionResultFallback
        val timeoutSeconds =
            if (useWakeupTimeoutMessage) JOIN_RESPONSE_SIGNALR_ONLY_TIMEOUT_SECONDS else JOIN_RESPONSE_TIMEOUT_SECONDS
        joinTimeoutJob = viewModelScope.launch {
            runJoinResponseTimeout(timeoutSeconds, useWakeupTimeoutMessage, invite)
        }
    }

    /**
     * Clears the request id, so until the next join applyJoinActionResult filters no result by
     * request id. The player, Firestore and latest-event watchers are not cancelled here.
     */
    fun resetJoinState() {
        joinTimeoutJob?.cancel()
        signalRResultWatchJob?.cancel()
        currentJoinAccepted = false
        currentJoinRequestId = ""
        lastSeenJoinPlayer = null
        joinAttemptStartedAtMillis = 0L
        _joinState.value = JoinGameUiState()
    }


    /**
     * Permission errors show the caller's fallback text instead of the raw message, as does an
     * exception without a message; any other message is shown as it is.
     */
    fun userVisibleFirestoreError(exception: Exception, fallback: String): String {
        val message = exception.message.orEmpty()
        return when {
            message.contains("PERMISSION_DENIED", ignoreCase = true) ||
                message.contains("Missing or insufficient permissions", ignoreCase = true) -> fallback
            message.isNotBlank() -> message
            else -> fallback
        }
    }

    fun clearPendingHostInaccessibleReports() {
        if (_activeGameState.value.pendingHostInaccessibleReports.isNotEmpty()) {
            _activeGameState.value = _activeGameState.value.copy(pendingHostInaccessibleReports = emptyList())
        }
    }

    /**
     * The Home route's refresh. A blank user id skips the entitlement reload.
     */
    fun loadHome(userId: String) {
        if (userId.isBlank()) return
        loadProfileEntitlements(userId, true)
    }

    /**
     * The host's lobby shows the server's event log.
     */
    fun loadHostLobby(hostLobbyServerId: String) {
        if (hostLobbyServerId.isBlank()) return
        startEventLogPolling(hostLobbyServerId)
    }

    /**
     * loadLobby, loadPostGame, loadDashboard and loadSync do the same work; loadScanPlayer and
     * loadShowPlayer skip the settings load. Event-log and lifetime polling ignore a repeat call
     * for the same target, while snapshot polling restarts on every call.
     */
    fun loadLobby(serverId: String?, playerId: String?) {
        if (serverId.isNullOrBlank()) return
        loadSyncSettings(serverId)
        startEventLogPolling(serverId)
        startGameSnapshotPolling(serverId)
        if (!playerId.isNullOrBlank()) {
            startPlayerLifetimeUpdatePolling(serverId, playerId)
        }
    }

    fun loadPostGame(serverId: String?, playerId: String?) {
        if (serverId.isNullOrBlank()) return
        loadSyncSettings(serverId)
        startEventLogPolling(serverId)
        startGameSnapshotPolling(serverId)
        if (!playerId.isNullOrBlank()) {
            startPlayerLifetimeUpdatePolling(serverId, playerId)
        }
    }

    fun loadDashboard(serverId: String?, playerId: String?) {
        if (serverId.isNullOrBlank()) return
        loadSyncSettings(serverId)
        startEventLogPolling(serverId)
        startGameSnapshotPolling(serverId)
        if (!playerId.isNullOrBlank()) {
            startPlayerLifetimeUpdatePolling(serverId, playerId)
        }
    }

    fun loadSync(serverId: String?, playerId: String?) {
        serverId?.takeIf { it.isNotBlank() }?.let { activeServerId ->
            loadSyncSettings(activeServerId)
            startEventLogPolling(activeServerId)
            startGameSnapshotPolling(activeServerId)
            if (!playerId.isNullOrBlank()) {
                startPlayerLifetimeUpdatePolling(activeServerId, playerId)
            }
        }
    }

    fun loadScanPlayer(serverId: String?, playerId: String?) {
        serverId?.takeIf { it.isNotBlank() }?.let { activeServerId ->
            startEventLogPolling(activeServerId)
            startGameSnapshotPolling(activeServerId)
            if (!playerId.isNullOrBlank()) {
                startPlayerLifetimeUpdatePolling(activeServerId, playerId)
            }
        }
    }

    fun loadShowPlayer(serverId: String?, playerId: String?) {
        serverId?.takeIf { it.isNotBlank() }?.let { activeServerId ->
            startEventLogPolling(activeServerId)
            startGameSnapshotPolling(activeServerId)
            if (!playerId.isNullOrBlank()) {
                startPlayerLifetimeUpdatePolling(activeServerId, playerId)
            }
        }
    }

    /**
     * Runs whenever the snapshot's status changes.
     */
    fun onStatus(status: String) {
        // Reads the current snapshot: once the game is neither active nor paused, pending host
        // reports are dropped.
        if (!_gameSnapshot.value.isActive && !_gameSnapshot.value.isPaused) {
            clearPendingHostInaccessibleReports()
        }
    }

    fun requestHostControl(
        serverId: String,
        gameId: String,
        requesterUserId: String,
        relayPlayerId: String,
        command: String,
        reportId: String
    ) {
        viewModelScope.launch {
            requestHostControlStep(serverId, gameId, requesterUserId, relayPlayerId, command, reportId)
        }
    }

    private suspend fun requestHostControlStep(
        serverId: String,
        gameId: String,
        requesterUserId: String,
        relayPlayerId: String,
        command: String,
        reportId: String
    ) {
        // Example: " Pause " becomes "pause"; a blank command becomes "update".
        val normalizedCommand = command.trim().lowercase().ifBlank { "update" }
        requestHostControlAction(
            serverId = serverId,
            gameId = gameId,
            requesterUserId = requesterUserId,
            relayPlayerId = relayPlayerId,
            command = normalizedCommand,
            reportId = reportId
        )
    }

    /**
     * Keeps the host's list of pending inaccessible-objective reports. Only notices for this
     * server, for the current player and, when both carry one, for this game count. A pending
     * notice adds or replaces its prompt; a resolution notice removes it if present.
     */
    internal fun recordHostInaccessibleReportNoticeForUi(notice: SignalRActionResultNoticeMessage) {
        val invite = _activeGameState.value.invite ?: return
        val playerId = _activeGameState.value.player?.playerId.orEmpty()
        if (playerId.isBlank() ||
            !notice.serverId.equals(invite.serverId, ignoreCase = true) ||
            (
                notice.gameId.isNotBlank() &&
                    invite.gameId.isNotBlank() &&
                    !notice.gameId.equals(invite.gameId, ignoreCase = true)
                ) ||
            !notice.playerId.equals(playerId, ignoreCase = true)
        ) {
            return
        }

        when {
            // Both the action type and the pending error code must match.
            notice.actionType.equals("host_inaccessible_report", ignoreCase = true) &&
                notice.errorCode.equals("host_inaccessible_report_pending", ignoreCase = true) -> {
                // Example: action id "host_report_r42" gives report id "r42"; an id that is blank
                // after removing the prefix is ignored.
                val reportId = notice.actionId.removePrefix("host_report_").trim()
                if (reportId.isBlank()) return
                val prompt = HostInaccessibleReportPrompt(
                    reportId = reportId,
                    message = notice.message.takeIf { it.isNotBlank() } ?: "A player reported an inaccessible objective.",
                    receivedAtMillis = notice.processedUnixMillis.takeIf { it > 0L } ?: System.currentTimeMillis()
                )
                // Replace any earlier prompt for the same report and keep the list in arrival order.
                val pending = (_activeGameState.value.pendingHostInaccessibleReports
                    .filterNot { it.reportId.equals(reportId, ignoreCase = true) } + prompt)
                    .sortedBy { it.receivedAtMillis }
                _activeGameState.value = _activeGameState.value.copy(
                    pendingHostInaccessibleReports = pending,
                    message = prompt.message
                )
            }
            // Resolution notices carry "host_<reportId>", so "host_r42" removes the prompt for
            // "r42"; nothing changes when no such prompt is pending.
            notice.actionId.startsWith("host_", ignoreCase = true) &&
                notice.actionType.equals("report_inaccessible_objective", ignoreCase = true) -> {
                val reportId = notice.actionId.removePrefix("host_").trim()
                val pending = _activeGameState.value.pendingHostInaccessibleReports
                if (pending.any {
                        it.reportId.equals(reportId, ignoreCase = true)
                    }
                ) {
                    _activeGameState.value = _activeGameState.value.copy(
                        pendingHostInaccessibleReports = pending.filterNot { prompt ->
                            prompt.reportId.equals(reportId, ignoreCase = true)
                        },
                        message = notice.message.takeIf { it.isNotBlank() } ?: "Objective report resolved."
                    )
                }
            }
        }
    }

    /**
     * Shows the status of the player's own report. A blank server message is replaced by text
     * chosen from the result or status: pending, accepted, and otherwise declined.
     */
    internal fun recordInaccessibleObjectiveReportNoticeForUi(notice: SignalRActionResultNoticeMessage) {
        val invite = _activeGameState.value.invite ?: return
        val playerId = _activeGameState.value.player?.playerId.orEmpty()
        if (playerId.isBlank() ||
            !notice.actionType.equals("report_inaccessible_objective", ignoreCase = true) ||
            !notice.serverId.equals(invite.serverId, ignoreCase = true) ||
            (
                notice.gameId.isNotBlank() &&
                    invite.gameId.isNotBlank() &&
                    !notice.gameId.equals(invite.gameId, ignoreCase = true)
                ) ||
            !notice.playerId.equals(playerId, ignoreCase = true)
        ) {
            return
        }

        val message = notice.message.takeIf { it.isNotBlank() }
            ?: when {
                notice.result.equals("pending", ignoreCase = true) ||
                    notice.status.equals("pending", ignoreCase = true) ->
                    "Objective issue received. Waiting for host review."

                notice.result.equals("accepted", ignoreCase = true) ||
                    notice.status.equals("accepted", ignoreCase = true) ->
                    "Host accepted your objective issue."

                else -> "Host declined your objective issue."
            }
        // The key "actionId:result:time", for example "a1:accepted:5000", carries the notice time
        // so the UI sees a new key for each later notice.
        val noticeUnixMillis = notice.processedUnixMillis.takeIf { it > 0L } ?: System.currentTimeMillis()
        _activeGameState.value = _activeGameState.value.copy(
            message = message,
            latestInaccessibleReportNoticeMessage = message,
            latestInaccessibleReportNoticeKey = listOf(
                notice.actionId.ifBlank { "inaccessible_report" },
                notice.result.ifBlank { notice.status.ifBlank { "update" } },
                noticeUnixMillis.toString()
            ).joinToString(":"),
            latestInaccessibleReportNoticeAtMillis = noticeUnixMillis
        )
    }

    /**
     * Shows the death modal when a SignalR notice says the local player was tagged. The notice
     * must be for this server, game and player, have type tag_player and code player_tagged, and
     * report an accepted or processed result.
     */
    internal fun recordPlayerOutActionResultNoticeForUi(notice: SignalRActionResultNoticeMessage) {
        val invite = _activeGameState.value.invite ?: return
        val playerId = _activeGameState.value.player?.playerId.orEmpty()
        if (playerId.isBlank() ||
            !notice.serverId.equals(invite.serverId, ignoreCase = true) ||
            (invite.gameId.isNotBlank() &&
                notice.gameId.isNotBlank() &&
                !notice.gameId.equals(invite.gameId, ignoreCase = true)) ||
            !notice.playerId.equals(playerId, ignoreCase = true) ||
            !notice.actionType.equals("tag_player", ignoreCase = true) ||
            notice.errorCode.trim().lowercase(Locale.ROOT) != "player_tagged" ||
            (
                !notice.result.equals("accepted", ignoreCase = true) &&
                    !notice.status.equals("accepted", ignoreCase = true) &&
                    !notice.status.equals("processed", ignoreCase = true)
                )
        ) {
            return
        }
        // A notice without a processed time is taken as processed now, so it passes the age check.
        val processedMillis = notice.processedUnixMillis.takeIf { it > 0L } ?: System.currentTimeMillis()
        val now = System.currentTimeMillis()
        // Ignore notices processed more than 15 s ago or more than 60 s in the future.
        if (processedMillis < now - 15_000L || processedMillis > now + 60_000L) {
            AndroidFirestoreUsageLogger.info(
                "player_out_notice_ui_stale_ignored",
                "serverId=${notice.serverId} gameId=${notice.gameId} playerId=${notice.playerId} " +
                    "actionId=${notice.actionId} processedUnixMillis=$processedMillis"
            )
            return
        }
        // Shares the per-round player-out guard with the event and snapshot paths, so the same
        // death is announced once.
        if (!markPlayerOutNotificationShown(playerId)) {
            return
        }

        AndroidFirestoreUsageLogger.info(
            "player_out_notice_ui_queued",
            "serverId=${notice.serverId} gameId=${notice.gameId} playerId=${notice.playerId} " +
                "actionId=${notice.actionId}"
        )
        showNotification(
            GameNotification(
                id = "signalr_player_out_${notice.actionId.ifBlank { processedMillis.toString() }}",
                type = GameNotificationType.Died,
                title = "Oops, You're Dead",
                message = notice.message.ifBlank { "You got tagged. The title warned you." },
                displayMode = GameNotificationDisplayMode.Modal,
                autoDismissMillis = 6_500L,
                withVibration = true
            )
        )
    }

    /**
     * Announces a zombie extraction death for the current player, matched by error code or action
     * type, as a 4.5 s toast; unlike the tag path it does not consult the player-out guard.
     */
    internal fun recordZombieExtractionPlayerDiedNoticeForUi(notice: SignalRActionResultNoticeMessage) {
        val invite = _activeGameState.value.invite ?: return
        val playerId = _activeGameState.value.player?.playerId.orEmpty()
        if (playerId.isBlank() ||
            !notice.serverId.equals(invite.serverId, ignoreCase = true) ||
            (invite.gameId.isNotBlank() &&
                notice.gameId.isNotBlank() &&
                !notice.gameId.equals(invite.gameId, ignoreCase = true)) ||
            !notice.playerId.equals(playerId, ignoreCase = true) ||
            (
                notice.errorCode.trim().lowercase(Locale.ROOT) != "zombie_extraction_player_died" &&
                    notice.actionType.trim().lowercase(Locale.ROOT) != "zombie_extraction_player_died"
                ) ||
            (
                !notice.result.equals("accepted", ignoreCase = true) &&
                    !notice.status.equals("accepted", ignoreCase = true) &&
                    !notice.status.equals("processed", ignoreCase = true)
                )
        ) {
            return
        }

        val processedMillis = notice.processedUnixMillis.takeIf { it > 0L } ?: System.currentTimeMillis()
        val now = System.currentTimeMillis()
        // Ignore notices processed more than 15 s ago or more than 60 s in the future.
        if (processedMillis < now - 15_000L || processedMillis > now + 60_000L) {
            AndroidFirestoreUsageLogger.info(
                "zombie_extraction_death_notice_ui_stale_ignored",
                "serverId=${notice.serverId} gameId=${notice.gameId} playerId=${notice.playerId} " +
                    "actionId=${notice.actionId} processedUnixMillis=$processedMillis"
            )
            return
        }

        AndroidFirestoreUsageLogger.info(
            "zombie_extraction_death_notice_ui_queued",
            "serverId=${notice.serverId} gameId=${notice.gameId} playerId=${notice.playerId} " +
                "actionId=${notice.actionId}"
        )
        showNotification(
            GameNotification(
                id = "signalr_zombie_extraction_death_${notice.actionId.ifBlank { processedMillis.toString() }}",
                type = GameNotificationType.Died,
                title = "Survivor Down",
                message = notice.message.ifBlank { "Another survivor has died." },
                displayMode = GameNotificationDisplayMode.Toast,
                autoDismissMillis = 4_500L,
                withVibration = true
            )
        )
    }

    /**
     * Handles tag results for the current player's view. Feedback is shown only for tags this
     * player sent, whose ids start with "<playerId>_tag_", or for non-hit notices addressed to
     * this player.
     */
    internal fun recordTagActionResultForUi(notice: SignalRActionResultNoticeMessage) {
        val actionType = notice.actionType.trim()
        if (
            !actionType.equals("tag_player", ignoreCase = true) &&
            !actionType.equals("proximity_tag", ignoreCase = true) &&
            !actionType.equals("player_tag", ignoreCase = true)
        ) {
            return
        }
        val invite = _activeGameState.value.invite ?: return
        val playerId = _activeGameState.value.player?.playerId.orEmpty()
        if (playerId.isBlank() ||
            !notice.serverId.equals(invite.serverId, ignoreCase = true) ||
            (
                invite.gameId.isNotBlank() &&
                    notice.gameId.isNotBlank() &&
                    !notice.gameId.equals(invite.gameId, ignoreCase = true)
                )
        ) {
            return
        }

        val actionId = notice.actionId.trim()
        if (actionId.isNotBlank()) {
            // Recorded before the ownership check, so wake-up retries stop even for notices this
            // player is not shown.
            completedTagActionIds += actionId
        }

        // Example: player "p1" sent "p1_tag_9".
        val tagActionPrefix = playerId + "_tag_"
        val errorCode = notice.errorCode.trim().lowercase(Locale.ROOT)
        val isCurrentPlayerHit =
            errorCode == "player_tagged" ||
                errorCode == "zombie_tag_bitten"
        // Only handle tags sent by this player, or notices addressed to this player that are not hits on it.
        if (actionId.startsWith(tagActionPrefix, ignoreCase = true).not() &&
            (notice.playerId.equals(playerId, ignoreCase = true).not() || isCurrentPlayerHit)
        ) {
            return
        }
        // Any error code other than the two hit codes counts as a rejection, even when the result
        // says accepted. Example: code "same_team" shows the friendly-fire text in a 2.5 s toast.
        val isRejected =
            notice.result.equals("rejected", ignoreCase = true) ||
                notice.status.equals("rejected", ignoreCase = true) ||
                (errorCode.isNotBlank() && !isCurrentPlayerHit)
        val isAccepted =
            notice.result.equals("accepted", ignoreCase = true) ||
                notice.status.equals("accepted", ignoreCase = true) ||
                notice.status.equals("processed", ignoreCase = true)
        if (isRejected) {
            val rejectMessage = when (errorCode) {
                "gameplay_start_delay" -> notice.message.takeIf { it.isNotBlank() }
                    ?: "Round syncing. Tags unlock in a few seconds."
                "target_already_out" -> "That player is already out."
                "same_team" -> "Friendly fire does not count. Pick someone from the other team."
                "game_not_active" -> "Tags only count while the game is active."
                "self_tag" -> "You cannot tag yourself."
                "source_dead" -> "You are out and cannot tag other players."
                else -> notice.message.takeIf { it.isNotBlank() } ?: "Tag did not count."
            }
            _activeGameState.value = _activeGameState.value.copy(
                message = rejectMessage
            )
            // The toast id combines action id and code, so the same rejection arriving twice is
            // shown once.
            val keyActionId = actionId.ifBlank { System.currentTimeMillis().toString() }
            val keyCode = errorCode.ifBlank { "rejected" }
            showNotification(
                GameNotification(
                    id = "tag_rejected_${keyActionId}_$keyCode",
                    type = GameNotificationType.SystemMessage,
                    title = "Tag Didn't Count",
                    message = rejectMessage,
                    displayMode = GameNotificationDisplayMode.Toast,
                    autoDismissMillis = 2_500L
                )
            )
            return
        }
        // An accepted tag only updates the status line; no toast is shown.
        if (isAccepted) {
            _activeGameState.value = _activeGameState.value.copy(
                message = notice.message.takeIf { it.isNotBlank() } ?: "Tag confirmed."
            )
        }
    }

    /**
     * Turns ghost hunt results for the current player into a status line and a 2.5 s toast. A
     * notice counts when its action type or error code is one of the ghost hunt values listed;
     * other notices are ignored.
     */
    private fun recordGhostHuntActionResultForUi(notice: SignalRActionResultNoticeMessage) {
        val invite = _activeGameState.value.invite ?: return
        val currentPlayerId = _activeGameState.value.player?.playerId.orEmpty()
        if (currentPlayerId.isBlank() ||
            !notice.serverId.equals(invite.serverId, ignoreCase = true) ||
            (!invite.gameId.isNullOrBlank() && !notice.gameId.isNullOrBlank() && !notice.gameId.equals(invite.gameId, ignoreCase = true)) ||
            !notice.playerId.equals(currentPlayerId, ignoreCase = true)
        ) {
            return
        }
        val actionType = notice.actionType.trim().lowercase()
        val failureCode = notice.errorCode.trim().lowercase()
        val isGhostHuntAction =
            actionType == "begin_trap_ghost" ||
                actionType == "ghost_trap_started" ||
                actionType == "trap_ghost" ||
                actionType == "ghost_trap" ||
                actionType == "capture_ghost" ||
                actionType == "ghost_trap_breaking_free" ||
                actionType == "ghost_trap_broken" ||
                actionType == "trap_broken_attack" ||
                actionType == "ghost_attack" ||
                failureCode == "ghost_already_captured" ||
                failureCode == "ghost_attack" ||
                failureCode == "ghost_attack_eliminated" ||
                failureCode == "ghost_trap_break_pending" ||
                failureCode == "ghost_trap_breaking_free"
        if (!isGhostHuntAction) {
            return
        }
        // Any error code except the breaking-free one counts as a rejection, but the specific
        // codes are matched first when choosing the text.
        val isRejected = notice.result.equals("rejected", ignoreCase = true) ||
            notice.status.equals("rejected", ignoreCase = true) ||
            (failureCode.isNotBlank() && failureCode != "ghost_trap_breaking_free")
        // Earlier branches win: a ghost_already_captured code gives its own text even though it is
        // also a rejection.
        val message = when {
            failureCode == "ghost_already_captured" -> notice.message.ifBlank { "Someone else already trapped that ghost." }
            failureCode == "ghost_trap_break_pending" -> notice.message.ifBlank { "The ghost broke free. Run." }
            failureCode == "gameplay_start_delay" -> notice.message.ifBlank { "Round syncing. Traps unlock in a few seconds." }
            actionType == "ghost_trap_breaking_free" -> notice.message.ifBlank { "The ghost is breaking free!" }
            actionType == "ghost_trap_broken" || actionType == "trap_broken_attack" -> notice.message.ifBlank { "The ghost broke free and attacked." }
            actionType == "ghost_attack" || failureCode == "ghost_attack" || failureCode == "ghost_attack_eliminated" -> notice.message.ifBlank { "A ghost hit you." }
            isRejected -> notice.message.ifBlank { "Trap did not count." }
            actionType == "trap_ghost" -> notice.message.ifBlank { "Ghost trapped." }
            else -> notice.message.ifBlank { "Trap charge started." }
        }
        _activeGameState.value = _activeGameState.value.copy(
            message = message
        )
        val trapBreakFeedback =
            actionType == "ghost_trap_broken" ||
                actionType == "trap_broken_attack"
        val ghostAttackFeedback =
            actionType == "ghost_attack" ||
                failureCode == "ghost_attack" ||
                failureCode == "ghost_attack_eliminated"
        // Without an action id the current time is used, so each such notice gets a new toast id.
        val feedbackId = notice.actionId?.takeIf { it.isNotBlank() }
            ?: System.currentTimeMillis().toString()
        showNotification(
            GameNotification(
                id = "ghost_action_${feedbackId}_${failureCode.ifBlank { actionType }}",
                type = GameNotificationType.SystemMessage,
                title = when {
                    // Title priority runs from ghost hits to break-outs, breaking free, already
                    // captured, other rejections, then the plain trap title.
                    ghostAttackFeedback -> "Ghost Hit"
                    trapBreakFeedback -> "Ghost Escaped"
                    actionType == "ghost_trap_breaking_free" -> "Trap Failing"
                    failureCode == "ghost_already_captured" -> "Already Bagged"
                    isRejected -> "Trap Didn't Count"
                    else -> "Ghost Trap"
                },
                message = message,
                displayMode = GameNotificationDisplayMode.Toast,
                autoDismissMillis = 2_500L,
                false
            )
        )
    }

    /**
     * Signals a zombie bite to the UI by changing latestZombieTagBiteNoticeKey. Only notices for
     * this server and player that carry the server's bite code or a tag action type are
     * considered.
     */
    private fun recordZombieTagBiteNoticeForUi(notice: SignalRActionResultNoticeMessage) {
        val invite = _activeGameState.value.invite ?: return
        val currentPlayerId = _activeGameState.value.player?.playerId.orEmpty()
        if (currentPlayerId.isBlank() ||
            !notice.serverId.equals(invite.serverId, ignoreCase = true) ||
            !notice.playerId.equals(currentPlayerId, ignoreCase = true)
        ) {
            return
        }

        val errorCode = notice.errorCode.trim().lowercase()
        val messageText = notice.message.trim().lowercase()
        val isServerBiteMarker = errorCode == "zombie_tag_bitten"
        val isTagActionNotice =
            notice.actionType.equals("tag_player", ignoreCase = true) ||
                notice.actionType.equals("proximity_tag", ignoreCase = true) ||
                notice.actionType.equals("player_tag", ignoreCase = true)
        if (!isServerBiteMarker && !isTagActionNotice) {
            return
        }
        // Passes when either game id is blank, they match, or the notice carries the bite code, so
        // a tag notice from another game is dropped unless it is a marked bite.
        if (invite.gameId.isNullOrBlank() ||
            notice.gameId.isNullOrBlank() ||
            notice.gameId.equals(invite.gameId, ignoreCase = true) ||
            isServerBiteMarker
        ) {
            val isLikelyProcessedAttack =
                notice.result.equals("accepted", ignoreCase = true) ||
                    notice.status.equals("accepted", ignoreCase = true) ||
                    notice.status.equals("processed", ignoreCase = true)
            if (!isLikelyProcessedAttack) {
                return
            }

            val processedUnixMillis = notice.processedUnixMillis?.takeIf { it > 0L }
            val noticeTimeMillis = processedUnixMillis ?: System.currentTimeMillis()
            val now = System.currentTimeMillis()
            if (noticeTimeMillis < now - ZOMBIE_BITE_NOTICE_MAX_AGE_MILLIS ||
                noticeTimeMillis > now + ZOMBIE_BITE_NOTICE_CLOCK_SKEW_MILLIS
            ) {
                AndroidFirestoreUsageLogger.info(
                    "zombie_tag_bite_notice_ui_stale_ignored",
                    "serverId=${notice.serverId} gameId=${notice.gameId} playerId=${notice.playerId} actionId=${notice.actionId} processedUnixMillis=$noticeTimeMillis"
                )
                return
            }

            // Without the server code, the message itself must say the player was bitten.
            val isBiteNotice =
                messageText.contains("you have been bitten") ||
                    messageText.contains("you got bitten") ||
                    isServerBiteMarker
            if (!isBiteNotice) {
                return
            }

            // "actionId:time", for example "a7:5000"; "bite" replaces a blank action id.
            val biteSignal = listOf(
                notice.actionId?.takeIf { it.isNotBlank() } ?: "bite",
                noticeTimeMillis.toString()
            ).joinToString(":")
            AndroidFirestoreUsageLogger.info(
                "zombie_tag_bite_notice_ui_queued",
                "serverId=${notice.serverId} gameId=${notice.gameId} playerId=${notice.playerId} actionId=${notice.actionId}"
            )
            _activeGameState.value = _activeGameState.value.copy(latestZombieTagBiteNoticeKey = biteSignal)
        }
    }

    /**
     * Defaults to a QR tag with no hold time.
     */
    fun requestTagPlayer(
        serverId: String,
        sourcePlayerId: String,
        targetPlayerId: String,
        tagMethod: String = "qr",
        heldSeconds: Int = 0
    ) {
        viewModelScope.launch {
            requestTagPlayerAction(
                serverId = serverId,
                sourcePlayerId = sourcePlayerId,
                targetPlayerId = targetPlayerId,
                tagMethod = tagMethod,
                heldSeconds = heldSeconds
            )
        }
    }

    fun markCtfWarmupReady(serverId: String, playerId: String) {
        viewModelScope.launch { runMarkCtfWarmupReady(serverId = serverId, playerId = playerId) }
    }

    /**
     * heldSeconds is passed on as the hold duration, 5 s by default.
     */
    fun captureFlagObjective(
        serverId: String,
        playerId: String,
        objectiveId: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?,
        heldSeconds: Int = 5
    ) {
        viewModelScope.launch {
            captureFlagObjectiveRoutine(
                serverId = serverId,
                playerId = playerId,
                objectiveId = objectiveId,
                latitude = latitude,
                longitude = longitude,
                accuracyMeters = accuracyMeters,
                holdDurationSeconds = heldSeconds
            )
        }
    }

    fun useZombieSupplyItem(
        serverId: String,
        playerId: String,
        itemType: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?
    ) {
        viewModelScope.launch { runUseZombieSupplyItem(serverId, playerId, itemType, latitude = latitude, longitude = longitude, accuracyMeters = accuracyMeters) }
    }

    fun useZombieTagItem(
        serverId: String,
        playerId: String,
        itemType: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?
    ) {
        viewModelScope.launch {
            UseZombieTagItemAction(serverId, playerId, itemType, this@GameViewModel, latitude, longitude, accuracyMeters).run()
        }
    }

    fun lureGhost(
        serverId: String,
        playerId: String,
        objectiveId: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?,
        targetLatitude: Double? = null,
        targetLongitude: Double? = null
    ) {
        viewModelScope.launch {
            runLureGhost(
                serverId = serverId,
                playerId = playerId,
                objectiveId = objectiveId,
                latitude = latitude,
                longitude = longitude,
                accuracyMeters = accuracyMeters,
                targetLatitude = targetLatitude,
                targetLongitude = targetLongitude
            )
        }
    }

    /**
     * Defaults to a 5 s hold.
     */
    fun trapGhost(
        serverId: String,
        playerId: String,
        objectiveId: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?,
        heldSeconds: Int = 5,
        targetLatitude: Double? = null,
        targetLongitude: Double? = null
    ) {
        viewModelScope.launch {
            runTrapGhost(
                serverId = serverId,
                playerId = playerId,
                objectiveId = objectiveId,
                latitude = latitude,
                longitude = longitude,
                accuracyMeters = accuracyMeters,
                heldSeconds = heldSeconds,
                targetLatitude = targetLatitude,
                targetLongitude = targetLongitude
            )
        }
    }

    /**
     * Starts a 2 s charge by default; cancelGhostTrapCharge reports 0 s by default.
     */
    fun startGhostTrapCharge(
        serverId: String,
        playerId: String,
        objectiveId: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?,
        heldSeconds: Int = 2,
        targetLatitude: Double? = null,
        targetLongitude: Double? = null
    ) {
        viewModelScope.launch {
            runStartGhostTrapCharge(
                serverId = serverId,
                playerId = playerId,
                objectiveId = objectiveId,
                latitude = latitude,
                longitude = longitude,
                accuracyMeters = accuracyMeters,
                targetLatitude = targetLatitude,
                targetLongitude = targetLongitude,
                heldSeconds = heldSeconds
            )
        }
    }

    fun cancelGhostTrapCharge(
        serverId: String,
        playerId: String,
        objectiveId: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?,
        heldSeconds: Int = 0,
        targetLatitude: Double? = null,
        targetLongitude: Double? = null
    ) {
        viewModelScope.launch {
            cancelGhostTrapChargeRoutine(
                serverId = serverId,
                playerId = playerId,
                objectiveId = objectiveId,
                latitude = latitude,
                longitude = longitude,
                accuracyMeters = accuracyMeters,
                targetLatitude = targetLatitude,
                targetLongitude = targetLongitude,
                holdDurationSeconds = heldSeconds
            )
        }
    }

    /**
     * Rejects a second leave for the same trimmed server and player while the first runs. The key
     * is set before the coroutine starts, and runLeaveServer clears it and calls onDone however
     * the leave ends.
     */
    fun leaveServer(
        serverId: String,
        playerId: String,
        leaveOrigin: String = "unknown",
        onDone: () -> Unit = {}
    ) {
        val safeOrigin = leaveOrigin.ifBlank { "unknown" }
        val requestKey = "${serverId.trim()}|${playerId.trim()}"
        // A leave for the same server and player is already in flight.
        if (requestKey == pendingLeaveGameKey) {
            AndroidFirestoreUsageLogger.info(
                "leave_server_duplicate_ignored",
                "serverId=$serverId playerId=$playerId leaveOrigin=$safeOrigin"
            )
            return
        }
    pendingLeaveGameKey = requestKey
        AndroidFirestoreUsageLogger.info(
            "leave_server_requested",
            "serverId=$serverId playerId=$playerId leaveOrigin=$safeOrigin"
        )
        viewModelScope.launch {
            runLeaveServer(
                serverId = serverId,
                playerId = playerId,
                cleanLeaveOrigin = safeOrigin,
                leaveKey = requestKey,
                onDone = onDone
            )
        }
    }

    /**
     * Tears the session down synchronously: the polling and watch jobs, per-session sets, queue,
     * feed, snapshot and join state. Only the SignalR disconnect runs in a coroutine. Sync
     * settings stay loaded, so entering the same server again reuses them.
     */
    fun leaveActiveGame() {
        val activeServerId = _activeGameState.value.invite?.serverId.orEmpty()
        viewModelScope.launch {
            repo.disconnectSignalRMirror()
        }
        // The server id was read before the active state is cleared below, which would blank it.
        if (activeServerId.isNotBlank()) repo.resetEventLogListener(activeServerId)
        playerWatchJob?.cancel()
        resultWatchJob?.cancel()
        signalRResultWatchJob?.cancel()
        latestEventWatchJob?.cancel()
        joinTimeoutJob?.cancel()
        eventLogPollingJob?.cancel()
        gameSnapshotPollingJob?.cancel()
        playerUpdatesPollingJob?.cancel()
        playerUpdatesPollingKey = null
        syncSettingsLoadJob?.cancel()
        syncSettingsLoadJob = null
        syncSettingsLoadingForServerId = null
        lastSeenEventMillis = 0L
        joinedServerAtMillis = 0L
        eventLogPollingServerId = null
        eventLogInitialDrainCompleteForServerId = null
        resetLobbyPresenceTracking()
        seenEventIds.clear()
        shownEventNotificationIds.clear()
        shownSnapshotNotificationIds.clear()
        shownAchievementNotificationIds.clear()
        recentNotificationShownAtByFingerprint.clear()
        appliedPlayerUpdateIds.clear()
        applyingPlayerUpdateIds.clear()
        pendingPlayerUpdatePointerFetchIds.clear()
        seenPlayerUpdatePointerIds.clear()
        _joinState.value = JoinGameUiState()
        _activeGameState.value = ActiveGameUiState()
        _eventFeed.value = emptyList()
        _gameSnapshot.value = GameSnapshot() // Lobby UI must not show stale current-game state.
        _locationUploadState.value = LocationUploadState()
        notificationQueue.clear()
        _currentNotification.value = null
    }

    /**
     * Skips the load when this server's settings are already loaded for the known game, or for any
     * game when none is known yet, and then only warms up the mirror. Forces a refresh when a game
     * id became known after the load. A load already running for this server is shared; one for
     * another server is cancelled.
     */
    fun loadSyncSettings(serverId: String) {
        val trimmedServerId = serverId.trim()
        if (trimmedServerId.isBlank()) return
        val knownGameId = _activeGameState.value.invite?.gameId.orEmpty()

        if (
            syncSettingsLoadedForServerId == trimmedServerId &&
            (knownGameId.isBlank() || syncSettingsLoadedForGameId == knownGameId)
        ) {
            AndroidFirestoreUsageLogger.info(
                "sync_settings_single_load_viewmodel_hit",
                "serverId=$trimmedServerId gameId=$knownGameId mode=${_syncSettings.value.realtimeTransportMode.name} theme=${_syncSettings.value.theme} shouldUseGpsPrimary=${_syncSettings.value.shouldUseSignalRForGpsPrimary}"
            )
            warmUpSignalRMirrorIfReady(_syncSettings.value)
            return
        }

        // Settings were loaded for this server without the now known game id.
        val shouldRefreshWithGameId =
            syncSettingsLoadedForServerId == trimmedServerId &&
                knownGameId.isNotBlank() &&
                syncSettingsLoadedForGameId != knownGameId

        val alreadyLoadingLateGameId = syncSettingsLoadingForServerId == trimmedServerId
        // Shared only when no refresh for a new game id is needed.
        if (!shouldRefreshWithGameId && alreadyLoadingLateGameId && syncSettingsLoadJob?.isActive == true) {
            AndroidFirestoreUsageLogger.info(
                "sync_settings_single_load_already_loading",
                "serverId=$trimmedServerId"
            )
            return
        }

        syncSettingsLoadJob?.let { activeJob ->
            if (activeJob.isActive && syncSettingsLoadingForServerId != trimmedServerId) {
                // Keep a running load for the same server; only a load for another server is cancelled.
                activeJob.cancel()
            }
        }

        // Marked before launching, so a second call during the fetch finds this load in progress.
        syncSettingsLoadingForServerId = trimmedServerId
        syncSettingsLoadJob = viewModelScope.launch {
            try {
                // Captured before the fetch to log a change in the GPS primary gate.
                val settings = _syncSettings.value
                val nextSettings = repo.fetchGameSyncSettings(trimmedServerId, shouldRefreshWithGameId)
                _syncSettings.value = nextSettings
                syncSettingsLoadedForServerId = trimmedServerId
                // When no game id is known the previously recorded game id is kept.
                syncSettingsLoadedForGameId = knownGameId.ifBlank { syncSettingsLoadedForGameId }
                syncSettingsLoadingForServerId = null
                AndroidFirestoreUsageLogger.info(
                    "sync_settings_applied_once_frozen",
                    "serverId=$trimmedServerId gameId=$knownGameId theme=${nextSettings.theme} mode=${nextSettings.realtimeTransportMode.name} mirror=${nextSettings.mirrorLocationUploads} gps=${nextSettings.useSignalRForGps} radar=${nextSettings.useSignalRForRadar} actionWakeups=${nextSettings.useSignalRForActionWakeups} actionResults=${nextSettings.useSignalRForActionResults} shouldUseGpsPrimary=${nextSettings.shouldUseSignalRForGpsPrimary}"
                )
                if (settings.shouldUseSignalRForGpsPrimary != nextSettings.shouldUseSignalRForGpsPrimary) {
                    AndroidFirestoreUsageLogger.info(
                        "gps_primary_gate_loaded",
                        "serverId=$trimmedServerId from=${settings.shouldUseSignalRForGpsPrimary} to=${nextSettings.shouldUseSignalRForGpsPrimary}"
                    )
                }
                warmUpSignalRMirrorIfReady(nextSettings)
            } catch (e: Exception) {
                // Only the loading marker is cleared; the loaded markers stay, so the next call
                // tries again.
                if (syncSettingsLoadingForServerId == trimmedServerId) syncSettingsLoadingForServerId = null
                _activeGameState.value = _activeGameState.value.copy(
                    connectionError = e.message ?: "Could not load game sync settings."
                )
            }
        }
    }

    // A local Android host relays under the server id "and_<playerId>".
    private fun isLocalAndroidHostRelayIdentity(identity: ActiveRelayIdentity): Boolean {
        return identity.serverId.equals("and_${identity.playerId}", ignoreCase = true)
    }

    /**
     * Does nothing unless location mirroring is on and an invite exists. A local Android host
     * opens no connection and drains the live snapshot instead; otherwise the mirror connects in a
     * coroutine and failures are ignored.
     */
    private fun warmUpSignalRMirrorIfReady(settings: GameSyncSettings) {
        if (!settings.isSignalRMirrorLocationEnabled) return
        val invite = _activeGameState.value.invite ?: return
        val activeServerId = invite.serverId
        val activeGameId = invite.gameId
        val currentPlayerId = _activeGameState.value.player?.playerId.orEmpty()
        val identity = resolveActiveRelayIdentity(activeServerId, activeGameId, currentPlayerId) ?: return
        logRelayIdentityCorrectionIfNeeded(
            reason = "signalr_warmup_identity_resolved",
            requestedServerId = activeServerId,
            requestedGameId = activeGameId,
            requestedPlayerId = currentPlayerId,
            resolved = identity
        )
        if (isLocalAndroidHostRelayIdentity(identity)) {
            AndroidFirestoreUsageLogger.info(
                "signalr_warmup_local_android_host_skip_playerclient",
                "serverId=${identity.serverId} gameId=${identity.gameId} playerId=${identity.playerId} identitySource=${identity.source} bridgeReady=${AndroidHostLocalRadarBridge.hasLocalLocationHandlerFor(identity.serverId, identity.gameId)}"
            )
            scheduleSignalRLiveSnapshotDrain(identity.serverId, "local_android_host_warmup_skip")
            return
        }

        viewModelScope.launch {
            try {
                repo.connectSignalRMirrorIfEnabled(
                    settings = settings,
                    serverId = identity.serverId,
                    gameId = identity.gameId,
                    playerId = identity.playerId,
                    onRadarLocationUpdate = { update ->
                        recordSignalRRadarLocationUpdateAndDrain(identity.serverId, update)
                    }
                )
            } catch (e: Exception) {
                // Mirror warm-up is best-effort.
            }
        }
    }

    /**
     * Polls the server's events every second. The first cycle reads from the join time and only
     * announces recent achievements of the player; later cycles read from one second before the
     * newest event seen and announce everything new. Events are deduplicated by id, merged into
     * the 25-item feed and announced oldest first.
     */
    fun startEventLogPolling(serverId: String) {
        val normalizedServerId = serverId.trim()
        if (normalizedServerId.isBlank()) return
        if (eventLogPollingJob?.isActive == true && eventLogPollingServerId == normalizedServerId) return

        eventLogPollingJob?.cancel()
        eventLogPollingServerId = normalizedServerId

        // A caller that never joined, such as the host lobby, starts from now, so older events are
        // not replayed.
        if (joinedServerAtMillis <= 0L) {
            joinedServerAtMillis = System.currentTimeMillis()
        }

        eventLogPollingJob = viewModelScope.launch {
            // Reuses a completed drain for the same server, so a restarted job does not silence
            // new events again.
            var hasCompletedInitialDrain = eventLogInitialDrainCompleteForServerId == normalizedServerId

            while (true) {
                try {
                    val pollingCycleIsInitialDrain = !hasCompletedInitialDrain

                    // The first poll reads everything since joining; later polls overlap the newest seen event by one second.
                    val sinceMillis = if (pollingCycleIsInitialDrain) {
                        joinedServerAtMillis.coerceAtLeast(0L)
                    } else {
                        (lastSeenEventMillis - 1_000L).coerceAtLeast(0L)
                    }

                    val events = repo.fetchRecentEvents(
                        serverId = normalizedServerId,
                        sinceMillis = sinceMillis,
                        limit = 50L
                    )

                    // Events without an id are neither announced nor merged.
                    val newEvents = events
                        .filter { event ->
                            event.eventId.isNotBlank() && event.eventId !in seenEventIds
                        }

                    if (newEvents.isNotEmpty()) {
                        // Sorted oldest first so notifications queue in the order things happened.
                        val sortedNewEvents = newEvents.sortedBy { event -> event.createdAtMillis }
                        seenEventIds.addAll(newEvents.map { event -> event.eventId })
                        val newestEventMillis = newEvents.maxOf { event -> event.createdAtMillis }

                        // Events that arrive out of order never move the cursor backwards.
                        if (newestEventMillis > lastSeenEventMillis) {
                            lastSeenEventMillis = newestEventMillis
                        }

                        // New events first, duplicates by id dropped, newest first, 25 kept.
                        val mergedFeed = (newEvents + _eventFeed.value)
                            .distinctBy { event -> event.eventId }
                            .sortedByDescending { event -> event.createdAtMillis }
                            .take(25)

                        _eventFeed.value = mergedFeed

                        val notificationEvents = sortedNewEvents
                            .filter { event ->
                                if (!pollingCycleIsInitialDrain) return@filter true
                                if (isLobbyPresenceEvent(event)) return@filter false

                                shouldNotifyInitialEvent(event)
                            }

                        notificationEvents.forEach { event ->
                            showEventNotification(event)
                        }
                    }

                    // Reached only after a successful fetch; a failing first poll keeps the
                    // initial-drain rules for the next try.
                    hasCompletedInitialDrain = true
                    eventLogInitialDrainCompleteForServerId = normalizedServerId
                } catch (e: Exception) {
                    _activeGameState.value = _activeGameState.value.copy(
                        message = e.message ?: "Could not load event log."
                    )
                }

                delay(1_000L)
            }
        }
    }

    /**
     * Polls pending lifetime updates for one server and player every second. A call for the same
     * pair while the job runs is ignored; another pair replaces the job. Errors show on the status
     * line and polling goes on.
     */
    fun startPlayerLifetimeUpdatePolling(serverId: String, playerId: String) {
        if (serverId.isBlank() || playerId.isBlank()) return

        val key = serverId.trim() + "|" + playerId.trim()
        if (playerUpdatesPollingKey == key && playerUpdatesPollingJob?.isActive == true) return

        playerUpdatesPollingJob?.cancel()
        playerUpdatesPollingKey = key

        playerUpdatesPollingJob = viewModelScope.launch {
            while (true) {
                try {
                    // The filter mirrors the checks in applyPlayerLifetimeUpdatesAndNotify,
                    // dropping applied ids before the call.
                    val updates = repo.fetchPendingPlayerLifetimeUpdates(serverId, playerId)
                    applyPlayerLifetimeUpdatesAndNotify(
                        serverId = serverId,
                        playerId = playerId,
                        updates = updates.filter { update ->
                            update.updateId.isNotBlank() &&
                                update.playerId == playerId &&
                                update.updateId !in appliedPlayerUpdateIds
                        }
                    )
                } catch (e: Exception) {
                    _activeGameState.value = _activeGameState.value.copy(
                        message = userVisibleFirestoreError(e, "Could not apply player update.")
                    )
                }

                delay(1_000L)
            }
        }
    }


    /**
     * Single-update entry for the pointer path, with the same claiming and dedupe rules as the
     * polling path.
     */
    internal suspend fun applyPlayerLifetimeUpdateAndNotify(
        serverId: String,
        playerId: String,
        update: PlayerLifetimeUpdate
    ) {
        applyPlayerLifetimeUpdatesAndNotify(serverId, playerId, listOf(update))
    }

    /**
     * Applies the current player's lifetime updates through the repository and
     * shows a notification for each newly unlocked achievement once the claim
     * succeeds.
     */
    private suspend fun applyPlayerLifetimeUpdatesAndNotify(
        serverId: String,
        playerId: String,
        updates: List<PlayerLifetimeUpdate>
    ) {
        // Keeps this player's updates with a non-blank id not applied yet, one per id, and claims
        // each in applyingPlayerUpdateIds; an id already claimed elsewhere is skipped. Example:
        // u1, u1, u2 with u2 already claimed leaves only u1.
        val updatesToApply = updates
            .asSequence()
            .filter { update ->
                update.updateId.isNotBlank() &&
                    update.playerId == playerId &&
                    update.updateId !in appliedPlayerUpdateIds
            }
            .distinctBy { update -> update.updateId }
            .filter { update -> applyingPlayerUpdateIds.add(update.updateId) }
            .toList()

        if (updatesToApply.isEmpty()) {
            return
        }

        try {
            // Adds locally tracked GPS distance to updates that carry none of their own.
            val updatesForCallable = updatesToApply.map { update ->
                mergeLocalLifetimeMovementIntoUpdate(update)
            }
            val notifications = repo.applyAndClaimPlayerLifetimeUpdates(
                serverId = serverId,
                playerId = playerId,
                updates = updatesForCallable
            )
            // Marked applied only after the repository call returns; a thrown error leaves them
            // unapplied for the next poll.
            updatesToApply.forEach { update ->
                appliedPlayerUpdateIds += update.updateId
                clearLocalLifetimeMovementAfterAppliedUpdate(update)
            }
            val updateIdsForLog = updatesToApply.joinToString(",") { update -> update.updateId }
            // One notification per achievement id, or title when the id is blank, and only for
            // achievements not announced earlier this session.
            val uniqueNotifications = notifications
                .distinctBy { notification -> notification.achievementId.ifBlank { notification.title } }
                .filter { notification ->
                    markAchievementNotificationShown(notification.achievementId.ifBlank { notification.title })
                }

            if (uniqueNotifications.isNotEmpty()) {
                AndroidFirestoreUsageLogger.info(
                    "achievement_notification_queued",
                    "updateIds=$updateIdsForLog achievementIds=${uniqueNotifications.joinToString(",") { it.achievementId }}"
                )
                uniqueNotifications.forEach { notification ->
                    val message = notification.title.ifBlank { formatAchievementMessage(notification.achievementId) }
                    showNotification(
                        GameNotification(
                            "achievement_${updateIdsForLog}_${notification.achievementId.ifBlank { message }}",
                            GameNotificationType.AchievementEarned,
                            "Achievement Unlocked",
                            message,
                            GameNotificationDisplayMode.Toast,
                            3_000L,
                            false
                        )
                    )
                }
            }
        } finally {
            // Claims are released even on failure, so the next poll can try the same ids again.
            updatesToApply.forEach { update ->
                applyingPlayerUpdateIds.remove(update.updateId)
            }
        }
    }

    /**
     * Starts a fetch for each pending update pointer on the player that has not
     * been applied, seen or already requested.
     */
    private fun checkPlayerUpdatePointers(serverId: String, player: GamePlayer) {
        // Collects the player's pending update ids, from the list and the latest-id field, trimmed
        // and without duplicates, and starts one fetch per id that is not applied, not recently
        // seen and not already being fetched.
        val playerId = player.playerId
        if (serverId.isBlank() || playerId.isBlank()) {
            return
        }

        val updateIds = buildSet {
            player.pendingPlayerUpdateIds.forEach { updateId ->
                val cleanId = updateId.trim()
                if (cleanId.isNotBlank()) {
                    add(cleanId)
                }
            }

            val latestUpdateId = player.pendingPlayerUpdateId.trim()
            if (latestUpdateId.isNotBlank()) {
                add(latestUpdateId)
            }
        }.filter { updateId ->
            updateId !in appliedPlayerUpdateIds &&
                updateId !in seenPlayerUpdatePointerIds &&
                pendingPlayerUpdatePointerFetchIds.add(updateId)
        }

        updateIds.forEach { updateId ->
            viewModelScope.launch {
                checkPlayerUpdatePointer(serverId, playerId, updateId)
            }
        }
    }

    /**
     * Keeps only the 64 most recently added pointer ids.
     */
    private fun trimSeenPlayerUpdatePointers() {
        // Relies on mutableSetOf keeping insertion order: with 70 ids the 6 oldest are dropped.
        if (seenPlayerUpdatePointerIds.size <= 64) {
            return
        }
        val recentIds = seenPlayerUpdatePointerIds
            .asSequence()
            .drop(seenPlayerUpdatePointerIds.size - 64)
            .toSet()
        seenPlayerUpdatePointerIds.clear()
        seenPlayerUpdatePointerIds.addAll(recentIds)
    }

    /**
     * Every radar update goes to the repository; a snapshot drain follows only when it carries
     * ghosts, zombies or zombie extraction data. The reason label is ghost radar when ghosts are
     * present and zombie extraction radar otherwise.
     */
    private fun recordSignalRRadarLocationUpdateAndDrain(
        serverId: String,
        update: SignalRRadarLocationUpdateMessage
    ) {
        repo.recordSignalRRadarLocationUpdate(serverId, update)

        if (update.ghosts.isNotEmpty() || update.zombies.isNotEmpty() || update.zombieExtraction != null) {
            scheduleSignalRLiveSnapshotDrain(
                serverId = serverId,
                reason = if (update.ghosts.isNotEmpty()) {
                    "ghost_radar"
                } else {
                    "zombie_extraction_radar"
                }
            )
        }
    }

    /**
     * Refreshes the game snapshot once after a SignalR radar update, at most
     * every 250 ms, then shares that result with the UI and the active-player
     * update-pointer path.
     */
    private fun scheduleSignalRLiveSnapshotDrain(serverId: String, reason: String) {
        // Coalesces live snapshot refreshes: while a drain job is active further requests are
        // dropped, and a new drain waits until 250 ms have passed since the last successful one.
        // Example: a drain 100 ms ago gives a 150 ms wait; with no earlier drain the fetch starts
        // at once.
        val cleanServerId = serverId.trim()
        if (cleanServerId.isBlank()) {
            return
        }
        val existingJob = signalRLiveSnapshotDrainJob
        if (existingJob != null && existingJob.isActive) {
            return
        }

        signalRLiveSnapshotDrainJob = viewModelScope.launch {
            val now = System.currentTimeMillis()
            val elapsedMillis = now - lastSignalRLiveSnapshotDrainAtMillis
            val delayMillis = (SIGNALR_LIVE_SNAPSHOT_DRAIN_MILLIS - elapsedMillis).coerceAtLeast(0L)
            if (delayMillis > 0L) delay(delayMillis)

            try {
                // Captured before the fetch so notifications compare against what the UI showed.
                val previousSnapshot = _gameSnapshot.value
                val syncSettings = _syncSettings.value
                val refreshedSnapshot = repo.fetchGameSnapshot(
                    serverId = cleanServerId,
                    signalRRealtimeActive = syncSettings.useSignalRForRadar
                )

                handleSnapshotNotifications(
                    previousSnapshot = previousSnapshot,
                    nextSnapshot = refreshedSnapshot
                )
                val playerId = _activeGameState.value.player?.playerId.orEmpty()
                refreshedSnapshot.players.firstOrNull { p -> p.playerId == playerId }
                    ?.let { fresh ->
                        updateCurrentPlayerFromSnapshot(fresh)
                        checkPlayerUpdatePointers(cleanServerId, fresh)
                    }
                // Published only after notifications and the player update have used the old
                // value.
                _gameSnapshot.value = refreshedSnapshot
                // Set only after a successful fetch, so a failed drain does not delay the next
                // one.
                lastSignalRLiveSnapshotDrainAtMillis = System.currentTimeMillis()

                if (refreshedSnapshot.gameMode.equals("ghost_hunt", ignoreCase = true)) {
                    val ghostCount = refreshedSnapshot.objectives.count { objective ->
                        objective.isGhost
                    }
                    AndroidFirestoreUsageLogger.info(
                        "signalr_live_snapshot_drained",
                        "serverId=$cleanServerId reason=$reason ghosts=$ghostCount"
                    )
                }
            } catch (e: Exception) {
                AndroidFirestoreUsageLogger.info(
                    "signalr_live_snapshot_drain_failed",
                    "serverId=$cleanServerId reason=$reason error=${e.message.orEmpty()}"
                )
            }
        }
    }

    /**
     * Always replaces the running job, even for the same server. Each second it fetches the
     * snapshot, raises notifications from the difference, refreshes the current player and checks
     * update pointers, then publishes the snapshot.
     */
    fun startGameSnapshotPolling(serverId: String) {
        gameSnapshotPollingJob?.cancel()

        gameSnapshotPollingJob = viewModelScope.launch {
            while (true) {
                try {
                    val previousSnapshot = _gameSnapshot.value
                    val nextSnapshot = repo.fetchGameSnapshot(
                        serverId = serverId,
                        signalRRealtimeActive = _syncSettings.value.useSignalRForRadar
                    )

                    handleSnapshotNotifications(
                        previousSnapshot = previousSnapshot,
                        nextSnapshot = nextSnapshot
                    )

                    val currentPlayerId = _activeGameState.value.player?.playerId.orEmpty()

                    val currentPlayerFromSnapshot = nextSnapshot.players.firstOrNull { playerInSnapshot ->
                        playerInSnapshot.playerId == currentPlayerId
                    }

                    if (currentPlayerFromSnapshot != null) {
                        updateCurrentPlayerFromSnapshot(currentPlayerFromSnapshot)

                        checkPlayerUpdatePointers(
                            serverId = serverId,
                            player = currentPlayerFromSnapshot
                        )
                    }

                    // Published last, after the diff and the player update used the previous
                    // value.
                    _gameSnapshot.value = nextSnapshot
                } catch (exception: Exception) {
                    // On failure the last good snapshot stays in place and the
                    // dashboard shows an error message instead.
                    _activeGameState.value = _activeGameState.value.copy(
                        errorMessage = userVisibleFirestoreError(
                            exception,
                            "Could not load game dashboard data."
                        )
                    )
                }

                delay(1_000)
            }
        }
    }

    /**
     * Compares the previous and next snapshots and raises lobby join and leave toasts, pause and
     * resume modals, player-out notices and the end-of-game report. Nothing happens before an
     * active player is known.
     */
    private fun handleSnapshotNotifications(
        previousSnapshot: GameSnapshot,
        nextSnapshot: GameSnapshot
    ) {
        val currentPlayerId = _activeGameState.value.player?.playerId.orEmpty()

        if (currentPlayerId.isBlank()) return

        val previousPlayersById = previousSnapshot.players.associateBy { it.playerId }
        val nextPlayersById = nextSnapshot.players.associateBy { it.playerId }
        val hasPreviousSnapshot = hasUsablePreviousSnapshot(previousSnapshot)

        val nextPresencePlayerIds = lobbyPresencePlayerIds(
            players = nextSnapshot.players,
            currentPlayerId = currentPlayerId
        )

        // First snapshot after a reset: record the roster and announce nobody.
        if (!lobbyPresenceBaselineReady) {
            knownLobbyPresencePlayerIds.clear()
            knownLobbyPresencePlayerIds.addAll(nextPresencePlayerIds)
            lobbyPresenceBaselineReady = true
        } else {
            val presenceSnapshot = knownLobbyPresencePlayerIds.toSet()
            // Example: known {a, b} and next {b, c}: c joined, a left.
            val joinedPlayerIds = nextPresencePlayerIds - presenceSnapshot
            val leftPlayerIds = presenceSnapshot - nextPresencePlayerIds

            joinedPlayerIds
                .mapNotNull { playerId -> nextPlayersById[playerId] }
                .forEach { joinedPlayer ->
                    if (
                        shouldShowLobbyPresenceNotification(
                            kind = LobbyPresenceKindJoined,
                            playerId = joinedPlayer.playerId
                        )
                    ) {
                        showNotification(
                            GameNotification(
                                id = lobbyPresenceNotificationKey(
                                    kind = LobbyPresenceKindJoined,
                                    playerId = joinedPlayer.playerId
                                ),
                                type = GameNotificationType.PlayerJoined,
                                title = "New Gremlin",
                                message = "${joinedPlayer.handle.ifBlank { "A player" }} joined the lobby.",
                                displayMode = GameNotificationDisplayMode.Toast,
                                autoDismissMillis = 3_000L,
                                isDismissable = true
                            )
                        )
                    }
                }

            leftPlayerIds
                .mapNotNull { playerId -> previousPlayersById[playerId] }
                .forEach { leftPlayer ->
                    if (
                        shouldShowLobbyPresenceNotification(
                            kind = LobbyPresenceKindLeft,
                            playerId = leftPlayer.playerId
                        )
                    ) {
                        showNotification(
                            GameNotification(
                                id = lobbyPresenceNotificationKey(
                                    kind = LobbyPresenceKindLeft,
                                    playerId = leftPlayer.playerId
                                ),
                                type = GameNotificationType.PlayerLeft,
                                title = "Gremlin Escaped",
                                message = "${leftPlayer.handle.ifBlank { "A player" }} left the lobby.",
                                displayMode = GameNotificationDisplayMode.Toast,
                                autoDismissMillis = 3_000L,
                                isDismissable = true
                            )
                        )
                    }
                }

            // The roster is replaced after announcing, so each snapshot is compared with the one
            // before it.
            knownLobbyPresencePlayerIds.clear()
            knownLobbyPresencePlayerIds.addAll(nextPresencePlayerIds)
        }

        // Only a real transition counts: the previous snapshot must hold data and not be started,
        // so joining a game already running does not.
        if (
            hasPreviousSnapshot &&
            !isGameStartedSnapshot(previousSnapshot) &&
            isGameStartedSnapshot(nextSnapshot)
        ) {
            clearPlayerOutNotificationsForNewRound()

            // A fresh round should not be suppressed by an end-of-game,
            // pause, or resume notification from the previous round.
            shownSnapshotNotificationIds.remove(gameEndedNotificationKey())
            shownSnapshotNotificationIds.remove(gamePausedNotificationKey())
            shownSnapshotNotificationIds.remove(gameResumedNotificationKey())
            // Records the start key only; no start notification is shown.
            shownSnapshotNotificationIds.add(gameStartedNotificationKey(nextSnapshot))
        }

        if (!previousSnapshot.isPaused && nextSnapshot.isPaused) {
            shownSnapshotNotificationIds.remove(gameResumedNotificationKey())

            // The shared key stops the pause event and this diff from both showing a pause modal.
            if (shownSnapshotNotificationIds.add(gamePausedNotificationKey())) {
                showNotification(
                    GameNotification(
                        id = gamePausedNotificationKey(),
                        type = GameNotificationType.SystemMessage,
                        title = "Chaos Paused",
                        message = "Freeze. The host touched the forbidden pause button.",
                        displayMode = GameNotificationDisplayMode.Modal,
                        autoDismissMillis = 3_500L,
                        isDismissable = true
                    )
                )
            }
        }

        // Requires the next snapshot to be active, so a pause that turns into an ended game shows
        // no resume.
        if (previousSnapshot.isPaused && !nextSnapshot.isPaused && nextSnapshot.isActive) {
            shownSnapshotNotificationIds.remove(gamePausedNotificationKey())

            if (shownSnapshotNotificationIds.add(gameResumedNotificationKey())) {
                showNotification(
                    GameNotification(
                        id = gameResumedNotificationKey(),
                        type = GameNotificationType.SystemMessage,
                        title = "Chaos Resumed",
                        message = "Chaos resumed. Continue making questionable choices.",
                        displayMode = GameNotificationDisplayMode.Modal,
                        autoDismissMillis = 3_000L,
                        isDismissable = true
                    )
                )
            }
        }

        // Notify once for each player who was alive in the previous snapshot and is out now.
        nextPlayersById.values.forEach { nextPlayer ->
            val previousPlayer = previousPlayersById[nextPlayer.playerId]
            // A player absent from the previous snapshot is not taken as alive, so late joiners
            // who arrive already out are not announced.
            val wasAlive = previousPlayer?.isAlive == true

            val isNowOut = !nextPlayer.isAlive ||
                    nextPlayer.playerState.equals("dead", ignoreCase = true) ||
                    nextPlayer.playerState.equals("out_of_bounds", ignoreCase = true)

            if (wasAlive && isNowOut) {
                // Built from player, status and start time; the per-round guard below decides
                // whether it is shown.
                val notificationId =
                    "snapshot_player_out_${nextPlayer.playerId}_${nextSnapshot.status}_${nextSnapshot.startedAtMillis}"

                val playerOutRoundKey = snapshotNotificationRoundKey(nextSnapshot)

                // The guard is keyed by round, so a player can be reported out again in a later round.
                if (
                    markPlayerOutNotificationShown(
                        playerId = nextPlayer.playerId,
                        roundKey = playerOutRoundKey
                    )
                ) {
                    // Exact comparison with the local id picks the 6.5 s modal with a
                    // mode-specific message over the toast.
                    if (nextPlayer.playerId == currentPlayerId) {
                        showNotification(
                            GameNotification(
                                id = notificationId,
                                type = GameNotificationType.Died,
                                title = "Oops, You're Dead",
                                message = if (nextSnapshot.gameMode.equals("capture_the_flag", ignoreCase = true)) {
                                    "You got oops’d. Back to base before you resume being a problem."
                                } else if (isZombieExtractionSnapshot(nextSnapshot)) {
                                    "You got eaten. Please enjoy your new career as a warning sign."
                                } else {
                                    "You are out. Please enjoy your new career as scenery."
                                },
                                displayMode = GameNotificationDisplayMode.Modal,
                                autoDismissMillis = 6_500L,
                                isDismissable = true
                            )
                        )
                    } else {
                        showNotification(
                            GameNotification(
                                id = notificationId,
                                type = GameNotificationType.Died,
                                title = "Another One Oops’d",
                                message = if (isZombieExtractionSnapshot(nextSnapshot)) {
                                    "${nextPlayer.handle.ifBlank { "A survivor" }} got eaten."
                                } else {
                                    "${nextPlayer.handle.ifBlank { "A player" }} is now decorative."
                                },
                                displayMode = GameNotificationDisplayMode.Toast,
                                autoDismissMillis = 4_500L
                            )
                        )
                    }
                }
            }
        }

        // Case-insensitive match on the three finished spellings.
        val previousFinished = previousSnapshot.status.equals("Finished", ignoreCase = true) ||
                previousSnapshot.status.equals("Ended", ignoreCase = true) ||
                previousSnapshot.status.equals("Complete", ignoreCase = true)

        val nextFinished = nextSnapshot.status.equals("Finished", ignoreCase = true) ||
                nextSnapshot.status.equals("Ended", ignoreCase = true) ||
                nextSnapshot.status.equals("Complete", ignoreCase = true)

        // Show the "Damage Report" modal once when the game moves into a finished state.
        if (!previousFinished && nextFinished) {
            // Zombie extraction rounds use their own summary.
            val scoreReport = if (isZombieExtractionSnapshot(nextSnapshot)) {
                zombieExtractionFinishMessage(nextSnapshot)
            } else {
                // The winner is the highest-scoring team with at least one player alive. Example:
                // Red with 10 points and 0 alive and Blue with 6 points and 2 alive give Blue.
                val winningTeamName = nextSnapshot.teamScores
                    .filter { it.aliveCount > 0 }
                    .maxByOrNull { it.score }
                    ?.teamName
                    ?.takeIf { it.isNotBlank() }

                if (winningTeamName != null) {
                    "Round over. $winningTeamName survived the nonsense. Check the receipts."
                } else {
                    "Round over. Check the receipts."
                }
            }

            val endGameNotificationId = gameEndedNotificationKey()

            // Shares the ended key with the game-ended event branch, so only one report appears.
            if (shownSnapshotNotificationIds.add(endGameNotificationId)) {
                showNotification(
                    GameNotification(
                        id = endGameNotificationId,
                        type = GameNotificationType.GameEnded,
                        title = "Damage Report",
                        message = scoreReport,
                        displayMode = GameNotificationDisplayMode.Modal,
                        autoDismissMillis = 3_000L,
                        isDismissable = true
                    )
                )
            }
        }
    }

    /**
     * Takes each play-zone boundary state the location upload effect reports.
     */
    fun updateLocationUploadState(state: PlayZoneBoundaryState) {
        _locationUploadState.value = _locationUploadState.value.copy(
            boundaryState = state
        )
    }

    /**
     * Marks the local player out and stops sharing at once, then sends the out-of-bounds request
     * and its wake-up. The local state stays changed even if the request fails; only the status
     * line then shows the error.
     */
    fun reportOutOfBoundsExpired(serverId: String, playerId: String) {
        val player = _activeGameState.value.player
        if (player != null && player.playerId == playerId) {
            _activeGameState.value = _activeGameState.value.copy(
                player = player.copy(
                    isAlive = false,
                    playerState = "out_of_bounds"
                ),
                lastActionStatus = "You left the play zone and are out."
            )
        }
        _locationUploadState.value = _locationUploadState.value.copy(
            isSharing = false,
            isUploading = false,
            message = "GPS stopped. You are officially decorative.",
            boundaryState = PlayZoneBoundaryState.Safe
        )
        viewModelScope.launch {
            try {
                val actionId = repo.requestOutOfBounds(serverId, playerId)
                sendSignalRActionWakeupIfEnabled(
                    serverId = serverId,
                    gameId = _activeGameState.value.invite?.gameId.orEmpty(),
                    playerId = playerId,
                    actionId = actionId,
                    actionType = "out_of_bounds"
                )
            } catch (e: Exception) {
                _activeGameState.value = _activeGameState.value.copy(
                    lastActionStatus = userVisibleFirestoreError(e, "Could not report out-of-bounds.")
                )
            }
        }
    }

    /**
     * Records the reading for local distance tracking first, then sends it in a coroutine. With
     * SignalR as GPS primary, a reading is skipped while a send runs or within 5 s of the last
     * attempt, and a failed SignalR send falls back to Firestore when that fallback is allowed.
     * Example: an attempt at 0 s, then readings at 3 s and 6 s: the 3 s one is skipped, the 6 s
     * one sent.
     */
    fun uploadLocationAction(
        serverId: String,
        playerId: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?,
        speedMetersPerSecond: Double? = null
    ) {
        recordLocalLifetimeMovement(
            playerId = playerId,
            latitude = latitude,
            longitude = longitude,
            accuracyMeters = accuracyMeters,
            speedMetersPerSecond = speedMetersPerSecond
        )
        viewModelScope.launch {
            try {
                _locationUploadState.value = _locationUploadState.value.copy(isUploading = true)
                val settings = _syncSettings.value
                AndroidFirestoreUsageLogger.info(
                    "gps_transport_decision",
                    "mode=${settings.realtimeTransportMode.name} mirror=${settings.mirrorLocationUploads} gps=${settings.useSignalRForGps} radar=${settings.useSignalRForRadar} actionWakeups=${settings.useSignalRForActionWakeups} shouldUseGpsPrimary=${settings.shouldUseSignalRForGpsPrimary}"
                )

                var sentBySignalR = false
                var suppressFirestoreGpsFallback = false
                if (settings.shouldUseSignalRForGpsPrimary) {
                    val now = System.currentTimeMillis()
                    val primaryInFlight = signalRGpsPrimaryInFlight
                    val tooSoon = lastSignalRGpsPrimaryAttemptAtMillis > 0L &&
                        now - lastSignalRGpsPrimaryAttemptAtMillis < SIGNALR_GPS_PRIMARY_MIN_INTERVAL_MILLIS

                    when {
                        primaryInFlight -> {
                            // A SignalR GPS send is still running; this fix is skipped without a Firestore write.
                            suppressFirestoreGpsFallback = true
                            AndroidFirestoreUsageLogger.info(
                                "signalr_gps_primary_throttled",
                                "serverId=$serverId playerId=$playerId inFlight=true"
                            )
                        }
                        tooSoon -> {
                            // Too soon after the last SignalR GPS attempt; this fix is skipped without a Firestore write.
                            suppressFirestoreGpsFallback = true
                            AndroidFirestoreUsageLogger.info(
                                "signalr_gps_primary_throttled",
                                "serverId=$serverId playerId=$playerId inFlight=false"
                            )
                        }
                        else -> {
                            signalRGpsPrimaryInFlight = true
                            // The attempt time is set before sending, so the 5 s spacing counts
                            // from the start of each attempt, failed or not.
                            lastSignalRGpsPrimaryAttemptAtMillis = now
                            try {
                                sentBySignalR = sendSignalRLocationNow(
                                    settings = settings,
                                    serverId = serverId,
                                    playerId = playerId,
                                    latitude = latitude,
                                    longitude = longitude,
                                    accuracyMeters = accuracyMeters,
                                    speedMetersPerSecond = speedMetersPerSecond
                                )
                            } finally {
                                signalRGpsPrimaryInFlight = false
                            }
                            // Only a successful send suppresses Firestore; a failed one falls
                            // through to the fallback write.
                            suppressFirestoreGpsFallback = sentBySignalR
                        }
                    }
                }

                if (suppressFirestoreGpsFallback) {
                    AndroidFirestoreUsageLogger.info(
                        if (sentBySignalR) "signalr_gps_primary_sent_skip_firestore" else "signalr_gps_primary_throttled_skip_firestore",
                        "serverId=$serverId playerId=$playerId"
                    )
                } else {
                    if (settings.shouldUseSignalRForGpsPrimary) {
                        AndroidFirestoreUsageLogger.info(
                            "signalr_gps_primary_failed_firestore_fallback",
                            "serverId=$serverId playerId=$playerId"
                        )
                    } else {
                        AndroidFirestoreUsageLogger.info("firestore_gps_primary_used", "serverId=$serverId playerId=$playerId")
                    }
                    // Write the location to Firestore unless that fallback is disabled.
                    if (!settings.shouldUseFirestoreGpsFallback) {
                        AndroidFirestoreUsageLogger.info(
                            "firestore_gps_fallback_disabled_skip_write",
                            "serverId=$serverId playerId=$playerId"
                        )
                    } else {
                        repo.requestLocationUpdate(
                            serverId = serverId,
                            playerId = playerId,
                            latitude = latitude,
                            longitude = longitude,
                            accuracyMeters = accuracyMeters
                        )
                    }
                }
                // isSharing is set to true even when the fix was throttled or the Firestore write
                // was skipped. A fix only arrives with the location permission.
                _locationUploadState.value = _locationUploadState.value.copy(
                    isSharing = true,
                    hasPermission = true,
                    isUploading = false,
                    message = when {
                        // The text follows the outcome: sent by SignalR, held by the throttle,
                        // written to Firestore, or not sent at all.
                        sentBySignalR -> "Location sent by SignalR."
                        suppressFirestoreGpsFallback -> "Location held briefly to avoid relay GPS rate limit."
                        settings.shouldUseFirestoreGpsFallback -> "Location sent by Firestore fallback."
                        else -> "SignalR GPS unavailable; Firestore fallback is disabled."
                    },
                    lastLatitude = latitude,
                    lastLongitude = longitude,
                    lastAccuracyMeters = accuracyMeters,
                    lastLocationUpdatedAtMillis = System.currentTimeMillis()
                )
                // The mirror ping follows only when Firestore is primary and wrote the location.
                if (!settings.shouldUseSignalRForGpsPrimary && settings.shouldUseFirestoreGpsFallback) {
                    mirrorLocationIfEnabled(serverId, playerId, latitude, longitude, accuracyMeters, speedMetersPerSecond)
                }
            } catch (e: Exception) {
                _locationUploadState.value = _locationUploadState.value.copy(
                    isUploading = false,
                    message = userVisibleFirestoreError(e, "Could not upload location.")
                )
            }
        }
    }

    /**
     * Adds to the per-game, per-player distance only readings taken during an active game after
     * its start delay, with accuracy up to 65 m, 1 to 90 s after the last sample and not faster
     * than 12 m/s. The step must also lie between a noise floor and a plausible distance.
     */
    private fun recordLocalLifetimeMovement(
        playerId: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?,
        speedMetersPerSecond: Double?,
    ) {
        if (playerId.isBlank() || !latitude.isFinite() || !longitude.isFinite()) return
        val snapshot = _gameSnapshot.value
        val gameId = _activeGameState.value.invite?.gameId?.trim().orEmpty()
        if (!snapshot.isActive || gameId.isBlank()) return

        val nowMillis = System.currentTimeMillis()
        val gameplayStartAtMillis = maxOf(snapshot.startSyncReleaseAtMillis, snapshot.gameplayStartDelayEndsAtMillis)
        // Readings before the start delay ends are dropped without becoming a sample.
        if (gameplayStartAtMillis > 0L && nowMillis < gameplayStartAtMillis) return

        val currentAccuracy = accuracyMeters
            ?.takeIf { it.isFinite() && it >= 0.0 }
            ?: LIFETIME_MOVEMENT_MAX_ACCURACY_METERS
        if (currentAccuracy > LIFETIME_MOVEMENT_MAX_ACCURACY_METERS) return

        val key = localLifetimeMovementKey(gameId, playerId)
        val current = LocalLifetimeMovementSample(latitude, longitude, currentAccuracy, nowMillis)
        synchronized(localLifetimeMovementLock) {
            // The first reading for a key only sets the baseline.
            val previous = localLifetimeMovementSamplesByKey.put(key, current) ?: return
            val elapsedSeconds = (nowMillis - previous.recordedAtMillis) / 1_000.0
            // Example: readings 0.5 s or 120 s apart add nothing, though the newer one still
            // becomes the baseline.
            if (elapsedSeconds !in 1.0..LIFETIME_MOVEMENT_MAX_SAMPLE_GAP_SECONDS) return
            val distanceMeters = lifetimeMovementDistanceMeters(
                previous.latitude,
                previous.longitude,
                latitude,
                longitude
            )
            if (!distanceMeters.isFinite()) return

            val speed = speedMetersPerSecond?.takeIf { it.isFinite() && it >= 0.0 }
            if (speed != null && speed > LIFETIME_MOVEMENT_MAX_SPEED_METERS_PER_SECOND) return

            // Movement below the noise floor or beyond a plausible distance is not counted.
            val noiseFloorMeters = max(2.0, min(previous.accuracyMeters, currentAccuracy) * 0.3)
            val maxPlausibleDistance = min(
                LIFETIME_MOVEMENT_MAX_SEGMENT_METERS,
                LIFETIME_MOVEMENT_MAX_SPEED_METERS_PER_SECOND * elapsedSeconds + min(30.0, (previous.accuracyMeters + currentAccuracy) * 0.25)
            )
            // Example: accuracies 20 m and 10 m, 10 s apart: noise floor max(2, 3) = 3 m;
            // plausible distance min(180, 120 + min(30, 7.5)) = 127.5 m. A 50 m step counts; 2.5 m
            // or 150 m do not.
            if (distanceMeters < noiseFloorMeters) return
            if (distanceMeters > maxPlausibleDistance) return

            localLifetimeDistanceMetersByKey[key] = (localLifetimeDistanceMetersByKey[key] ?: 0.0) + distanceMeters
        }
    }

    /**
     * Fills in the locally tracked distance only when there is some and the update carries no
     * distance of its own; the value is clamped to 1 000 000 m and written both as a lifetime
     * increment and as a game stat.
     */
    private fun mergeLocalLifetimeMovementIntoUpdate(update: PlayerLifetimeUpdate): PlayerLifetimeUpdate {
        val key = localLifetimeMovementKey(update.gameId, update.playerId)
        if (key.isBlank()) return update
        val localDistance = synchronized(localLifetimeMovementLock) {
            localLifetimeDistanceMetersByKey[key] ?: 0.0
        }.takeIf { it.isFinite() && it > 0.0 } ?: return update

        // Keep any distance the update already carries; only fill in locally tracked GPS distance.
        val existingDistance = listOfNotNull(
            update.increments["totalDistanceMeters"],
            update.gameStats["distanceMetersThisGame"],
            update.gameStats["gameDistanceMeters"],
            update.gameStats["distanceThisGameMeters"],
        ).any { it.isFinite() && it > 0.0 }
        if (existingDistance) return update

        val safeDistance = localDistance.coerceIn(0.0, LOCAL_LIFETIME_MOVEMENT_MAX_TOTAL_DELTA_METERS)
        AndroidFirestoreUsageLogger.info(
            "player_lifetime_distance_restored_from_local_gps",
            "gameId=${update.gameId} playerId=${update.playerId} " +
                "meters=${String.format("%.2f", safeDistance)} updateId=${update.updateId}"
        )
        return update.copy(
            increments = update.increments + ("totalDistanceMeters" to safeDistance),
            gameStats = update.gameStats + ("distanceMetersThisGame" to safeDistance),
        )
    }
    /**
     * Called after an update for this game and player is applied, so the distance is not counted
     * twice and the next reading starts a fresh baseline.
     */
    private fun clearLocalLifetimeMovementAfterAppliedUpdate(update: PlayerLifetimeUpdate) {
        val key = localLifetimeMovementKey(update.gameId, update.playerId)
        if (key.isBlank()) return
        synchronized(localLifetimeMovementLock) {
            localLifetimeMovementSamplesByKey.remove(key)
            localLifetimeDistanceMetersByKey.remove(key)
        }
    }
    /**
     * Lowercased "game|player"; a blank part gives "" and callers then skip their work.
     */
    private fun localLifetimeMovementKey(gameId: String, playerId: String): String {
        val cleanGameId = gameId.trim()
        val cleanPlayerId = playerId.trim()
        if (cleanGameId.isBlank() || cleanPlayerId.isBlank()) return ""
        return "${cleanGameId.lowercase()}|${cleanPlayerId.lowercase()}"
    }
    // Haversine distance between two coordinates.
    private fun lifetimeMovementDistanceMeters(
        fromLat: Double,
        fromLng: Double,
        toLat: Double,
        toLng: Double,
    ): Double {
        // Mean Earth radius in meters; 0.001 degree of latitude comes out at about 111 m. The
        // clamp below keeps the square root defined when rounding pushes a just above 1.
        val earthRadius = 6_371_000.0
        val latDelta = Math.toRadians(toLat - fromLat)
        val lngDelta = Math.toRadians(toLng - fromLng)
        val a = sin(latDelta / 2.0) * sin(latDelta / 2.0) +
            cos(Math.toRadians(fromLat)) * cos(Math.toRadians(toLat)) *
            sin(lngDelta / 2.0) * sin(lngDelta / 2.0)
        val c = 2.0 * atan2(sqrt(a), sqrt((1.0 - a).coerceAtLeast(0.0)))
        return earthRadius * c
    }
    /**
     * Returns true when the location went out, false with mirroring off, no resolvable identity or
     * a failed send. On a local Android host the ping goes to the local radar bridge and a
     * snapshot drain follows.
     */
    private suspend fun sendSignalRLocationNow(
        settings: GameSyncSettings,
        serverId: String,
        playerId: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?,
        speedMetersPerSecond: Double? = null,
    ): Boolean {
        if (!settings.isSignalRMirrorLocationEnabled) return false
        val requestedGameId = _activeGameState.value.invite?.gameId ?: ""
        val identity = resolveActiveRelayIdentity(serverId, requestedGameId, playerId) ?: return false
        logRelayIdentityCorrectionIfNeeded("signalr_gps_identity_resolved", serverId, requestedGameId, playerId, identity)
        // This device hosts the game: hand the location to the local radar bridge instead of the network.
        if (isLocalAndroidHostRelayIdentity(identity)) {
            AndroidHostLocalRadarBridge.publishLocalLocation(
                SignalRLocationPingMessage(
                    identity.serverId,
                    identity.gameId,
                    identity.playerId,
                    latitude,
                    longitude,
                    accuracyMeters,
                    speedMetersPerSecond?.takeIf { it.isFinite() && it >= 0.0 },
                    clientUnixMillis = System.currentTimeMillis(),
                )
            )
            AndroidFirestoreUsageLogger.info(
                "signalr_gps_local_android_host_bridge",
                "serverId=${identity.serverId} gameId=${identity.gameId} playerId=${identity.playerId}"
            )
            scheduleSignalRLiveSnapshotDrain(identity.serverId, "local_android_host_location")
            return true
        }
        return try {
            repo.sendSignalRLocationMirrorPing(
                settings,
                identity.serverId,
                identity.gameId,
                identity.playerId,
                latitude,
                longitude,
                accuracyMeters,
                speedMetersPerSecond,
            )
        } catch (e: Exception) {
            false
        }
    }
    /**
     * Extra SignalR copy of a location written through Firestore, skipped when SignalR is the GPS
     * primary; its result is ignored.
     */
    private fun mirrorLocationIfEnabled(
        serverId: String,
        playerId: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?,
        speedMetersPerSecond: Double? = null,
    ) {
        val settings = _syncSettings.value
        if (settings.shouldUseSignalRForGpsPrimary) return
        viewModelScope.launch {
            sendSignalRLocationNow(settings, serverId, playerId, latitude, longitude, accuracyMeters, speedMetersPerSecond)
        }
    }
    /**
     * Skipped on a local Android host. Otherwise after each delay it stops if the snapshot already
     * reflects the command, or re-sends the host control wake-up; commands without a known
     * snapshot effect get every retry.
     */
    internal fun startHostControlActionWakeupRetry(
        serverId: String,
        gameId: String,
        actionPlayerId: String,
        requesterUserId: String,
        actionId: String,
        command: String,
    ) {
        if (serverId.isBlank() || gameId.isBlank() || actionPlayerId.isBlank() || actionId.isBlank()) return
        val cleanCommand = command.trim().lowercase()
        val identity = resolveActiveRelayIdentity(serverId, gameId, actionPlayerId)
        if (identity != null && isLocalAndroidHostRelayIdentity(identity)) return
        // Re-send the wakeup after each delay until the snapshot shows the command took effect.
        viewModelScope.launch {
            for ((attempt, delayMillis) in HOST_CONTROL_WAKEUP_RETRY_DELAYS_MILLIS.withIndex()) {
                delay(delayMillis)
                if (hostControlCommandAppearsApplied(cleanCommand, _gameSnapshot.value)) return@launch
                AndroidFirestoreUsageLogger.info(
                    "host_control_action_wakeup_retry",
                    "serverId=$serverId gameId=$gameId actionPlayerId=$actionPlayerId actionId=$actionId " +
                        "command=$cleanCommand attempt=${attempt + 1}"
                )
                sendSignalRHostControlWakeupIfEnabled(serverId, gameId, actionPlayerId, requesterUserId, actionId)
            }
        }
    }

    // Functions that schedule retried wake-up signals for tag actions and zombie supply item actions.
    internal fun startTagActionWakeupRetry(
        serverId: String,
        gameId: String,
        sourcePlayerId: String,
        targetPlayerId: String,
        actionId: String,
        tagMethod: String
    ) {
        // Delays are waited in turn, so retries go out about 0.7, 2.5, 6 and 12 s after launch.
        // The loop stops once a result for the action arrived, the game is no longer active, or
        // either player is missing from the snapshot.
        if (serverId.isBlank() || gameId.isBlank() || sourcePlayerId.isBlank() || targetPlayerId.isBlank() || actionId.isBlank()) return
        viewModelScope.launch {
            val delays = listOf(700L, 1_800L, 3_500L, 6_000L)
            for ((index, delayMs) in delays.withIndex()) {
                delay(delayMs)
                if (actionId in completedTagActionIds) return@launch
                val latestSnapshot = _gameSnapshot.value
                if (!latestSnapshot.isActive) return@launch
                if (latestSnapshot.players.none { it.playerId.equals(sourcePlayerId, ignoreCase = true) }) return@launch
                if (latestSnapshot.players.none { it.playerId.equals(targetPlayerId, ignoreCase = true) }) return@launch
                AndroidFirestoreUsageLogger.info(
                    "tag_action_wakeup_retry",
                    "serverId=$serverId gameId=$gameId sourcePlayerId=$sourcePlayerId targetPlayerId=$targetPlayerId actionId=$actionId tagMethod=$tagMethod attempt=${index + 1}"
                )
                sendSignalRActionWakeupIfEnabled(serverId, gameId, sourcePlayerId, actionId, "tag_player")
            }
        }
    }

    /**
     * Re-sends the SignalR action wake-up a bounded number of times while the game is
     * active and the player still carries the same item.
     */
    internal fun startZombieSupplyItemWakeupRetry(
        serverId: String,
        gameId: String,
        playerId: String,
        originalItemType: String,
        actionId: String,
        actionType: String = "use_zombie_supply_item",
        logReason: String = "zombie_supply_item_wakeup_retry"
    ) {
        // Same 0.7, 2.5, 6 and 12 s schedule; the loop stops once the game ends, the player
        // leaves, or the carried item no longer matches the one used.
        if (serverId.isBlank() || gameId.isBlank() || playerId.isBlank() || originalItemType.isBlank() || actionId.isBlank()) {
            return
        }
        viewModelScope.launch {
            val delays = listOf(700L, 1_800L, 3_500L, 6_000L)
            for ((index, delayMs) in delays.withIndex()) {
                delay(delayMs)
                val latestSnapshot = _gameSnapshot.value
                if (!latestSnapshot.isActive) return@launch
                if (latestSnapshot.players.none { it.playerId.equals(playerId, ignoreCase = true) }) return@launch

                val latestItem = latestSnapshot.zombieExtractionPlayerStates.entries
                    .firstOrNull { (candidateId, _) -> candidateId.equals(playerId, ignoreCase = true) }
                    ?.value
                    ?.carriedItem
                    .orEmpty()
                if (!latestItem.equals(originalItemType, ignoreCase = true)) return@launch

                AndroidFirestoreUsageLogger.info(
                    logReason,
                    "serverId=$serverId gameId=$gameId playerId=$playerId actionId=$actionId item=$originalItemType attempt=${index + 1}"
                )
                sendSignalRActionWakeupIfEnabled(serverId, gameId, playerId, actionId, actionType)
            }
        }
    }

    /**
     * Same schedule; it stops when the game ends, the player leaves or the objective is no longer
     * active.
     */
    internal fun startObjectiveActionWakeupRetry(serverId: String, gameId: String, playerId: String, objectiveId: String, actionId: String, actionType: String) {
        if (serverId.isBlank() || gameId.isBlank() || playerId.isBlank() || objectiveId.isBlank() || actionId.isBlank() || actionType.isBlank()) return
        viewModelScope.launch {
            val delays = listOf(700L, 1_800L, 3_500L, 6_000L)
            delays.forEachIndexed { index, delayMs ->
                delay(delayMs)
                val currentState = _gameSnapshot.value
                if (!currentState.isActive) return@launch
                if (currentState.players.none { it.playerId.equals(playerId, ignoreCase = true) }) return@launch
                if (currentState.objectives.none { it.objectiveId.equals(objectiveId, ignoreCase = true) && it.active }) return@launch
                AndroidFirestoreUsageLogger.info(
                    "objective_action_wakeup_retry",
                    "serverId=$serverId gameId=$gameId playerId=$playerId objectiveId=$objectiveId actionId=$actionId actionType=$actionType attempt=${index + 1}"
                )
                sendSignalRActionWakeupIfEnabled(serverId, gameId, playerId, actionId, actionType)
            }
        }
    }

    /**
     * Example: after "pause" the retries stop once the snapshot is paused; after "start" either
     * active or paused counts.
     */
    private fun hostControlCommandAppearsApplied(
        command: String,
        snapshot: GameSnapshot
    ): Boolean = when (command) {
        "start", "start_game" -> snapshot.isActive || snapshot.isPaused
        "pause", "pause_game" -> snapshot.isPaused
        "resume", "unpause", "unpause_game", "resume_game" -> snapshot.isActive
        "stop", "stop_game", "end_game", "return_to_lobby", "rematch", "ready", "finish" -> snapshot.isReady
        else -> false
    }

    /**
     * Matches the mode name after turning spaces and dashes into underscores, or any zombie
     * extraction data in the snapshot, so a snapshot with zombies counts whatever its mode name.
     */
    private fun isZombieExtractionSnapshot(snapshot: GameSnapshot): Boolean {
        val normalizedMode = snapshot.gameMode.trim().lowercase().replace(" ", "_").replace("-", "_")
        return normalizedMode == "zombie_extraction" ||
            normalizedMode == "zombieextraction" ||
            snapshot.zombieExtractionRoundId.isNotBlank() ||
            snapshot.zombieExtractionLiveState != null ||
            snapshot.zombieExtractionPlayerStates.isNotEmpty() ||
            snapshot.zombies.isNotEmpty() ||
            snapshot.objectives.any { it.isZombieExtractionObjective }
    }

    /**
     * Example: 2 extracted survivors give "Extraction successful. 2 survivor(s) escaped."; with
     * states present, nobody extracted and nobody living, the horde text. The live state's living
     * count is preferred over counting alive or extracted states.
     */
    private fun zombieExtractionFinishMessage(snapshot: GameSnapshot): String {
        val playerStates = snapshot.zombieExtractionPlayerStates.values
        val extractedCount = playerStates.count { it.playerState.equals("extracted", ignoreCase = true) }
        val livingCount = snapshot.zombieExtractionLiveState?.livingSurvivorCount
            ?: playerStates.count {
                it.playerState.equals("alive", ignoreCase = true) ||
                    it.playerState.equals("extracted", ignoreCase = true)
            }
        return when {
            extractedCount > 0 -> "Extraction successful. $extractedCount survivor(s) escaped. Check the receipts."
            playerStates.isNotEmpty() && livingCount <= 0 -> "Round over. The horde ate everyone. Check the receipts."
            snapshot.status.equals("Finished", ignoreCase = true) ||
                snapshot.status.equals("Ended", ignoreCase = true) ||
                snapshot.status.equals("Complete", ignoreCase = true) -> "Round over. Extraction failed. Check the receipts."
            else -> "Round over. The horde ate everyone. Check the receipts."
        }
    }

    /**
     * Reports an objective that the player cannot reach.
     */
    fun reportInaccessibleObjective(
        serverId: String,
        playerId: String,
        objectiveId: String,
        objectiveType: String,
        objectiveLabel: String,
        reason: String = "inaccessible",
        latitude: Double? = null,
        longitude: Double? = null,
        accuracyMeters: Double? = null,
        targetLatitude: Double? = null,
        targetLongitude: Double? = null,
        heldSeconds: Int = 3
    ) {
        // The report is sent by reportInaccessibleObjectiveCoroutine with every argument in order.
        viewModelScope.launch {
            reportInaccessibleObjectiveCoroutine(
                serverId, playerId, objectiveId, objectiveType, objectiveLabel, reason,
                latitude, longitude, accuracyMeters, targetLatitude, targetLongitude, heldSeconds
            )
        }
    }

    /**
     * Sends a host control wake-up through SignalR when wake-ups are on and all ids are set. The
     * relay identity comes from the active state or the given ids; a local Android host drains its
     * own snapshot instead of sending.
     */
    internal suspend fun sendSignalRHostControlWakeupIfEnabled(
        serverId: String,
        gameId: String,
        playerId: String,
        requesterUserId: String,
        actionId: String
    ) {
        val syncSettings = _syncSettings.value
        if (!syncSettings.shouldUseSignalRActionWakeups ||
            serverId.isBlank() ||
            gameId.isBlank() ||
            playerId.isBlank() ||
            requesterUserId.isBlank() ||
            actionId.isBlank()
        ) {
            AndroidFirestoreUsageLogger.info(
                "host_control_wakeup_skipped",
                "serverId=$serverId gameId=$gameId playerId=$playerId requesterUserId=$requesterUserId actionId=$actionId actionType=host_control enabled=${syncSettings.shouldUseSignalRActionWakeups}"
            )
            return
        }

        // With no active identity the given ids, trimmed, are used as they are.
        val relayIdentity = resolveActiveRelayIdentity(
            fallbackServerId = serverId,
            fallbackGameId = gameId,
            fallbackPlayerId = playerId
        ) ?: ActiveRelayIdentity(
            serverId = serverId.trim(),
            gameId = gameId.trim(),
            playerId = playerId.trim(),
            source = "fallback"
        )
        logRelayIdentityCorrectionIfNeeded(
            reason = "host_control_wakeup_identity_resolved",
            requestedServerId = serverId,
            requestedGameId = gameId,
            requestedPlayerId = playerId,
            resolved = relayIdentity
        )

        // A local Android host does not relay its own control wakeups through
        // PlayerClient; it drains the live snapshot instead.
        if (isLocalAndroidHostRelayIdentity(relayIdentity)) {
            AndroidFirestoreUsageLogger.info(
                "host_control_wakeup_local_android_host_skip_playerclient",
                "serverId=${relayIdentity.serverId} gameId=${relayIdentity.gameId} actionId=$actionId actionType=host_control playerId=${relayIdentity.playerId} requesterUserId=${requesterUserId.trim()} identitySource=${relayIdentity.source}"
            )
            scheduleSignalRLiveSnapshotDrain(
                serverId = relayIdentity.serverId,
                reason = "local_android_host_control_wakeup_skip"
            )
            return
        }

        val sent = repo.sendSignalRActionSubmittedWakeup(
            syncSettings = syncSettings,
            serverId = relayIdentity.serverId,
            gameId = relayIdentity.gameId,
            playerId = relayIdentity.playerId,
            actionId = actionId,
            actionType = "host_control"
        )
        AndroidFirestoreUsageLogger.info(
            if (sent) "host_control_wakeup_remote_playerclient_sent" else "host_control_wakeup_remote_playerclient_failed",
            "serverId=${relayIdentity.serverId} gameId=${relayIdentity.gameId} actionId=$actionId actionType=host_control playerId=${relayIdentity.playerId} requesterUserId=${requesterUserId.trim()} requestedServerId=$serverId requestedGameId=$gameId requestedPlayerId=$playerId identitySource=${relayIdentity.source}"
        )
        if (sent) {
            AndroidFirestoreUsageLogger.info(
                "host_control_wakeup_host_authority_sent",
                "serverId=${relayIdentity.serverId} gameId=${relayIdentity.gameId} actionId=$actionId actionType=host_control playerId=${relayIdentity.playerId} requesterUserId=${requesterUserId.trim()} identitySource=${relayIdentity.source} relayMethod=SubmitActionNotice"
            )
        }
    }

    // Sends a SignalR wakeup for a submitted action. Join actions use the invite identity as
    // given; other actions use the active relay identity and are skipped for a local Android host.
    internal suspend fun sendSignalRActionWakeupIfEnabled(
        serverId: String,
        gameId: String,
        playerId: String,
        actionId: String,
        actionType: String
    ) {
        val settings = _syncSettings.value
        if (
            !settings.shouldUseSignalRActionWakeups ||
            serverId.isBlank() ||
            gameId.isBlank() ||
            playerId.isBlank() ||
            actionId.isBlank() ||
            actionType.isBlank()
        ) {
            AndroidFirestoreUsageLogger.info(
                "signalr_action_wakeup_skipped",
                "serverId=$serverId gameId=$gameId playerId=$playerId actionType=$actionType actionId=$actionId enabled=${settings.shouldUseSignalRActionWakeups}"
            )
            return
        }
        // Join wake-ups use the invite ids as given and skip both the correction log and the local
        // host check.
        val identity = if (actionType.equals("joinGame", ignoreCase = true)) {
            ActiveRelayIdentity(
                serverId = serverId.trim(),
                gameId = gameId.trim(),
                playerId = playerId.trim(),
                source = "join_invite"
            )
        } else {
            resolveActiveRelayIdentity(serverId, gameId, playerId)
                ?: ActiveRelayIdentity(
                    serverId = serverId.trim(),
                    gameId = gameId.trim(),
                    playerId = playerId.trim(),
                    source = "fallback"
                )
        }
        if (!actionType.equals("joinGame", ignoreCase = true)) {
            logRelayIdentityCorrectionIfNeeded(
                reason = "signalr_action_identity_resolved",
                requestedServerId = serverId,
                requestedGameId = gameId,
                requestedPlayerId = playerId,
                resolved = identity
            )
            if (isLocalAndroidHostRelayIdentity(identity)) {
                AndroidFirestoreUsageLogger.info(
                    "signalr_action_local_android_host_skip_playerclient",
                    "serverId=${identity.serverId} gameId=${identity.gameId} playerId=${identity.playerId} actionType=$actionType actionId=$actionId identitySource=${identity.source}"
                )
                return
            }
        }
        val sent = repo.sendSignalRActionSubmittedWakeup(
            settings,
            identity.serverId,
            identity.gameId,
            identity.playerId,
            actionId,
            actionType
        )
        AndroidFirestoreUsageLogger.info(
            if (sent) "signalr_action_wakeup_sent" else "signalr_action_wakeup_failed",
            "serverId=${identity.serverId} gameId=${identity.gameId} playerId=${identity.playerId} requestedServerId=$serverId requestedGameId=$gameId requestedPlayerId=$playerId actionType=$actionType actionId=$actionId identitySource=${identity.source}"
        )
    }

    /**
     * Sends the cancel request and its wake-up; blank ids do nothing.
     */
    private suspend fun cancelGhostTrapChargeRoutine(
        serverId: String,
        playerId: String,
        objectiveId: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?,
        holdDurationSeconds: Int,
        targetLatitude: Double?,
        targetLongitude: Double?
    ) {
        try {
            if (serverId.isBlank() || playerId.isBlank() || objectiveId.isBlank()) return
            val signalRActionId = repo.requestGhostTrapCancelled(
                serverId = serverId,
                playerId = playerId,
                objectiveId = objectiveId,
                latitude = latitude,
                longitude = longitude,
                accuracyMeters = accuracyMeters,
                holdDurationSeconds = holdDurationSeconds,
                targetPlayerLatitude = targetLatitude,
                targetPlayerLongitude = targetLongitude
            )
            val gameIdForWakeup = _activeGameState.value.invite?.gameId.orEmpty()
            sendSignalRActionWakeupIfEnabled(serverId, gameIdForWakeup, playerId, signalRActionId, "cancel_trap_ghost")
        } catch (exception: Exception) {
            // Failures are ignored silently.
        }
    }

    /**
     * Sends the capture, one wake-up and the objective retry schedule; status text, success
     * included, goes into errorMessage.
     */
    private suspend fun captureFlagObjectiveRoutine(
        serverId: String,
        playerId: String,
        objectiveId: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?,
        holdDurationSeconds: Int
    ) {
        try {
            if (serverId.isBlank() || playerId.isBlank() || objectiveId.isBlank()) {
                _activeGameState.value = _activeGameState.value.copy(errorMessage = "Missing flag action details.")
                return
            }

            val signalRActionId = repo.requestCaptureFlag(
                serverId = serverId,
                playerId = playerId,
                objectiveId = objectiveId,
                latitude = latitude,
                longitude = longitude,
                accuracyMeters = accuracyMeters,
                holdDurationSeconds = holdDurationSeconds
            )
            val gameIdForWakeup = _activeGameState.value.invite?.gameId.orEmpty()

            sendSignalRActionWakeupIfEnabled(serverId, gameIdForWakeup, playerId, signalRActionId, "capture_flag")
            startObjectiveActionWakeupRetry(serverId, gameIdForWakeup, playerId, objectiveId, signalRActionId, "capture_flag")

            _activeGameState.value = _activeGameState.value.copy(
                errorMessage = "Flag action sent."
            )
        } catch (exception: Exception) {
            _activeGameState.value = _activeGameState.value.copy(
                errorMessage = userVisibleFirestoreError(exception, "Could not send flag action.")
            )
        }
    }

    /**
     * Fetches one pointed-to update and applies it. The id is remembered as seen when the update
     * was found or is already applied, keeping at most 64 ids; a missing update is not remembered,
     * so a later pointer can try again. The fetch claim is released in every case.
     */
    private suspend fun checkPlayerUpdatePointer(serverId: String, playerId: String, updateId: String) {
        var shouldRememberUpdateId = false
        try {
            AndroidFirestoreUsageLogger.info("player_lifetime_update_pointer_detected", "serverId=$serverId playerId=$playerId updateId=$updateId")
            val update = repo.fetchPendingPlayerLifetimeUpdateById(serverId, playerId, updateId)
            if (update == null) {
                // The update was already claimed or is missing.
                AndroidFirestoreUsageLogger.info("player_lifetime_update_pointer_already_claimed_or_missing", "serverId=$serverId playerId=$playerId updateId=$updateId")
                return
            }
            shouldRememberUpdateId = true
            applyPlayerLifetimeUpdateAndNotify(serverId, playerId, update)
        } catch (exception: Exception) {
            _activeGameState.value = _activeGameState.value.copy(
                errorMessage = userVisibleFirestoreError(exception, "Could not apply player update.")
            )
        } finally {
            if (shouldRememberUpdateId || updateId in appliedPlayerUpdateIds) {
                seenPlayerUpdatePointerIds.add(updateId)
                trimSeenPlayerUpdatePointers()
            }
            pendingPlayerUpdatePointerFetchIds.remove(updateId)
        }
    }

    /**
     * Sends the leave request and three wake-ups 250 ms apart. Afterwards the in-flight key is
     * cleared if it still belongs to this leave, the session is torn down and onDone runs, even
     * when the request failed.
     */
    private suspend fun runLeaveServer(
        serverId: String,
        playerId: String,
        cleanLeaveOrigin: String,
        leaveKey: String,
        onDone: () -> Unit
    ) {
        try {
            if (serverId.isNotBlank() && playerId.isNotBlank()) {
                val responseData = repo.requestLeaveGame(serverId, playerId, cleanLeaveOrigin)
                val gameId = _activeGameState.value.invite?.gameId.orEmpty()
                sendSignalRActionWakeupIfEnabled(serverId, gameId, playerId, responseData, "leave_game")
                // Send the wakeup twice more, 250 ms apart.
                repeat(2) {
                    delay(250L)
                    sendSignalRActionWakeupIfEnabled(serverId, gameId, playerId, responseData, "leave_game")
                }
            }
        } catch (error: Exception) {
            _activeGameState.value = _activeGameState.value.copy(
                message = error.message ?: "Could not leave server cleanly."
            )
        } finally {
            // Compared before clearing, so a newer leave for another key keeps its guard.
            if (pendingLeaveGameKey == leaveKey) pendingLeaveGameKey = null
            leaveActiveGame()
            onDone()
        }
    }

    /**
     * Blank ids are reported as no ghost close enough; otherwise the lure request, a wake-up and
     * the objective retries are sent.
     */
    private suspend fun runLureGhost(
        serverId: String,
        playerId: String,
        objectiveId: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?,
        targetLatitude: Double?,
        targetLongitude: Double?
    ) {
        try {
            if (serverId.isBlank() || playerId.isBlank() || objectiveId.isBlank()) {
                _activeGameState.value = _activeGameState.value.copy(message = "No ghost close enough to lure.")
                return
            }

            val responseData = repo.requestLureGhost(
                serverId,
                playerId,
                objectiveId,
                latitude,
                longitude,
                accuracyMeters,
                targetLatitude,
                targetLongitude
            )
            val gameId = _activeGameState.value.invite?.gameId.orEmpty()
            sendSignalRActionWakeupIfEnabled(serverId, gameId, playerId, responseData, "lure_ghost")
            startObjectiveActionWakeupRetry(
                serverId,
                gameId,
                playerId,
                objectiveId,
                responseData,
                "lure_ghost"
            )
            _activeGameState.value = _activeGameState.value.copy(message = "Lure cast.")
        } catch (error: Exception) {
            _activeGameState.value = _activeGameState.value.copy(
                message = userVisibleFirestoreError(error, "Could not use the lure.")
            )
        }
    }

    /**
     * Sends the ready request and a single wake-up, with no retries.
     */
    private suspend fun runMarkCtfWarmupReady(
        serverId: String,
        playerId: String
    ) {
        try {
            if (serverId.isBlank() || playerId.isBlank()) {
                _activeGameState.value = _activeGameState.value.copy(message = "Missing CTF ready details.")
                return
            }
            val responseData = repo.requestCtfWarmupReady(serverId, playerId)
            val gameId = _activeGameState.value.invite?.gameId.orEmpty()
            sendSignalRActionWakeupIfEnabled(serverId, gameId, playerId, responseData, "ctf_warmup_ready")
            _activeGameState.value = _activeGameState.value.copy(message = "Ready for CTF.")
        } catch (error: Exception) {
            _activeGameState.value = _activeGameState.value.copy(
                message = userVisibleFirestoreError(error, "Could not mark ready for CTF.")
            )
        }
    }
}

/**
 * Kinds passed by the snapshot diff; they match cleanLobbyPresenceKind's outputs, so event and
 * snapshot notices share dedupe keys.
 */
private const val LobbyPresenceKindJoined = "joined"
private const val LobbyPresenceKindLeft = "left"
