package com.galmelix.qrtaggame.host

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galmelix.qrtaggame.game.inaccessibleObjectiveReportCooldownMillis
import com.galmelix.qrtaggame.game.inaccessibleObjectiveReportCooldownRemainingText
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Both the report cooldowns and the processed action ids live only in memory in this ViewModel, so
 * they reset when it is cleared.
 */
class AndroidHostViewModel : ViewModel() {
    private val repo = AndroidHostRepository()
    private val _state = MutableStateFlow(AndroidHostUiState())
    private val processingGameplayActionIds = linkedSetOf<String>()
    private val inaccessibleReportCooldownByGamePlayerKey = mutableMapOf<String, AndroidHostReportCooldownStamp>()

    private val hostSignalRClient = AndroidHostSignalRAuthorityClient()

    private fun processGhostHuntInaccessibleGhostReportOnce(
        session: AndroidHostSession,
        action: AndroidHostGameplayAction
    ) {
        val processingKey = listOf<String>(
            session.serverId,
            session.gameId,
            "ghost_inaccessible_report",
            action.actionId
        ).joinToString("|")
        // The key is claimed before the coroutine starts, so a repeat delivery that arrives while
        // the first is still in flight returns here.
        if (!processingGameplayActionIds.add(processingKey)) return
        // Keep only the 100 most recent keys once the set grows past 300.
        if (processingGameplayActionIds.size > 300) {
            // A linked set keeps insertion order, so takeLast keeps the newest keys.
            val keep = processingGameplayActionIds.toList().takeLast(100)
            processingGameplayActionIds.clear()
            processingGameplayActionIds.addAll(keep)
        }
        viewModelScope.launch {
            try {
                val relocation = retargetInaccessibleGhost(session, action, System.currentTimeMillis())
                val reportResult = repo.resolveInaccessibleObjectiveReport(session, action, relocation.relocated, relocation)
                hostSignalRClient.sendActionResultNotice(session, reportResult.actionId, reportResult.actionType, reportResult.playerId.ifBlank { action.playerId }, reportResult.accepted, reportResult.message, reportResult.errorCode)
                // Radar updates go out only when the ghost actually moved.
                if (relocation.relocated) broadcastRadarToLocatedPlayers(session)
                // Drops the pending issue for this action now that it has been resolved.
                val existing = _state.value.pendingInaccessibleObjectiveIssues.filterNot { it.actionId == action.actionId }
                _state.value = _state.value.copy(pendingInaccessibleObjectiveIssues = existing, message = relocation.message, error = null)
            } catch (exception: Exception) {
                // Allow the same report to be retried after a failure.
                processingGameplayActionIds.remove(processingKey)
                AndroidFirestoreUsageLogger.info("android_host_ghost_inaccessible_report_failed", "serverId=${session.serverId} gameId=${session.gameId} actionId=${action.actionId} ghostId=${action.targetObjectiveId} error=${exception.message.orEmpty()}")
                _state.value = _state.value.copy(error = exception.message ?: "Could not reroute ghost report.")
            }
        }
    }

    fun handleInaccessibleObjectiveReportAction(
        session: AndroidHostSession,
        action: AndroidHostGameplayAction
    ) {
        // The cooldown check runs first, but a repeat of the same actionId passes it and is then
        // caught by the ghost-hunt dedup.
        val cooldownDecision = claimInaccessibleReportCooldown(session, action, System.currentTimeMillis())
        if (!cooldownDecision.allowed) {
            rejectInaccessibleObjectiveReportForCooldown(session, action, cooldownDecision)
            return
        }
        if (session.gameMode.equals("ghost_hunt", ignoreCase = true)) {
            processGhostHuntInaccessibleGhostReportOnce(session, action)
        } else {
            rememberInaccessibleObjectiveIssue(action)
        }
    }

    private fun claimInaccessibleReportCooldown(
        session: AndroidHostSession,
        action: AndroidHostGameplayAction,
        nowMillis: Long
    ): AndroidHostReportCooldownDecision {
        val playerId = action.playerId.ifBlank { action.sourcePlayerId }.trim()
        // With no player or action id, no stamp is stored and no cooldown applies.
        if (playerId.isBlank() || action.actionId.isBlank()) return AndroidHostReportCooldownDecision(true, playerId = playerId)
        val cooldownMillis = inaccessibleObjectiveReportCooldownMillis(session.gameDurationMinutes)
        val key = listOf(session.serverId, session.gameId, playerId).joinToString("|")
        val existing = inaccessibleReportCooldownByGamePlayerKey[key]
        if (existing != null) {
            // A repeat delivery of the same action is not a new report.
            if (existing.actionId == action.actionId) return AndroidHostReportCooldownDecision(true, cooldownMillis = cooldownMillis, playerId = playerId)
            // With a 600_000 ms cooldown and a report 200_000 ms ago, 400_000 ms remain; once the
            // full cooldown has passed the new report is allowed and replaces the stamp.
            val remaining = cooldownMillis - (nowMillis - existing.reportedAtMillis)
            if (remaining > 0L) return AndroidHostReportCooldownDecision(false, remaining, cooldownMillis, playerId)
        }
        // Stamps are only written for allowed reports, so rejected attempts never extend the
        // cooldown.
        inaccessibleReportCooldownByGamePlayerKey[key] = AndroidHostReportCooldownStamp(action.actionId, nowMillis)
        // Keep only the 100 most recent stamps once the map grows past 300.
        if (inaccessibleReportCooldownByGamePlayerKey.size > 300) {
            // Sorting by report time makes takeLast keep the newest stamps; a player whose stamp
            // is dropped can report again at once.
            val keep = inaccessibleReportCooldownByGamePlayerKey.entries
                .sortedBy { it.value.reportedAtMillis }
                .takeLast(100)
                .associate { it.key to it.value }
            inaccessibleReportCooldownByGamePlayerKey.clear()
            inaccessibleReportCooldownByGamePlayerKey.putAll(keep)
        }
        return AndroidHostReportCooldownDecision(true, cooldownMillis = cooldownMillis, playerId = playerId)
    }

    private fun rejectInaccessibleObjectiveReportForCooldown(
        session: AndroidHostSession,
        action: AndroidHostGameplayAction,
        decision: AndroidHostReportCooldownDecision
    ) {
        val playerId = decision.playerId.ifBlank { action.playerId.ifBlank { action.sourcePlayerId } }
        val remainingText = inaccessibleObjectiveReportCooldownRemainingText(decision.remainingMillis)
        // Rounds up to whole minutes with a floor of 1, so 90_000 ms gives 2 and 0 gives 1.
        val cooldownMinutes = ((decision.cooldownMillis + 59_999L) / 60_000L).coerceAtLeast(1L)
        val message = "Report cooldown active. Try again in $remainingText."
        viewModelScope.launch {
            try {
                val rejectedResult = repo.resolveInaccessibleObjectiveReport(
                    session = session,
                    action = action,
                    relocated = false,
                    message = message,
                    reason = "inaccessible_report_cooldown"
                )
                hostSignalRClient.sendActionResultNotice(session, rejectedResult.actionId, rejectedResult.actionType, rejectedResult.playerId.ifBlank { playerId }, false, rejectedResult.message, rejectedResult.errorCode)
                val existing = _state.value.pendingInaccessibleObjectiveIssues.filterNot { it.actionId == action.actionId }
                _state.value = _state.value.copy(
                    pendingInaccessibleObjectiveIssues = existing,
                    message = "Report cooldown blocked a repeat report from ${playerId.ifBlank { "player" }}.",
                    error = null
                )
                AndroidFirestoreUsageLogger.info(
                    "android_host_inaccessible_report_cooldown_rejected",
                    "serverId=${session.serverId} gameId=${session.gameId} playerId=$playerId actionId=${action.actionId} cooldownMinutes=$cooldownMinutes remainingMillis=${decision.remainingMillis}"
                )
            } catch (exception: Exception) {
                // On failure this is only logged; no notice is sent and the UI state is left
                // unchanged.
                AndroidFirestoreUsageLogger.info("android_host_inaccessible_report_cooldown_reject_failed", "serverId=${session.serverId} gameId=${session.gameId} playerId=$playerId actionId=${action.actionId} error=${exception.message.orEmpty()}")
            }
        }
    }

}
