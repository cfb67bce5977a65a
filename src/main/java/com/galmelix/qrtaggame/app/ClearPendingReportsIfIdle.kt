package com.galmelix.qrtaggame.app

import androidx.compose.runtime.State
import com.galmelix.qrtaggame.game.GameSnapshot
import com.galmelix.qrtaggame.game.GameViewModel

internal suspend fun clearPendingReportsIfIdle(
    gameViewModel: GameViewModel,
    gameSnapshot: State<GameSnapshot>
) {
    // Reports are cleared only when the game is neither active nor paused, so a paused game keeps
    // them.
    if (!gameSnapshot.value.isActive && !gameSnapshot.value.isPaused) {
        gameViewModel.clearPendingHostInaccessibleReports()
    }
}
