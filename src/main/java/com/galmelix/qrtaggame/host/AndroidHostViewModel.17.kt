package com.galmelix.qrtaggame.host

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galmelix.qrtaggame.game.AndroidHostLocalRadarBridge
import com.galmelix.qrtaggame.game.SignalRGhostRadarUpdate
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.max

class AndroidHostViewModel(
    private val repo: AndroidHostRepository = AndroidHostRepository()
) : ViewModel() {
    private val _state = MutableStateFlow(AndroidHostUiState())
    private val ghostRadarUpdatesById = mutableMapOf<String, SignalRGhostRadarUpdate>()
    private val ghostCapturedObjectiveIds = linkedSetOf<String>()
    private val ghostShieldUntilByPlayerId = mutableMapOf<String, Long>()
    private val hostSignalRClient = AndroidHostSignalRAuthorityClient()

    private suspend fun sendZombieExtractionPlayerDiedNotices(
        session: AndroidHostSession,
        output: AndroidHostZombieTickOutput,
        nowMillis: Long
    ) {
        // Ids are de-duplicated ignoring case, so one player listed twice in different casing
        // still produces one notice per recipient.
        val eliminatedIds = output.newlyEliminatedPlayerIds
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase(Locale.US) }
        if (eliminatedIds.isEmpty()) return
        val players = _state.value.players.filter { it.playerId.isNotBlank() }
        eliminatedIds.forEach { eliminatedId ->
            val eliminatedName = players
                .firstOrNull { it.playerId.equals(eliminatedId, ignoreCase = true) }
                ?.displayName
                ?.takeIf { it.isNotBlank() }
                ?: "A survivor"
            val recipients = players.filter { !it.playerId.equals(eliminatedId, ignoreCase = true) }
            // The requestId includes the recipient, so each notice sent for one death is distinct.
            recipients.forEach { recipient ->
                hostSignalRClient.sendActionResultNotice(
                    session = session,
                    requestId = "ze_death_${output.liveState.roundId}_${eliminatedId}_${nowMillis}_${recipient.playerId}",
                    actionType = "zombie_extraction_player_died",
                    toPlayerId = recipient.playerId,
                    success = true,
                    message = "$eliminatedName has died. Keep moving.",
                    reason = "zombie_extraction_player_died"
                )
            }
            AndroidFirestoreUsageLogger.info(
                "android_host_zombie_extraction_death_notices_sent",
                "serverId=${session.serverId} gameId=${session.gameId} eliminatedPlayerId=$eliminatedId recipients=${recipients.size}"
            )
        }
    }

    private fun refreshGhostRadarCache(session: AndroidHostSession) {
        // In any other mode, the ghost caches and the local radar are wiped and nothing is
        // fetched.
        if (!session.gameMode.equals("ghost_hunt", ignoreCase = true)) {
            ghostRadarUpdatesById.clear()
            ghostCapturedObjectiveIds.clear()
            AndroidHostLocalRadarBridge.clearRadar(session.serverId, session.gameId)
            return
        }
        viewModelScope.launch {
            try {
                val updates = repo.fetchGhostRadarUpdates(session)
                // The cache is cleared only after the fetch succeeds, so a failed fetch leaves the
                // previous radar entries in place. The captured set is never cleared here, so once
                // an objective is marked inactive it stays captured across refreshes.
                ghostRadarUpdatesById.clear()
                for (update in updates) {
                    if (update.objectiveId.isBlank()) continue
                    val ghost = ghostWithCapturedAuthority(update)
                    if (!ghost.active) {
                        // Captured ids are stored lowercased, while the map below keys on the id
                        // as received.
                        ghostCapturedObjectiveIds.add(ghost.objectiveId.lowercase(Locale.US))
                    }
                    ghostRadarUpdatesById[ghost.objectiveId] = ghost
                    ensureGhostTarget(session, ghost)
                }
                publishGhostRadarToLocalHostUi(session)
            } catch (error: Exception) {
                AndroidFirestoreUsageLogger.info(
                    "android_host_refresh_ghost_radar_failed",
                    "serverId=${session.serverId} gameId=${session.gameId} error=${error.message.orEmpty()}"
                )
            }
        }
    }

    private fun applyGhostHuntOpeningLocalSafety(session: AndroidHostSession) {
        val now = System.currentTimeMillis()
        // The start delay is used only if it ends in the future. Otherwise the shield falls back
        // to 10 seconds, e.g. now=1_000 with a delay ending at 500 gives 11_000.
        val openingSafetyUntil = session.gameplayStartDelayEndsAtMillis
            .takeIf { it > now }
            ?: (now + 10_000L)

        // The owner is added in case they are absent from the players list. Ids are de-duplicated
        // ignoring case.
        val knownPlayerIds = _state.value.players
            .map { it.playerId }
            .plus(session.ownerUserId)
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase(Locale.US) }

        knownPlayerIds.forEach { playerId ->
            ghostShieldUntilByPlayerId[playerId] = max(
                ghostShieldUntilByPlayerId[playerId] ?: 0L,
                openingSafetyUntil
            )
        }

        AndroidFirestoreUsageLogger.info(
            "android_host_ghost_hunt_opening_local_safety_applied",
            "serverId=${session.serverId} gameId=${session.gameId} players=${knownPlayerIds.size} untilMillis=$openingSafetyUntil fallbackMillis=10000"
        )
    }
}
