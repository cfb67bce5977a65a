/*
 * Adapts GameViewModel to a plain (PlayZoneBoundaryState) -> Unit callback. Each invocation
 * forwards the boundary state to updatePlayZoneBoundaryState.
 */
package com.galmelix.qrtaggame.app

import com.galmelix.qrtaggame.game.GameViewModel
import com.galmelix.qrtaggame.game.PlayZoneBoundaryState

internal class PlayZoneBoundaryUpdater(
    private val viewModel: GameViewModel
) : (PlayZoneBoundaryState) -> Unit {
    override fun invoke(boundaryState: PlayZoneBoundaryState) {
        viewModel.updatePlayZoneBoundaryState(boundaryState)
    }
}
