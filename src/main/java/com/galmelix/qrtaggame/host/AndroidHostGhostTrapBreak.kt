/*
 * Runs a scheduled ghost trap break in two waits: first it warns the hunter and makes the ghost
 * flee, then it runs the break attack through the repository and sends out the result. After each
 * wait it reads the plan again from ghostPendingTrapBreakByKey by key, so removing that entry
 * cancels the break. While the attack is pending, a deadline is stored per player under the
 * lowercased player id, and it is cleared when the attack finishes or fails.
 */
package com.galmelix.qrtaggame.host

import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import kotlinx.coroutines.delay

internal suspend fun AndroidHostViewModel.runGhostTrapBreak(
        initialPlan: AndroidHostGhostTrapBreakPlan,
        key: String,
        session: AndroidHostSession,
        action: AndroidHostGameplayAction
    ) {
  var plan = initialPlan
  // Waits until breakAtMillis, and a time already past gives a zero delay, so the checks run at
  // once.
  delay((plan.breakAtMillis - System.currentTimeMillis()).coerceAtLeast(0L))
  // Uses the stored plan instead of the one passed in, so changes made during the wait take
  // effect.
  val activePlan = ghostPendingTrapBreakByKey[key] ?: return
  plan = activePlan
  val now = System.currentTimeMillis()
  // If the hunter has stopped charging the trap, the break is dropped and no notice is sent.
  if (!isHunterChargingTrapForGhost(plan.playerId, plan.objectiveId, now)) {
    ghostPendingTrapBreakByKey.remove(key)
    return
  }
  if (normalizedGhostObjectiveKey(plan.objectiveId) in ghostCapturedObjectiveIds) {
    ghostPendingTrapBreakByKey.remove(key)
    clearGhostTrapChargeHint(plan.playerId, plan.objectiveId)
    return
  }
  val playerKey = plan.playerId.lowercase()
  // Marks the attack as pending until 10 seconds after the planned attack time, so an
  // attackAtMillis of 50_000 stores 60_000.
  ghostTrapBreakPendingAttackUntilByPlayerId[playerKey] = plan.attackAtMillis + 10_000L
  forceGhostFleeFromPlayer(session, plan.objectiveId, plan.playerId, System.currentTimeMillis())
  hostSignalRClient.sendActionResultNotice(
    session = session,
    actionId = "${action.actionId}_break_warning",
    actionType = "ghost_trap_breaking_free",
    playerId = plan.playerId,
    accepted = true,
    message = "The ${plan.ghostName} is breaking free! Brace yourself.",
    errorCode = "ghost_trap_breaking_free"
  )
  delay((plan.attackAtMillis - System.currentTimeMillis()).coerceAtLeast(0L))
  // Removing the entry here claims it, so each key's attack runs at most once, and a missing entry
  // means the break was cancelled.
  val pending = ghostPendingTrapBreakByKey.remove(key) ?: return
  val result = try {
    repo.processScheduledGhostHuntTrapBreakAttack(
      session = session,
      action = pending.action,
      breakChance = pending.breakChance
    )
  } catch (error: Exception) {
    AndroidFirestoreUsageLogger.info(
      "android_host_ghost_scheduled_break_attack_failed",
      "serverId=${session.serverId} gameId=${session.gameId} playerId=${pending.playerId} ghostId=${pending.objectiveId} error=${error.message.orEmpty()}"
    )
    // On failure only the pending mark is cleared, and no result notice or radar update is sent.
    ghostTrapBreakPendingAttackUntilByPlayerId.remove(playerKey)
    return
  }
  clearGhostTrapChargeHint(pending.playerId, pending.objectiveId)
  syncGhostShieldCacheFromResult(result)
  forceGhostFleeFromPlayer(session, pending.objectiveId, pending.playerId, System.currentTimeMillis())
  hostSignalRClient.sendActionResultNotice(
    session = session,
    actionId = result.actionId,
    actionType = result.actionType,
    playerId = result.playerId.ifBlank { pending.playerId },
    accepted = result.accepted,
    message = result.message,
    errorCode = result.errorCode
  )
  // The radar shows the hunter as dead when the attack eliminated them.
  sendRadarForPlayer(session, pending.playerId, isAliveOverride = !result.targetEliminated)
  broadcastRadarToLocatedPlayers(session)
  if (result.gameFinished) {
    _state.value = _state.value.copy(androidEngineActive = false, session = _state.value.session?.copy(status = "Finished"), message = result.message)
    ghostEngineJob?.cancel()
    ghostEngineJob = null
  }
  ghostTrapBreakPendingAttackUntilByPlayerId.remove(playerKey)
}
