package com.galmelix.qrtaggame.game

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galmelix.qrtaggame.ui.gametheme.GameTheme

/**
 * Lure button with a tilted backing block. It shows a countdown while cooling down and "LURE"
 * otherwise.
 */
@Composable
private fun GhostLureMiniBadge(
    theme: GameTheme,
    ready: Boolean,
    coolingDown: Boolean,
    remainingSeconds: Long,
    pulseScale: Float,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The accent block and the button share one shape, so their corners line up.
    val shape = RoundedCornerShape(3.dp)
    // The same tint is also passed as disabledContentColor. This means the not-ready state shows
    // this half-alpha text colour rather than Material's default disabled colour.
    val tint = if (ready) theme.primaryColor else theme.textColor.copy(alpha = 0.50f)

    // Scaling the outer Box makes the accent block pulse together with the button.
    Box(modifier = modifier.scale(pulseScale), contentAlignment = Alignment.TopStart) {
        // Tilted accent block behind the button
        Box(
            modifier = Modifier
                .matchParentSize()
                .padding(start = 4.dp, top = 4.dp)
                .graphicsLayer(rotationZ = 2f)
                .background(tint.copy(alpha = if (ready) 0.82f else 0.34f), shape)
        )
        // Whether the button can be clicked depends only on ready. The label depends only on
        // coolingDown, so the two flags are read independently.
        Button(
            onClick = onClick,
            modifier = Modifier
                .graphicsLayer(rotationZ = -1.6f)
                .height(32.dp),
            enabled = ready,
            shape = shape,
            colors = ButtonDefaults.buttonColors(
                containerColor = theme.surfaceColor.copy(alpha = 0.97f),
                contentColor = tint,
                disabledContainerColor = theme.surfaceColor.copy(alpha = 0.94f),
                disabledContentColor = tint
            ),
            border = BorderStroke(3.dp, Color(0xFF050505).copy(alpha = 0.96f)),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
        ) {
            Text(
                text = if (coolingDown) {
                    // Minutes are not capped at 59, so 3725 seconds shows as "62:05" and 125
                    // seconds as "2:05". Seconds are zero-padded to two digits.
                    val minutes = remainingSeconds / 60
                    val secs = remainingSeconds % 60
                    "◉ ${minutes}:${secs.toString().padStart(2, '0')}"
                } else {
                    "◉ LURE"
                },
                color = tint,
                fontSize = 9.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1
            )
        }
    }
}

/**
 * Static ghost-count badge styled like the lure badge, with a stronger accent offset.
 */
@Composable
private fun GhostCountMiniBadge(
    theme: GameTheme,
    ghostsText: String,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(3.dp)
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Tilted accent block behind the badge
        Box(
            modifier = Modifier
                .matchParentSize()
                .padding(start = 5.dp, top = 5.dp)
                .graphicsLayer(rotationZ = 1.8f)
                .background(theme.primaryColor.copy(alpha = 0.82f), shape)
        )
        Surface(
            modifier = Modifier
                .graphicsLayer(rotationZ = -1.5f),
            shape = shape,
            color = theme.surfaceColor.copy(alpha = 0.97f),
            contentColor = theme.textColor,
            border = BorderStroke(3.dp, Color(0xFF050505).copy(alpha = 0.96f))
        ) {
            // ghostsText is shown exactly as given, after the ghost emoji.
            Text(
                text = "👻 $ghostsText",
                modifier = Modifier.padding(horizontal = 13.dp, vertical = 8.dp),
                color = theme.primaryColor,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}
