package com.galmelix.qrtaggame.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.galmelix.qrtaggame.game.PlayerTrophy
import com.galmelix.qrtaggame.ui.gametheme.GameTheme

/**
 * Renders the trophy card for the item at the given index of a lazy list.
 */
class TrophyItemContent(
    private val items: List<PlayerTrophy>,
    private val gameTheme: GameTheme,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Only index selects the trophy; scope is not read, and an out-of-range index throws.
        val trophy = items[index]
        TrophyCard(gameTheme = gameTheme, trophy = trophy)
    }
}
