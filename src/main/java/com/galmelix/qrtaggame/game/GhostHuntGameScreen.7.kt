package com.galmelix.qrtaggame.game

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.galmelix.qrtaggame.copy.PlayerCopy
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.ui.gametheme.GameTheme

// Timer box composable: draws the time-left text inside a tinted, bordered card
// laid over a slightly rotated shadow box.
@Composable
private fun GhostHuntTimerBox(
    theme: GameTheme,
    snapshot: GameSnapshot,
    modifier: Modifier = Modifier
) {
    val timerLabel = rememberGameTimeLeftText(snapshot)
    // Shared by the shadow and the card so their corners match.
    val shape = RoundedCornerShape(3.dp)
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // Drawn first so it stacks behind the card. Its 6dp start/top padding, set against the
        // card's 6dp end/bottom padding, leaves the shadow showing at the lower right.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 6.dp, top = 6.dp)
                .graphicsLayer(rotationZ = 1.4f)
                .background(theme.warningColor.copy(alpha = 0.24f), shape)
        )
        // graphicsLayer rotation changes only drawing, not layout, so the card keeps its padded
        // bounds. Its 1 degree tilt differs from the shadow's 1.4, so the two edges never line up
        // exactly.
        Card(
            modifier = Modifier
                .fillMaxSize()
                .padding(end = 6.dp, bottom = 6.dp)
                .graphicsLayer(rotationZ = 1f),
            shape = shape,
            colors = CardDefaults.cardColors(
                containerColor = theme.surfaceColor.copy(alpha = 0.94f),
                contentColor = theme.textColor
            ),
            border = BorderStroke(4.dp, Color(0xFF050505).copy(alpha = 0.96f))
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 8.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = playerStringResource(PlayerCopy.GhostHunt.time),
                    color = theme.mutedTextColor,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelLarge
                )
                // Kept to one line so the time left never wraps inside the fixed-size card.
                Text(
                    text = timerLabel,
                    color = theme.warningColor,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    style = MaterialTheme.typography.headlineSmall
                )
            }
        }
    }
}
