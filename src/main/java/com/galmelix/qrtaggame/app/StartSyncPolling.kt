package com.galmelix.qrtaggame.app

import com.galmelix.qrtaggame.game.GameViewModel

internal suspend fun startSyncPolling(
    serverId: String?,
    gameViewModel: GameViewModel,
    playerId: String?
) {
    // A null or blank server id starts nothing. Sync settings load first, and lifetime polling
    // also needs a player id.
    serverId?.takeIf { it.isNotBlank() }?.let { activeServerId ->
        gameViewModel.loadSyncSettings(activeServerId)
        gameViewModel.startEventLogPolling(activeServerId)
        gameViewModel.startGameSnapshotPolling(activeServerId)
        if (!playerId.isNullOrBlank()) {
            gameViewModel.startPlayerLifetimeUpdatePolling(activeServerId, playerId)
        }
    }
}
