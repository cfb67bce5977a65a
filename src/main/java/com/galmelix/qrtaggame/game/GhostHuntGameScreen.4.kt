package com.galmelix.qrtaggame.game

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.galmelix.qrtaggame.R
import com.galmelix.qrtaggame.copy.PlayerCopy
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.ui.components.AnimatedGifAssetView
import com.galmelix.qrtaggame.ui.gametheme.GameTheme

// Animated ghost-trap modal that shows the deployed trap, the catching status and the hold timer.
@Composable
private fun GhostTrapAnimationModal(
    visible: Boolean,
    gameTheme: GameTheme,
    ghostName: String,
    progress: Float,
    holdSeconds: Int,
    trapAnimationPlaybackKey: Long?
) {
    // Fades in over 120 ms and out over 160 ms. The content stays composed until the fade-out
    // finishes.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(animationSpec = tween(120)),
        exit = fadeOut(animationSpec = tween(160))
    ) {
        // The scrim darkens the whole screen to 48% black behind the card and keeps the card 24dp
        // from the edges.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.48f))
                .padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            // The container colour is transparent so the Column's gradient shows through inside
            // the gradient border.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(30.dp),
                colors = CardDefaults.cardColors(
                    containerColor = Color.Transparent,
                    contentColor = gameTheme.textColor
                ),
                border = BorderStroke(
                    width = 2.dp,
                    brush = Brush.linearGradient(
                        listOf(
                            gameTheme.warningColor.copy(alpha = 0.95f),
                            Color.White.copy(alpha = 0.28f),
                            gameTheme.primaryColor.copy(alpha = 0.85f)
                        )
                    )
                )
            ) {
                // This background uses the same 30dp shape as the Card, so the gradient's corners
                // line up with the border.
                Column(
                    modifier = Modifier
                        .background(
                            brush = Brush.linearGradient(
                                listOf(
                                    gameTheme.primaryDarkColor.copy(alpha = 0.98f),
                                    gameTheme.surfaceColor.copy(alpha = 0.96f),
                                    Color.Black.copy(alpha = 0.88f)
                                )
                            ),
                            shape = RoundedCornerShape(30.dp)
                        )
                        .padding(18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    Text(
                        text = playerStringResource(PlayerCopy.GhostHunt.trapDeployed),
                        style = MaterialTheme.typography.titleLarge,
                        color = gameTheme.warningColor,
                        textAlign = TextAlign.Center
                    )

                    AnimatedGifAssetView(
                        assetPath = "animations/ghost_trap.gif",
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(260.dp),
                        playbackKey = trapAnimationPlaybackKey
                    )

                    // A blank name, whether empty or only whitespace, uses the generic hold-steady
                    // line so the catching text never shows an empty name.
                    Text(
                        text = if (ghostName.isBlank()) {
                            playerStringResource(PlayerCopy.GhostHunt.holdSteady)
                        } else {
                            playerStringResource(PlayerCopy.GhostHunt.catchingName, ghostName)
                        },
                        style = MaterialTheme.typography.titleMedium,
                        color = gameTheme.textColor,
                        textAlign = TextAlign.Center
                    )
                    // LinearProgressIndicator expects a value from 0 to 1, so progress is clamped
                    // first: 1.3 draws as full and -0.2 as empty. The lambda is remembered per
                    // progress value, so a new one is built only when progress changes.
                    val animatedProgress = remember(progress) { { progress.coerceIn(0f, 1f) } }
                    LinearProgressIndicator(
                        progress = animatedProgress,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(10.dp),
                        color = gameTheme.warningColor,
                        trackColor = gameTheme.borderColor.copy(alpha = 0.4f)
                    )
                    // The count is floored at 1, so a hold time of 0 or less still reads as 1
                    // second instead of 0 or a negative number.
                    Text(
                        text = playerStringResource(R.string.copy_ghost_hold_for_seconds, holdSeconds.coerceAtLeast(1)),
                        style = MaterialTheme.typography.bodySmall,
                        color = gameTheme.mutedTextColor,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}
