package com.galmelix.qrtaggame.host

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galmelix.qrtaggame.game.AndroidHostLocalRadarBridge
import com.galmelix.qrtaggame.game.SignalRLocationPingMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AndroidHostViewModel : ViewModel() {
    private lateinit var repo: AndroidHostRepository

    private val _state = MutableStateFlow(AndroidHostUiState())

    private val hostSignalRClient = AndroidHostSignalRAuthorityClient()

    private val processingActionIds = linkedSetOf<String>()
    private val processingGameplayActionIds = linkedSetOf<String>()
    private val inaccessibleReportCooldownByGamePlayerKey = mutableMapOf<String, AndroidHostReportCooldownStamp>()
    private val outOfBoundsPlayerIds = linkedSetOf<String>()
    private val outOfBoundsStartedAtByPlayerId = mutableMapOf<String, Long>()
    private val latestLocationByPlayerId = mutableMapOf<String, SignalRLocationPingMessage>()

    private var zombieEngine: AndroidHostZombieExtractionEngine? = null
    private var zombieEngineJob: Job? = null
    private var zombieOutput: AndroidHostZombieTickOutput? = null
    private var lastZombieExtractionBridgeTickLogMillis = 0L
    private var zombieFinalPersistedRoundId: String = ""

    /**
     * Starts the lobby's session only if it exists and is active. onStarted runs only after the
     * start succeeds. It is never called when hosting is blocked, the mode is unavailable, or any
     * step throws.
     */
    fun startAndroidHostedGame(onStarted: ((AndroidHostSession, AndroidHostLobbyPlayer) -> Unit)? = null) {
        val session = _state.value.session
        if (session == null || !session.isActive) {
            _state.value = _state.value.copy(error = "Create an Android host lobby before starting.")
            return
        }
        // Returns early while a start is already in progress. Note that starting becomes true only
        // after the catalogue checks pass.
        if (_state.value.starting) return

        // Any unrecognised mode string is labelled as Team Elimination.
        val modeLabel = when {
            session.gameMode.equals("capture_the_flag", ignoreCase = true) -> "Capture the Flag"
            session.gameMode.equals("ghost_hunt", ignoreCase = true) -> "Ghost Hunt"
            session.gameMode.equals("zombie_extraction", ignoreCase = true) -> "Zombie Extraction"
            else -> "Team Elimination"
        }

        viewModelScope.launch {
            try {
                // Reuses the catalogue already in state when it is loaded, and fetches it only
                // otherwise.
                val freshCatalog = _state.value.cloudCatalogue.takeIf { it.loaded } ?: repo.fetchHostCloudCatalogue()
                val platformStatus = freshCatalog.platformStatus

                // A blocked platform wins over mode availability. A blank block reason falls back
                // to the generic message.
                if (platformStatus.hostingBlocked) {
                    _state.value = _state.value.copy(
                        cloudCatalogue = freshCatalog,
                        starting = false,
                        success = null,
                        error = platformStatus.hostingBlockReason.ifBlank { "Hosting is temporarily unavailable." },
                    )
                    return@launch
                }

                val availability = freshCatalog.availabilityForMode(
                    session.gameMode,
                    _state.value.unlockedGameModes,
                )

                if (!availability.available) {
                    _state.value = _state.value.copy(
                        cloudCatalogue = freshCatalog,
                        starting = false,
                        success = null,
                        error = availability.reason.ifBlank { "This game mode is not available." },
                    )
                    return@launch
                }

                _state.value = _state.value.copy(
                    cloudCatalogue = freshCatalog,
                    starting = true,
                    success = "Starting Android-hosted $modeLabel...",
                    error = null,
                )

                // Positions are snapshotted from the latest pings before the Ghost Hunt runtime is
                // reset. Other modes pass an empty map.
                val ghostPositions = if (
                    session.gameMode.equals("ghost_hunt", ignoreCase = true) ||
                    session.gameMode.equals("zombie_extraction", ignoreCase = true)
                ) {
                    latestLocationByPlayerId.mapValues { (_, ping) -> ping.latitude to ping.longitude }
                } else {
                    emptyMap()
                }

                if (session.gameMode.equals("ghost_hunt", ignoreCase = true)) {
                    // Locations are kept here, so only other runtime state and the bridge are
                    // cleared before starting.
                    clearGhostHuntRuntime(
                        session = session,
                        clearLocations = false,
                        clearBridge = true,
                    )
                }

                val lobbyPlayers = _state.value.players
                val startedSession = repo.startAndroidHostedGame(
                    session,
                    lobbyPlayers,
                    ghostPositions,
                )

                _state.value = _state.value.copy(
                    starting = false,
                    gameActive = true,
                    session = startedSession,
                    success = "Android-hosted $modeLabel is active.",
                    error = null,
                )

                // Out-of-bounds tracking starts fresh for the new game, so no lobby-time timers
                // carry over.
                outOfBoundsPlayerIds.clear()
                outOfBoundsStartedAtByPlayerId.clear()
                connectHostSignalRNow(startedSession)
                startWatchers(startedSession)

                if (startedSession.gameMode.equals("ghost_hunt", ignoreCase = true)) {
                    applyGhostHuntOpeningLocalSafety(startedSession)
                    refreshGhostRadarCache(startedSession)
                }

                startGhostHuntEngineIfNeeded(startedSession)
                startZombieExtractionEngineIfNeeded(startedSession)
                startZombieTagEngineIfNeeded(startedSession)

                // Ghost Hunt, Zombie Extraction and Zombie Tag have no fixed teams.
                val useTeams = !(
                    startedSession.gameMode.equals("ghost_hunt", ignoreCase = true) ||
                        startedSession.gameMode.equals("zombie_extraction", ignoreCase = true)
                    ) && !startedSession.gameMode.equals("zombie_tag", ignoreCase = true)

                // The host is matched by owner id, ignoring case. If absent from the lobby list, a
                // ready host is built, placed on the red team only for team modes.
                val hostPlayer = _state.value.players.firstOrNull { player ->
                    player.playerId.equals(startedSession.ownerUserId, ignoreCase = true)
                } ?: AndroidHostLobbyPlayer(
                    playerId = startedSession.ownerUserId,
                    displayName = startedSession.hostDisplayName.ifBlank { "Android Host" },
                    teamId = if (useTeams) "red" else "",
                    teamName = if (useTeams) startedSession.redTeamName.ifBlank { "Red Team" } else "",
                    teamColorHex = if (useTeams) startedSession.redTeamColorHex.ifBlank { "#FF4B4B" } else "",
                    ready = true,
                    updatedAtMillis = System.currentTimeMillis(),
                )

                onStarted?.invoke(startedSession, hostPlayer)
            } catch (error: Exception) {
                // Any failure in fetching or starting clears starting and reports the message. The
                // session in state is left as it was.
                _state.value = _state.value.copy(
                    starting = false,
                    success = null,
                    error = error.message ?: "Could not start Android-hosted game.",
                )
            }
        }
    }

    fun startTeamEliminationGame(onStarted: ((AndroidHostSession, AndroidHostLobbyPlayer) -> Unit)? = null) {
        startAndroidHostedGame(onStarted)
    }

    /**
     * Resets every per-session tracker, engine and the radar bridge so a new lobby starts with no
     * leftover state.
     */
    fun clearHostSession() {
        stopWatchers()
        processingActionIds.clear()
        processingGameplayActionIds.clear()
        inaccessibleReportCooldownByGamePlayerKey.clear()
        outOfBoundsPlayerIds.clear()
        outOfBoundsStartedAtByPlayerId.clear()
        clearGhostHuntRuntime(_state.value.session, clearLocations = true, clearBridge = true)
        // Empty ids with a null handler unregister the local location handler.
        AndroidHostLocalRadarBridge.setLocalLocationHandler("", "", null)
        zombieEngineJob?.cancel()
        zombieEngineJob = null
        zombieEngine = null
        zombieOutput = null
        lastZombieExtractionBridgeTickLogMillis = 0L
        clearRemoteBroadcastThrottleState()
        zombieFinalPersistedRoundId = ""

        // Disconnect runs asynchronously. The state below is cleared immediately, without waiting
        // for it to finish.
        viewModelScope.launch {
            hostSignalRClient.disconnect()
        }

        _state.value = _state.value.copy(
            creatingLobby = false,
            starting = false,
            ending = false,
            refreshing = false,
            processing = false,
            gameActive = false,
            connecting = false,
            session = null,
            players = emptyList(),
            success = null,
            error = null,
        )
    }

}
