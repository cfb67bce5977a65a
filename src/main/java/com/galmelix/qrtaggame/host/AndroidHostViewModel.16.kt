package com.galmelix.qrtaggame.host

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.galmelix.qrtaggame.game.AndroidHostLocalRadarBridge
import com.galmelix.qrtaggame.game.SignalRLocationPingMessage
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AndroidHostViewModel(
    application: Application
) : ViewModel() {

    private val repo = AndroidHostRepository(application)

    private val _state = MutableStateFlow(AndroidHostUiState())

    private val latestLocationByPlayerId = mutableMapOf<String, SignalRLocationPingMessage>()
    private val hostSignalRClient = AndroidHostSignalRAuthorityClient(appScope = viewModelScope)
    private var zombieEngine: AndroidHostZombieExtractionEngine? = null

    private var zombieEngineJob: Job? = null

    private var zombieOutput: AndroidHostZombieTickOutput? = null

    private var zombieFinalPersistedRoundId: String? = null

    private var lastZombieExtractionBridgeTickLogMillis: Long = 0L

    /**
     * Starts the engine loop only for an Active zombie_extraction session. Calling it again while
     * the loop runs does nothing, so repeated session updates are harmless.
     */
    private fun startZombieExtractionEngineIfNeeded(
        session: AndroidHostSession
    ) {
        // Any other game mode clears all engine state, including throttle state, so a later zombie
        // session starts fresh.
        if (!session.gameMode.equals("zombie_extraction", ignoreCase = true)) {
            zombieEngineJob?.cancel()
            zombieEngineJob = null
            zombieEngine = null
            zombieOutput = null
            lastZombieExtractionBridgeTickLogMillis = 0L
            clearRemoteBroadcastThrottleState()
            return
        }

        // Pausing stops only the loop. The engine and its last output are kept.
        if (session.status.equals("Paused", ignoreCase = true)) {
            zombieEngineJob?.cancel()
            zombieEngineJob = null
            return
        }

        // Statuses other than Active and Paused leave a running job untouched.
        if (!session.status.equals("Active", ignoreCase = true)) {
            return
        }

        if (zombieEngineJob?.isActive == true) {
            return
        }

        zombieEngineJob = viewModelScope.launch {
            runZombieExtractionEngine(
                session = session
            )
        }
    }

    // Runs one engine tick and pushes its results to the UI state, the local radar bridge and
    // remote clients; a failure is logged instead of being thrown.
    private suspend fun tickZombieExtractionEngineSafely(
        session: AndroidHostSession
    ) {
        val engine = zombieEngine ?: return

        try {
            val nowMillis = System.currentTimeMillis()
            // toMap hands the engine a copy, so pings arriving during the tick don't change its
            // input.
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

            // Logs at most once per 5 s, but a finishing tick always logs. With a previous log at
            // 10000, ticks at 12000 and 14000 stay silent and one at 15000 logs. The initial 0
            // lets the first tick log.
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
                    event = "android_host_zombie_extraction_live_state_bridge_tick",
                    details = "serverId=${session.serverId} gameId=${session.gameId} engineRoundId=${engine.roundId} bridgeRoundId=${output.liveState.roundId} zombies=${output.zombies.size} phase=${output.liveState.phase}"
                )
            }

            val playerStateById = output.playerStates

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
                            contributionScore = runtimeState.contributionScore,
                            isAlive = runtimeState.playerState == "alive" ||
                                runtimeState.playerState == "extracted",
                            status = runtimeState.playerState
                        )
                    }
                }
            )

            // Radar goes only to players with a known location. It uses the state just updated
            // above.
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

                // Every update reaches the local bridge, and only some are also sent remotely.
                if (
                    shouldSendZombieExtractionPrivateStateRemote(
                        update = privateUpdate,
                        nowMillis = nowMillis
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
            // Persists the final state once per round. The id comparison ignores case, and a null
            // stored id never matches.
            if (
                finished != null &&
                !zombieFinalPersistedRoundId.equals(engine.roundId, ignoreCase = true)
            ) {
                // This is set before persisting, so a persist that throws is not retried on later
                // ticks.
                zombieFinalPersistedRoundId = engine.roundId
                repo.persistZombieExtractionFinalState(
                    session = session,
                    output = output
                )

                _state.value = _state.value.copy(
                    isGameRunning = false,
                    session = _state.value.session?.copy(
                        status = "Finished"
                    ),
                    message = if (finished == "win") {
                        "The survivors extracted."
                    } else {
                        "Zombie Extraction failed."
                    }
                )

                // A finished round stops the loop, so no further ticks run for it.
                zombieEngineJob?.cancel()
                zombieEngineJob = null
            }
        } catch (error: Exception) {
            AndroidFirestoreUsageLogger.info(
                event = "android_host_zombie_engine_tick_failed",
                details = "serverId=${session.serverId} gameId=${session.gameId} error=${error.message ?: ""}"
            )
        }
    }

}
