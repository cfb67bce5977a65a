package com.galmelix.qrtaggame.game

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.galmelix.qrtaggame.R
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.ui.gametheme.GameTheme

// Warning card shown when a ghost is close by.
@Composable
private fun GhostCloseWarning(
    theme: GameTheme,
    ghostName: String,
    modifier: Modifier = Modifier
) {
    Card(
        colors = CardDefaults.cardColors(
            containerColor = theme.dangerColor.copy(alpha = 0.92f),
            contentColor = theme.textColor
        ),
        shape = RoundedCornerShape(4.dp),
        border = BorderStroke(4.dp, Color(0xFF050505).copy(alpha = 0.94f)),
        modifier = modifier.padding(horizontal = 22.dp, vertical = 4.dp)
    ) {
        // fillMaxWidth lets TextAlign.Center center the text across the whole card width.
        Text(
            text = playerStringResource(R.string.copy_ghost_close_warning, ghostName),
            color = theme.textColor,
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 9.dp)
        )
    }
}

// Hint card drawn as a slightly tilted surface over an offset, counter-tilted backdrop.
@Composable
private fun GhostHuntHintCard(
    theme: GameTheme,
    text: String,
    modifier: Modifier = Modifier
) {
    // Shared by backdrop and Surface so their corners match.
    val shape = RoundedCornerShape(3.dp)

    // The Box's size comes only from the Surface, because the backdrop uses matchParentSize.
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = modifier.fillMaxWidth()
    ) {
        // Drawn first so it sits behind the Surface. matchParentSize takes the Box's size without
        // adding to it, and the 5.dp start/top inset plus the opposite tilt let its edges peek out
        // below and to the right of the card.
        Box(
            modifier = Modifier
                .matchParentSize()
                .padding(start = 5.dp, top = 5.dp)
                .graphicsLayer(rotationZ = 1.5f)
                .background(
                    theme.warningColor.copy(alpha = 0.74f),
                    shape
                )
        )
        // graphicsLayer rotation changes drawing only, so layout keeps the unrotated bounds and
        // tilted corners can draw slightly outside them.
        Surface(
            shape = shape,
            color = theme.surfaceColor.copy(alpha = 0.94f),
            contentColor = theme.textColor,
            border = BorderStroke(3.dp, Color(0xFF050505).copy(alpha = 0.96f)),
            modifier = Modifier.graphicsLayer(rotationZ = -1.2f)
        ) {
            Text(
                text = text,
                color = theme.textColor,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp)
            )
        }
    }
}
