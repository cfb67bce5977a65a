/*
 * Draws one trophy card in a lazy list, taking the trophy at the given index and styling it with
 * the held theme.
 */
package com.galmelix.qrtaggame.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.galmelix.qrtaggame.game.PlayerTrophy
import com.galmelix.qrtaggame.ui.gametheme.GameTheme

class TrophyItemContentAlt(
    private val items: List<PlayerTrophy>,
    private val gameTheme: GameTheme,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside the list's bounds throws IndexOutOfBoundsException.
        val trophy = items[index]
        TrophyCard(gameTheme = gameTheme, trophy = trophy)
    }
}
