package com.galmelix.qrtaggame.app

import com.galmelix.qrtaggame.game.GameViewModel

internal suspend fun startGamePolling(
    serverId: String?,
    gameViewModel: GameViewModel,
    playerId: String?
) {
    // A null or blank server id starts nothing. Lifetime polling also needs a non-blank player id.
    serverId?.takeIf { it.isNotBlank() }?.let { activeServerId ->
        gameViewModel.startEventLogPolling(activeServerId)
        gameViewModel.startGameSnapshotPolling(activeServerId)
        if (!playerId.isNullOrBlank()) {
            gameViewModel.startPlayerLifetimeUpdatePolling(activeServerId, playerId)
        }
    }
}
