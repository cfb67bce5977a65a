package com.galmelix.qrtaggame.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galmelix.qrtaggame.R
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.ui.gametheme.GameTheme

/**
 * Tilted card popup showing the remaining release countdown. The colouring and subtitle depend on
 * whether the local player is a zombie.
 */
@Composable
private fun ZombieTagReleaseCountdownPopup(
    theme: GameTheme,
    seconds: Int,
    isZombie: Boolean,
    modifier: Modifier = Modifier,
) {
    // The accent only tints the top of the card gradient. The shadow block below always uses
    // dangerColor.
    val accent = if (isZombie) theme.dangerColor else theme.warningColor
    // The rotation is applied at this level, so the shadow and the card tilt together by the same
    // -1.3 degrees.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp)
            .graphicsLayer(rotationZ = -1.3f),
        contentAlignment = Alignment.TopStart,
    ) {
        // Offset block drawn behind the card as a hard drop shadow
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 7.dp, top = 7.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(theme.dangerColor.copy(alpha = 0.82f))
                .height(138.dp),
        )
        // The end/bottom padding mirrors the shadow's start/top padding. This leaves the card
        // sitting 7dp up and left of the shadow, so the shadow shows along its right and bottom
        // edges.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 7.dp, bottom = 7.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(
                    Brush.verticalGradient(
                        listOf(
                            accent.copy(alpha = 0.96f),
                            Color(0xFF1A0909).copy(alpha = 0.96f),
                        ),
                    ),
                )
                .border(5.dp, Color(0xFF050505).copy(alpha = 0.98f), RoundedCornerShape(3.dp))
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                playerStringResource(R.string.zombie_tag_release_popup_title),
                color = Color(0xFF050505),
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelLarge,
            )
            // lineHeight matches fontSize, so the 48sp countdown gets no extra leading inside the
            // 6dp spacing.
            Text(
                text = formatZombieTagTime(seconds),
                color = Color.White,
                fontSize = 48.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                lineHeight = 48.sp,
            )
            Text(
                text = playerStringResource(
                    if (isZombie) {
                        R.string.zombie_tag_release_popup_zombie_subtitle
                    } else {
                        R.string.zombie_tag_release_popup_subtitle
                    },
                ),
                color = Color.White.copy(alpha = 0.9f),
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}
