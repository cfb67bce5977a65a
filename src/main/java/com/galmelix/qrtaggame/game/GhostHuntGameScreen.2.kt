package com.galmelix.qrtaggame.game

import androidx.compose.runtime.MutableState

/*
 * State readers and writers used by the ghost trap flow, plus the helpers that
 * cancel or complete a trap hold and start the post-attempt cooldown.
 */

private fun readRadarDistance(state: MutableState<Float?>): Float? = state.value
private fun readRadarReportTarget(state: MutableState<RadarReportTarget>): RadarReportTarget = state.value
private fun readHoldStartMillis(state: MutableState<Long>): Long = state.value
private fun writeHoldStartMillis(state: MutableState<Long>, value: Long) { state.value = value }
private fun readTrapStartMillis(state: MutableState<Long>): Long = state.value
private fun writeTrapStartMillis(state: MutableState<Long>, value: Long) { state.value = value }
private fun readCooldownEndMillis(state: MutableState<Long>): Long = state.value
private fun writeCooldownEndMillis(state: MutableState<Long>, value: Long) { state.value = value }
private fun readShieldUntilMillis(state: MutableState<Long>): Long = state.value
private fun writeShieldUntilMillis(state: MutableState<Long>, value: Long) { state.value = value }
private fun readLastAttemptMillis(state: MutableState<Long>): Long = state.value
private fun writeLastAttemptMillis(state: MutableState<Long>, value: Long) { state.value = value }

// Blocks new attempts for 5 seconds; a finished attempt also gets a short shield window.
private fun startTrapPostAttemptCooldown(
    lastAttempt: MutableState<Long>,
    cooldownEnd: MutableState<Long>,
    shieldUntil: MutableState<Long>,
    extendShield: Boolean
) {
    val now = System.currentTimeMillis()
    writeLastAttemptMillis(lastAttempt, now)
    // At now = 1_000 the next attempt is blocked until 6_000. Cancelled attempts pass extendShield
    // = false and leave the shield untouched.
    writeCooldownEndMillis(cooldownEnd, 5000L + now)
    if (extendShield) {
        writeShieldUntilMillis(shieldUntil, now + 420L)
    }
}
private fun readTrapAnimation(state: MutableState<GhostTrapAnimationState?>): GhostTrapAnimationState? = state.value
private fun readTrapCharge(state: MutableState<GhostTrapChargeState?>): GhostTrapChargeState? = state.value
private fun readObjective(state: MutableState<GameObjective?>): GameObjective? = state.value
private fun readStatusMessage(state: MutableState<String?>): String? = state.value
private fun readTrapHoldProgress(state: MutableState<Float>): Float = state.value
private fun writeTrapHoldProgress(state: MutableState<Float>, value: Float) { state.value = value }
private fun readShieldActive(state: MutableState<Boolean>): Boolean = state.value
private fun writeShieldActive(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readAttemptStartMillis(state: MutableState<Long>): Long = state.value
private fun writeAttemptStartMillis(state: MutableState<Long>, value: Long) { state.value = value }
private fun readCompletedStartMillis(state: MutableState<Long>): Long = state.value
private fun writeCompletedStartMillis(state: MutableState<Long>, value: Long) { state.value = value }
private fun readHitCount(state: MutableState<Int>): Int = state.value
private fun writeHitCount(state: MutableState<Int>, value: Int) { state.value = value }
private fun readMissCount(state: MutableState<Int>): Int = state.value
private fun writeMissCount(state: MutableState<Int>, value: Int) { state.value = value }
private fun readLastSightingMillis(state: MutableState<Long>): Long = state.value
private fun writeLastSightingMillis(state: MutableState<Long>, value: Long) { state.value = value }
private fun readSightingCooldownMillis(state: MutableState<Long>): Long = state.value
private fun writeSightingCooldownMillis(state: MutableState<Long>, value: Long) { state.value = value }

/**
 * Does nothing unless an animation or a charge is active, so no cooldown starts when nothing was
 * held.
 */
private fun cancelActiveTrapForShield(
    heldObjective: GameObjective?,
    fallbackObjective: GameObjective?,
    cancelMessage: String,
    onTrapCancelled: (String, Double, Double, Double?, Int, Double, Double) -> Unit,
    currentLocation: GamePlayerLocation?,
    reportState: LocationUploadState,
    trapAnimation: MutableState<GhostTrapAnimationState?>,
    trapCharge: MutableState<GhostTrapChargeState?>,
    trapTargetObjective: MutableState<GameObjective?>,
    trapHoldProgress: MutableState<Float>,
    lastCompletedTrapStartedAtMillis: MutableState<Long>,
    lastGhostAttemptAtMillis: MutableState<Long>,
    ghostCooldownEndsAtMillis: MutableState<Long>,
    trapShieldUntilAtMillis: MutableState<Long>,
    trapMessage: MutableState<String?>
) {
    if (trapAnimation.value != null || trapCharge.value != null) {
        // Read before the charge is cleared below; the callback needs its ghost id and stored
        // coordinates.
        val charge = trapCharge.value
        // Passed in the same callback slot that completion uses for hold seconds, defaulting to 3
        // when neither state carries one.
        val cancelReason = (charge?.holdSeconds ?: trapAnimation.value?.holdSeconds ?: 3)
        val target = trapTargetObjective.value ?: heldObjective ?: fallbackObjective
        trapAnimation.value = null
        trapCharge.value = null
        writeTrapHoldProgress(trapHoldProgress, 0f)
        trapTargetObjective.value = null
        // Resetting to 0 lets the next attempt pass the once-only check in completeGhostTrapHold.
        lastCompletedTrapStartedAtMillis.value = 0L
        startTrapPostAttemptCooldown(lastGhostAttemptAtMillis, ghostCooldownEndsAtMillis, trapShieldUntilAtMillis, extendShield = false)
        trapMessage.value = cancelMessage
        when {
            charge != null -> {
                onTrapCancelled(
                    charge.ghostId,
                    charge.trapLatitude,
                    charge.trapLongitude,
                    charge.trapAccuracyMeters,
                    cancelReason,
                    charge.ghostLatitude,
                    charge.ghostLongitude
                )
            }
            // Without a charge, a report is sent only when both a location and a target are known;
            // otherwise the cancel is silent.
            currentLocation != null && target != null -> {
                val latitude = reportState.lastLatitude ?: currentLocation.latitude
                val longitude = reportState.lastLongitude ?: currentLocation.longitude
                val accuracyMeters = reportState.lastAccuracyMeters ?: currentLocation.accuracyMeters
                onTrapCancelled(
                    target.objectiveId,
                    latitude,
                    longitude,
                    accuracyMeters,
                    cancelReason,
                    target.latitude,
                    target.longitude
                )
            }
        }
    }
}

/**
 * Same clean-up and cooldown as cancelActiveTrapForShield, but no callback is invoked.
 */
private fun cancelActiveTrapForHostResult(
    trapAnimation: MutableState<GhostTrapAnimationState?>,
    trapCharge: MutableState<GhostTrapChargeState?>,
    trapHoldProgress: MutableState<Float>,
    trapTargetObjective: MutableState<GameObjective?>,
    lastCompletedTrapStartedAtMillis: MutableState<Long>,
    lastGhostAttemptAtMillis: MutableState<Long>,
    ghostCooldownEndsAtMillis: MutableState<Long>,
    trapShieldUntilAtMillis: MutableState<Long>,
    trapMessage: MutableState<String?>,
    cancelledMessage: String
) {
    if (trapAnimation.value != null || trapCharge.value != null) {
        trapAnimation.value = null
        trapCharge.value = null
        writeTrapHoldProgress(trapHoldProgress, 0f)
        trapTargetObjective.value = null
        lastCompletedTrapStartedAtMillis.value = 0L
        startTrapPostAttemptCooldown(lastGhostAttemptAtMillis, ghostCooldownEndsAtMillis, trapShieldUntilAtMillis, extendShield = false)
        trapMessage.value = cancelledMessage
    }
}

private fun completeGhostTrapHold(
    currentLocation: GamePlayerLocation?,
    heldObjective: GameObjective?,
    fallbackObjective: GameObjective?,
    onResolveTrap: (String, Double, Double, Double?, Int, Double, Double) -> Unit,
    reportState: LocationUploadState,
    trapCharge: MutableState<GhostTrapChargeState?>,
    trapAnimation: MutableState<GhostTrapAnimationState?>,
    lastCompletedTrapStartedAtMillis: MutableState<Long>,
    trapTargetObjective: MutableState<GameObjective?>,
    lastGhostAttemptAtMillis: MutableState<Long>,
    ghostCooldownEndsAtMillis: MutableState<Long>,
    trapShieldUntilAtMillis: MutableState<Long>,
    trapHoldProgress: MutableState<Float>,
    focusStartedAtMillis: Long? = null
) {
    // Returns early when neither a charge nor an animation is active. Charge start time wins over
    // animation start time.
    val startedAtMillis = trapCharge.value?.startedAtMillis ?: trapAnimation.value?.startedAtMillis ?: return
    // A delayed completion passes the start time it was scheduled for, so it cannot resolve a
    // newer attempt that started since.
    if (focusStartedAtMillis != null && startedAtMillis != focusStartedAtMillis) return
    // Each attempt is resolved at most once; a repeat call with the same start time does nothing.
    if (lastCompletedTrapStartedAtMillis.value == startedAtMillis) return

    // Recorded before any state is cleared, so a re-entrant call is stopped by the check above.
    lastCompletedTrapStartedAtMillis.value = startedAtMillis
    val target = trapTargetObjective.value ?: heldObjective ?: fallbackObjective
    // Captured here because the charge is cleared below and its frozen coordinates are still
    // needed for the report.
    val chargedAttempt = trapCharge.value

    // A completed attempt also gets the shield. For example, at now = 10_000 the cooldown ends at
    // 15_000 and the shield at 10_420.
    startTrapPostAttemptCooldown(lastGhostAttemptAtMillis, ghostCooldownEndsAtMillis, trapShieldUntilAtMillis, extendShield = true)
    trapAnimation.value = null
    trapCharge.value = null
    writeTrapHoldProgress(trapHoldProgress, 0f)
    trapTargetObjective.value = null

    when {
        chargedAttempt != null -> {
            onResolveTrap(
                chargedAttempt.ghostId,
                chargedAttempt.trapLatitude,
                chargedAttempt.trapLongitude,
                chargedAttempt.trapAccuracyMeters,
                chargedAttempt.holdSeconds,
                chargedAttempt.ghostLatitude,
                chargedAttempt.ghostLongitude
            )
        }
        // With no location or no target, the trap state is still cleared and the cooldown still
        // runs, but nothing is reported.
        currentLocation == null -> Unit
        target == null -> Unit
        else -> {
            // Each of the three values falls back to the current location on its own, so one
            // report can mix both sources.
            val latitude = reportState.lastLatitude ?: currentLocation.latitude
            val longitude = reportState.lastLongitude ?: currentLocation.longitude
            val accuracyMeters = reportState.lastAccuracyMeters ?: currentLocation.accuracyMeters
            onResolveTrap(
                target.objectiveId,
                latitude,
                longitude,
                accuracyMeters,
                3,
                target.latitude,
                target.longitude
            )
        }
    }
}
