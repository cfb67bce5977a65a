package com.galmelix.qrtaggame.app

import com.galmelix.qrtaggame.game.GameViewModel
import kotlinx.coroutines.CoroutineScope

private class ServerPollingStarter3(
    private val serverId: String?,
    private val gameViewModel: GameViewModel,
    private val playerId: String?
) {
    suspend operator fun CoroutineScope.invoke() {
        // Nothing is loaded or polled unless the server id is non-null and non-blank.
        if (serverId.isNullOrBlank()) return
        gameViewModel.loadSyncSettings(serverId)
        gameViewModel.startEventLogPolling(serverId)
        gameViewModel.startGameSnapshotPolling(serverId)
        // Lifetime updates are per player, so a missing or blank player id skips only them.
        if (!playerId.isNullOrBlank()) {
            gameViewModel.startPlayerLifetimeUpdatePolling(serverId, playerId)
        }
    }
}
