/*
 * Sends a host command for a relay player. After checking the inputs, it stores the request
 * through repo, then uses the returned request id for an immediate SignalR wakeup and for a wakeup
 * retry. The outcome shows only as the message on the active game state, which is cleared on
 * success and set to an error text on failure.
 */
package com.galmelix.qrtaggame.game

    suspend fun GameViewModel.requestHostControlAction(
        serverId: String,
        gameId: String,
        requesterUserId: String,
        relayPlayerId: String,
        command: String,
        reportId: String
    ) {
        try {
            // reportId is not checked here, so only the five other fields can stop the request
            // before repo is called.
            if (
                serverId.isBlank() ||
                gameId.isBlank() ||
                requesterUserId.isBlank() ||
                relayPlayerId.isBlank() ||
                command.isBlank()
            ) {
                _activeGameState.value = _activeGameState.value.copy(message = "Missing host control details.")
                return
            }

            val requestId = repo.requestHostControl(
                serverId = serverId,
                gameId = gameId,
                requesterUserId = requesterUserId,
                relayPlayerId = relayPlayerId,
                command = command,
                reportId = reportId
            )
            sendSignalRHostControlWakeupIfEnabled(
                serverId = serverId,
                gameId = gameId,
                playerId = relayPlayerId,
                requesterUserId = requesterUserId,
                actionId = requestId
            )
            startHostControlActionWakeupRetry(
                serverId = serverId,
                gameId = gameId,
                actionPlayerId = relayPlayerId,
                requesterUserId = requesterUserId,
                actionId = requestId,
                command = command
            )
            _activeGameState.value = _activeGameState.value.copy(message = null)
        } catch (e: Exception) {
            // An exception from repo or from either wakeup step ends up here, so any later step is
            // skipped once an earlier one throws.
            _activeGameState.value = _activeGameState.value.copy(
                message = userVisibleFirestoreError(e, "Could not send host command.")
            )
        }
    }
