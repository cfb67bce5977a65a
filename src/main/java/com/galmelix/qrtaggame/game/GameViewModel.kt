package com.galmelix.qrtaggame.game

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Notices from the repository's SignalR action-result stream are collected for the lifetime of
 * viewModelScope, starting at construction.
 */
class GameViewModel(
    private val repo: GameRepository = GameRepository()
) : ViewModel() {

    companion object {
        private const val ACHIEVEMENT_TOAST_MILLIS = 3000L
        private const val ACTION_RESULT_FIRESTORE_FALLBACK_DELAY_MILLIS = 60000L
        private const val GHOST_JUMPSCARE_ANIMATION_MILLIS = 1900L
        private const val INITIAL_EVENT_LOG_BACKFILL_MILLIS = 0L
        private const val JOIN_RESPONSE_SIGNALR_ONLY_TIMEOUT_SECONDS = 30L
        private const val JOIN_RESPONSE_TIMEOUT_SECONDS = 90L
        private const val LIFETIME_MOVEMENT_MAX_ACCURACY_METERS = 65.0
        private const val LIFETIME_MOVEMENT_MAX_SAMPLE_GAP_SECONDS = 90.0
        private const val LIFETIME_MOVEMENT_MAX_SEGMENT_METERS = 180.0
        private const val LIFETIME_MOVEMENT_MAX_SPEED_METERS_PER_SECOND = 12.0
        private const val LOCAL_LISTENER_DRAIN_MILLIS = 1000L
        private const val MODAL_MESSAGE_MILLIS = 3000L
        private const val PREJOIN_SETTINGS_PRELOAD_TIMEOUT_MILLIS = 750L
        private const val SIGNALR_GPS_PRIMARY_MIN_INTERVAL_MILLIS = 5000L
        private const val SIGNALR_LIVE_SNAPSHOT_DRAIN_MILLIS = 250L
        private const val SYSTEM_TOAST_MILLIS = 2000L
    }

    private var currentJoinAccepted: Boolean = false
    private var eventLogInitialDrainCompleteForServerId: String? = null
    private var eventLogPollingJob: Job? = null
    private var eventLogPollingServerId: String? = null
    private var gameSnapshotPollingJob: Job? = null
    private var joinAttemptStartedAtMillis: Long = 0L
    private var joinTimeoutJob: Job? = null
    private var joinedServerAtMillis: Long = 0L
    private var lastSeenJoinPlayer: GamePlayer? = null
    private var lastSignalRGpsPrimaryAttemptAtMillis: Long = 0L
    private var lastSignalRLiveSnapshotDrainAtMillis: Long = 0L
    private var lobbyPresenceBaselineReady: Boolean = false
    private var pendingLeaveGameKey: String? = null
    private var playerUpdatesPollingJob: Job? = null
    private var playerUpdatesPollingKey: String? = null
    private var playerWatchJob: Job? = null
    private var profileShowcaseLoadedForUserId: String? = null
    private var resultWatchJob: Job? = null
    private var signalRGpsPrimaryInFlight: Boolean = false
    private var signalRLiveSnapshotDrainJob: Job? = null
    private var signalRResultWatchJob: Job? = null
    private var syncSettingsLoadJob: Job? = null
    private var syncSettingsLoadedForGameId: String? = null
    private var syncSettingsLoadedForServerId: String? = null
    private var syncSettingsLoadingForServerId: String? = null
    private var userProfileDisplayNameLoadedForUserId: String? = null

    private val lastInaccessibleObjectiveReportAtByGamePlayerKey = mutableMapOf<String, Long>()

    init {
        viewModelScope.launch {
            repo.observeSignalRActionResultNotices().collect { notice ->
                handleSignalRActionResultNotice(notice)
            }
        }
    }

    private data class LocalLifetimeMovementSample(
        val latitude: Double,
        val longitude: Double,
        val timestampMillis: Long
    )

    private val _syncSettings = MutableStateFlow(GameSyncSettings())
    val syncSettings: StateFlow<GameSyncSettings> = _syncSettings

    private val _joinState = MutableStateFlow(JoinGameUiState())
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

    private val notificationQueue = mutableListOf<GameNotification>()
    private val _currentNotification = MutableStateFlow<GameNotification?>(null)
    val currentNotification: StateFlow<GameNotification?> = _currentNotification

    private var lastSeenEventMillis: Long = 0L

    private var latestEventWatchJob: Job? = null

    private val _activeGameState = MutableStateFlow(ActiveGameUiState())

    val activeGameState: StateFlow<ActiveGameUiState> = _activeGameState

    private val localLifetimeMovementLock = Any()
    private val localLifetimeMovementSamplesByKey = mutableMapOf<String, LocalLifetimeMovementSample>()
    private val localLifetimeDistanceMetersByKey = mutableMapOf<String, Double>()

    private val _locationUploadState = MutableStateFlow(LocationUploadState())
    val locationUploadState: StateFlow<LocationUploadState> = _locationUploadState

    private val _proximityTaggingState = MutableStateFlow(ProximityTaggingUiState())
    val proximityTaggingState: StateFlow<ProximityTaggingUiState> = _proximityTaggingState

    private var currentJoinRequestId: String = ""
    private val knownLobbyPresencePlayerIds = mutableSetOf<String>()
    private val lastLobbyPresenceNotificationKindByPlayerKey = mutableMapOf<String, String>()

    private val _eventFeed = MutableStateFlow<List<GameEventItem>>(emptyList())
    val eventFeed: StateFlow<List<GameEventItem>> = _eventFeed

    private val seenEventIds = mutableSetOf<String>()
    private val shownEventNotificationIds = mutableSetOf<String>()
    private val shownSnapshotNotificationIds = mutableSetOf<String>()
    private val shownAchievementNotificationIds = mutableSetOf<String>()
    private val recentNotificationShownAtByFingerprint = mutableMapOf<String, Long>()

    private val completedTagActionIds = mutableSetOf<String>()

    private val _gameSnapshot = MutableStateFlow(GameSnapshot())
    val gameSnapshot: StateFlow<GameSnapshot> = _gameSnapshot

    private val appliedPlayerUpdateIds = mutableSetOf<String>()
    private val applyingPlayerUpdateIds = mutableSetOf<String>()
    private val pendingPlayerUpdatePointerFetchIds = mutableSetOf<String>()
    private val seenPlayerUpdatePointerIds = mutableSetOf<String>()


    fun updateProximityTaggingState(state: ProximityTaggingUiState) {
        _proximityTaggingState.value = state
    }

    fun clearProximityTaggingState() {
        _proximityTaggingState.value = ProximityTaggingUiState()
    }


    private fun isDeathModalNotification(notification: GameNotification): Boolean =
        notification.displayMode == GameNotificationDisplayMode.Modal &&
            notification.title.contains("Oops, You're Dead", ignoreCase = true)

    /**
     * Death modals and GameEnded are held back for 60 s, and everything else for 5 s.
     */
    private fun notificationDuplicateWindowMillis(notification: GameNotification): Long = when {
        isDeathModalNotification(notification) -> 60_000L
        notification.type == GameNotificationType.GameEnded -> 60_000L
        else -> 5_000L
    }

    /**
     * This is true only for modal Tagged or Died notifications whose title contains "Oops",
     * ignoring case.
     */
    private fun shouldDismissGameplayQrBeforeNotification(notification: GameNotification): Boolean =
        notification.displayMode == GameNotificationDisplayMode.Modal &&
            (
                notification.type == GameNotificationType.Tagged ||
                notification.type == GameNotificationType.Died
            ) &&
            notification.title.contains("Oops", ignoreCase = true)

    /**
     * The key is type, trimmed lowercase title and message, joined with "|". Death modals replace
     * the message with "death_modal", so a modal of type Died titled "Oops, You're Dead!" maps to
     * "Died|oops, you're dead!|death_modal" whatever its message says.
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
     * Returns true when the same fingerprint was recorded within its window. Otherwise it stamps
     * the fingerprint with now and returns false, so every call that passes counts as a showing.
     * AchievementEarned always passes and is never stamped.
     */
    private fun wasSimilarNotificationShownRecently(notification: GameNotification): Boolean {
        if (notification.type == GameNotificationType.AchievementEarned) return false

        val fingerprint = notificationFingerprint(notification)
        if (fingerprint.isBlank()) return false

        val now = System.currentTimeMillis()
        val windowMs = notificationDuplicateWindowMillis(notification)
        val lastShownAt = recentNotificationShownAtByFingerprint[fingerprint]

        // Pruning runs after lastShownAt has been read, so it cannot change this call's result.
        // Entries are dropped after 60 s, the longest window, so a pruned entry could never
        // suppress anything.
        recentNotificationShownAtByFingerprint.entries.removeAll { (_, shownAt) ->
            now - shownAt > 60_000L
        }

        if (lastShownAt != null && now - lastShownAt < windowMs) {
            return true
        }

        // For example, a Tagged toast stamped at t=10_000 suppresses the same fingerprint until
        // t=15_000. A death modal stamped at that time suppresses until t=70_000.
        recentNotificationShownAtByFingerprint[fingerprint] = now
        return false
    }

    /**
     * These are ids whose enqueue is waiting on the scanner-dismiss delay. While an id is here,
     * showNotification ignores repeats of it.
     */
    private val deferredTagDeathNotificationIds = mutableSetOf<String>()

    fun showNotification(notification: GameNotification) {
        val finalNotification = when {
            // Display mode overrides any caller duration: achievement toasts get 3000 ms and are
            // made non-persistent, other toasts get 2000 ms, and modals get 3000 ms. Other modes
            // keep their own values.
            notification.type == GameNotificationType.AchievementEarned &&
                    notification.displayMode == GameNotificationDisplayMode.Toast ->
                notification.copy(autoDismissMillis = 3000L, persistent = false)

            notification.displayMode == GameNotificationDisplayMode.Toast ->
                notification.copy(autoDismissMillis = 2000L)

            notification.displayMode == GameNotificationDisplayMode.Modal ->
                notification.copy(autoDismissMillis = 3000L)

            else ->
                notification
        }.let {
            // A blank id becomes "<type name>_<current millis>", so the id checks below always
            // compare non-blank ids.
            it.copy(
                id = it.id.ifBlank { "${it.type.name}_${System.currentTimeMillis()}" }
            )
        }

        // The fingerprint is stamped here before the id checks, so a notification rejected below
        // as already current or queued still refreshes its window.
        if (wasSimilarNotificationShownRecently(finalNotification)) return

        val current = _currentNotification.value
        if (current?.id == finalNotification.id) return
        if (notificationQueue.any { it.id == finalNotification.id }) return
        if (deferredTagDeathNotificationIds.contains(finalNotification.id)) return

        if (shouldDismissGameplayQrBeforeNotification(finalNotification)) {
            deferredTagDeathNotificationIds.add(finalNotification.id)

            // Dismiss the fullscreen scanner before showing the modal.
            GameplayQrAutoDismissBus.requestDismissBeforeTagNotification()

            // The 180 ms delay gives the scanner time to close before the modal is queued. The id
            // is released before the re-check, so an equal notification arriving after that point
            // goes through the normal path.
            viewModelScope.launch {
                // Wait briefly after the dismiss request, then enqueue unless already shown or queued.
                delay(180L)
                deferredTagDeathNotificationIds.remove(finalNotification.id)

                val now = _currentNotification.value
                // The notification is skipped if it became current or was queued during the delay,
                // so it is enqueued at most once.
                if (now?.id == finalNotification.id) return@launch
                if (notificationQueue.any { it.id == finalNotification.id }) return@launch

                enqueueReadyNotificationNow(finalNotification)
            }
            return
        }

        enqueueReadyNotificationNow(finalNotification)
    }

}
