package com.galmelix.qrtaggame.host

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galmelix.qrtaggame.game.AndroidHostLocalRadarBridge
import com.galmelix.qrtaggame.game.SignalRLocationPingMessage
import com.galmelix.qrtaggame.game.SignalRRadarLocationUpdateMessage
import com.galmelix.qrtaggame.game.SignalRZombieExtractionLiveState
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AndroidHostViewModel : ViewModel() {
    private val _state = MutableStateFlow(AndroidHostUiState())
    val state: StateFlow<AndroidHostUiState> = _state.asStateFlow()

    private val latestLocationByPlayerId: MutableMap<String, SignalRLocationPingMessage> = mutableMapOf()

    private val hostSignalRClient = AndroidHostSignalRAuthorityClient()
    private var zombieTagLiveState: SignalRZombieExtractionLiveState? = null

    private var zombieOutput: AndroidHostZombieTickOutput? = null

    private fun sendRadarForPlayer(session: AndroidHostSession, playerId: String, isAliveOverride: Boolean? = null)
    {
        // Blank ids and players missing from the current state are ignored.
        if (playerId.isBlank()) return

        val player = _state.value.players.firstOrNull { current ->
            current.playerId.equals(playerId, ignoreCase = true)
        } ?: return

        // Looked up with the id as stored on the player, because the incoming id only matched it
        // ignoring case. With no known location there is nothing to place on the radar, so nothing
        // is sent.
        val locationMessage = latestLocationByPlayerId[player.playerId] ?: return

        // Runs in viewModelScope, so pending sends stop when the view model is cleared. Any
        // exception is logged rather than thrown, so one failed send does not affect later ones.
        viewModelScope.launch {
            try {
                val nowMillis = System.currentTimeMillis()
                val zombieRuntime = zombieOutput?.playerStates?.entries?.firstOrNull { current ->
                    current.key.equals(player.playerId, ignoreCase = true)
                }?.value

                val localPlayerView = zombieTagPlayerState(player, nowMillis)
                val isZombieTag = session.gameMode.equals("zombie_tag", ignoreCase = true)
                val radarPlayer = player.copy(
                    teamId = if (isZombieTag) zombieTagTeamForState(localPlayerView.playerState) else player.teamId,
                    teamName = if (isZombieTag) zombieTagTeamNameForState(localPlayerView.playerState) else player.teamName,
                    playerState = if (isZombieTag) localPlayerView.playerState else player.playerState
                )

                // Order matters: an explicit override wins, zombie_tag always reports alive
                // (conversion shows up as team and playerState instead), then the zombie runtime,
                // then the stored player flag.
                val isAlive = when {
                    isAliveOverride != null -> isAliveOverride
                    isZombieTag -> true
                    zombieRuntime != null -> zombieRuntime.playerState == "alive" || zombieRuntime.playerState == "extracted"
                    else -> player.isAlive
                }

                // A blank state falls back to "alive" or "dead" from isAlive, so receivers always
                // get a non-empty state.
                val stateText = radarPlayer.playerState.ifBlank { if (isAlive) "alive" else "dead" }

                val ghostRadar = if (session.gameMode.equals("ghost_hunt", ignoreCase = true)) {
                    ghostRadarUpdatesForBroadcast()
                } else {
                    emptyList()
                }

                val zombieRadar = if (session.gameMode.equals("zombie_extraction", ignoreCase = true)) {
                    zombieOutput?.zombies ?: emptyList()
                } else {
                    emptyList()
                }

                val zombieLiveState = when {
                    session.gameMode.equals("zombie_extraction", ignoreCase = true) -> zombieOutput?.liveState
                    session.gameMode.equals("zombie_tag", ignoreCase = true) -> zombieTagLiveState
                    else -> null
                }
                // Ghost hunt computes its own start delay; every other mode uses the session
                // value.
                val delayEndsAtMillis = if (session.gameMode.equals("ghost_hunt", ignoreCase = true)) {
                    ghostHuntStartDelayEndsAtMillis(session)
                } else {
                    session.gameplayStartDelayEndsAtMillis
                }

                // The local bridge always gets the full message, including zombieRadar, whether or
                // not the remote send below happens.
                AndroidHostLocalRadarBridge.publishRadarLocationUpdate(
                    SignalRRadarLocationUpdateMessage(
                        serverId = session.serverId,
                        gameId = session.gameId,
                        playerId = radarPlayer.playerId,
                        displayName = radarPlayer.displayName,
                        teamId = radarPlayer.teamId,
                        teamName = radarPlayer.teamName,
                        avatarType = radarPlayer.avatarType,
                        avatarPackId = radarPlayer.avatarPackId,
                        avatarPackUrl = radarPlayer.avatarPackUrl,
                        avatarIndex = radarPlayer.avatarIndex,
                        isAlive = isAlive,
                        playerState = stateText,
                        ctfCarryingFlagObjectiveId = radarPlayer.ctfCarryingFlagObjectiveId,
                        ctfCarryingFlagTeamId = radarPlayer.ctfCarryingFlagTeamId,
                        ctfCarryingFlagTeamName = radarPlayer.ctfCarryingFlagTeamName,
                        latitude = locationMessage.latitude,
                        longitude = locationMessage.longitude,
                        accuracyMeters = locationMessage.accuracyMeters,
                        timestampMillis = nowMillis,
                        gameStatus = session.status,
                        selectedGameMode = session.gameMode,
                        gameplayStartDelayEndsAtMillis = delayEndsAtMillis,
                        ghostRadar = ghostRadar,
                        zombieRadar = zombieRadar,
                        zombieExtractionLiveState = zombieLiveState
                    )
                )

                val shouldSendRemote = shouldSendRemoteRadarLocationUpdate(
                    session = session,
                    player = radarPlayer,
                    isAlive = isAlive,
                    playerState = stateText,
                    zombieExtraction = zombieLiveState,
                    nowMillis = nowMillis
                )

                if (shouldSendRemote) {
                    // Remote updates never carry zombieRadar; zombie positions go to remote
                    // clients in the shared snapshot below, sent once per tick instead of once per
                    // player. Live state goes remotely only for zombie_tag.
                    hostSignalRClient.sendRadarLocationUpdate(
                        session = session,
                        player = radarPlayer,
                        locationMessage = locationMessage,
                        isAlive = isAlive,
                        ghostRadar = ghostRadar,
                        zombieRadar = emptyList(),
                        zombieExtractionLiveState = if (session.gameMode.equals("zombie_tag", ignoreCase = true)) zombieLiveState else null,
                        gameplayStartDelayEndsAtMillis = delayEndsAtMillis
                    )
                }
            } catch (exception: Exception) {
                AndroidFirestoreUsageLogger.info(
                    eventName = "android_host_send_radar_failed",
                    details = "serverId=${session.serverId} gameId=${session.gameId} playerId=$playerId error=${exception.message.orEmpty()}"
                )
            }
        }
    }



    /**
     * Sends the zombie extraction radar once per tick, attached to one anchor player. Sorting by
     * playerId keeps the same anchor while the set of located players is unchanged. Returns
     * without sending if no player has a location yet.
     */
    private suspend fun sendZombieExtractionSharedRadarSnapshot(
        session: AndroidHostSession,
        output: AndroidHostZombieTickOutput,
        nowMillis: Long
    ) {
        val zombieRadarState = output.zombies

        // The shared snapshot is sent on behalf of the first player with a known location.
        val anchorPlayer = _state.value.players
            .asSequence()
            .filter { latestLocationByPlayerId.containsKey(it.playerId) }
            .sortedBy { it.playerId }
            .firstOrNull()
            ?: run {
                return
            }

        val locationMessage = latestLocationByPlayerId[anchorPlayer.playerId] ?: run {
            return
        }

        val runtime = output.playerStates.entries.firstOrNull { current ->
            current.key.equals(anchorPlayer.playerId, ignoreCase = true)
        }?.value

        // The zombie runtime state, when present, overrides the stored isAlive flag; "extracted"
        // still counts as alive.
        val anchorIsAlive = when {
            runtime != null -> runtime.playerState == "alive" || runtime.playerState == "extracted"
            else -> anchorPlayer.isAlive
        }

        // Stamped with the tick time so the snapshot is not dated by the anchor's last ping.
        val sharedZombieMessage = locationMessage.copy(
            timestampMillis = nowMillis
        )

        val sent = hostSignalRClient.sendRadarLocationUpdate(
            session = session,
            player = anchorPlayer,
            locationMessage = sharedZombieMessage,
            isAlive = anchorIsAlive,
            ghostRadar = emptyList(),
            zombieRadar = zombieRadarState,
            zombieExtractionLiveState = output.liveState,
            gameplayStartDelayEndsAtMillis = session.gameplayStartDelayEndsAtMillis
        )

        // A failed send is only logged, not retried here.
        if (!sent) {
            AndroidFirestoreUsageLogger.info(
                eventName = "android_host_zombie_extraction_shared_snapshot_send_failed",
                details = "serverId=${session.serverId} gameId=${session.gameId} anchorPlayerId=${anchorPlayer.playerId} zombies=${zombieRadarState.size}"
            )
        }
    }


}
