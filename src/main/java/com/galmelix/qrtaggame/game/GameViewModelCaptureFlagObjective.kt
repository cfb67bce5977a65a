package com.galmelix.qrtaggame.game

suspend fun GameViewModel.captureFlagObjective(
    serverId: String,
    playerId: String,
    objectiveId: String,
    latitude: Double,
    longitude: Double,
    accuracyMeters: Double?,
    holdDurationSeconds: Int
) {
    try {
        // Missing identifiers are reported through errorMessage, not thrown.
        if (serverId.isBlank() || playerId.isBlank() || objectiveId.isBlank()) {
            _activeGameState.value = _activeGameState.value.copy(errorMessage = "Missing flag action details.")
            return
        }

        val signalRActionId = repo.requestCaptureFlag(
            serverId = serverId,
            playerId = playerId,
            objectiveId = objectiveId,
            latitude = latitude,
            longitude = longitude,
            accuracyMeters = accuracyMeters,
            holdDurationSeconds = holdDurationSeconds
        )
        val gameIdForWakeup = _activeGameState.value.invite?.gameId.orEmpty()

        sendSignalRActionWakeupIfEnabled(serverId, gameIdForWakeup, playerId, signalRActionId, "capture_flag")
        // Besides the single wakeup, a capture also starts a retry keyed by objective and action
        // id.
        startObjectiveActionWakeupRetry(serverId, gameIdForWakeup, playerId, objectiveId, signalRActionId, "capture_flag")

        // errorMessage also carries this success notice and replaces any earlier error.
        _activeGameState.value = _activeGameState.value.copy(
            errorMessage = "Flag action sent."
        )
    } catch (exception: Exception) {
        _activeGameState.value = _activeGameState.value.copy(
            errorMessage = userVisibleFirestoreError(exception, "Could not send flag action.")
        )
    }
}
