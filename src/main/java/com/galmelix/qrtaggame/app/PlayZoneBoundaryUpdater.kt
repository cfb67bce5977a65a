/*
 * Function value that hands each play-zone boundary state, unchanged, to the game view model's
 * location-upload state update.
 */
package com.galmelix.qrtaggame.app

import com.galmelix.qrtaggame.game.GameViewModel
import com.galmelix.qrtaggame.game.PlayZoneBoundaryState

private class PlayZoneBoundaryUpdater(
    private val gameViewModel: GameViewModel
) : (PlayZoneBoundaryState) -> Unit {
    override fun invoke(state: PlayZoneBoundaryState) {
        gameViewModel.updateLocationUploadState(state)
    }
}
