package com.galmelix.qrtaggame.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galmelix.qrtaggame.ui.gametheme.GameTheme

// Square HUD stat box: a labelled tile that shows a value in large type,
// drawn over a slightly rotated, offset accent-coloured backing tile.
@Composable
fun SquareHudStatBox(
    gameTheme: GameTheme,
    label: String,
    value: String,
    accent: Color,
    modifier: Modifier = Modifier
) {
    // Shared so the fills and the border have matching corners.
    val shape = RoundedCornerShape(3.dp)
    // Forces a square whatever width the caller's modifier gives.
    Box(
        modifier = modifier.aspectRatio(1f)
    ) {
        // Declared first so it draws beneath the face tile. The start/top inset and the face's
        // end/bottom inset shift the two tiles 6dp apart diagonally, leaving an accent edge
        // showing at the lower right.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 6.dp, top = 6.dp)
                .graphicsLayer(rotationZ = 1.8f)
                .background(
                    color = accent.copy(alpha = 0.86f),
                    shape = shape
                )
        )
        // Rotation runs opposite to the backing tile, and graphicsLayer comes first, so the fill,
        // border and text all tilt together. The border follows the background so it draws on top,
        // and the 12dp padding keeps text clear of it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(end = 6.dp, bottom = 6.dp)
                .graphicsLayer(rotationZ = -1.4f)
                .background(
                    color = gameTheme.surfaceColor.copy(alpha = 0.96f),
                    shape = shape
                )
                .border(4.dp, Color(0xFF050505).copy(alpha = 0.96f), shape)
                .padding(12.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = label.uppercase(),
                    color = gameTheme.mutedTextColor,
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.labelLarge
                )
                Text(
                    text = value,
                    color = accent,
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.displayMedium
                )
            }
        }
    }
}
