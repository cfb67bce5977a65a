/*
 * Holds the ghost hunt screen's composable content as lambdas stored in one object, so each lambda
 * is created once and the same instance is reused on every recomposition. The button label takes a
 * RowScope receiver to fit a Row-based button slot. The trap column has no receiver and lays out
 * its own Column.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.galmelix.qrtaggame.copy.PlayerCopy
import com.galmelix.qrtaggame.localization.playerStringResource

/**
 * Composable lambda singletons used by the ghost hunt game screen.
 */
internal object `ComposableSingletons$GhostHuntGameScreenKt` {
    /**
     * Shows a fixed English literal rather than text looked up through playerStringResource, so it
     * does not change with the player's language.
     */
    internal val `cancelButtonLabel`:  @Composable() (RowScope.() -> Unit) = @Composable() {
        Text("Cancel")
    }

    internal val `trapFiredColumn`: @Composable() (() -> Unit) = @Composable() {
        // Each Text fills the column width and centers its text, so wrapped lines stay centered
        // inside the padding. Both colors are fixed black, with the second line dimmed to 72%
        // alpha, and do not follow the theme's content color.
        Column(
            modifier = Modifier
                .padding(horizontal = 20.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            content = {
                Text(
                    text = playerStringResource(PlayerCopy.GhostHunt.trapFired),
                    modifier = Modifier.fillMaxWidth(),
                    color = Color.Black,
                    style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = playerStringResource(PlayerCopy.GhostHunt.containmentDischarged),
                    modifier = Modifier.fillMaxWidth(),
                    color = Color.Black.copy(alpha = 0.72f),
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
            },
        )
    }
}
