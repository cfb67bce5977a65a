/*
 * Asks the game view model for a user's profile showcase, then entitlements, with no blank-id
 * check beforehand.
 */
package com.galmelix.qrtaggame.app

import com.galmelix.qrtaggame.game.GameViewModel
import kotlinx.coroutines.CoroutineScope

private class ProfileShowcaseLoader(
    private val gameViewModel: GameViewModel,
    private val userId: String
) {
    suspend operator fun CoroutineScope.invoke() {
        gameViewModel.loadProfileShowcase(userId)
        gameViewModel.loadProfileEntitlements(userId)
    }
}
