/*
 * Holds four radar range labels, from 25m to 250m, as reusable lambdas with a RowScope receiver.
 * Their texts are fixed literals, not looked up through playerStringResource, so they read the
 * same in every language.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable lambda singletons used by the radar screen.
 */
internal object `ComposableSingletons$RadarScreenKt` {
    internal val `radarRange25m`:  @Composable() (RowScope.() -> Unit) = @Composable() {
        Text("25m")
    }

    internal val `radarRange50m`:  @Composable() (RowScope.() -> Unit) = @Composable() {
        Text("50m")
    }

    internal val `radarRange100m`:  @Composable() (RowScope.() -> Unit) = @Composable() {
        Text("100m")
    }

    internal val `radarRange250m`:  @Composable() (RowScope.() -> Unit) = @Composable() {
        Text("250m")
    }
}
