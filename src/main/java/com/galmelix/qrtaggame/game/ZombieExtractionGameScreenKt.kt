package com.galmelix.qrtaggame.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable lambda singletons used by the zombie extraction game screen.
 */
internal object `ComposableSingletons$ZombieExtractionGameScreenKt` {
    /**
     * "Cancel" is a literal, not read through playerStringResource like localized labels.
     */
    internal val `cancelButtonLabel`:  @Composable() (RowScope.() -> Unit) = @Composable() {
        Text("Cancel")
    }
}
