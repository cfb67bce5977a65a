package com.galmelix.qrtaggame.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable lambda singletons used by the zombie tag game screen.
 */
internal object `ComposableSingletons$ZombieTagGameScreenKt` {
    /**
     * Same literal, unlocalized text as the zombie extraction cancel label.
     */
    internal val `cancelButtonLabel`:  @Composable() (RowScope.() -> Unit) = @Composable() {
        Text("Cancel")
    }
}
