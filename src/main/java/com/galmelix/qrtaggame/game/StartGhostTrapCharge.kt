/*
 * Asks the repository to record that a ghost trap charge has begun, with the player's position,
 * accuracy, hold time and optional target point. It then requests a SignalR wakeup tagged
 * begin_trap_ghost for the returned action id. Blank ids return early and any exception is
 * swallowed, so the caller sees no message in either case.
 */
package com.galmelix.qrtaggame.game

internal suspend fun GameViewModel.runStartGhostTrapCharge(
    serverId: String,
    playerId: String,
    objectiveId: String,
    latitude: Double,
    longitude: Double,
    accuracyMeters: Double?,
    heldSeconds: Int,
    targetLatitude: Double?,
    targetLongitude: Double?
) {
    try {
        if (serverId.isBlank() || playerId.isBlank() || objectiveId.isBlank()) return
        val actionId = repo.requestGhostTrapStarted(
            serverId = serverId,
            playerId = playerId,
            objectiveId = objectiveId,
            latitude = latitude,
            longitude = longitude,
            accuracyMeters = accuracyMeters,
            holdDurationSeconds = heldSeconds,
            targetLatitude = targetLatitude,
            targetLongitude = targetLongitude
        )
        sendSignalRActionWakeupIfEnabled(serverId = serverId, gameId = _activeGameState.value.invite?.gameId.orEmpty(), playerId = playerId, actionId = actionId, actionType = "begin_trap_ghost")
    } catch (e: Exception) {
        // Failures while starting the charge are ignored.
    }
}
