package com.galmelix.qrtaggame.game

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class GameViewModel : ViewModel() {
    private val repo = GameRepository()

    private val _syncSettings = MutableStateFlow(GameSyncSettings())
    private var syncSettingsLoadedForServerId: String? = null
    private var syncSettingsLoadedForGameId: String? = null
    private var syncSettingsLoadingForServerId: String? = null
    private var syncSettingsLoadJob: Job? = null

    private val _joinState = MutableStateFlow(JoinGameUiState())
    private val notificationQueue = ArrayDeque<GameNotification>()
    private val _currentNotification = MutableStateFlow<GameNotification?>(null)
    private val _activeGameState = MutableStateFlow(ActiveGameUiState())
    private val _locationUploadState = MutableStateFlow(LocationUploadState())
    private val _eventFeed = MutableStateFlow<List<GameEventItem>>(emptyList())
    private val seenEventIds = mutableSetOf<String>()
    private val shownEventNotificationIds = mutableSetOf<String>()
    private val shownSnapshotNotificationIds = mutableSetOf<String>()
    private val shownAchievementNotificationIds = mutableSetOf<String>()
    private val recentNotificationShownAtByFingerprint = mutableMapOf<String, Long>()
    private var playerWatchJob: Job? = null
    private var resultWatchJob: Job? = null
    private var signalRResultWatchJob: Job? = null
    private var latestEventWatchJob: Job? = null
    private var eventLogPollingJob: Job? = null
    private var eventLogPollingServerId: String? = null
    private var eventLogInitialDrainCompleteForServerId: String? = null
    private var gameSnapshotPollingJob: Job? = null

    private var playerUpdatesPollingJob: Job? = null
    private var playerUpdatesPollingKey: String? = null
    private val appliedPlayerUpdateIds = mutableSetOf<String>()
    private val applyingPlayerUpdateIds = mutableSetOf<String>()
    private val pendingPlayerUpdatePointerFetchIds = mutableSetOf<String>()
    private val seenPlayerUpdatePointerIds = mutableSetOf<String>()

    private val _gameSnapshot = MutableStateFlow(GameSnapshot()) // Lobby/current-game state holder.
    private var joinTimeoutJob: Job? = null
    private var lastSeenEventMillis = 0L
    private var joinedServerAtMillis = 0L

    fun leaveActiveGame() {
        // The server id is read here, before the active game state is reset further down, because
        // the reset would erase the invite.
        val activeServerId = _activeGameState.value.invite?.serverId.orEmpty()
        // The disconnect runs asynchronously, while everything after it clears state at once and
        // does not wait for it.
        viewModelScope.launch {
            repo.disconnectSignalRMirror()
        }
        // No listener is reset when the invite had no server id.
        if (activeServerId.isNotBlank()) repo.resetEventLogListener(activeServerId)
        playerWatchJob?.cancel()
        resultWatchJob?.cancel()
        signalRResultWatchJob?.cancel()
        latestEventWatchJob?.cancel()
        joinTimeoutJob?.cancel()
        eventLogPollingJob?.cancel()
        gameSnapshotPollingJob?.cancel()
        playerUpdatesPollingJob?.cancel()
        // This key is cleared so a later join does not match the old polling key.
        playerUpdatesPollingKey = null
        syncSettingsLoadJob?.cancel()
        syncSettingsLoadJob = null
        // The loaded-for markers are kept, so rejoining the same server with the same game id
        // reuses the cached settings without a fetch.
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
     * Ids are trimmed, so " s1" and "s1" share one cache entry. A blank id is ignored.
     */
    fun loadSyncSettings(serverId: String) {
        val trimmedServerId = serverId.trim()
        if (trimmedServerId.isBlank()) return
        val knownGameId = _activeGameState.value.invite?.gameId.orEmpty()

        // This is a cache hit when settings were loaded for this server and either no game id is
        // known yet or it matches the loaded one.
        if (
            syncSettingsLoadedForServerId == trimmedServerId &&
            (knownGameId.isBlank() || syncSettingsLoadedForGameId == knownGameId)
        ) {
            AndroidFirestoreUsageLogger.info(
                eventName = "sync_settings_single_load_viewmodel_hit",
                message = "serverId=$trimmedServerId gameId=$knownGameId mode=${_syncSettings.value.realtimeTransportMode.name} theme=${_syncSettings.value.theme} shouldUseGpsPrimary=${_syncSettings.value.shouldUseSignalRForGpsPrimary}"
            )
            warmUpSignalRMirrorIfReady(_syncSettings.value)
            return
        }

        // Settings were loaded for this server without the now known game id.
        val shouldRefreshWithGameId =
            syncSettingsLoadedForServerId == trimmedServerId &&
                knownGameId.isNotBlank() &&
                syncSettingsLoadedForGameId != knownGameId

        // A running load for the same server is not duplicated unless a game id has appeared since
        // the settings were loaded.
        val alreadyLoadingLateGameId = syncSettingsLoadingForServerId == trimmedServerId
        if (!shouldRefreshWithGameId && alreadyLoadingLateGameId && syncSettingsLoadJob?.isActive == true) {
            AndroidFirestoreUsageLogger.info(
                eventName = "sync_settings_single_load_already_loading",
                message = "serverId=$trimmedServerId"
            )
            return
        }

        // Only a running load for a different server is cancelled, because its result would belong
        // to the wrong server.
        syncSettingsLoadJob?.let { activeJob ->
            if (activeJob.isActive && syncSettingsLoadingForServerId != trimmedServerId) {
                // Keep a running load for the same server; only a load for another server is cancelled.
                activeJob.cancel()
            }
        }

        syncSettingsLoadingForServerId = trimmedServerId
        syncSettingsLoadJob = viewModelScope.launch {
            try {
                val settings = _syncSettings.value
                // The refresh flag is passed through when a game id became known after the first
                // load for this server.
                val nextSettings = repo.fetchGameSyncSettings(trimmedServerId, shouldRefreshWithGameId)
                _syncSettings.value = nextSettings
                syncSettingsLoadedForServerId = trimmedServerId
                // When no game id is known, the previous loaded game id is kept rather than
                // blanked.
                syncSettingsLoadedForGameId = knownGameId.ifBlank { syncSettingsLoadedForGameId }
                syncSettingsLoadingForServerId = null
                AndroidFirestoreUsageLogger.info(
                    eventName = "sync_settings_applied_once_frozen",
                    message = "serverId=$trimmedServerId gameId=$knownGameId theme=${nextSettings.theme} mode=${nextSettings.realtimeTransportMode.name} mirror=${nextSettings.mirrorLocationUploads} gps=${nextSettings.useSignalRForGps} radar=${nextSettings.useSignalRForRadar} actionWakeups=${nextSettings.useSignalRForActionWakeups} actionResults=${nextSettings.useSignalRForActionResults} shouldUseGpsPrimary=${nextSettings.shouldUseSignalRForGpsPrimary}"
                )
                // This only logs when the GPS-primary gate actually changes value.
                if (settings.shouldUseSignalRForGpsPrimary != nextSettings.shouldUseSignalRForGpsPrimary) {
                    AndroidFirestoreUsageLogger.info(
                        eventName = "gps_primary_gate_loaded",
                        message = "serverId=$trimmedServerId from=${settings.shouldUseSignalRForGpsPrimary} to=${nextSettings.shouldUseSignalRForGpsPrimary}"
                    )
                }
                warmUpSignalRMirrorIfReady(nextSettings)
            } catch (e: Exception) {
                // The marker is cleared only if it still names this server, because a load for
                // another server may have replaced it meanwhile.
                if (syncSettingsLoadingForServerId == trimmedServerId) syncSettingsLoadingForServerId = null
                _activeGameState.value = _activeGameState.value.copy(
                    connectionError = e.message ?: "Could not load game sync settings."
                )
            }
        }
    }

    // A local Android host relays under the server id "and_<playerId>".
    private fun isLocalAndroidHostRelayIdentity(identity: ActiveRelayIdentity): Boolean {
        // For example, server "and_p7" with player "p7" matches, and so does "AND_P7", since case
        // is ignored.
        return identity.serverId.equals("and_${identity.playerId}", ignoreCase = true)
    }

    /**
     * Nothing happens if the mirror is disabled, there is no invite, or no relay identity
     * resolves.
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
            identity = identity
        )
        // A local Android host skips the player client connection and drains the live snapshot
        // instead.
        if (isLocalAndroidHostRelayIdentity(identity)) {
            AndroidFirestoreUsageLogger.info(
                eventName = "signalr_warmup_local_android_host_skip_playerclient",
                message = "serverId=${identity.serverId} gameId=${identity.gameId} playerId=${identity.playerId} identitySource=${identity.source} bridgeReady=${AndroidHostLocalRadarBridge.hasLocalLocationHandlerFor(identity.serverId, identity.gameId)}"
            )
            scheduleSignalRLiveSnapshotDrain(identity.serverId, "local_android_host_warmup_skip")
            return
        }

        // Connection failures are swallowed, so a failed warm-up leaves game state unchanged.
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

}
