package com.galmelix.qrtaggame.game

internal suspend fun GameViewModel.runLureGhost(
    serverId: String,
    playerId: String,
    objectiveId: String,
    latitude: Double,
    longitude: Double,
    accuracyMeters: Double?,
    targetLatitude: Double?,
    targetLongitude: Double?
) {
    try {
        // Any blank id ends here before a server call; the state gets a message instead of an
        // error.
        if (serverId.isBlank() || playerId.isBlank() || objectiveId.isBlank()) {
            _activeGameState.value = _activeGameState.value.copy(message = "No ghost close enough to lure.")
            return
        }

        val responseData = repo.requestLureGhost(
            serverId,
            playerId,
            objectiveId,
            latitude,
            longitude,
            accuracyMeters,
            targetLatitude,
            targetLongitude
        )
        // Empty when no invite is present.
        val gameId = _activeGameState.value.invite?.gameId.orEmpty()
        sendSignalRActionWakeupIfEnabled(serverId, gameId, playerId, responseData, "lure_ghost")
        startObjectiveActionWakeupRetry(
            serverId,
            gameId,
            playerId,
            objectiveId,
            responseData,
            "lure_ghost"
        )
        // Reached only if the request and both wakeup calls return without throwing.
        _activeGameState.value = _activeGameState.value.copy(message = "Lure cast.")
    } catch (error: Exception) {
        _activeGameState.value = _activeGameState.value.copy(
            message = error.userVisibleFirestoreError("Could not use the lure.")
        )
    }
}
