/*
 * Submits a ghost trap action through the repository and reports the result in the active game's
 * message. Once an action id comes back, it requests an immediate SignalR wakeup and starts a
 * retrying objective-action wakeup for that id, with both tagged trap_ghost. Blank ids stop early
 * with a message, and any exception becomes user-visible text from userVisibleFirestoreError.
 */
package com.galmelix.qrtaggame.game

internal suspend fun GameViewModel.runTrapGhost(serverId: String, playerId: String, objectiveId: String, latitude: Double, longitude: Double, accuracyMeters: Double?, heldSeconds: Int, targetLatitude: Double?, targetLongitude: Double?) {
        try {
            if (serverId.isBlank() || playerId.isBlank() || objectiveId.isBlank()) {
                _activeGameState.value = _activeGameState.value.copy(message = "Missing ghost trap details.")
                return
            }
            val actionId = repo.requestTrapGhost(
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
            // This is read once so both wakeups carry the same game id, which is empty when no
            // invite is held.
            val gameIdForWakeup = _activeGameState.value.invite?.gameId.orEmpty()
            sendSignalRActionWakeupIfEnabled(
                serverId = serverId,
                gameId = gameIdForWakeup,
                playerId = playerId,
                actionId = actionId,
                actionType = "trap_ghost"
            )
            startObjectiveActionWakeupRetry(
                serverId = serverId,
                gameId = gameIdForWakeup,
                playerId = playerId,
                objectiveId = objectiveId,
                actionId = actionId,
                actionType = "trap_ghost"
            )
            // This is set only after the request and both wakeup calls have returned without
            // throwing.
            _activeGameState.value = _activeGameState.value.copy(message = "Trap activated.")
        } catch (e: Exception) {
            _activeGameState.value = _activeGameState.value.copy(message = userVisibleFirestoreError(e, "Could not activate trap."))
        }
    }
