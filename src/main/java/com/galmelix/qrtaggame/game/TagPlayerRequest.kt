/*
 * Sends a tag from one player to another. The request is stored through repo, and the returned
 * action id then drives a SignalR wakeup and a wakeup retry. Success and failure both show only as
 * the active game state's message, worded by the tag method.
 */
package com.galmelix.qrtaggame.game

    suspend fun GameViewModel.requestTagPlayerAction(
        sourcePlayerId: String,
        targetPlayerId: String,
        serverId: String,
        tagMethod: String,
        heldSeconds: Int
    ) {
        try {
            // Only self-tagging is rejected here; blank ids are passed on to repo unchecked.
            if (sourcePlayerId == targetPlayerId) {
                _activeGameState.value = _activeGameState.value.copy(message = "You cannot tag yourself.")
                return
            }

            val actionId = repo.requestTagPlayer(
                serverId = serverId,
                sourcePlayerId = sourcePlayerId,
                targetPlayerId = targetPlayerId,
                tagMethod = tagMethod,
                heldSeconds = heldSeconds
            )
            // Takes this action id out of completedTagActionIds before the wakeups start, so an
            // earlier completed mark for it is cleared.
            completedTagActionIds.remove(actionId)
            // Without an invite the game id is empty, yet both wakeup calls still receive it.
            val gameId = _activeGameState.value.invite?.gameId.orEmpty()
            sendSignalRActionWakeupIfEnabled(
                serverId = serverId,
                gameId = gameId,
                playerId = sourcePlayerId,
                actionId = actionId,
                actionType = "tag_player"
            )
            startTagActionWakeupRetry(
                serverId = serverId,
                gameId = gameId,
                sourcePlayerId = sourcePlayerId,
                targetPlayerId = targetPlayerId,
                actionId = actionId,
                tagMethod = tagMethod
            )
            _activeGameState.value = _activeGameState.value.copy(
                message = if (tagMethod.contains("proximity", ignoreCase = true)) {
                    "Proximity tag sent."
                } else {
                    "Tag sent."
                }
            )
        } catch (e: Exception) {
            _activeGameState.value = _activeGameState.value.copy(
                message = userVisibleFirestoreError(e, "Could not tag player.")
            )
        }
    }
