package com.galmelix.qrtaggame.game

suspend fun GameViewModel.cancelGhostTrapCharge(
    serverId: String,
    playerId: String,
    objectiveId: String,
    latitude: Double,
    longitude: Double,
    accuracyMeters: Double?,
    holdDurationSeconds: Int,
    targetLatitude: Double?,
    targetLongitude: Double?
) {
    // Every exception, including one from the wakeup, is swallowed, so the caller never learns
    // whether the cancel was sent.
    try {
        // Blank identifiers skip the request without setting an error message.
        if (serverId.isBlank() || playerId.isBlank() || objectiveId.isBlank()) return
        val signalRActionId = repo.requestGhostTrapCancelled(
            serverId = serverId,
            playerId = playerId,
            objectiveId = objectiveId,
            latitude = latitude,
            longitude = longitude,
            accuracyMeters = accuracyMeters,
            holdDurationSeconds = holdDurationSeconds,
            targetPlayerLatitude = targetLatitude,
            targetPlayerLongitude = targetLongitude
        )
        // Without an invite this passes an empty game id rather than skipping the wakeup.
        val gameIdForWakeup = _activeGameState.value.invite?.gameId.orEmpty()
        sendSignalRActionWakeupIfEnabled(serverId, gameIdForWakeup, playerId, signalRActionId, "cancel_trap_ghost")
    } catch (exception: Exception) {
        // Failures are ignored silently.
    }
}
