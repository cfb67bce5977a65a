/*
 * Function value forwarding each proximity-tagging UI state, unchanged, to the game view model's
 * proximity-tag handler.
 */
package com.galmelix.qrtaggame.app

import com.galmelix.qrtaggame.game.GameViewModel
import com.galmelix.qrtaggame.game.ProximityTaggingUiState

private class ProximityTaggingStateUpdater(
    private val gameViewModel: GameViewModel
) : (ProximityTaggingUiState) -> Unit {
    override fun invoke(state: ProximityTaggingUiState) {
        gameViewModel.onProximityTag(state)
    }
}
