package com.galmelix.qrtaggame.game

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import com.galmelix.qrtaggame.scan.GameInvite
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class GameViewModel(
    private val repo: GameRepository
) : ViewModel() {
    private val _syncSettings = MutableStateFlow(GameSyncSettings.DEFAULT)
    private val _joinState = MutableStateFlow(JoinGameUiState())
    private var syncSettingsLoadedForServerId: String? = null
    private var syncSettingsLoadedForGameId: String? = null
    private var currentJoinAccepted = false

    private suspend fun preloadRealtimeSettingsForJoinQuick(
        invite: GameInvite,
        playerId: String
    ): GameSyncSettings {
        val serverId = invite.serverId
        // Without a server id nothing can be fetched, so the current settings stand.
        if (serverId.isBlank()) return _syncSettings.value
        // Cache hit requires both server and game to match; the stored settings are returned
        // without a fetch.
        if (syncSettingsLoadedForServerId == serverId && syncSettingsLoadedForGameId == invite.gameId) {
            return _syncSettings.value
        }

        // Same server but a different game: the cached settings must be refetched.
        val forceRefresh = syncSettingsLoadedForServerId == serverId && syncSettingsLoadedForGameId != invite.gameId
        val settings = try {
            // Waits at most 750 ms; on timeout the fetch is cancelled and the block yields null.
            withTimeoutOrNull(JOIN_REALTIME_SETTINGS_PRELOAD_TIMEOUT_MS) {
                repo.fetchGameSyncSettings(serverId, forceRefresh)
            }
        } catch (error: Exception) {
            AndroidFirestoreUsageLogger.info(
                "join_realtime_settings_preload_failed",
                "serverId=$serverId error=${error.message.orEmpty()}"
            )
            null
        }

        // Null covers both a timeout and a caught failure; the cache keys stay unchanged, so the
        // next join fetches again.
        if (settings == null) {
            AndroidFirestoreUsageLogger.info(
                "join_realtime_settings_preload_timeout",
                "serverId=$serverId timeoutMillis=$JOIN_REALTIME_SETTINGS_PRELOAD_TIMEOUT_MS"
            )
            return _syncSettings.value
        }

        _syncSettings.value = settings
        // Cache keys are recorded only after a successful fetch.
        syncSettingsLoadedForServerId = serverId
        syncSettingsLoadedForGameId = invite.gameId
        AndroidFirestoreUsageLogger.info(
            "join_realtime_settings_preloaded",
            "serverId=$serverId mode=${settings.realtimeTransportMode.name} mirror=${settings.mirrorLocationUploads} gps=${settings.useSignalRForGps} radar=${settings.useSignalRForRadar} actionWakeups=${settings.useSignalRForActionWakeups} actionResults=${settings.useSignalRForActionResults} shouldUseGpsPrimary=${settings.shouldUseSignalRForGpsPrimary}"
        )
        return settings
    }

    private fun startJoinActionWakeupRetry(invite: GameInvite, playerId: String, actionId: String) {
        val serverId = invite.serverId
        val gameId = invite.gameId
        // Any blank id means no retry coroutine is started at all.
        if (serverId.isBlank() || gameId.isBlank() || playerId.isBlank() || actionId.isBlank()) return

        viewModelScope.launch {
            // Absolute retry times since launch; each wait covers only the remaining gap.
            val delaysMillis = longArrayOf(3_000L, 8_000L)
            var previousDelay = 0L
            // With 3000 and 8000, the waits are 3000 ms then 5000 ms, so retries fire about 3 s
            // and 8 s after launch.
            delaysMillis.forEachIndexed { index, delayMillis ->
                delay((delayMillis - previousDelay).coerceAtLeast(0L))
                previousDelay = delayMillis
                // Checked after every wait, so an acceptance that arrives mid-wait cancels all
                // remaining retries, and no retry is sent unless a join request went out.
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

    private fun startSignalRJoinWarmupInBackground(
        settings: GameSyncSettings,
        invite: GameInvite,
        playerId: String,
        actionId: String
    ) {
        val serverId = invite.serverId
        val gameId = invite.gameId
        // Warming happens only when SignalR is on, at least one feature uses it, and server, game
        // and player ids are all present.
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
                // A failed connect is logged as skipped, the same as a declined one.
                false
            }
            AndroidFirestoreUsageLogger.info(
                if (connected) "signalr_join_prewarm_connected" else "signalr_join_prewarm_skipped",
                "serverId=$serverId gameId=$gameId playerId=$playerId actionWakeups=${settings.shouldUseSignalRActionWakeups} actionResults=${settings.shouldUseSignalRActionResults}"
            )
        }
    }

    private fun resolvedInviteForJoinedPlayer(invite: GameInvite, player: GamePlayer): GameInvite {
        // Ids from the joined player replace the invite's only when non-blank and different
        // ignoring case, so a case-only difference keeps the invite's spelling.
        val canonicalServerId = player.serverId
            .takeIf { it.isNotBlank() && !it.equals(invite.serverId, ignoreCase = true) }
        val canonicalGameId = player.gameId
            .takeIf { it.isNotBlank() && !it.equals(invite.gameId, ignoreCase = true) }
        // Nothing to replace, so the same invite instance is returned rather than a copy.
        if (canonicalServerId == null && canonicalGameId == null) return invite
        return invite.copy(
            serverId = canonicalServerId ?: invite.serverId,
            gameId = canonicalGameId ?: invite.gameId
        )
    }

    companion object {
        private const val JOIN_REALTIME_SETTINGS_PRELOAD_TIMEOUT_MS = 750L
    }
}
