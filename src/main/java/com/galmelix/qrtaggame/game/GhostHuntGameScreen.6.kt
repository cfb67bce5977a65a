package com.galmelix.qrtaggame.game

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.unit.sp

import com.galmelix.qrtaggame.copy.PlayerCopy
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.ui.gametheme.GameTheme

// Heart row box: shows how many hearts are filled out of the maximum, on a tilted card
// drawn over a tinted, oppositely tilted backdrop.
@Composable
private fun GhostHuntHeartsBox(
    theme: GameTheme,
    hearts: Int,
    maxHearts: Int,
    modifier: Modifier = Modifier,
) {
    // The slot count is clamped to 1..5, so at least one heart always shows even when maxHearts is
    // 0 or negative, and a maxHearts of 8 shows only 5 slots.
    val visibleHearts = maxHearts.coerceIn(1, 5)
    // Filled hearts never exceed the visible slots. For example, hearts 7 with maxHearts 8 fills
    // all 5 slots, and negative hearts fill none.
    val filledHearts = hearts.coerceIn(0, visibleHearts)
    // Glyphs shrink as slots are added so the row still fits: 34sp for 1 to 3 hearts, 31sp for 4
    // and 27sp for 5.
    val heartFontSize = when (visibleHearts) {
        1 -> 34.sp
        2 -> 34.sp
        3 -> 34.sp
        4 -> 31.sp
        else -> 27.sp
    }
    val shape = RoundedCornerShape(3.dp)

    Box(modifier = modifier) {
        // The backdrop is drawn before the card so the card covers it. Opposite padding and
        // rotation make the tinted layer peek out at the lower right.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 6.dp, top = 6.dp)
                .graphicsLayer { rotationZ = 1.6f }
                .background(
                    color = theme.dangerColor.copy(alpha = 0.24f),
                    shape = shape,
                ),
        )
        Card(
            modifier = Modifier
                .fillMaxSize()
                .padding(end = 6.dp, bottom = 6.dp)
                .graphicsLayer { rotationZ = -1.1f },
            shape = shape,
            colors = CardDefaults.cardColors(
                containerColor = theme.surfaceColor.copy(alpha = 0.94f),
                contentColor = theme.textColor,
            ),
            border = BorderStroke(4.dp, Color(0xFF050505).copy(alpha = 0.96f)),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = playerStringResource(PlayerCopy.GhostHunt.health),
                    color = theme.mutedTextColor,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelLarge,
                )
                // weight(1f) gives the heart row all the column height left after the label.
                Row(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Hearts fill from the left, and each takes an equal-width slot.
                    repeat(visibleHearts) { index ->
                        Text(
                            text = if (index < filledHearts) "♥" else "♡",
                            modifier = Modifier.weight(1f),
                            color = if (index < filledHearts) {
                                theme.dangerColor
                            } else {
                                theme.dangerColor.copy(alpha = 0.42f)
                            },
                            fontSize = heartFontSize,
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}
