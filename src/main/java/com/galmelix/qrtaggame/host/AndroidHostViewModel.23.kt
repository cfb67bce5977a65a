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

class AndroidHostViewModel(
    internal val hostSignalRClient: AndroidHostSignalRAuthorityClient = AndroidHostSignalRAuthorityClient(),
) : ViewModel() {
    private var gameplayActionWatchJob: Job? = null
    internal var ghostEngineJob: Job? = null
    private var joinActionWatchJob: Job? = null
    private var playerWatchJob: Job? = null
    private var zombieEngineJob: Job? = null
    private var zombieTagEngineJob: Job? = null
    internal val _state = MutableStateFlow(AndroidHostUiState())
    private val latestLocationByPlayerId = mutableMapOf<String, SignalRLocationPingMessage>()
    private val ghostRadarUpdatesById = mutableMapOf<String, SignalRGhostRadarUpdate>()
    /**
     * Holds normalized keys, since ghostWithCapturedAuthority checks membership with the
     * normalized objectiveId.
     */
    internal val ghostCapturedObjectiveIds = LinkedHashSet<String>()
    private val ghostTargetById = mutableMapOf<String, AndroidHostGhostTarget>()
    private val ghostShieldUntilByPlayerId = mutableMapOf<String, Long>()
    internal val ghostPendingTrapBreakByKey = mutableMapOf<String, AndroidHostGhostTrapBreakPlan>()
    internal val ghostTrapBreakPendingAttackUntilByPlayerId = mutableMapOf<String, Long>()
    private var ghostSpawnSafetyAppliedKey = ""

    /**
     * Locale.US keeps lowercasing independent of the device locale, so " Ghost-A " always becomes
     * "ghost-a".
     */
    internal fun normalizedGhostObjectiveKey(objectiveId: String): String =
        objectiveId.trim().lowercase(Locale.US)

    // Once a ghost has been captured locally, the radar keeps reporting it as captured.
    private fun ghostWithCapturedAuthority(ghost: SignalRGhostRadarUpdate): SignalRGhostRadarUpdate =
        if (normalizedGhostObjectiveKey(ghost.objectiveId).let { it.isNotBlank() && it in ghostCapturedObjectiveIds }) {
            ghost.copy(
                status = "captured",
                isActive = false,
                updatedAtUnixMillis = maxOf(ghost.updatedAtUnixMillis, System.currentTimeMillis()),
            )
        } else {
            ghost
        }

    private fun ghostRadarUpdatesForBroadcast(): List<SignalRGhostRadarUpdate> =
        ghostRadarUpdatesById.values.map(::ghostWithCapturedAuthority)

    private fun markGhostCapturedForLiveRadar(session: AndroidHostSession, objectiveId: String) {
        val canonicalObjectiveId = normalizedGhostObjectiveKey(objectiveId)
        // A blank id would match every ghost whose objectiveId is blank, so it is ignored.
        if (canonicalObjectiveId.isBlank()) return

        ghostCapturedObjectiveIds += canonicalObjectiveId

        val capturedAt = System.currentTimeMillis()
        // Matches on either the map key or the update's objectiveId. Only the first hit is
        // rewritten here; any others still show as captured through ghostWithCapturedAuthority.
        ghostRadarUpdatesById
            .entries
            .firstOrNull { entry ->
                normalizedGhostObjectiveKey(entry.key) == canonicalObjectiveId ||
                    normalizedGhostObjectiveKey(entry.value.objectiveId) == canonicalObjectiveId
            }
            ?.let { (key, update) ->
                ghostRadarUpdatesById[key] = update.copy(
                    status = "captured",
                    isActive = false,
                    updatedAtUnixMillis = maxOf(update.updatedAtUnixMillis, capturedAt),
                )
            }

        // Captured targets may be keyed by the raw id or by a variant differing only in case or
        // whitespace. The exact key goes first, then the first key that normalizes to the same
        // value.
        ghostTargetById.remove(objectiveId)
        ghostTargetById.keys
            .firstOrNull { normalizedGhostObjectiveKey(it) == canonicalObjectiveId }
            ?.let(ghostTargetById::remove)

        publishGhostRadarToLocalHostUi(session)

        AndroidFirestoreUsageLogger.info(
            "android_host_ghost_live_radar_capture_locked",
            "serverId=${session.serverId} gameId=${session.gameId} ghostId=$objectiveId captured=${ghostCapturedObjectiveIds.size}",
        )
    }

    private fun publishGhostRadarToLocalHostUi(session: AndroidHostSession) {
        // Radar is only published in ghost_hunt mode, compared without regard to case.
        if (!session.gameMode.equals(GHOST_HUNT_GAME_MODE, ignoreCase = true)) return
        AndroidHostLocalRadarBridge.publishGhostRadar(
            serverId = session.serverId,
            gameId = session.gameId,
            ghostRadarUpdates = ghostRadarUpdatesForBroadcast(),
        )
    }

    internal fun broadcastRadarToLocatedPlayers(session: AndroidHostSession) {
        publishGhostRadarToLocalHostUi(session)
        // Only players who have sent at least one location ping get radar. Each gets the sync
        // notice before the radar itself.
        _state.value
            .players
            .filter { latestLocationByPlayerId.containsKey(it.playerId) }
            .forEach { player ->
                sendGhostHuntSyncStateNoticeIfActive(session, player.playerId)
                sendRadarForPlayer(session, player.playerId, null)
            }
    }

    private fun isSuccessfulGhostTrapResult(actionType: String): Boolean =
        actionType.equals("trap_ghost", ignoreCase = true) ||
            actionType.equals("ghost_trapped", ignoreCase = true) ||
            actionType.equals("ghost_captured", ignoreCase = true)

    private fun isGhostTrapBrokenResult(actionType: String): Boolean =
        actionType.equals("ghost_trap_broken", ignoreCase = true) ||
            actionType.equals("trap_broken_attack", ignoreCase = true) ||
            actionType.equals("ghost_escaped", ignoreCase = true) ||
            actionType.equals("ghost_escape", ignoreCase = true)

    internal fun syncGhostShieldCacheFromResult(result: AndroidHostTagProcessResult) {
        // A hunter_shielded error always counts, whatever the action. Otherwise only accepted
        // trap-broken, escape or ghost_attack results refresh the shield.
        val belongsToGhostShieldFlow = result.errorCode.equals("hunter_shielded", ignoreCase = true) ||
            (
                (result.accepted || result.errorCode.equals("hunter_shielded", ignoreCase = true)) &&
                    (
                        isGhostTrapBrokenResult(result.actionType) ||
                            result.actionType.equals("ghost_attack", ignoreCase = true)
                        )
                )
        if (!belongsToGhostShieldFlow) return

        // With no target, the acting player is the one shielded.
        val targetId = result.targetPlayerId.ifBlank { result.playerId }
        if (targetId.isBlank()) return

        val now = System.currentTimeMillis()
        // Without a future expiry from the result, fall back to a 10 second shield.
        val explicitShieldUntil = result.targetShieldUntilMillis.takeIf { it > now }
        val expiresAt = explicitShieldUntil ?: (now + 10_000L)
        // Stores under the roster's own spelling of the id so later lookups by playerId hit. An id
        // not on the roster is kept as given.
        val playerKey = _state.value.players
            .firstOrNull { it.playerId.equals(targetId, ignoreCase = true) }
            ?.playerId
            ?: targetId

        // Never shortens a shield. If 15 s remain and this result brings the 10 s fallback, the 15
        // s expiry stays.
        ghostShieldUntilByPlayerId[playerKey] = maxOf(
            ghostShieldUntilByPlayerId[playerKey] ?: 0L,
            expiresAt,
        )

        AndroidFirestoreUsageLogger.info(
            "android_host_ghost_local_shield_cache_synced",
            "playerId=$playerKey actionType=${result.actionType} accepted=${result.accepted} untilMillis=$expiresAt",
        )
    }

    private fun isGhostHuntTrapActionType(actionType: String): Boolean =
        actionType.equals("trap_ghost", ignoreCase = true) ||
            actionType.equals("ghost_trap", ignoreCase = true) ||
            actionType.equals("capture_ghost", ignoreCase = true) ||
            actionType.equals("begin_trap_ghost", ignoreCase = true) ||
            actionType.equals("ghost_trap_started", ignoreCase = true) ||
            actionType.equals("cancel_trap_ghost", ignoreCase = true) ||
            actionType.equals("ghost_trap_cancelled", ignoreCase = true)

    private fun isBeginGhostTrapAction(actionType: String): Boolean =
        actionType.equals("begin_trap_ghost", ignoreCase = true) ||
            actionType.equals("ghost_trap_started", ignoreCase = true)

    private fun isCancelGhostTrapAction(actionType: String): Boolean =
        actionType.equals("cancel_trap_ghost", ignoreCase = true) ||
            actionType.equals("ghost_trap_cancelled", ignoreCase = true)

    /**
     * Completed or cancelled trap attempts clear the charge hint. A begin action leaves it in
     * place.
     */
    private fun shouldClearGhostTrapChargeHint(actionType: String): Boolean =
        actionType.equals("trap_ghost", ignoreCase = true) ||
            actionType.equals("ghost_trap", ignoreCase = true) ||
            actionType.equals("capture_ghost", ignoreCase = true) ||
            isCancelGhostTrapAction(actionType)

    /**
     * Stops every watcher and engine job, then drops pending trap-break state and the spawn-safety
     * key so the next session starts fresh.
     */
    private fun stopWatchers() {
        playerWatchJob?.cancel()
        playerWatchJob = null
        joinActionWatchJob?.cancel()
        joinActionWatchJob = null
        gameplayActionWatchJob?.cancel()
        gameplayActionWatchJob = null
        ghostEngineJob?.cancel()
        ghostEngineJob = null
        zombieEngineJob?.cancel()
        zombieEngineJob = null
        zombieTagEngineJob?.cancel()
        zombieTagEngineJob = null
        ghostPendingTrapBreakByKey.clear()
        ghostTrapBreakPendingAttackUntilByPlayerId.clear()
        ghostSpawnSafetyAppliedKey = ""
        resetZombieTagRuntime()
    }

    override fun onCleared() {
        stopWatchers()
        viewModelScope.launch {
            hostSignalRClient.disconnect()
        }
        super.onCleared()
    }

    private data class ZombieTagPlayerRuntimeView(
        val playerState: String,
        val carriedItem: String,
    )

    companion object {
        private const val GHOST_HUNT_GAME_MODE = "ghost_hunt"
    }
}
