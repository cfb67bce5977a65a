/*
 * Renders the stats list row at an index as a StatCard that uses gameTheme.
 */
package com.galmelix.qrtaggame.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.galmelix.qrtaggame.ui.gametheme.GameTheme

internal class ProfileStatsItemContent(
    private val items: List<Any?>,
    private val gameTheme: GameTheme
) {
    /**
     * Items must be ProfileStatRow values, and anything else fails the cast.
     */
    @Composable
    fun Content(scope: LazyItemScope, index: Int) =
        StatCard(gameTheme, items[index] as ProfileStatRow)

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = Content(scope, index)
}
