/*
 * Renders the entitlement list entry at an index as a ProfileAccessGrantCard styled with the
 * shared gameTheme.
 */
package com.galmelix.qrtaggame.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.galmelix.qrtaggame.game.ProfileAccessGrant
import com.galmelix.qrtaggame.ui.gametheme.GameTheme

internal class ProfileEntitlementsItemContent(
    private val items: List<Any?>,
    private val gameTheme: GameTheme
) {
    /**
     * Each item must be a ProfileAccessGrant, and any other value, including null, throws on the
     * cast.
     */
    @Composable
    fun Content(scope: LazyItemScope, index: Int) =
        ProfileAccessGrantCard(gameTheme, items[index] as ProfileAccessGrant)

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = Content(scope, index)
}
