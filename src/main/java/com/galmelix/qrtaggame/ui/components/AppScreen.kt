/*
 * Draws a full-screen themed backdrop and places the caller's content on top of it. The Box draws
 * its children in order: a vertical gradient, a faint radial glow, the haunted background, the
 * ghost pet overlay, and last a padded column holding the content. All layers take their colours
 * from the same GameTheme. The pet overlay gets its state from a composition local, not from
 * parameters.
 */
package com.galmelix.qrtaggame.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import com.galmelix.qrtaggame.ui.gametheme.GameTheme
import com.galmelix.qrtaggame.ui.gametheme.HauntedGhostPetOverlay
import com.galmelix.qrtaggame.ui.gametheme.HauntedThemeBackground
import com.galmelix.qrtaggame.ui.gametheme.HauntedVisualMode
import com.galmelix.qrtaggame.ui.gametheme.LocalHauntedGhostPetSharedState
import com.galmelix.qrtaggame.ui.oyd.rememberOydVisualTokens

@Composable
fun AppScreen(
    gameTheme: GameTheme,
    visualMode: HauntedVisualMode = HauntedVisualMode.Full,
    content: @Composable () -> Unit
) {
    val t = rememberOydVisualTokens(gameTheme)
    // The outer layer fades from surfaceAlt at the top to backgroundColor at the bottom.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        gameTheme.surfaceAlt,
                        gameTheme.backgroundColor
                    )
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The glow is fainter in daylight (primary at 0.07 alpha versus 0.20 otherwise) and ends
        // fully transparent, so the outer gradient shows at its rim.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            gameTheme.primaryColor.copy(alpha = if (gameTheme.isDaylight) 0.07f else 0.20f),
                            gameTheme.secondaryColor.copy(alpha = if (gameTheme.isDaylight) 0.035f else 0.08f),
                            gameTheme.backgroundColor.copy(alpha = 0f)
                        )
                    )
                )
        )
        HauntedThemeBackground(
            gameTheme = gameTheme,
            visualMode = visualMode,
            modifier = Modifier.fillMaxSize()
        )
        // The enabled flag and last interaction time come from whatever value of this composition
        // local is current.
        val sharedPet = LocalHauntedGhostPetSharedState.current
        // It is declared before the Column, so the pet is drawn beneath the content, which matches
        // behindContentLayer.
        HauntedGhostPetOverlay(
            gameTheme = gameTheme,
            enabled = sharedPet.enabled,
            lastInteractionMillis = sharedPet.lastInteractionMillis,
            modifier = Modifier.fillMaxSize(),
            behindContentLayer = true
        )
        // The paddings add up: the top gets the status bar inset plus 4dp plus screenPadding, and
        // the other sides get only screenPadding.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(top = 4.dp)
                .padding(PaddingValues(t.screenPadding)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            content()
        }
    }
}
