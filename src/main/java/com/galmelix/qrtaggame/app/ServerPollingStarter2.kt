package com.galmelix.qrtaggame.app

import com.galmelix.qrtaggame.game.GameViewModel
import kotlinx.coroutines.CoroutineScope

private class ServerPollingStarter2(
    private val serverId: String?,
    private val gameViewModel: GameViewModel,
    private val playerId: String?
) {
    suspend operator fun CoroutineScope.invoke() {
        // A null or blank server id returns before any load or polling starts.
        if (serverId.isNullOrBlank()) return
        gameViewModel.loadSyncSettings(serverId)
        gameViewModel.startEventLogPolling(serverId)
        gameViewModel.startGameSnapshotPolling(serverId)
        // Snapshot and event polling run regardless; lifetime polling also needs a player id.
        if (!playerId.isNullOrBlank()) {
            gameViewModel.startPlayerLifetimeUpdatePolling(serverId, playerId)
        }
    }
}
