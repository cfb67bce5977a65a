/*
 * Refreshes home data: platform status for the player's language id through the host view model,
 * then profile entitlements with the second argument true.
 */
package com.galmelix.qrtaggame.app

import com.galmelix.qrtaggame.game.GameViewModel
import com.galmelix.qrtaggame.host.AndroidHostViewModel
import com.galmelix.qrtaggame.localization.PlayerLanguage
import kotlinx.coroutines.CoroutineScope

internal class HomeRefreshAction(
    private val userId: String,
    private val androidHostViewModel: AndroidHostViewModel,
    private val playerLanguage: PlayerLanguage,
    private val gameViewModel: GameViewModel
) {
    suspend operator fun CoroutineScope.invoke() {
        // Blank or empty ids return here, before either refresh call runs.
        if (userId.isBlank()) return
        androidHostViewModel.refreshPlatformStatusForHome(playerLanguage.id)
        gameViewModel.loadProfileEntitlements(userId, true)
    }
}
