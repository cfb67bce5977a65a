package com.galmelix.qrtaggame.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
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

// Header panel of the zombie tag game screen: a gradient card with the round title,
// subtitle and a row of three metric cards.
@Composable
private fun ZombieTagHeaderPanel(
        gameTheme: GameTheme,
        visuals: ZombieTagRoleVisuals,
        isZombie: Boolean,
        title: String,
        subtitle: String,
        survivors: String,
        zombies: String,
        time: String,
        modifier: Modifier = Modifier
) {
    // Modifier order matters here. The shadow comes before the clip so it is not cut off, and the
    // clip comes before the background so the gradient follows the 5dp corners. The 1dp border
    // draws over the 3dp one, giving a thin inner line. The last padding only insets the content.
    Box(
            modifier =
                    modifier
                            .padding(horizontal = 2.dp, vertical = 2.dp)
                            .shadow(12.dp, RoundedCornerShape(5.dp))
                            .clip(RoundedCornerShape(5.dp))
                            .background(
                                    Brush.verticalGradient(
                                            listOf(
                                                    visuals.panelFill.copy(alpha = 0.88f),
                                                    gameTheme.backgroundColor.copy(
                                                            alpha = 0.82f
                                                    ),
                                                    visuals.roleDark.copy(alpha = 0.72f)
                                            )
                                    )
                            )
                            .border(3.dp, visuals.roleAccent.copy(alpha = 0.92f), RoundedCornerShape(5.dp))
                            .border(1.dp, gameTheme.secondaryColor.copy(alpha = 0.54f), RoundedCornerShape(5.dp))
                            .padding(horizontal = 12.dp, vertical = 12.dp)
    ) {
        Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // graphicsLayer rotation does not change the measured size, so the tilted title can
            // poke slightly past its bounds. The direction of the tilt depends on whether the
            // player is a zombie.
            Text(
                    text = title,
                    modifier = Modifier
                            .fillMaxWidth()
                            .graphicsLayer(rotationZ = if (isZombie) -1.2f else 0.8f),
                    color = visuals.titleColor,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                    lineHeight = 26.sp,
                    style = MaterialTheme.typography.titleLarge
            )
            // The near-black 2dp border sets the subtitle band apart from the gradient behind it.
            Box(
                    modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(3.dp))
                            .background(
                                    Brush.horizontalGradient(
                                            listOf(
                                                    visuals.roleAccent.copy(alpha = 0.72f),
                                                    gameTheme.secondaryColor.copy(alpha = 0.42f),
                                                    visuals.roleDark.copy(alpha = 0.72f)
                                            )
                                    )
                            )
                            .border(2.dp, Color(0xFF050505).copy(alpha = 0.82f), RoundedCornerShape(3.dp))
                            .padding(horizontal = 10.dp, vertical = 7.dp)
            ) {
                Text(
                        text = subtitle,
                        modifier = Modifier.fillMaxWidth(),
                        color = Color.White.copy(alpha = 0.94f),
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium
                )
            }

            // Each of the three cards has weight 1f, so they split the width left after the two
            // 10dp gaps. In a 300dp row, each card gets (300 - 20) / 3 ≈ 93.3dp. Top alignment
            // keeps cards level even when a label wraps and makes one card taller.
            Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
            ) {
                // The tilts alternate in sign (-1.1, 0.8, -0.4) so neighbouring cards lean
                // opposite ways.
                ZombieTagMetricCard(
                        modifier = Modifier.weight(1f),
                        label = playerStringResource(R.string.zombie_tag_survivors_label),
                        value = survivors,
                        gameTheme = gameTheme,
                        accent = visuals.survivorRadarColor,
                        dark = visuals.roleDark,
                        tilt = -1.1f
                )
                ZombieTagMetricCard(
                        modifier = Modifier.weight(1f),
                        label = playerStringResource(R.string.zombie_tag_zombies_label),
                        value = zombies,
                        gameTheme = gameTheme,
                        accent = visuals.zombieRadarColor,
                        dark = visuals.roleDark,
                        tilt = 0.8f
                )
                // The time card uses the theme's secondary colour rather than a role radar colour,
                // because it belongs to neither side.
                ZombieTagMetricCard(
                        modifier = Modifier.weight(1f),
                        label = playerStringResource(R.string.zombie_tag_time_label),
                        value = time,
                        gameTheme = gameTheme,
                        accent = gameTheme.secondaryColor,
                        dark = visuals.roleDark,
                        tilt = -0.4f
                )
            }
        }
    }
}
