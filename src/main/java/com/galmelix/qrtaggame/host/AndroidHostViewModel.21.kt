package com.galmelix.qrtaggame.host

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galmelix.qrtaggame.game.SignalRActionSubmittedMessage
import com.galmelix.qrtaggame.game.SignalRGhostRadarUpdate
import com.galmelix.qrtaggame.game.SignalRLocationPingMessage
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AndroidHostViewModel : ViewModel() {
    internal val _state = MutableStateFlow(AndroidHostUiState())
    private val latestLocationByPlayerId = mutableMapOf<String, SignalRLocationPingMessage>()

    private val ghostRadarUpdatesById = mutableMapOf<String, SignalRGhostRadarUpdate>()
    private val ghostTargetById = mutableMapOf<String, AndroidHostGhostTarget>()
    private val ghostTrapChargeUntilByKey = mutableMapOf<String, Long>()
    private val ghostTrapChargeAnyUntilByPlayerId = mutableMapOf<String, Long>()
    internal val ghostPendingTrapBreakByKey = mutableMapOf<String, AndroidHostGhostTrapBreakPlan>()

    private fun scheduleGhostTrapBreakIfNeeded(session: AndroidHostSession, action: AndroidHostGameplayAction, processResult: AndroidHostTagProcessResult) {
        // Attacker falls back from the result's playerId to the action's playerId, then to
        // sourcePlayerId.
        val attackerId = processResult.playerId.ifBlank { action.playerId.ifBlank { action.sourcePlayerId } }
        val ghostObjectiveId = processResult.ghostObjectiveId.ifBlank { processResult.targetPlayerId.ifBlank { action.targetObjectiveId } }
        // Nothing is scheduled unless both timestamps are positive.
        if (attackerId.isBlank() || ghostObjectiveId.isBlank() || processResult.ghostTrapBreakAtMillis <= 0L || processResult.ghostTrapAttackAtMillis <= 0L) return
        val key = ghostAttackKey(ghostObjectiveId, attackerId)
        // The attack is due at least 550 ms after the break. For example, a break at 10_000 with
        // an attack at 10_200 gives an attack due at 10_550. heldSeconds is raised to at least 1.
        val plan = AndroidHostGhostTrapBreakPlan(action.copy(actionId = action.actionId + "_break_attack", type = "ghost_trap_broken", playerId = attackerId, targetObjectiveId = ghostObjectiveId, heldSeconds = action.heldSeconds.coerceAtLeast(1)), attackerId, ghostObjectiveId, processResult.targetDisplayName.ifBlank { "Ghost" }, processResult.ghostTrapBreakAtMillis, maxOf(processResult.ghostTrapAttackAtMillis, processResult.ghostTrapBreakAtMillis + 550L), processResult.ghostTrapBreakChance)
        // Overwrites any earlier plan for the same ghost and attacker.
        ghostPendingTrapBreakByKey[key] = plan
        // Runs the plan twice, first at the power-cut time and then at the attack time, both by
        // key, so a plan removed or replaced in the meantime is looked up afresh. Due times
        // already in the past still wait 50 ms.
        viewModelScope.launch { kotlinx.coroutines.delay((plan.duePowerCutAt - System.currentTimeMillis()).coerceAtLeast(50L)); runGhostTrapBreakPlanIfStillPending(key, broadcast = true, session); kotlinx.coroutines.delay((plan.dueAttackAt - System.currentTimeMillis()).coerceAtLeast(50L)); runGhostTrapBreakPlanIfStillPending(key, broadcast = true, session) }
    }

    private fun nearestActiveTrapHunterForOtherGhost(ghost: SignalRGhostRadarUpdate, hunters: List<AndroidHostGhostHunterSnapshot>, nowMillis: Long): AndroidHostGhostHunterSnapshot? {
        val targetObjectiveKey = normalizedGhostObjectiveKey(ghost.objectiveId)
        if (targetObjectiveKey.isBlank() || hunters.isEmpty()) return null
        // A ghost that is itself being trapped gets no hunter back.
        if (isGhostCurrentlyBeingTrapped(targetObjectiveKey, nowMillis)) return null
        // Charge keys have the form "objective|player"; expired ones are dropped while scanning.
        val activeTrapHunterIds = ghostTrapChargeUntilByKey.entries.toList().mapNotNull { entry ->
            val parts = entry.key.split("|", limit = 2)
            if (parts.size != 2) return@mapNotNull null
            if (entry.value <= nowMillis) { ghostTrapChargeUntilByKey.remove(entry.key); return@mapNotNull null }
            // Charges on this same ghost are skipped; only hunters charging a different ghost
            // count.
            if (parts[0].equals(targetObjectiveKey, ignoreCase = true)) return@mapNotNull null
            parts[1]
        }.toSet()
        if (activeTrapHunterIds.isEmpty()) return null
        // Ids match case-insensitively. Of the hunters within 15.0, the nearest is returned, or
        // null if none qualify.
        return hunters.filter { hunter -> activeTrapHunterIds.any { id -> id.equals(hunter.player.playerId, ignoreCase = true) } }
            .filter { hunter -> distanceMeters(ghost.latitude, ghost.longitude, hunter.location.latitude, hunter.location.longitude) <= 15.0 }
            .minByOrNull { hunter -> distanceMeters(ghost.latitude, ghost.longitude, hunter.location.latitude, hunter.location.longitude) }
    }

    private fun isGhostCurrentlyBeingTrapped(objectiveId: String, nowMillis: Long): Boolean {
        val key = normalizedGhostObjectiveKey(objectiveId); if (key.isBlank()) return false
        // Iterates over a copy so expired entries can be removed mid-scan. any stops at the first
        // match, so entries after it are not pruned.
        return ghostTrapChargeUntilByKey.entries.toList().any { entry ->
            val parts = entry.key.split("|", limit = 2)
            if (parts.size != 2) return@any false
            if (entry.value <= nowMillis) { ghostTrapChargeUntilByKey.remove(entry.key); return@any false }
            parts[0].equals(key, ignoreCase = true)
        }
    }

    private fun retargetInaccessibleGhost(session: AndroidHostSession, action: AndroidHostGameplayAction, nowMillis: Long): AndroidHostZombieObjectiveRelocationResult {
        val rawObjectiveId = action.targetObjectiveId.trim(); val objectiveKey = normalizedGhostObjectiveKey(rawObjectiveId)
        if (!session.gameMode.equals("ghost_hunt", ignoreCase = true) || objectiveKey.isBlank()) return AndroidHostZombieObjectiveRelocationResult(false, "Could not reroute ghost signal.", "invalid_ghost_report", rawObjectiveId, action.targetObjectiveType.ifBlank { "ghost" }, action.targetObjectiveLabel.ifBlank { "Ghost" })
        val entry = ghostRadarUpdatesById.entries.firstOrNull { normalizedGhostObjectiveKey(it.key) == objectiveKey || normalizedGhostObjectiveKey(it.value.objectiveId) == objectiveKey } ?: return AndroidHostZombieObjectiveRelocationResult(false, "That ghost signal is no longer active.", "ghost_not_found", rawObjectiveId, "ghost", action.targetObjectiveLabel.ifBlank { "Ghost" })
        val ghost = entry.value; val resolvedObjectiveId = ghost.objectiveId.ifBlank { entry.key }; val ghostName = ghost.ghostDisplayName.ifBlank { ghost.name.ifBlank { action.targetObjectiveLabel.ifBlank { "Ghost" } } }
        if (!ghost.active || ghost.ghostState.equals("captured", ignoreCase = true)) return AndroidHostZombieObjectiveRelocationResult(false, ghostName + " was already captured.", "ghost_already_captured", resolvedObjectiveId, "ghost", ghostName, ghost.latitude, ghost.longitude)
        if (isGhostCurrentlyBeingTrapped(resolvedObjectiveId, nowMillis)) return AndroidHostZombieObjectiveRelocationResult(false, ghostName + " is being trapped right now. Report ignored.", "ghost_being_trapped", resolvedObjectiveId, "ghost", ghostName, ghost.latitude, ghost.longitude)
        val oldLatitude = ghost.latitude; val oldLongitude = ghost.longitude; var target = randomGhostTarget(session = session, ghost = ghost)
        // Rerolls up to 10 times for a target at least 15.0 away. If every try is closer, the last
        // roll is kept.
        repeat(10) { if (distanceMeters(oldLatitude, oldLongitude, target.latitude, target.longitude) >= 15.0) return@repeat; target = randomGhostTarget(session = session, ghost = ghost) }
        // ghostTargetById is keyed by the resolved objective id, not the radar map key.
        ghostTargetById[resolvedObjectiveId] = target; val nextLocation = moveToward(oldLatitude, oldLongitude, target.latitude, target.longitude, 8.0); val nextLatitude = nextLocation.first; val nextLongitude = nextLocation.second
        // Written back under the map's own key, so the matched entry is replaced even when its key
        // differs from objectiveId.
        ghostRadarUpdatesById[entry.key] = ghost.copy(ghostState = "wandering", latitude = nextLatitude, longitude = nextLongitude, updatedAtMillis = nowMillis)
        publishGhostRadarToLocalHostUi(session)
        AndroidFirestoreUsageLogger.info("android_host_ghost_inaccessible_retargeted", "serverId=" + session.serverId + " gameId=" + session.gameId + " actionId=" + action.actionId + " ghostId=" + resolvedObjectiveId + " oldLat=" + oldLatitude + " oldLng=" + oldLongitude + " targetLat=" + target.latitude + " targetLng=" + target.longitude)
        return AndroidHostZombieObjectiveRelocationResult(true, ghostName + " was reported stuck and is drifting to a new haunt.", "ghost_retargeted", resolvedObjectiveId, "ghost", ghostName, oldLatitude, oldLongitude, nextLatitude, nextLongitude)
    }

    internal fun forceGhostFleeFromPlayer(session: AndroidHostSession, ghostId: String, playerId: String, nowMillis: Long) {
        // Exact key lookup with no normalization, so an id differing in case finds no ghost.
        val ghost = ghostRadarUpdatesById[ghostId] ?: return; if (!ghost.active || ghost.ghostState.equals("captured", ignoreCase = true)) return
        // The player match ignores case, but the location lookup uses playerId exactly as given.
        val hunter = _state.value.players.firstOrNull { it.playerId.equals(playerId, ignoreCase = true) }; val location = latestLocationByPlayerId[playerId]
        // Falls back to a random target when either the player or their last location is unknown.
        val target = if (hunter != null && location != null) pointAwayFromHunter(session, ghost, AndroidHostGhostHunterSnapshot(hunter, location, 0.0), 17.0) else randomGhostTarget(session = session, ghost = ghost)
        ghostTargetById[ghostId] = target; val nextLocation = moveToward(ghost.latitude, ghost.longitude, target.latitude, target.longitude, 5.0); val nextLatitude = nextLocation.first; val nextLongitude = nextLocation.second
        ghostRadarUpdatesById[ghostId] = ghost.copy(ghostState = "fleeing", latitude = nextLatitude, longitude = nextLongitude, updatedAtMillis = nowMillis); publishGhostRadarToLocalHostUi(session)
    }

    private fun rememberGhostTrapWakeupHint(message: SignalRActionSubmittedMessage) {
        val playerId = message.playerId.trim(); if (playerId.isBlank()) return
        // Per-player hint keyed by lowercased id, valid for 5.5 s from now.
        when { isBeginGhostTrapAction(message.actionType) -> ghostTrapChargeAnyUntilByPlayerId[playerId.lowercase()] = System.currentTimeMillis() + 5500L; shouldClearGhostTrapChargeHint(message.actionType) -> ghostTrapChargeAnyUntilByPlayerId.remove(playerId.lowercase()) }
    }

    private fun rememberGhostTrapChargeHint(action: AndroidHostGameplayAction) {
        val playerId = action.playerId.ifBlank { action.sourcePlayerId }; val objectiveId = action.targetObjectiveId; if (playerId.isBlank() || objectiveId.isBlank()) return
        val key = ghostAttackKey(objectiveId, playerId)
        // Charge window is heldSeconds (min 1) plus 2 s. heldSeconds 3 gives now + 5000 ms, and 0
        // gives now + 3000 ms. The per-key and per-player deadlines are set equal, and a cancel
        // clears both.
        when { isBeginGhostTrapAction(action.type) -> { val chargeMillis = action.heldSeconds.coerceAtLeast(1) * 1000L; val holdUntil = System.currentTimeMillis() + chargeMillis + 2000L; ghostTrapChargeUntilByKey[key] = holdUntil; ghostTrapChargeAnyUntilByPlayerId[playerId.lowercase()] = holdUntil } isCancelGhostTrapAction(action.type) -> { ghostTrapChargeUntilByKey.remove(key); ghostTrapChargeAnyUntilByPlayerId.remove(playerId.lowercase()) } }
    }
}
