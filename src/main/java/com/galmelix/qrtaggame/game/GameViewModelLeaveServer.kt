package com.galmelix.qrtaggame.game

import kotlinx.coroutines.delay

internal suspend fun GameViewModel.runLeaveServer(
    serverId: String,
    playerId: String,
    cleanLeaveOrigin: String,
    leaveKey: String,
    onDone: () -> Unit
) {
    try {
        if (serverId.isNotBlank() && playerId.isNotBlank()) {
            val responseData = repo.requestLeaveGame(serverId, playerId, cleanLeaveOrigin)
            val gameId = _activeGameState.value.invite?.gameId.orEmpty()
            sendSignalRActionWakeupIfEnabled(serverId, gameId, playerId, responseData, "leave_game")
            // Send the wakeup twice more, 250 ms apart.
            repeat(2) {
                delay(250L)
                sendSignalRActionWakeupIfEnabled(serverId, gameId, playerId, responseData, "leave_game")
            }
        }
    } catch (error: Exception) {
        _activeGameState.value = _activeGameState.value.copy(
            message = error.message ?: "Could not leave server cleanly."
        )
    } finally {
        // Clear the pending key only if it still belongs to this leave, so a newer leave's key
        // survives.
        if (pendingLeaveGameKey == leaveKey) pendingLeaveGameKey = null
        // Runs even when the request fails or ids are blank, so the local game is always left.
        leaveActiveGame()
        onDone()
    }
}
