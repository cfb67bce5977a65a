/*
 * Holds the post-game lobby button labels as lambdas with a RowScope receiver, created once and
 * reused across recompositions. Each looks up its text through playerStringResource. The journal
 * and leave labels come from PlayerCopy.Common, and the close label comes from
 * PlayerCopy.PostGame.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.galmelix.qrtaggame.copy.PlayerCopy
import com.galmelix.qrtaggame.localization.playerStringResource

/**
 * Composable lambda singletons used by the post-game lobby screen.
 */
internal object `ComposableSingletons$PostGameLobbyScreenKt` {
    internal val `fieldJournalLabel`:  @Composable() (RowScope.() -> Unit) = @Composable() {
        Text(playerStringResource(PlayerCopy.Common.fieldJournal))
    }

    internal val `leaveServerLabel`:  @Composable() (RowScope.() -> Unit) = @Composable() {
        Text(playerStringResource(PlayerCopy.Common.leaveServer))
    }

    internal val `closeJournalLabel`:  @Composable() (RowScope.() -> Unit) = @Composable() {
        Text(playerStringResource(PlayerCopy.PostGame.closeJournal))
    }
}
