package com.galmelix.qrtaggame.game

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class GameViewModel : ViewModel() {

    private lateinit var repo: GameRepository

    private val _syncSettings = MutableStateFlow(GameSyncSettings())

    private val _gameSnapshot = MutableStateFlow(GameSnapshot(isLoading = true, hasJoined = false))
    private fun startObjectiveActionWakeupRetry(serverId: String, gameId: String, playerId: String, objectiveId: String, actionId: String, actionType: String) {
        // A blank identifier means no retry coroutine is launched at all.
        if (serverId.isBlank() || gameId.isBlank() || playerId.isBlank() || objectiveId.isBlank() || actionId.isBlank() || actionType.isBlank()) return
        viewModelScope.launch {
            // Four attempts spaced 0.7, 1.8, 3.5 and 6.0 s apart, so the last wakeup goes out
            // about 12 s after launch.
            val delays = listOf(700L, 1_800L, 3_500L, 6_000L)
            delays.forEachIndexed { index, delayMs ->
                delay(delayMs)
                val currentState = _gameSnapshot.value
                // Each check runs after the delay, so retries stop once the game ends, the player
                // leaves or the objective goes inactive.
                if (!currentState.isActive) return@launch
                // IDs are matched case-insensitively, so "P1" and "p1" count as the same player.
                if (currentState.players.none { it.playerId.equals(playerId, ignoreCase = true) }) return@launch
                if (currentState.objectives.none { it.objectiveId.equals(objectiveId, ignoreCase = true) && it.active }) return@launch
                AndroidFirestoreUsageLogger.info(
                    "objective_action_wakeup_retry",
                    "serverId=$serverId gameId=$gameId playerId=$playerId objectiveId=$objectiveId actionId=$actionId actionType=$actionType attempt=${index + 1}"
                )
                sendSignalRActionWakeupIfEnabled(serverId, gameId, playerId, actionId, actionType)
            }
        }
    }

    /**
     * Reports whether a snapshot already shows the effect of a host command. Several aliases map
     * to one expected state, and unknown commands always return false.
     */
    private fun hostControlCommandAppearsApplied(
        command: String,
        snapshot: GameSnapshot
    ): Boolean = when (command) {
        "start", "start_game" -> snapshot.isActive || snapshot.isPaused
        "pause", "pause_game" -> snapshot.isPaused
        "resume", "unpause", "unpause_game", "resume_game" -> snapshot.isActive
        "stop", "stop_game", "end_game", "return_to_lobby", "rematch", "ready", "finish" -> snapshot.isReady
        else -> false
    }

    private fun isZombieExtractionSnapshot(snapshot: GameSnapshot): Boolean {
        // "Zombie Extraction" and "zombie-extraction" both normalize to "zombie_extraction".
        val normalizedMode = snapshot.gameMode.trim().lowercase().replace(" ", "_").replace("-", "_")
        return normalizedMode == "zombie_extraction" ||
            normalizedMode == "zombieextraction" ||
            snapshot.zombieExtractionRoundId.isNotBlank() ||
            snapshot.zombieExtractionLiveState != null ||
            snapshot.zombieExtractionPlayerStates.isNotEmpty() ||
            snapshot.zombies.isNotEmpty() ||
            snapshot.objectives.any { it.isZombieExtractionObjective }
    }

    private fun zombieExtractionFinishMessage(snapshot: GameSnapshot): String {
        val playerStates = snapshot.zombieExtractionPlayerStates.values
        val extractedCount = playerStates.count { it.playerState.equals("extracted", ignoreCase = true) }
        // The live state's survivor count wins. Without it, players who are alive or extracted
        // count as living.
        val livingCount = snapshot.zombieExtractionLiveState?.livingSurvivorCount
            ?: playerStates.count {
                it.playerState.equals("alive", ignoreCase = true) ||
                    it.playerState.equals("extracted", ignoreCase = true)
            }
        // Branch order matters: any extraction reports success, even when other players died.
        return when {
            extractedCount > 0 -> "Extraction successful. $extractedCount survivor(s) escaped. Check the receipts."
            // With no player states this branch is skipped, so the status string decides the
            // message.
            playerStates.isNotEmpty() && livingCount <= 0 -> "Round over. The horde ate everyone. Check the receipts."
            snapshot.status.equals("Finished", ignoreCase = true) ||
                snapshot.status.equals("Ended", ignoreCase = true) ||
                snapshot.status.equals("Complete", ignoreCase = true) -> "Round over. Extraction failed. Check the receipts."
            else -> "Round over. The horde ate everyone. Check the receipts."
        }
    }

    /**
     * Reports an objective that the player cannot reach.
     */
    fun reportInaccessibleObjective(
        serverId: String,
        playerId: String,
        objectiveId: String,
        objectiveType: String,
        objectiveLabel: String,
        reason: String = "inaccessible",
        latitude: Double? = null,
        longitude: Double? = null,
        accuracyMeters: Double? = null,
        targetLatitude: Double? = null,
        targetLongitude: Double? = null,
        heldSeconds: Int = 3
    ) {
        // Fire-and-forget: the caller gets no result, and the work is cancelled with the view
        // model.
        viewModelScope.launch {
            reportInaccessibleObjectiveCoroutine(
                serverId
        , playerId, objectiveId, this@GameViewModel, objectiveType, objectiveLabel, reason,
                latitude, longitude, accuracyMeters, targetLatitude, targetLongitude, heldSeconds
            )
        }
    }

    private suspend fun sendSignalRHostControlWakeupIfEnabled(
        serverId: String,
        gameId: String,
        playerId: String,
        requesterUserId: String,
        actionId: String
    ) {
        // Settings are read once so the skip check and the send use the same values.
        val syncSettings = _syncSettings.value
        if (!syncSettings.shouldUseSignalRActionWakeups ||
            serverId.isBlank() ||
            gameId.isBlank() ||
            playerId.isBlank() ||
            requesterUserId.isBlank() ||
            actionId.isBlank()
        ) {
            // Skips are logged with the enabled flag, so a disabled feature can be told apart from
            // a missing ID.
            AndroidFirestoreUsageLogger.info(
                eventName = "host_control_wakeup_skipped",
                query = "serverId=$serverId gameId=$gameId playerId=$playerId requesterUserId=$requesterUserId actionId=$actionId actionType=host_control enabled=${syncSettings.shouldUseSignalRActionWakeups}"
            )
            return
        }

        // Falls back to the trimmed caller IDs when no active identity resolves.
        val relayIdentity = resolveActiveRelayIdentity(
            fallbackServerId = serverId,
            fallbackGameId = gameId,
            fallbackPlayerId = playerId
        ) ?: ActiveRelayIdentity(
            serverId = serverId.trim(),
            gameId = gameId.trim(),
            playerId = playerId.trim(),
            source = "fallback"
        )
        logRelayIdentityCorrectionIfNeeded(
            reason = "host_control_wakeup_identity_resolved",
            requestedServerId = serverId,
            requestedGameId = gameId,
            requestedPlayerId = playerId,
            identity = relayIdentity
        )

        // A local Android host does not relay its own control wakeups through
        // PlayerClient; it drains the live snapshot instead.
        if (isLocalAndroidHostRelayIdentity(relayIdentity)) {
            AndroidFirestoreUsageLogger.info(
                eventName = "host_control_wakeup_local_android_host_skip_playerclient",
                query = "serverId=${relayIdentity.serverId} gameId=${relayIdentity.gameId} actionId=$actionId actionType=host_control playerId=${relayIdentity.playerId} requesterUserId=${requesterUserId.trim()} identitySource=${relayIdentity.source}"
            )
            scheduleSignalRLiveSnapshotDrain(
                serverId = relayIdentity.serverId,
                reason = "local_android_host_control_wakeup_skip"
            )
            return
        }

        // A failed send is logged but not retried here.
        val sent = repo.sendSignalRActionSubmittedWakeup(
            syncSettings = syncSettings,
            serverId = relayIdentity.serverId,
            gameId = relayIdentity.gameId,
            playerId = relayIdentity.playerId,
            actionId = actionId,
            actionType = "host_control"
        )
        AndroidFirestoreUsageLogger.info(
            eventName = if (sent) "host_control_wakeup_remote_playerclient_sent" else "host_control_wakeup_remote_playerclient_failed",
            query = "serverId=${relayIdentity.serverId} gameId=${relayIdentity.gameId} actionId=$actionId actionType=host_control playerId=${relayIdentity.playerId} requesterUserId=${requesterUserId.trim()} requestedServerId=$serverId requestedGameId=$gameId requestedPlayerId=$playerId identitySource=${relayIdentity.source}"
        )
        if (sent) {
            // This second log is written only after a successful relay.
            AndroidFirestoreUsageLogger.info(
                eventName = "host_control_wakeup_host_authority_sent",
                query = "serverId=${relayIdentity.serverId} gameId=${relayIdentity.gameId} actionId=$actionId actionType=host_control playerId=${relayIdentity.playerId} requesterUserId=${requesterUserId.trim()} identitySource=${relayIdentity.source} relayMethod=SubmitActionNotice"
            )
        }
    }

}
