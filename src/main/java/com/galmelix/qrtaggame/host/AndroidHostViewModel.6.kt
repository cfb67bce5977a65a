package com.galmelix.qrtaggame.host

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galmelix.qrtaggame.game.SignalRActionSubmittedMessage
import com.galmelix.qrtaggame.game.SignalRLocationPingMessage
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AndroidHostViewModel : ViewModel() {
    private var lastRadarLocationFanoutMillis = 0L
    private val repo = AndroidHostRepository()
    private val _state = MutableStateFlow(AndroidHostUiState())
    /**
     * Insertion-ordered, so takeLast in processJoinActionOnce keeps the most recently claimed
     * keys.
     */
    private val processingActionIds = linkedSetOf<String>()
    private val latestLocationByPlayerId = linkedMapOf<String, SignalRLocationPingMessage>()
    private val previousLocationByPlayerId = linkedMapOf<String, SignalRLocationPingMessage>()

    private fun handleSignalRLocationPing(
        session: AndroidHostSession,
        message: SignalRLocationPingMessage
    ) {
        // Pings for another server or game are dropped, matching ids case-insensitively. Pings
        // with a blank playerId are also dropped.
        val scopedForCurrentSession =
            message.serverId.equals(session.serverId, ignoreCase = true) &&
                message.gameId.equals(session.gameId, ignoreCase = true)
        if (!scopedForCurrentSession || message.playerId.isBlank()) return
        // Keep the prior ping before overwriting it. A player's first ping leaves no previous
        // entry.
        latestLocationByPlayerId[message.playerId]?.let { previous ->
            previousLocationByPlayerId[message.playerId] = previous
        }
        latestLocationByPlayerId[message.playerId] = message
        sendGhostHuntSyncStateNoticeIfActive(session, message.playerId)
        sendRadarForPlayer(session, message.playerId, null)
        val nowTickMillis = System.currentTimeMillis()
        // Fan radar updates out to all located players at most once every 650 ms.
        if (nowTickMillis - lastRadarLocationFanoutMillis >= 650L) {
            // The timestamp is set before broadcasting, so the next fan-out waits 650 ms from this
            // ping.
            lastRadarLocationFanoutMillis = nowTickMillis
            broadcastRadarToLocatedPlayers(session)
        }
        // Play-zone enforcement waits until ghostHuntStartDelayEndsAtMillis has passed.
        if (ghostHuntStartDelayEndsAtMillis(session) <= nowTickMillis) {
            enforcePlayZoneForLocation(session, message)
        }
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
                // This runs in the same coroutine as the engine tick, so the expiry check
                // completes before the tick starts.
                finishZombieTagIfExpiredSafely(session = session)
                tickZombieTagEngineSafely(session = session)
            }
        }
    }

    private suspend fun finishZombieTagIfExpiredSafely(session: AndroidHostSession) {
        try {
            val result = repo.finishZombieTagIfExpired(
                session = session,
                runtimeStatsByPlayerId = zombieTagRuntimeStatsSnapshot(),
            ) ?: return
            // Only a finished game changes UI state; session status becomes "Finished".
            if (!result.gameFinished) return
            _state.value = _state.value.copy(
                gameRunning = false,
                session = _state.value.session?.copy(status = "Finished"),
                message = result.message,
            )
        } catch (error: Exception) {
            AndroidFirestoreUsageLogger.info(
                eventName = "android_host_zombie_tag_timer_finish_failed",
                details = "serverId=${session.serverId} gameId=${session.gameId} error=${error.message.orEmpty()}",
            )
        }
    }

    private fun handleSignalRActionSubmitted(
        session: AndroidHostSession,
        message: SignalRActionSubmittedMessage
    ) {
        val scopedForCurrentSession =
            message.serverId.equals(session.serverId, ignoreCase = true) &&
                message.gameId.equals(session.gameId, ignoreCase = true)
        if (!scopedForCurrentSession || message.actionId.isBlank()) return
        // The wake-up hint is recorded before the fetch, so it is kept even if the fetch fails.
        rememberGhostTrapWakeupHint(message)
        viewModelScope.launch {
            try {
                // An action that cannot be fetched is ignored.
                val action = repo.fetchGameplayAction(session, message.actionId) ?: return@launch
                if (action.type.equals("report_inaccessible_objective", ignoreCase = true)) {
                    handleInaccessibleObjectiveReportAction(session, action)
                } else {
                    processGameplayActionOnce(session, action)
                }
            } catch (error: Exception) {
                AndroidFirestoreUsageLogger.info(
                    eventName = "android_host_signalr_action_fetch_failed",
                    details = "serverId=${session.serverId} gameId=${session.gameId} actionId=${message.actionId} error=${error.message.orEmpty()}"
                )
            }
        }
    }

    fun processJoinActionOnce(session: AndroidHostSession, action: AndroidHostJoinAction) {
        if (action.actionId.isBlank()) return
        // Claim key so the same join request is only processed once; the set is trimmed to the newest 100 entries.
        val claimKey = listOf(session.serverId, session.gameId, action.actionId, action.joinRequestId)
            .joinToString("|")
        if (!processingActionIds.add(claimKey)) return
        // Trimming only starts above 300 keys, so the set holds between 100 and 300 keys. A key
        // dropped by trimming can be claimed again.
        if (processingActionIds.size > 300) {
            val kept = processingActionIds.toList().takeLast(100)
            processingActionIds.clear()
            processingActionIds.addAll(kept)
        }

        viewModelScope.launch {
            _state.value = _state.value.copy(
                initializing = true
            )
            try {
                val accepted = repo.processJoinAction(session, action)
                AndroidFirestoreUsageLogger.info(
                    eventName = if (accepted) "android_host_join_processed" else "android_host_join_rejected_or_skipped",
                    details = "serverId=${session.serverId} gameId=${session.gameId} actionId=${action.actionId} playerId=${action.playerId}"
                )
                _state.value = _state.value.copy(
                    initializing = false,
                    message = if (accepted) {
                        "Accepted ${action.displayName.ifBlank { "player" }}."
                    } else {
                        // A rejected or skipped join keeps the current message and only clears the
                        // initializing flag.
                        _state.value.message
                    }
                )
            } catch (error: Exception) {
                AndroidFirestoreUsageLogger.info(
                    eventName = "android_host_join_process_failed",
                    details = "serverId=${session.serverId} gameId=${session.gameId} actionId=${action.actionId} error=${error.message.orEmpty()}"
                )
                // Releasing the claim on failure lets a later delivery of the same join request be
                // processed again.
                processingActionIds.remove(claimKey)
                _state.value = _state.value.copy(
                    initializing = false,
                    errorMessage = error.message ?: "Could not process join request."
                )
            }
        }
    }

}
