package com.galmelix.qrtaggame.app

import com.galmelix.qrtaggame.game.GameViewModel

internal suspend fun startGamePolling2(
    serverId: String?,
    gameViewModel: GameViewModel,
    playerId: String?
) {
    // Nothing starts without a non-blank server id. Lifetime polling also requires a non-blank
    // player id.
    serverId?.takeIf { it.isNotBlank() }?.let { activeServerId ->
        gameViewModel.startEventLogPolling(activeServerId)
        gameViewModel.startGameSnapshotPolling(activeServerId)
        if (!playerId.isNullOrBlank()) {
            gameViewModel.startPlayerLifetimeUpdatePolling(activeServerId, playerId)
        }
    }
}
