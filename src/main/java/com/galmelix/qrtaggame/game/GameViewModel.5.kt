package com.galmelix.qrtaggame.game

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import com.galmelix.qrtaggame.scan.GameInvite
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class GameViewModel : ViewModel() {
    private val repo = GameRepository()
    private val _joinState = MutableStateFlow(JoinGameUiState())
    private val _userProfile = MutableStateFlow(UserProfile())

    private val _profileSaveState = MutableStateFlow(ProfileSaveUiState())

    private val _profileRedeemState = MutableStateFlow(ProfileRedeemUiState())

    private val notificationQueue = mutableListOf<GameNotification>()
    private val _currentNotification = MutableStateFlow<GameNotification?>(null)
    private val _activeGameState = MutableStateFlow(ActiveGameUiState())

    private var currentJoinRequestId: String? = null
    private var currentJoinAccepted = false
    private val _eventFeed = MutableStateFlow<List<GameEventItem>>(emptyList())
    private var joinAttemptStartedAtMillis = 0L
    private var joinedServerAtMillis = 0L
    private var lastSeenJoinPlayer: GamePlayer? = null
    private var lastSeenEventMillis = 0L
    private var eventLogPollingJob: Job? = null
    private var gameSnapshotPollingJob: Job? = null
    private var playerUpdatesPollingJob: Job? = null
    private var eventLogPollingServerId: String? = null
    private var eventLogInitialDrainCompleteForServerId: String? = null
    private var playerUpdatesPollingKey: String? = null
    private val seenEventIds = mutableSetOf<String>()
    private val shownEventNotificationIds = mutableSetOf<String>()
    private val shownSnapshotNotificationIds = mutableSetOf<String>()
    private val shownAchievementNotificationIds = mutableSetOf<String>()
    private val recentNotificationShownAtByFingerprint = mutableMapOf<String, Long>()
    private val _gameSnapshot = MutableStateFlow(GameSnapshot())
    private val appliedPlayerUpdateIds = mutableSetOf<String>()
    private val applyingPlayerUpdateIds = mutableSetOf<String>()
    private val pendingPlayerUpdatePointerFetchIds = mutableSetOf<String>()
    private val seenPlayerUpdatePointerIds = mutableSetOf<String>()

    fun redeemProfileCode(userId: String, code: String) {
        viewModelScope.launch {
            _profileRedeemState.value = ProfileRedeemUiState(isRedeeming = true)
            try {
                val receipt = repo.redeemProfileCode(userId, code)
                // The refresh note is added only after a cache error, or after a repeat redemption
                // that changed the cache. A fresh redemption without an error adds nothing.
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
                // This runs inside the try, so if the entitlement reload throws, the success
                // message is replaced by an error even though the code was redeemed.
                loadProfileEntitlements(userId, force = true)
            } catch (e: Exception) {
                _profileRedeemState.value = ProfileRedeemUiState(
                    isRedeeming = false,
                    error = e.message ?: "Could not redeem that code."
                )
            }
        }
    }

    fun saveUserProfile(userId: String, displayName: String, avatarIndex: Int) {
        viewModelScope.launch {
            _profileSaveState.value = ProfileSaveUiState(isSaving = true)
            try {
                val cleaned = displayName.trim()
                // Keeps the stored index within 0..79. For example, -3 becomes 0 and 120 becomes
                // 79.
                val safeIndex = avatarIndex.coerceIn(0, 79)
                repo.saveUserProfile(userId, cleaned, safeIndex)
                // The local profile changes only after the repository save returns. On failure it
                // keeps its previous values.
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
     * Every per-join tracker, poller and notification set is cleared before the coroutine
     * launches, so events, updates or notifications from an earlier join cannot show up under the
     * new one.
     */
    fun requestJoinGame(invite: GameInvite, playerId: String, displayName: String, avatarIndex: Int) {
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
        val joinActionId = createJoinActionId(playerId, joinRequestId)
        // Set synchronously, so this id is already current while the coroutine below is still
        // pending.
        currentJoinRequestId = joinRequestId

        viewModelScope.launch {
            _joinState.value = JoinGameUiState(isJoining = true)
            _activeGameState.value = ActiveGameUiState(invite = invite)
            try {
                repo.saveUserProfileFromJoin(playerId, displayName, avatarIndex)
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

                // With SignalR action results, the watcher is already running when the request is
                // sent. Otherwise it starts only after the request call returns.
                if (usingSignalRJoinResult) {
                    AndroidFirestoreUsageLogger.info(
                        eventName = "signalr_join_action_result_watch_prestarted",
                        message = "serverId=${invite.serverId} gameId=${invite.gameId} actionId=$joinActionId"
                    )
                    watchJoinResult(invite, playerId, joinActionId)
                }

                // The baseline is loaded before the request so it can be sent along with it.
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
                _joinState.value = JoinGameUiState(isJoining = false, joinedRequestSent = true)
                if (!usingSignalRJoinResult) {
                    watchJoinResult(invite, playerId, joinActionId)
                }

                // Warm up SignalR in the background.
                startSignalRJoinWarmupInBackground(
                    settings = realtimeSettingsPreload,
                    invite = invite,
                    playerId = playerId,
                    actionId = requestedJoinId
                )

                // Running in its own coroutine means the wake-up retry and response timeout below
                // start without waiting for the follow-up to finish.
                viewModelScope.launch {
                    runJoinFollowUp(invite, playerId, requestedJoinId)
                }
                startJoinActionWakeupRetry(invite, playerId, requestedJoinId)
                startJoinResponseTimeout(invite)
            } catch (e: Exception) {
                // The active game state set above still holds the invite after a failure.
                _joinState.value = JoinGameUiState(
                    isJoining = false,
                    message = e.message ?: "Could not join game."
                )
            }
        }
    }
    private fun createJoinActionId(playerId: String, joinRequestId: String): String {
        // A blank player id becomes "player", and "/", "#" and "?" are replaced with "_" so the id
        // stays a single path-safe segment.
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
        // Because createJoinRequestId always yields "<player>_join_<millis>" with the same
        // character replacement, the action id normally equals the request id. For example, player
        // "a/b" at 1234 becomes "a_b_join_1234" for both ids. Only a foreign id gets the prefix
        // added.
        return if (safeRequestId.startsWith("${safePlayerId}_join_")) {
            safeRequestId
        } else {
            "${safePlayerId}_join_$safeRequestId"
        }
    }

    private fun createJoinRequestId(playerId: String): String {
        val safePlayerId = playerId.ifBlank { "player" }
            .replace("/", "_")
            .replace("#", "_")
            .replace("?", "_")
        return "${safePlayerId}_join_${System.currentTimeMillis()}"
    }

}
