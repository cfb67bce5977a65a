/*
 * Draws haunted-theme decoration in Compose, but only for themes whose visual style id or id
 * equals haunted, ignoring case. The background composable stacks three full-size layers in one
 * box: a cropped image faded by an alpha, a vertical scrim in a base colour, and a faint purple
 * radial glow. Its alphas depend on whether the theme is daylight and whether the mode is Full.
 * The card decoration draws one stretched silhouette image, fainter when compact.
 */
package com.galmelix.qrtaggame.ui.gametheme

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.galmelix.qrtaggame.R

fun GameTheme.usesHauntedVisuals(): Boolean =
    visualStyleId.equals("haunted", ignoreCase = true) ||
        id.equals("haunted", ignoreCase = true)

@Composable
fun HauntedThemeBackground(
    gameTheme: GameTheme,
    visualMode: HauntedVisualMode,
    modifier: Modifier = Modifier
) {
    // Non-haunted themes emit no layout at all, so the modifier is unused in that case too.
    if (!gameTheme.usesHauntedVisuals()) return

    val fullHaunted = visualMode == HauntedVisualMode.Full
    val lightHauntedTheme = gameTheme.isDaylight
    // Daylight is checked first, so it keeps the image faint in either mode; on a dark theme Full
    // shows the image at 0.68 against 0.28 for Gameplay.
    val imageAlpha = when {
        lightHauntedTheme && fullHaunted -> 0.24f
        lightHauntedTheme -> 0.14f
        fullHaunted -> 0.68f
        else -> 0.28f
    }
    // In every case the scrim alphas rise from top to bottom, so the lower screen is covered most;
    // daylight ignores the mode for the scrim and the glow.
    val overlayTop = when {
        lightHauntedTheme -> 0.72f
        fullHaunted -> 0.24f
        else -> 0.42f
    }
    val overlayMid = when {
        lightHauntedTheme -> 0.78f
        fullHaunted -> 0.30f
        else -> 0.54f
    }
    val overlayBottom = when {
        lightHauntedTheme -> 0.86f
        fullHaunted -> 0.56f
        else -> 0.74f
    }
    val glowAlpha = when {
        lightHauntedTheme -> 0.035f
        fullHaunted -> 0.07f
        else -> 0.04f
    }

    // The scrim tints this near-white or near-black base with the three alphas above.
    val background = if (lightHauntedTheme) Color(0xFFFFFEF8) else Color(0xFF050507)
    // Children draw in order, so the scrim covers the image and the glow sits above both.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Image(
            painter = painterResource(id = R.drawable.haunted_screen_background),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .alpha(imageAlpha),
            contentScale = ContentScale.Crop
        )
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            background.copy(alpha = overlayTop),
                            background.copy(alpha = overlayMid),
                            background.copy(alpha = overlayBottom)
                        )
                    )
                )
        )
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            Color(0xFF8E63C7).copy(alpha = glowAlpha),
                            Color.Transparent
                        )
                    )
                )
        )
    }
}

@Composable
fun HauntedCardDecoration(
    gameTheme: GameTheme,
    modifier: Modifier = Modifier,
    compact: Boolean = false
) {
    if (!gameTheme.usesHauntedVisuals()) return

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // FillBounds stretches the silhouette to the box without cropping; compact cards use 0.08
        // alpha instead of 0.13.
        Image(
            painter = painterResource(id = R.drawable.haunted_card_graveyard_silhouette),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .alpha(if (compact) 0.08f else 0.13f),
            contentScale = ContentScale.FillBounds
        )
    }
}
