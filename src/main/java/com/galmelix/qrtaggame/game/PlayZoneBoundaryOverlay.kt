/*
 * Draws a full-screen warning over the game whenever the player is near or past the play-zone
 * edge, and nothing otherwise. A single when over PlayZoneBoundaryState fills in every text, color
 * and intensity value, and the layout below only reads those locals. A NearBorder state gives a
 * lighter scrim, thinner border and smaller title than Outside. The Outside state also drives a
 * pulsing scale on the card that is keyed to whether the countdown is even.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.galmelix.qrtaggame.ui.gametheme.GameTheme

@Composable
fun PlayZoneBoundaryOverlay(
    gameTheme: GameTheme,
    boundaryState: PlayZoneBoundaryState
) {
    // Declared without initializers so that each when branch must assign all six. Safe and Unknown
    // leave through return instead, so the compiler still accepts every later read.
    val message: String
    val title: String
    val body: String
    val borderColor: Color
    val scrimAlpha: Float
    val isOutside: Boolean
    when (boundaryState) {
        is PlayZoneBoundaryState.NearBorder -> {
            // Rounds to one decimal, so 1.234 shows as "1.2". The decimal separator follows the
            // default locale.
            message = "You are within ${"%.1f".format(boundaryState.distanceMeters)}m of the play-zone border."
            title = "Border Warning"
            body = "Move back toward the center of the play zone. This warning clears once you are more than 2m from the border."
            borderColor = gameTheme.warningColor
            scrimAlpha = 0.42f
            isOutside = false
        }

        is PlayZoneBoundaryState.Outside -> {
            // For example, secondsRemaining = 7 gives "Return to the play zone in 7s.", and since
            // 7 is odd the scale target below stays 1f.
            message = "Return to the play zone in ${boundaryState.secondsRemaining}s."
            title = "OUT OF BOUNDS"
            body = "If the countdown reaches 0, you are removed from the game and cannot respawn."
            borderColor = gameTheme.dangerColor
            scrimAlpha = 0.76f
            isOutside = true
        }

        // Nothing is shown while safely inside the zone or before the position is known.
        PlayZoneBoundaryState.Safe,
        PlayZoneBoundaryState.Unknown -> return
    }
    // While outside, the card pulses on every even second of the countdown.
    val scale by animateFloatAsState(
        targetValue = if (
            isOutside &&
            boundaryState is PlayZoneBoundaryState.Outside &&
            boundaryState.secondsRemaining % 2 == 0
        ) 1.035f else 1f,
        animationSpec = if (isOutside) {
            // While outside, the 420 ms tween reverses and repeats rather than settling. Because
            // of that, the card keeps swinging toward 1.035f on even seconds.
            infiniteRepeatable(
                animation = tween(420),
                repeatMode = RepeatMode.Reverse
            )
        } else {
            // A near-border warning only eases to a static target once, since its target is always
            // 1f.
            tween(durationMillis = 180)
        },
        label = "playZoneBoundaryWarningScale"
    )

    // The background is applied before padding, so the scrim covers the whole screen, including
    // the 22dp inset around the centered card.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = scrimAlpha))
            .padding(22.dp),
        contentAlignment = Alignment.Center
    ) {
        // The scale is applied after fillMaxWidth, so the pulse grows the card beyond the padded
        // width without changing its layout size.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .scale(scale),
            shape = RoundedCornerShape(22.dp),
            colors = CardDefaults.cardColors(
                containerColor = gameTheme.surfaceColor,
                contentColor = gameTheme.textColor
            ),
            border = BorderStroke(
                width = if (isOutside) 4.dp else 2.dp,
                color = borderColor
            )
        ) {
            // The 14dp spacing separates the title, message and body in that fixed order.
            Column(
                modifier = Modifier.padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = title,
                    style = if (isOutside) {
                        // The larger headline and 4dp border are used only for Outside, so the two
                        // states differ even apart from color.
                        MaterialTheme.typography.headlineLarge
                    } else {
                        MaterialTheme.typography.headlineSmall
                    },
                    color = borderColor,
                    textAlign = TextAlign.Center
                )

                Text(
                    text = message,
                    style = MaterialTheme.typography.titleLarge,
                    color = gameTheme.textColor,
                    textAlign = TextAlign.Center
                )

                Text(
                    text = body,
                    style = MaterialTheme.typography.bodyMedium,
                    color = gameTheme.mutedTextColor,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
