package com.galmelix.qrtaggame.game

import androidx.compose.runtime.MutableState

private fun submitGhostLocation(
    location: GamePlayerLocation?,
    objective: GameObjective?,
    uploadState: LocationUploadState,
    capture: (String, Double, Double, Double?, Double, Double) -> Unit,
    cooldownMsState: MutableState<Long>,
    lastAttemptMsState: MutableState<Long>
) {
    // Neither the cooldown nor the attempt time is set when either is missing.
    if (location == null || objective == null) return
    val latitude = uploadState.lastLatitude ?: location.latitude
    val longitude = uploadState.lastLongitude ?: location.longitude
    val accuracyMeters = uploadState.lastAccuracyMeters ?: location.accuracyMeters
    // Cooldown is an absolute time 180 seconds ahead, e.g. now 1,000,000 ms gives 1,180,000 ms.
    cooldownMsState.longValue = System.currentTimeMillis() + 180_000L
    lastAttemptMsState.longValue = System.currentTimeMillis()
    capture(
        objective.objectiveId,
        latitude,
        longitude,
        accuracyMeters,
        objective.latitude,
        objective.longitude
    )
}

/**
 * Lets MutableState<Long> be used through longValue; it reads and writes value directly.
 */
private var MutableState<Long>.longValue: Long
    get() = this.value
    set(value) {
        this.value = value
    }

private fun reportRadarResult(
    reportRadarPing: (RadarReportTarget, Double?, Double?, Double?) -> Unit,
    radar: RadarReportTarget,
    location: GamePlayerLocation?,
    radarReportTargetState: MutableState<RadarReportTarget?>
) {
    reportRadarPing(
        radar,
        location?.latitude,
        location?.longitude,
        location?.accuracyMeters
    )
    // The target is cleared even when the ping is sent without a location.
    radarReportTargetState.value = null
}

private fun startTrapCharge(
    objective: GameObjective?,
    fallbackObjective: GameObjective?,
    fallbackGhostType: String,
    location: GamePlayerLocation?,
    uploadState: LocationUploadState,
    captureTrap: (String, Double, Double, Double?, Int, Double, Double) -> Unit,
    attemptInProgressState: MutableState<Boolean>,
    messageState: MutableState<String>,
    holdStartMsState: MutableState<Long>,
    objectiveState: MutableState<GameObjective?>,
    trapAnimationState: MutableState<GhostTrapAnimationState?>,
    trapChargeState: MutableState<GhostTrapChargeState?>,
    requiredSeconds: Int
) {
    attemptInProgressState.value = false
    messageState.value = ""
    holdStartMsState.value = 0L

    // The fallback objective is also stored, so releaseTrap uses it.
    val chargedObjective = objective ?: fallbackObjective
    objectiveState.value = chargedObjective

    // The charge animation is shown before the capture request is sent.
    val displayedGhostType = chargedObjective?.ghostTypeName ?: fallbackGhostType
    trapAnimationState.value = GhostTrapAnimationState(
        displayedGhostType,
        requiredSeconds,
        2200L
    )

    // The animation above is shown even without a location or objective; the charge stays null
    // then, so expireTrapAnimation can clear it later.
    if (location != null && chargedObjective != null) {
        val latitude = uploadState.lastLatitude ?: location.latitude
        val longitude = uploadState.lastLongitude ?: location.longitude
        val accuracyMeters = uploadState.lastAccuracyMeters ?: location.accuracyMeters
        trapChargeState.value = GhostTrapChargeState(
            chargedObjective.objectiveId,
            latitude,
            longitude,
            accuracyMeters,
            requiredSeconds,
            chargedObjective.latitude,
            chargedObjective.longitude,
            2200L
        )

        captureTrap(
            chargedObjective.objectiveId,
            latitude,
            longitude,
            accuracyMeters,
            requiredSeconds,
            chargedObjective.latitude,
            chargedObjective.longitude
        )
    } else {
        trapChargeState.value = null
    }
}

private fun releaseTrap(
    objective: GameObjective?,
    fallbackObjective: GameObjective?,
    location: GamePlayerLocation?,
    uploadState: LocationUploadState,
    captureTrap: (String, Double, Double, Double?, Int, Double, Double) -> Unit,
    releaseMessage: String,
    attemptInProgressState: MutableState<Boolean>,
    trapChargeState: MutableState<GhostTrapChargeState?>,
    trapAnimationState: MutableState<GhostTrapAnimationState?>,
    objectiveState: MutableState<GameObjective?>,
    selectedObjectiveProgressState: MutableState<Float>,
    cooldownMsState: MutableState<Long>,
    lastAttemptMsState: MutableState<Long>,
    holdStartMsState: MutableState<Long>,
    messageState: MutableState<String>
) {
    // Read before any state is cleared below; the capture is only sent again when this is false.
    val wasLockedOnMonster = isAttemptInProgress(attemptInProgressState)
    val trapCharge = trapChargeState.value
    // Hold time prefers the charge, then the animation, and is 3 when neither exists.
    val requiredSeconds = trapCharge?.holdSeconds
        ?: trapAnimationState.value?.holdSeconds
        ?: 3
    val releaseObjective = objectiveState.value ?: objective ?: fallbackObjective

    // Releasing the trap always clears the animation and starts the post-attempt cooldown.
    trapAnimationState.value = null
    trapChargeState.value = null
    selectedObjectiveProgressState.value = 0f
    objectiveState.value = null
    startTrapPostAttemptCooldown(
        cooldownMsState,
        lastAttemptMsState,
        holdStartMsState,
        false
    )

    if (!wasLockedOnMonster) {
        if (trapCharge != null) {
            captureTrap(
                trapCharge.ghostId,
                trapCharge.trapLatitude,
                trapCharge.trapLongitude,
                trapCharge.trapAccuracyMeters,
                requiredSeconds,
                trapCharge.ghostLatitude,
                trapCharge.ghostLongitude
            )
        } else if (location != null && releaseObjective != null) {
            // Each field falls back on its own, so latitude may come from the last upload while
            // accuracy comes from the live location.
            val latitude = uploadState.lastLatitude ?: location.latitude
            val longitude = uploadState.lastLongitude ?: location.longitude
            val accuracyMeters = uploadState.lastAccuracyMeters ?: location.accuracyMeters
            captureTrap(
                releaseObjective.objectiveId,
                latitude,
                longitude,
                accuracyMeters,
                requiredSeconds,
                releaseObjective.latitude,
                releaseObjective.longitude
            )
        }
        // The release message is only shown when no attempt was in progress.
        messageState.value = releaseMessage
    }
}

// Clears a trap animation that has no charge behind it and starts the cooldown.
private fun expireTrapAnimation(
    serverMessage: String,
    trapChargeState: MutableState<GhostTrapChargeState?>,
    trapAnimationState: MutableState<GhostTrapAnimationState?>,
    selectedObjectiveProgressState: MutableState<Float>,
    objectiveState: MutableState<GameObjective?>,
    cooldownMsState: MutableState<Long>,
    lastAttemptMsState: MutableState<Long>,
    holdStartMsState: MutableState<Long>,
    messageState: MutableState<String>
) {
    // While a charge exists, the animation is left for releaseTrap to clear.
    if (trapChargeState.value != null) return
    if (trapAnimationState.value != null) {
        trapAnimationState.value = null
        selectedObjectiveProgressState.value = 0f
        objectiveState.value = null
        startTrapPostAttemptCooldown(
            cooldownMsState,
            lastAttemptMsState,
            holdStartMsState,
            false
        )
        messageState.value = serverMessage
    }
}
