/*
 * Wraps GameViewModel as a (PlayZoneBoundaryState) -> Unit callback. Each call hands the state to
 * updatePlayZoneBoundaryState, the same forwarding PlayZoneBoundaryUpdater does.
 */
package com.galmelix.qrtaggame.app

import com.galmelix.qrtaggame.game.GameViewModel
import com.galmelix.qrtaggame.game.PlayZoneBoundaryState

internal class PlayZoneBoundaryUpdater2(
    private val viewModel: GameViewModel
) : (PlayZoneBoundaryState) -> Unit {
    override fun invoke(boundaryState: PlayZoneBoundaryState) {
        viewModel.updatePlayZoneBoundaryState(boundaryState)
    }
}
