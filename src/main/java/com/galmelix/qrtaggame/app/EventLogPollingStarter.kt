package com.galmelix.qrtaggame.app

import com.galmelix.qrtaggame.game.GameViewModel
import kotlinx.coroutines.CoroutineScope

private class EventLogPollingStarter(
    private val hostLobbyServerId: String,
    private val gameViewModel: GameViewModel
) {
    suspend operator fun CoroutineScope.invoke() {
        // Polling starts only for a non-blank lobby id; a blank id returns immediately.
        if (hostLobbyServerId.isBlank()) return
        gameViewModel.startEventLogPolling(hostLobbyServerId)
    }
}
