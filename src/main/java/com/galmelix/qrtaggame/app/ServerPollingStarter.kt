package com.galmelix.qrtaggame.app

import com.galmelix.qrtaggame.game.GameViewModel
import kotlinx.coroutines.CoroutineScope

private class ServerPollingStarter(
    private val serverId: String?,
    private val gameViewModel: GameViewModel,
    private val playerId: String?
) {
    suspend operator fun CoroutineScope.invoke() {
        // A null or blank server id starts nothing, not even the sync settings load.
        if (serverId.isNullOrBlank()) return
        gameViewModel.loadSyncSettings(serverId)
        gameViewModel.startEventLogPolling(serverId)
        gameViewModel.startGameSnapshotPolling(serverId)
        // Server-wide polling runs without a player; lifetime updates need both ids.
        if (!playerId.isNullOrBlank()) {
            gameViewModel.startPlayerLifetimeUpdatePolling(serverId, playerId)
        }
    }
}
