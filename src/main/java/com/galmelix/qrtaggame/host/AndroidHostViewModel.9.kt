package com.galmelix.qrtaggame.host

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galmelix.qrtaggame.game.SignalRGhostRadarUpdate
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.Locale

class AndroidHostViewModel : ViewModel() {

    private val repo = AndroidHostRepository()

    private val _state = MutableStateFlow(AndroidHostUiState())

    private var zombieEngine: AndroidHostZombieExtractionEngine? = null
    private var zombieEngineJob: Job? = null
    private var zombieOutput: AndroidHostZombieTickOutput? = null
    private var zombieTagEngineJob: Job? = null

    private val processingGameplayActionIds = linkedSetOf<String>()
    private val gameplayActionMutex = Mutex()

    private val outOfBoundsPlayerIds = linkedSetOf<String>()
    private val outOfBoundsStartedAtByPlayerId = mutableMapOf<String, Long>()

    private val ghostRadarUpdatesById = mutableMapOf<String, SignalRGhostRadarUpdate>()
    private val ghostLureUntilByObjectiveId = mutableMapOf<String, Long>()
    private val ghostLureTargetByObjectiveId = mutableMapOf<String, AndroidHostGhostTarget>()

    private lateinit var hostSignalRClient: AndroidHostSignalRAuthorityClient

    /**
     * Processes a single gameplay action once: routes it to the matching handler,
     * applies the resulting UI and runtime changes, and sends the notices that follow.
     */
    fun processGameplayActionOnce(
        session: AndroidHostSession,
        action: AndroidHostGameplayAction
    ) {
        // A blank actionId could not be deduplicated, so the action is ignored.
        if (action.actionId.isBlank()) return

        // Inaccessible-objective reports skip deduplication, the mutex and every state update
        // below.
        if (action.type.equals("report_inaccessible_objective", ignoreCase = true)) {
            handleInaccessibleObjectiveReportAction(
                session = session,
                action = action
            )
            return
        }

        // Scoping the key by server, game and type lets the same actionId exist in different games
        // or under different types. Example: "s1|g7|tag_player|a42".
        val actionKey = listOf(
            session.serverId,
            session.gameId,
            action.type,
            action.actionId
        ).joinToString("|")

        // add returns false when the key is already present, so a redelivered action is dropped
        // here, before any coroutine is launched. The key stays in the set after success and is
        // removed only in the catch block, so a failed action can be retried.
        if (!processingGameplayActionIds.add(actionKey)) return

        // linkedSetOf keeps insertion order, so takeLast keeps the 100 newest keys. The set holds
        // at most 300 keys between calls: the 301st insert trims it back to 100. Any trimmed key
        // can be processed again if it is redelivered.
        if (processingGameplayActionIds.size > 300) {
            val keep = processingGameplayActionIds.toList().takeLast(100)
            processingGameplayActionIds.clear()
            processingGameplayActionIds.addAll(keep)
        }

        viewModelScope.launch {
            _state.value = _state.value.copy(
                isProcessingGameplayAction = true
            )

            try {
                // Actions run one at a time under this mutex, so the runtime maps and the
                // read-copy-write of _state never interleave between actions.
                gameplayActionMutex.withLock {
                    rememberGhostTrapChargeHint(action)

                    val isLeaveAction = action.type.equals("leave_game", ignoreCase = true) ||
                        action.type.equals("leave", ignoreCase = true) ||
                        action.type.equals("player_left", ignoreCase = true)

                    // The first matching branch wins, so order matters. host_control and leave
                    // types win regardless of mode. Leave and out_of_bounds fall back to team
                    // elimination in any other mode. Any unmatched type, including tag_player
                    // outside capture_the_flag and zombie_tag, goes to
                    // processTeamEliminationTagAction.
                    val result = when {
                        action.type.equals("host_control", ignoreCase = true) ->
                            repo.processHostControlAction(session, action)

                        isLeaveAction && session.gameMode.equals("capture_the_flag", ignoreCase = true) ->
                            repo.processCaptureTheFlagLeaveAction(session, action)

                        isLeaveAction && session.gameMode.equals("ghost_hunt", ignoreCase = true) ->
                            repo.processGhostHuntLeaveAction(session, action)

                        isLeaveAction ->
                            repo.processTeamEliminationLeaveAction(session, action)

                        action.type.equals("out_of_bounds", ignoreCase = true) &&
                            session.gameMode.equals("capture_the_flag", ignoreCase = true) ->
                            repo.processCaptureTheFlagOutOfBoundsAction(session, action)

                        action.type.equals("out_of_bounds", ignoreCase = true) &&
                            session.gameMode.equals("ghost_hunt", ignoreCase = true) ->
                            repo.processGhostHuntOutOfBoundsAction(session, action)

                        action.type.equals("out_of_bounds", ignoreCase = true) ->
                            repo.processTeamEliminationOutOfBoundsAction(session, action)

                        isGhostHuntTrapActionType(action.type) -> {
                            val targetObjectiveId = action.targetObjectiveId
                            // When playerId is blank, the charging player is taken from
                            // sourcePlayerId.
                            val chargingPlayerId = action.playerId.ifBlank { action.sourcePlayerId }
                            val nowMillis = System.currentTimeMillis()
                            val isHunterCurrentlyCharging = isHunterChargingTrapForGhost(
                                chargingPlayerId,
                                targetObjectiveId,
                                nowMillis
                            )

                            repo.processGhostHuntTrapAction(
                                session,
                                action,
                                ghostRadarUpdatesById[targetObjectiveId],
                                isHunterCurrentlyCharging
                            )
                        }

                        action.type.equals("use_zombie_supply_item", ignoreCase = true) &&
                            session.gameMode.equals("zombie_extraction", ignoreCase = true) -> {
                            val playerId = action.playerId.ifBlank { action.sourcePlayerId }

                            // A missing location is passed as NaN rather than rejected here. With
                            // no zombie engine, the action is completed as rejected with
                            // game_not_active.
                            val supplyResult = zombieEngine?.useSupplyItem(
                                playerId,
                                action.itemType,
                                action.latitude ?: Double.NaN,
                                action.longitude ?: Double.NaN,
                                action.accuracyMeters,
                                System.currentTimeMillis()
                            ) ?: AndroidHostZombieSupplyItemResult(
                                accepted = false,
                                message = "Zombie Extraction is not active.",
                                errorCode = "game_not_active",
                                itemId = action.itemType
                            )

                            repo.completeZombieExtractionSupplyItemAction(
                                session,
                                action,
                                supplyResult
                            )
                        }
                        action.type.equals("use_zombie_tag_item", ignoreCase = true) &&
                            session.gameMode.equals("zombie_tag", ignoreCase = true) ->
                            processZombieTagItemAction(session, action)
                        action.type.equals("ctf_warmup_ready", ignoreCase = true) ||
                            action.type.equals("ctf_ready", ignoreCase = true) ->
                            repo.processCaptureTheFlagWarmupReadyAction(session, action)
                        action.type.equals("capture_flag", ignoreCase = true) ->
                            repo.processCaptureTheFlagAction(session, action)

                        action.type.equals("tag_player", ignoreCase = true) &&
                            session.gameMode.equals("capture_the_flag", ignoreCase = true) ->
                            repo.processCaptureTheFlagTagAction(session, action)

                        action.type.equals("tag_player", ignoreCase = true) &&
                            session.gameMode.equals("zombie_tag", ignoreCase = true) ->
                            processZombieTagBiteAction(session, action)

                        else ->
                            repo.processTeamEliminationTagAction(session, action)
                    }

                    // The charge hint is cleared when either the requested type or the type the
                    // repository reports qualifies.
                    if (
                        shouldClearGhostTrapChargeHint(action.type) ||
                        shouldClearGhostTrapChargeHint(result.actionType)
                    ) {
                        clearGhostTrapChargeHint(
                            action.playerId.ifBlank { action.sourcePlayerId },
                            action.targetObjectiveId
                        )
                    }

                    if (result.accepted && result.ghostTrapWillBreakFree) {
                        scheduleGhostTrapBreakIfNeeded(
                            session,
                            action,
                            result
                        )
                    }

                    if (result.accepted) {
                        if (
                            result.actionType.equals("lure_ghost", ignoreCase = true) ||
                            result.actionType.equals("ghost_lure", ignoreCase = true)
                        ) {
                            val lureObjectiveId =
                                result.ghostObjectiveId.ifBlank { action.targetObjectiveId }
                            val lureLat = action.latitude
                            val lureLng = action.longitude

                            if (
                                lureObjectiveId.isNotBlank() &&
                                lureLat != null &&
                                lureLng != null
                            ) {
                                // A lure holds for 6 seconds from acceptance, for example until
                                // 7000 when accepted at 1000. It is recorded only when both
                                // coordinates and an objective id are present.
                                ghostLureUntilByObjectiveId[lureObjectiveId] =
                                    System.currentTimeMillis() + 6000L
                                ghostLureTargetByObjectiveId[lureObjectiveId] =
                                    AndroidHostGhostTarget(lureLat, lureLng)
                            }
                        }

                        if (result.actionType.equals("out_of_bounds", ignoreCase = true)) {
                            // When the result names no player, the player from the action is used.
                            val outOfBoundsPlayerId = result.playerId.ifBlank { action.playerId }

                            if (outOfBoundsPlayerId.isNotBlank()) {
                                // A confirmed out-of-bounds player leaves the pending-timer map
                                // and joins the confirmed set.
                                outOfBoundsStartedAtByPlayerId.remove(outOfBoundsPlayerId)
                                outOfBoundsPlayerIds += outOfBoundsPlayerId
                            }
                        }
                    }

                    val currentSession = _state.value.session
                    // A finished result takes precedence over any host command. Unknown commands,
                    // and a null session, leave the session unchanged.
                    val updatedSession = when {
                        result.gameFinished -> currentSession?.copy(status = "Finished")

                        result.actionType.equals("host_control", ignoreCase = true) &&
                            result.accepted -> when (action.command.lowercase()) {
                            "start_game", "start", "resume", "resume_game",
                            "unpause", "unpause_game" -> currentSession?.copy(status = "Active")

                            "return_to_lobby", "ready", "rematch" ->
                                currentSession?.copy(status = "Ready")

                            "finish", "stop", "stop_game", "end_game" ->
                                currentSession?.copy(status = "Finished")

                            "pause_game", "pause" ->
                                currentSession?.copy(status = "Paused")

                            else -> currentSession
                        }

                        else -> currentSession
                    }

                    if (
                        result.actionType.equals("host_control", ignoreCase = true) &&
                        result.accepted
                    ) {
                        // Starting a game or going back to the lobby clears out-of-bounds
                        // tracking, so no player carries that state into the next round.
                        when (action.command.lowercase()) {
                            "start_game", "start",
                            "return_to_lobby", "rematch", "ready" -> {
                                outOfBoundsPlayerIds.clear()
                                outOfBoundsStartedAtByPlayerId.clear()
                            }
                        }

                        updatedSession?.let { finalSession ->
                            val command = action.command.lowercase(Locale.US)

                            if (finalSession.gameMode.equals("ghost_hunt", ignoreCase = true)) {
                                when (command) {
                                    "start_game", "start",
                                    "return_to_lobby", "rematch",
                                    "ready", "finish", "stop",
                                    "stop_game", "end_game" -> {
                                        clearGhostHuntRuntime(
                                            finalSession,
                                            false,
                                            true
                                        )
                                    }
                                }
                            }

                            // Called for every accepted host command that leaves a session,
                            // including finish and stop.
                            startGhostHuntEngineIfNeeded(finalSession)

                            // Pause cancels only the tick job and keeps the engine, so resume
                            // continues the same run. Lobby and finish commands drop the engine,
                            // its last output and the zombie tag runtime.
                            when (command) {
                                "pause_game", "pause" -> {
                                    zombieEngine?.pause(System.currentTimeMillis())
                                    zombieEngineJob?.cancel()
                                    zombieEngineJob = null
                                }

                                "unpause", "resume", "resume_game", "unpause_game" -> {
                                    zombieEngine?.resume(System.currentTimeMillis())
                                    startZombieExtractionEngineIfNeeded(finalSession)
                                    startZombieTagEngineIfNeeded(finalSession)
                                }

                                "return_to_lobby", "rematch",
                                "ready", "finish", "stop", "stop_game", "end_game" -> {
                                    zombieEngineJob?.cancel()
                                    zombieEngineJob = null
                                    zombieEngine = null
                                    zombieOutput = null
                                    zombieTagEngineJob?.cancel()
                                    zombieTagEngineJob = null
                                    resetZombieTagRuntime()
                                }

                                else -> {
                                    startZombieExtractionEngineIfNeeded(finalSession)
                                    startZombieTagEngineIfNeeded(finalSession)
                                }
                            }
                        }
                    }

                    // Gameplay counts as active while the status is Active or Paused, and is false
                    // when there is no session. A blank result message keeps the previous message.
                    _state.value = _state.value.copy(
                        isProcessingGameplayAction = false,
                        session = updatedSession,
                        isHostGameplayActive = updatedSession?.status?.let {
                            it.equals("Active", ignoreCase = true) ||
                                it.equals("Paused", ignoreCase = true)
                        } ?: false,
                        message = result.message.ifBlank { _state.value.message }
                    )

                    // On start, the radar cache is refreshed and SignalR connected only after the
                    // new session has been published to _state.
                    if (
                        result.actionType.equals("host_control", ignoreCase = true) &&
                        result.accepted &&
                        (
                            action.command.equals("start", ignoreCase = true) ||
                                action.command.equals("start_game", ignoreCase = true)
                            ) &&
                        updatedSession != null
                    ) {
                        refreshGhostRadarCache(updatedSession)
                        connectHostSignalR(updatedSession)
                        startZombieTagEngineIfNeeded(updatedSession)
                    }

                    applyZombieTagBiteRuntimeUpdate(
                        session,
                        result
                    )

                    // Holds the captured ghost's id, taken from targetPlayerId, only when a trap
                    // action is accepted and successful. Otherwise it holds "", which the blank
                    // checks below skip.
                    val ghostCapturedThisTick: String? = if (result.accepted) {
                        if (isSuccessfulGhostTrapResult(result.actionType)) {
                            result.targetPlayerId
                        } else {
                            ""
                        }
                    } else {
                        ""
                    }

                    if (!ghostCapturedThisTick.isNullOrBlank()) {
                        notifyOtherChargingHuntersGhostCaptured(
                            session,
                            ghostCapturedThisTick,
                            result.playerId,
                            result.targetDisplayName.ifBlank { "Ghost" }
                        )

                        markGhostCapturedForLiveRadar(
                            session,
                            ghostCapturedThisTick
                        )
                    }

                    // The acting player is always notified, whether the result was accepted or
                    // rejected.
                    hostSignalRClient.sendActionResultNotice(
                        session,
                        result.actionId,
                        result.actionType,
                        result.playerId.ifBlank { action.playerId },
                        result.accepted,
                        result.message,
                        result.errorCode
                    )

                    // The tagged player gets a separate notice. In zombie_tag every accepted tag
                    // is a bite. In other modes the notice is sent only when the target was
                    // eliminated.
                    if (
                        result.accepted &&
                        result.actionType.equals("tag_player", ignoreCase = true) &&
                        result.targetPlayerId.isNotBlank()
                    ) {
                        if (session.gameMode.equals("zombie_tag", ignoreCase = true)) {
                            hostSignalRClient.sendActionResultNotice(
                                session,
                                result.actionId,
                                result.actionType,
                                result.targetPlayerId,
                                true,
                                "You have been bitten! You are now a zombie.",
                                "zombie_tag_bitten"
                            )
                        } else if (result.targetEliminated) {
                            val victimMessage = if (
                                session.gameMode.equals("capture_the_flag", ignoreCase = true)
                            ) {
                                "You got oops’d. Back to base before you resume being a problem."
                            } else {
                                "You are out. Please enjoy your new career as scenery."
                            }

                            hostSignalRClient.sendActionResultNotice(
                                session,
                                result.actionId,
                                result.actionType,
                                result.targetPlayerId,
                                true,
                                victimMessage,
                                "player_tagged"
                            )
                        }
                    }

                    syncGhostShieldCacheFromResult(result)

                    // The eliminated target gets a radar update with false and the tagger one with
                    // true. A self-tag sends only the first.
                    if (result.accepted && result.targetEliminated) {
                        sendRadarForPlayer(session, result.targetPlayerId, false)

                        if (!result.sourcePlayerId.equals(result.targetPlayerId, ignoreCase = true)) {
                            sendRadarForPlayer(session, result.sourcePlayerId, true)
                        }
                    }

                    if (
                        result.accepted &&
                        result.actionType.equals("capture_flag", ignoreCase = true) &&
                        result.playerId.isNotBlank()
                    ) {
                        sendRadarForPlayer(session, result.playerId, null)
                    }

                    // After a capture, the capturing player's radar is sent first, then the radar
                    // of every located player.
                    if (!ghostCapturedThisTick.isNullOrBlank()) {
                        result.playerId.ifBlank { null }?.let { capturingPlayerId ->
                            sendRadarForPlayer(session, capturingPlayerId, null)
                        }
                        broadcastRadarToLocatedPlayers(session)
                    }
                }
            } catch (e: Exception) {
                AndroidFirestoreUsageLogger.info(
                    "android_host_gameplay_action_process_failed",
                    "serverId=${session.serverId} gameId=${session.gameId} " +
                        "actionId=${action.actionId} type=${action.type} error=${e.message.orEmpty()}"
                )

                processingGameplayActionIds.remove(actionKey)
                _state.value = _state.value.copy(
                    isProcessingGameplayAction = false,
                    errorMessage = e.message ?: "Could not process gameplay action."
                )
            }
        }
    }

}
