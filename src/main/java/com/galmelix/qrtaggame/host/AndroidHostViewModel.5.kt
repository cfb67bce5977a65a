package com.galmelix.qrtaggame.host

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galmelix.qrtaggame.game.AndroidHostLocalRadarBridge
import com.galmelix.qrtaggame.game.SignalRGhostRadarUpdate
import com.galmelix.qrtaggame.game.SignalRLocationPingMessage
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AndroidHostViewModel : ViewModel() {

    private val repo = AndroidHostRepository()
    private val hostSignalRClient = AndroidHostSignalRAuthorityClient()
    private val _state = MutableStateFlow(AndroidHostUiState())

    private var playerWatchJob: Job? = null
    private var joinActionWatchJob: Job? = null
    private var ghostEngineJob: Job? = null
    private var lastGhostEngineTickMillis = 0L
    private var lastGhostRadarBroadcastMillis = 0L
    private var lastGhostEngineDiagnosticMillis = 0L
    private val latestLocationByPlayerId = mutableMapOf<String, SignalRLocationPingMessage>()
    private val previousLocationByPlayerId = mutableMapOf<String, SignalRLocationPingMessage>()
    private val ghostRadarUpdatesById = mutableMapOf<String, SignalRGhostRadarUpdate>()
    private val ghostCapturedObjectiveIds = linkedSetOf<String>()
    private val ghostTargetById = mutableMapOf<String, AndroidHostGhostTarget>()
    private val ghostLastAttackAtByKey = mutableMapOf<String, Long>()
    private val ghostShieldUntilByPlayerId = mutableMapOf<String, Long>()
    private val ghostTrapChargeUntilByKey = mutableMapOf<String, Long>()
    private val ghostTrapChargeAnyUntilByPlayerId = mutableMapOf<String, Long>()
    private val ghostPendingTrapBreakByKey = mutableMapOf<String, AndroidHostGhostTrapBreakPlan>()
    private val ghostTrapBreakPendingAttackUntilByPlayerId = mutableMapOf<String, Long>()
    private val ghostAttackInFlightKeys = mutableSetOf<String>()
    private val ghostAttackInFlightPlayerIds = mutableSetOf<String>()
    private var ghostSpawnSafetyAppliedKey = ""

    private fun clearGhostHuntRuntime(
        session: AndroidHostSession? = null,
        clearLocations: Boolean = false,
        clearBridge: Boolean = false
    ) {
        // The engine job is cancelled before the ghost hunt state it uses is cleared.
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
        // Location history survives a reset unless clearLocations is set.
        if (clearLocations) {
            latestLocationByPlayerId.clear()
            previousLocationByPlayerId.clear()
        }
        // The radar bridge is only cleared when asked and both serverId and gameId are non-blank.
        if (clearBridge && session != null && session.serverId.isNotBlank() && session.gameId.isNotBlank()) {
            AndroidHostLocalRadarBridge.clearRadar(session.serverId, session.gameId)
        }
        AndroidFirestoreUsageLogger.info(
            eventType = "android_host_ghost_hunt_runtime_cleared",
            message = "serverId=${session?.serverId.orEmpty()} gameId=${session?.gameId.orEmpty()} clearLocations=$clearLocations clearBridge=$clearBridge"
        )
    }

    private fun startWatchers(session: AndroidHostSession) {
        // Earlier collectors are stopped first, so only one pair of watchers runs per view model.
        stopWatchers()

        playerWatchJob = viewModelScope.launch {
            // Emissions for a session that is no longer current are dropped, so a late flow cannot
            // overwrite the new session's players.
            repo.watchLobbyPlayers(session).collect { players ->
                if (currentSession()?.authoritySessionId != session.authoritySessionId) return@collect
                // Statuses are keyed by playerId and upper-cased, so later checks compare against
                // "THROTTLED" whatever case the repository used.
                val previousStatusByPlayerId = _state.value.players.associateBy(
                    keySelector = { it.playerId },
                    valueTransform = { player -> player.status.uppercase() }
                )
                // A THROTTLED status seen earlier is kept until the player is eliminated.
                val throttledPlayers = players.map { player ->
                    val previous = previousStatusByPlayerId[player.playerId]
                    // Once a player was THROTTLED on screen, a fresher status from the repository
                    // does not replace it unless that status is "eliminated".
                    if (previous == "THROTTLED" && player.status.lowercase() != "eliminated") {
                        player.copy(status = previous)
                    } else {
                        player
                    }
                }
                val throttledButStillAlive = throttledPlayers.count { player ->
                    player.status.uppercase() != "ELIMINATED" &&
                        previousStatusByPlayerId[player.playerId] == "THROTTLED"
                }
                // This reads the incoming list, not throttledPlayers, so a player counts when the
                // new status is not eliminated and they were either shown THROTTLED before or are
                // throttled by the zombie tag rule.
                val autoEliminated = players.filter { player ->
                    player.status.lowercase() != "eliminated" &&
                        (previousStatusByPlayerId[player.playerId] == "THROTTLED" || isZombieTagThrottled(session, player))
                }
                // A DroneSWAT hosted round counts as started as soon as any player was or is
                // throttled. From then on every displayed status goes through the forced zombie
                // throttle mapping.
                val droneSwatHostedRoundStarted = session.gameMode.equals("droneswat_hosted", ignoreCase = true) && throttledPlayers.any {
                    previousStatusByPlayerId[it.playerId] == "THROTTLED" || isZombieTagThrottled(session, it)
                }
                val displayPlayers = throttledPlayers.map { player ->
                    if (droneSwatHostedRoundStarted) {
                        val displayStatus = player.statusAfterZombieThrottle(session.gameMode, force = true)
                        if (displayStatus == player.status) player else player.copy(status = displayStatus)
                    } else {
                        player
                    }
                }
                _state.value = _state.value.copy(
                    players = displayPlayers,
                    isRefreshing = false,
                    message = when {
                        // Branch order sets priority, and the first match wins. Counts take the
                        // larger of the list and the stored extraction totals: 3 of 4 extracted in
                        // the list, with stored 4 of 4, gives 4 >= 4 and shows the finish message.
                        selectedService(_state.value).contains("Finish", ignoreCase = true) && maxOf(displayPlayers.count { it.status.uppercase() == "EXTRACTED" }, _state.value.extractionExtractedCount) >= maxOf(displayPlayers.size, _state.value.extractionTotalPlayers) -> {
                            "All players are extracted. End the round from Final Results."
                        }

                        session.gameMode.equals("zombie_extraction", ignoreCase = true) && autoEliminated.isNotEmpty() -> {
                            "Zombie Extraction live: ${autoEliminated.size} player(s) throttled. Review failed networks and broadcast final results when ready."
                        }

                        droneSwatHostedRoundStarted && autoEliminated.isNotEmpty() -> {
                            "DroneSWAT round starting: ${autoEliminated.size} player(s) picked first networks. Extractors are throttled and DroneSWAT intel is moving to raid players."
                        }

                        session.gameMode.equals("zombie_tag", ignoreCase = true) && autoEliminated.isNotEmpty() -> {
                            "Zombie Tag live: ${autoEliminated.size} infected player(s) are removed from lobby merit tracking."
                        }

                        session.gameMode.equals("droneswat_hosted", ignoreCase = true) && throttledButStillAlive > 0 -> {
                            "DroneSWAT round started: $throttledButStillAlive player(s) picked first, lobby entry is locked, but all players remain alive for extraction tracking."
                        }

                        else -> {
                            // An existing message is kept. The player count is only shown when
                            // there is no message yet.
                            _state.value.message
                                ?: "${players.size} player(s) connected in the Android Host lobby."
                        }
                    },
                    error = null
                )
            }
        }

        joinActionWatchJob = viewModelScope.launch {
            repo.watchPendingHostActions(session).collect { actions ->
                if (currentSession()?.authoritySessionId != session.authoritySessionId) return@collect
                // The live location map is passed, so pending actions are judged against the
                // latest pings received so far.
                val result = joinAudit.processPendingHostActions(
                    repository = repo,
                    session = session,
                    pendingActions = actions,
                    locationsByPlayerId = latestLocationByPlayerId,
                    agentLabelProvider = agentLabelResolver::labelFor
                )
                // The lobby is only reloaded when at least one action was processed. Otherwise the
                // shown players are reused.
                val refreshedPlayers = if (result.processedCount > 0) repo.loadLobbyPlayers(session) else _state.value.players
                _state.value = _state.value.copy(
                    players = refreshedPlayers,
                    isWorking = false,
                    isRefreshing = false,
                    message = result.message ?: _state.value.message,
                    error = result.error
                )
            }
        }

        // The game mode engines start after the watchers, and each start call checks its own mode.
        startGhostHuntEngineIfNeeded(session)
        startZombieExtractionEngineIfNeeded(session)
        startZombieTagEngineIfNeeded(session)
    }

    private fun connectHostSignalR(session: AndroidHostSession) {
        viewModelScope.launch { connectHostSignalRNow(session) }
    }

    private suspend fun connectHostSignalRNow(session: AndroidHostSession): Boolean {
        // The local handler is registered before the relay connects, so local pings reach
        // handleSignalRLocationPing even if connect returns false.
        AndroidHostLocalRadarBridge.setLocalLocationHandler(session.serverId, session.gameId) { ping ->
            handleSignalRLocationPing(session, ping)
        }
        val connected = hostSignalRClient.connect(
            session = session,
            relayUrl = repo.defaultSignalRRelayUrl(),
            onLocationPing = { ping -> handleSignalRLocationPing(session, ping) },
            onActionSubmitted = { action -> handleSignalRActionSubmitted(session, action) }
        )
        // The sync notice is only broadcast when the relay connection succeeded.
        if (connected) {
            broadcastGhostHuntSyncStateNoticeIfActive(session)
        }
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

    private fun sendGhostHuntSyncStateNoticeIfActive(
        session: AndroidHostSession,
        playerId: String
    ) {
        if (!session.gameMode.equals("ghost_hunt", ignoreCase = true) || playerId.isBlank()) return
        val readyAtMillis = ghostHuntStartDelayEndsAtMillis(session)
        // Remaining start delay, rounded up to whole seconds.
        val remainingSeconds = ((readyAtMillis - System.currentTimeMillis() + 999L) / 1_000L).coerceAtLeast(0L)
        if (remainingSeconds <= 0L) return
        viewModelScope.launch {
            hostSignalRClient.sendActionResultNotice(
                session = session,
                idempotencyKey = "ghost_hunt_sync_until_${readyAtMillis}_$playerId",
                actionKind = "gameplay_sync_state",
                targetPlayerId = playerId,
                accepted = true,
                result = "Round syncing. Traps unlock in ${remainingSeconds}s.",
                objectiveId = ""
            )
        }
    }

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

}
