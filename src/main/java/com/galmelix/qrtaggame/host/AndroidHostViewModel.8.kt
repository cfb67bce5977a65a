package com.galmelix.qrtaggame.host

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

// Excerpt: this file shows part 7 of 22 of AndroidHostViewModel. It covers reporting,
// accepting and declining inaccessible objective reports, and the relocation that follows.
// Members declared in other parts that this part uses:
//   private suspend fun tickZombieTagEngineSafely(session: AndroidHostSession)
//   private fun relocateInaccessibleZombieTagCrate(session: AndroidHostSession, action: AndroidHostGameplayAction, nowMillis: Long): AndroidHostZombieObjectiveRelocationResult
//   suspend fun tickZombieExtractionEngineSafely(session: AndroidHostSession)
class AndroidHostViewModel(
    private val repo: AndroidHostRepository,
    private val hostSignalRClient: AndroidHostSignalRAuthorityClient
) : ViewModel() {
    private var zombieEngine: AndroidHostZombieExtractionEngine? = null
    private val _state = MutableStateFlow(AndroidHostUiState())

    private fun rememberInaccessibleObjectiveIssue(action: AndroidHostGameplayAction) {
        // An issue with no action id could never be matched for accept, decline or replacement.
        if (action.actionId.isBlank()) {
            return
        }
        // The reporter's id falls back to sourcePlayerId. The name falls back to that id, then to
        // "Player".
        val playerId = action.playerId.ifBlank { action.sourcePlayerId }
        val player = _state.value.players.firstOrNull { it.playerId.equals(playerId, ignoreCase = true) }
        val playerName = player?.displayName?.ifBlank { playerId } ?: playerId.ifBlank { "Player" }
        val issue = AndroidHostInaccessibleObjectiveIssue(
            action.actionId,
            playerId,
            playerName,
            action.targetObjectiveId,
            action.targetObjectiveType,
            action.targetObjectiveLabel,
            action.reportReason,
            action.createdAtMillis
        )
        // Replace any earlier entry for the same action and keep only the 12 most recent reports.
        val pending = (_state.value.pendingInaccessibleObjectiveIssues.filter { it.actionId != issue.actionId } + issue)
            .sortedBy { it.createdAtMillis }
            .takeLast(12)
        _state.value = _state.value.copy(
            pendingInaccessibleObjectiveIssues = pending,
            statusMessage = "Objective issue reported by ${playerName.ifBlank { "player" }}."
        )
        AndroidFirestoreUsageLogger.info(
            "android_host_inaccessible_objective_issue_pending",
            "actionId=${action.actionId} playerId=$playerId objectiveId=${action.targetObjectiveId} type=${action.targetObjectiveType}"
        )
    }

    fun acceptInaccessibleObjectiveIssue(actionId: String) {
        resolveInaccessibleObjectiveIssue(actionId, true)
    }

    fun declineInaccessibleObjectiveIssue(actionId: String) {
        resolveInaccessibleObjectiveIssue(actionId, false)
    }

    private fun resolveInaccessibleObjectiveIssue(actionId: String, accepted: Boolean) {
        val session = _state.value.session ?: return
        val cleanActionId = actionId.trim()
        if (cleanActionId.isBlank()) {
            return
        }
        viewModelScope.launch {
            try {
                val action = repo.fetchGameplayAction(session, cleanActionId)
                // A missing action, or one of another type, is dropped from the local pending list
                // only. Nothing is resolved on the repository or announced.
                if (action == null || !action.type.equals("report_inaccessible_objective", ignoreCase = true)) {
                    _state.value = _state.value.copy(
                        pendingInaccessibleObjectiveIssues = _state.value.pendingInaccessibleObjectiveIssues
                            .filter { it.actionId != cleanActionId },
                        errorMessage = "That objective report is no longer pending."
                    )
                    return@launch
                }
                val isZombieExtraction = session.gameMode.equals("zombie_extraction", ignoreCase = true)
                val isZombieTag = session.gameMode.equals("zombie_tag", ignoreCase = true)
                // Without a live engine, a failed result takes the place of null, so an accepted
                // Zombie Extraction report is never approved and the host sees why.
                val relocation: AndroidHostZombieObjectiveRelocationResult? = if (accepted && isZombieExtraction) {
                    zombieEngine?.relocateInaccessibleObjective(action, System.currentTimeMillis())
                        ?: AndroidHostZombieObjectiveRelocationResult(
                            false,
                            "Could not move the reported objective: Zombie Extraction live state is not ready.",
                            "zombie_extraction_engine_unavailable",
                            action.targetObjectiveId,
                            action.targetObjectiveType,
                            action.targetObjectiveLabel
                        )
                } else if (accepted && isZombieTag) {
                    relocateInaccessibleZombieTagCrate(session, action, System.currentTimeMillis())
                } else {
                    // Declined reports and modes other than the two zombie modes never try a
                    // relocation.
                    null
                }
                // In zombie modes an accepted report only counts once the objective was actually moved.
                val approved = accepted && (!(isZombieExtraction || isZombieTag) || relocation?.relocated == true)
                val result = repo.resolveInaccessibleObjectiveReport(session, action, approved, relocation)
                // The notice goes out whether the report was approved or not. The player id falls
                // back to the action's own when the result leaves it blank.
                hostSignalRClient.sendActionResultNotice(
                    session,
                    result.actionId,
                    result.actionType,
                    result.playerId.ifBlank { action.playerId },
                    result.accepted,
                    result.message,
                    result.errorCode
                )
                // The engine is ticked only after a move, and only after the resolution is stored
                // and announced, so the next tick works from the new objective position.
                if (relocation != null && relocation.relocated) {
                    if (isZombieExtraction) {
                        tickZombieExtractionEngineSafely(session)
                    } else if (isZombieTag) {
                        tickZombieTagEngineSafely(session)
                    }
                }
                // A successful move's message wins. An accepted zombie-mode report that did not
                // move shows the relocation's failure message instead.
                val message = when {
                    relocation != null && relocation.relocated -> relocation.message
                    accepted && isZombieExtraction -> relocation?.message ?: "Could not move the reported objective."
                    accepted && isZombieTag -> relocation?.message ?: "Could not move the reported crate."
                    accepted -> "Accepted inaccessible objective report."
                    else -> "Declined inaccessible objective report."
                }
                // State is read again after the suspending calls, so changes made meanwhile are
                // kept.
                _state.value = _state.value.copy(
                    pendingInaccessibleObjectiveIssues = _state.value.pendingInaccessibleObjectiveIssues
                        .filter { it.actionId != cleanActionId },
                    statusMessage = message
                )
            } catch (e: Exception) {
                AndroidFirestoreUsageLogger.info(
                    "android_host_inaccessible_objective_issue_resolve_failed",
                    "actionId=$cleanActionId accepted=$accepted error=${e.message ?: ""}"
                )
                // The pending entry is kept on failure, so the host can accept or decline the same
                // report again.
                _state.value = _state.value.copy(
                    errorMessage = e.message ?: "Could not resolve objective report."
                )
            }
        }
    }
}
