package com.galmelix.qrtaggame.game

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import com.galmelix.qrtaggame.scan.GameInvite
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Coordinates a join attempt across player snapshots, SignalR or Firestore action results, and a
 * response timeout. Only the first outcome that passes the request ID checks changes the join
 * state.
 */
class GameViewModel(
    private val repo: GameRepository
) : ViewModel() {
    private val _syncSettings = MutableStateFlow(GameSyncSettings())
    private val _joinState = MutableStateFlow(JoinGameUiState())
    private val _activeGameState = MutableStateFlow(ActiveGameUiState())
    private var resultWatchJob: Job? = null
    private var playerWatchJob: Job? = null
    private var latestEventWatchJob: Job? = null
    private var signalRResultWatchJob: Job? = null
    private var joinTimeoutJob: Job? = null
    private var currentJoinAccepted = false
    private var currentJoinRequestId: String = ""
    private var lastSeenJoinPlayer: GamePlayer? = null
    private var joinAttemptStartedAtMillis = 0L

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

        // Player fields win, then invite, then fallback. Example: player serverId "", invite
        // serverId "s1", fallback "s9" resolves to "s1".
        val resolvedServerId = playerServerId.ifBlank { inviteServerId.ifBlank { fallbackServerId.trim() } }
        val resolvedGameId = playerGameId.ifBlank { inviteGameId.ifBlank { fallbackGameId.trim() } }
        // The invite is never a source for the player ID.
        val resolvedPlayerId = playerPlayerId.ifBlank { fallbackPlayerId.trim() }
        if (resolvedServerId.isBlank() || resolvedGameId.isBlank() || resolvedPlayerId.isBlank()) {
            return null
        }

        val source = when {
            // Reports "player_doc" if the player supplies either ID, even when the other ID came
            // from the invite or fallback.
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
        // Only a non-blank requested value can count as a mismatch. A "player_doc" source is
        // always logged, even when every value matches.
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
     * Stops every watcher from an earlier attempt so its results or snapshots cannot change the
     * state for this attempt.
     */
    private fun watchJoinResult(invite: GameInvite, playerId: String, joinRequestId: String) {
        playerWatchJob?.cancel()
        resultWatchJob?.cancel()
        signalRResultWatchJob?.cancel()
        latestEventWatchJob?.cancel()
        joinTimeoutJob?.cancel()

        playerWatchJob = viewModelScope.launch {
            repo.watchPlayer(invite.serverId, playerId).collect { liveJoinedPlayer ->
                liveJoinedPlayer ?: return@collect
                lastSeenJoinPlayer = liveJoinedPlayer
                AndroidFirestoreUsageLogger.info(
                    event = "player_doc_snapshot_seen",
                    details = "serverId=${invite.serverId} gameId=${invite.gameId} playerId=$playerId joinRequestId=$currentJoinRequestId"
                )
                // Snapshots seen before acceptance are only remembered in lastSeenJoinPlayer, so a
                // later accepted result can finish the join without waiting for another snapshot.
                if (!currentJoinAccepted) return@collect

                AndroidFirestoreUsageLogger.info(
                    event = "join_completed_waiting_for_lobby_snapshot",
                    details = "serverId=${invite.serverId} gameId=${invite.gameId} playerId=$playerId source=firestore_promotion"
                )

                markLobbyJoinedNow()
                joinTimeoutJob?.cancel()
                _joinState.value = JoinGameUiState(
                    joined = false,
                    message = null
                )
                _activeGameState.value = _activeGameState.value.copy(
                    invite = resolvedInviteForJoinedPlayer(invite, liveJoinedPlayer),
                    player = liveJoinedPlayer,
                    lastFirestoreLifetimeUpdateMinuteSlot = 0L,
                    activationMessage = null,
                    latestGameName = null,
                    latestItemName = null,
                    latestTimeText = null
                )
                // This cancels the job running this block. The cancellation only takes effect at
                // the next suspension, so the lines below still run and collection then stops.
                playerWatchJob?.cancel()
                resultWatchJob?.cancel()
                signalRResultWatchJob?.cancel()
                latestEventWatchJob = viewModelScope.launch {
                    repo.watchLatestEvent(invite.serverId).collect { event ->
                        if (!event.isNullOrBlank()) {
                            _activeGameState.value = _activeGameState.value.copy(latestItemName = event)
                        }
                    }
                }
                startPlayerLifetimeUpdatePolling(invite.serverId, liveJoinedPlayer.playerId)
            }
        }

        if (_syncSettings.value.shouldUseSignalRActionResults) {
            AndroidFirestoreUsageLogger.info(
                event = "signalr_action_result_primary_enabled",
                details = "serverId=${invite.serverId} gameId=${invite.gameId} actionId=$joinRequestId fallbackDelayMillis=${SIGNALR_ACTION_RESULT_FALLBACK_DELAY_MS}"
            )
            signalRResultWatchJob = viewModelScope.launch {
                repo.watchSignalRActionResult(invite.serverId, invite.gameId, joinRequestId, joinAttemptStartedAtMillis).collect { result ->
                    applyJoinActionResult(invite, joinRequestId, result, "signalr")
                }
            }
            // If nothing accepted the join within 60_000 ms, Firestore takes over as the result
            // source. A rejection does not stop this timer.
            resultWatchJob = viewModelScope.launch {
                delay(SIGNALR_ACTION_RESULT_FALLBACK_DELAY_MS)
                if (!currentJoinAccepted) {
                    AndroidFirestoreUsageLogger.info(
                        event = "signalr_action_result_timeout_using_firestore_fallback",
                        details = "serverId=${invite.serverId} gameId=${invite.gameId} actionId=$joinRequestId timeoutMillis=${SIGNALR_ACTION_RESULT_FALLBACK_DELAY_MS}"
                    )
                    startFirestoreActionResultWatch(invite, joinRequestId, "firestore_timeout_fallback")
                }
            }
        } else {
            AndroidFirestoreUsageLogger.info(
                event = "signalr_action_result_primary_disabled_no_firestore_fallback",
                details = "serverId=${invite.serverId} gameId=${invite.gameId} actionId=$joinRequestId"
            )
        }

        latestEventWatchJob = viewModelScope.launch {
            repo.watchLatestEvent(invite.serverId).collect { event ->
                if (!event.isNullOrBlank()) {
                    _activeGameState.value = _activeGameState.value.copy(latestItemName = event)
                }
            }
        }
    }

    private fun applyJoinActionResult(invite: GameInvite, joinRequestId: String, result: GameActionResult, source: String) {
        // A result is dropped as stale only when both IDs are known and differ
        // (case-insensitively), so a result that carries no ID still passes this check.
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
        // Firestore results without a join request ID are dropped once this attempt has an ID;
        // SignalR results without one still pass through.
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
        if (result.rejected) {
            joinTimeoutJob?.cancel()
            // An empty server message is replaced with generic text for the join screen, while
            // activationMessage keeps the raw, possibly empty, value.
            val failedMessage = resultMessage.ifBlank { "The game server rejected the join request." }
            _joinState.value = JoinGameUiState(isJoining = false, joined = false, message = failedMessage)
            _activeGameState.value = _activeGameState.value.copy(invite = invite, activationMessage = resultMessage)
            playerWatchJob?.cancel()
            resultWatchJob?.cancel()
            signalRResultWatchJob?.cancel()
        } else if (result.accepted) {
            currentJoinAccepted = true
            // Acceptance can arrive before any player snapshot. In that case only
            // currentJoinAccepted is set, and the player watch completes the join when the first
            // snapshot arrives.
            val acceptedPlayer = lastSeenJoinPlayer ?: _activeGameState.value.player
            if (acceptedPlayer != null) {
                markLobbyJoinedNow()
                joinTimeoutJob?.cancel()
                _joinState.value = JoinGameUiState(isJoining = false, joined = false, message = null)
                _activeGameState.value = _activeGameState.value.copy(
                    invite = resolvedInviteForJoinedPlayer(invite, acceptedPlayer),
                    player = acceptedPlayer
                )
                startPlayerLifetimeUpdatePolling(invite.serverId, acceptedPlayer.playerId)
            }
            // A SignalR acceptance stops the pending Firestore fallback. An acceptance from
            // Firestore leaves resultWatchJob as it is.
            if (source == "signalr") {
                resultWatchJob?.cancel()
            }
        }
        // Runs on both the rejected and accepted paths. It keeps an invite that is already set
        // instead of replacing it with this one.
        if (resultMessage.isNotBlank()) {
            _activeGameState.value = _activeGameState.value.copy(invite = _activeGameState.value.invite ?: invite, activationMessage = resultMessage)
        }
    }

    private fun startFirestoreActionResultWatch(invite: GameInvite, joinRequestId: String, reason: String) {
        resultWatchJob?.cancel()
        resultWatchJob = viewModelScope.launch {
            watchFirestoreActionResult(invite, joinRequestId, reason)
        }
    }

    private fun startJoinResponseTimeout(invite: GameInvite) {
        joinTimeoutJob?.cancel()
        val settings = _syncSettings.value
        // Relying only on SignalR wakeups and results gives a shorter timeout and a connectivity hint.
        val useWakeupTimeoutMessage = settings.shouldUseSignalRActionWakeups &&
            settings.shouldUseSignalRActionResults &&
            !settings.shouldUseFirestoreActionResultFallback
        // Relying only on SignalR waits 30 s. Any other combination waits 90 s.
        val timeoutSeconds =
            if (useWakeupTimeoutMessage) JOIN_RESPONSE_WAKEUP_TIMEOUT_SECONDS else JOIN_RESPONSE_FALLBACK_TIMEOUT_SECONDS
        joinTimeoutJob = viewModelScope.launch {
            delay(timeoutSeconds * 1000L)
            // A join that was accepted before the delay ends keeps its state.
            if (!currentJoinAccepted) {
                _joinState.value = JoinGameUiState(
                    isJoining = false,
                    joined = false,
                    message =
                        if (useWakeupTimeoutMessage) {
                            "This game server did not respond. It may be offline, or a firewall or port-forwarding issue may be blocking the request. Please try again."
                        } else {
                            "The game server did not respond after ${timeoutSeconds} seconds. Please try again."
                        }
                )
            }
        }
    }

    /**
     * Clears the per-attempt fields so a later attempt does not match results against the old
     * request ID or reuse an old player snapshot.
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

    private companion object {
        const val JOIN_RESPONSE_WAKEUP_TIMEOUT_SECONDS = 30L
        const val JOIN_RESPONSE_FALLBACK_TIMEOUT_SECONDS = 90L
        const val SIGNALR_ACTION_RESULT_FALLBACK_DELAY_MS = 60_000L
    }

    fun userVisibleFirestoreError(exception: Exception, fallback: String): String {
        val message = exception.message.orEmpty()
        // Permission errors show the caller's fallback text. Any other non-blank message is shown
        // as it is.
        return when {
            message.contains("PERMISSION_DENIED", ignoreCase = true) ||
                message.contains("Missing or insufficient permissions", ignoreCase = true) -> fallback
            message.isNotBlank() -> message
            else -> fallback
        }
    }

    fun clearPendingHostInaccessibleReports() {
        // Skips the state update when the list is already empty.
        if (_activeGameState.value.pendingHostInaccessibleReports.isNotEmpty()) {
            _activeGameState.value = _activeGameState.value.copy(pendingHostInaccessibleReports = emptyList())
        }
    }
}
