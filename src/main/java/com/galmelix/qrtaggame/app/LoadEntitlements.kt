/*
 * Forwards a user id to the game view model so that profile's entitlements get loaded.
 */
package com.galmelix.qrtaggame.app

import com.galmelix.qrtaggame.game.GameViewModel

internal suspend fun loadEntitlements(
    gameViewModel: GameViewModel,
    userId: String
) {
    gameViewModel.loadProfileEntitlements(userId)
}
