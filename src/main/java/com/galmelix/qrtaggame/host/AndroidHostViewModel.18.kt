package com.galmelix.qrtaggame.host

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galmelix.qrtaggame.game.SignalRGhostRadarUpdate
import com.galmelix.qrtaggame.game.SignalRLocationPingMessage
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AndroidHostViewModel : ViewModel() {
    private var ghostEngineJob: Job? = null
    private var lastGhostRadarBroadcastMillis = 0L
    private var lastGhostEngineTickMillis = 0L
    private var lastGhostEngineDiagnosticMillis = 0L

    private val _state = MutableStateFlow(AndroidHostUiState())

    private val latestLocationByPlayerId =
        mutableMapOf<String, SignalRLocationPingMessage>()

    private val previousLocationByPlayerId =
        mutableMapOf<String, SignalRLocationPingMessage>()

    private val ghostRadarUpdatesById =
        mutableMapOf<String, SignalRGhostRadarUpdate>()

    private val ghostCapturedObjectiveIds =
        linkedSetOf<String>()

    private fun startGhostHuntEngineIfNeeded(
        session: AndroidHostSession
    ) {
        // Leaving ghost-hunt mode or the Active status stops the loop.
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

        // A running loop is kept as is and is not restarted with the newer session.
        if (ghostEngineJob?.isActive == true) {
            return
        }

        AndroidFirestoreUsageLogger.info(
            "android_host_ghost_engine_started",
            "serverId=${session.serverId} gameId=${session.gameId}"
        )

        ghostEngineJob = viewModelScope.launch {
            while (isActive) {
                // The loop always passes force = true, so the 700 ms minimum gap only limits other
                // callers.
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
        // The loop keeps the session it was launched with, so the later of that delay and the one
        // in current state is used; a delay pushed back in state still holds the ghosts. A missing
        // state session counts as 0.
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
        // A failing tick is logged and shown as the UI message, and the loop goes on to the next
        // tick.
        try {
            tickGhostHuntEngine(
                session = session,
                force = force
            )
        } catch (error: Exception) {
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

        // Status comes from current state, not the launch session, so a game that leaves Active
        // stops moving ghosts even while the loop keeps running.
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

                // Rounds up to whole seconds and never logs zero, so 1,500 ms left gives (1500 +
                // 999) / 1000 = 2 and 1 ms gives 1.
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

        if (
            !force &&
            now - lastGhostEngineTickMillis <
            GHOST_ENGINE_MIN_TICK_MILLIS
        ) {
            return
        }

        lastGhostEngineTickMillis = now

        // The first tick with an empty cache only loads ghosts; movement starts on the following
        // tick.
        if (ghostRadarUpdatesById.isEmpty()) {
            refreshGhostRadarCache(session)
            return
        }

        val hunters =
            buildGhostHunterSnapshots()

        // Without a living, located hunter nothing moves and no broadcast or heartbeat is sent.
        if (hunters.isEmpty()) {
            return
        }

        var shouldBroadcast = false

        if (
            applyGhostSpawnSafetyAfterSync(
                session = session,
                hunters = hunters,
                nowMillis = now
            )
        ) {
            shouldBroadcast = true
        }

        // The copy is taken before the cache is cleared and refilled below. Entries are re-keyed
        // by objectiveId, and a repeated objectiveId keeps the last ghost.
        val updatedGhosts =
            ghostRadarUpdatesById.values
                .toList()
                .mapNotNull { ghost ->
                    val currentGhost = ghostWithCapturedAuthority(ghost)

                    // Inactive ghosts stay unchanged, and their lowercased objective id is
                    // remembered as captured.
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

                    // Any difference from the ghost before the move marks the radar for broadcast.
                    if (capturedMovedGhost != currentGhost) {
                        shouldBroadcast = true
                    }

                    capturedMovedGhost
                }
                .associateBy { it.objectiveId }

        if (updatedGhosts.isNotEmpty()) {
            val immutableGhosts =
                updatedGhosts.mapValues { (_, ghost) ->
                    ghostWithCapturedAuthority(ghost)
                }

            ghostRadarUpdatesById.clear()
            ghostRadarUpdatesById.putAll(immutableGhosts)

            publishGhostRadarToLocalHostUi(session)
        }

        // This shares its timestamp with the start-delay hold log, so both together log at most
        // once per 10 s.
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

        // Replays the radar at least every 2,000 ms even with no change, about every second tick
        // at the 1,000 ms interval.
        val shouldHeartbeatBroadcast =
            now - lastGhostRadarBroadcastMillis >=
                    GHOST_RADAR_REPLAY_INTERVAL_MILLIS

        if (shouldBroadcast || shouldHeartbeatBroadcast) {
            lastGhostRadarBroadcastMillis = now
            broadcastRadarToLocatedPlayers(session)
        }
    }

    private fun buildGhostHunterSnapshots(): List<AndroidHostGhostHunterSnapshot> {
        // Players need to be alive, not in the dead state, and have a location ping to count as
        // hunters.
        return _state.value.players
            .filter { player ->
                player.isAlive &&
                        !player.playerState.equals(PLAYER_STATE_DEAD, ignoreCase = true)
            }
            .mapNotNull { player ->
                val current = latestLocationByPlayerId[player.playerId] ?: return@mapNotNull null

                val previous = previousLocationByPlayerId[player.playerId]

                // With no earlier ping, the reported speed in m/s stands in for distance moved; it
                // is clamped at zero, and a missing speed counts as 0.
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

    companion object {
        private const val PLAYER_STATE_DEAD = "dead"

        private const val GHOST_HUNT_MODE = "ghost_hunt"

        private const val GAME_STATUS_ACTIVE = "Active"

        private const val GHOST_ENGINE_TICK_MILLIS = 1_000L
        private const val GHOST_ENGINE_MIN_TICK_MILLIS = 700L

        private const val GHOST_RADAR_REPLAY_INTERVAL_MILLIS = 2_000L

        private const val GHOST_ENGINE_DIAGNOSTIC_INTERVAL_MILLIS = 10_000L
    }

}
