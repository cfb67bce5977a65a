package com.galmelix.qrtaggame.game

internal suspend fun GameViewModel.runMarkCtfWarmupReady(
    serverId: String,
    playerId: String
) {
    try {
        // Blank ids are reported without a server call.
        if (serverId.isBlank() || playerId.isBlank()) {
            _activeGameState.value = _activeGameState.value.copy(message = "Missing CTF ready details.")
            return
        }
        val responseData = repo.requestCtfWarmupReady(serverId, playerId)
        val gameId = _activeGameState.value.invite?.gameId.orEmpty()
        sendSignalRActionWakeupIfEnabled(serverId, gameId, playerId, responseData, "ctf_warmup_ready")
        // Set only after the request returns.
        _activeGameState.value = _activeGameState.value.copy(message = "Ready for CTF.")
    } catch (error: Exception) {
        // Failures become a user-facing message; nothing is rethrown to the caller.
        _activeGameState.value = _activeGameState.value.copy(
            message = error.userVisibleFirestoreError("Could not mark ready for CTF.")
        )
    }
}
