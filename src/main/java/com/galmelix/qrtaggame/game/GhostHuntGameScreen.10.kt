package com.galmelix.qrtaggame.game

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galmelix.qrtaggame.ui.gametheme.GameTheme

// Dims the screen while visible and hosts the trap button; the button only
// accepts input when it is both enabled and visible.
@Composable
private fun GhostTrapControlOverlay(
    theme: GameTheme,
    label: String,
    helpText: String,
    enabled: Boolean,
    visible: Boolean,
    holdSeconds: Int,
    holdMillis: Long = holdSeconds.coerceAtLeast(1) * 1000L,
    progress: Float,
    isCharging: Boolean,
    trapAnimationPlaybackKey: Long?,
    externalCancelToken: Long,
    onHoldStarted: (Int) -> Unit,
    onHoldCancelled: () -> Unit,
    onHoldSystemCancelled: () -> Unit,
    onHoldCompleted: () -> Unit,
    onCompleted: () -> Unit
) {
    // When hidden, the alpha and the zIndex both drop to 0, so the box stays composed but paints
    // no dimming. When shown, its zIndex of 140 puts it above layer-0 siblings and below the
    // completion flash at 160.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = if (visible) 0.88f else 0f))
            .padding(horizontal = 18.dp)
            .zIndex(if (visible) 140f else 0f),
        contentAlignment = Alignment.Center
    ) {
        // The button is enabled only while the overlay is visible, so a hidden button cannot start
        // a hold even if the caller passes enabled. holdMillis comes from holdSeconds with a floor
        // of 1 second: 3 gives 3000 ms, and 0 or a negative value gives 1000 ms.
        GhostTrapButton(
            theme = theme,
            label = label,
            helpText = helpText,
            enabled = enabled && visible,
            visible = visible,
            holdSeconds = holdSeconds,
            holdMillis = holdMillis,
            progress = progress,
            isCharging = isCharging,
            animationPlaybackKey = trapAnimationPlaybackKey,
            externalCancelToken = externalCancelToken,
            modifier = Modifier.fillMaxWidth(0.96f),
            onHoldStarted = onHoldStarted,
            onHoldCancelled = onHoldCancelled,
            onHoldSystemCancelled = onHoldSystemCancelled,
            onHoldCompleted = onHoldCompleted,
            onCompleted = onCompleted
        )
    }
}

// Bordered banner drawn above the trap overlay once a trap is finished.
@Composable
private fun GhostTrapCompletionFlashOverlay(theme: GameTheme) {
    val shape = RoundedCornerShape(28.dp)

    // The zIndex of 160 is above the trap overlay's 140, so when both are siblings this banner
    // draws over the dimmed trap screen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 28.dp)
            .zIndex(160f),
        contentAlignment = Alignment.Center
    ) {
        // Both elevations are 0, so the gradient border is the only edge between the card and the
        // dimmed backdrop behind it.
        Surface(
            modifier = Modifier.fillMaxWidth(0.82f),
            shape = shape,
            color = Color.White.copy(alpha = 0.90f),
            contentColor = Color.Black,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = BorderStroke(
                width = 3.dp,
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.White,
                        theme.warningColor,
                        theme.primaryColor
                    )
                )
            )
        ) {
            // The gradient runs from nearly opaque white to 18% theme tints and sits on the
            // Surface's 90% white, so the text keeps a light backing in any theme.
            Column(
                modifier = Modifier
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                Color.White.copy(alpha = 0.95f),
                                theme.primaryColor.copy(alpha = 0.18f),
                                theme.warningColor.copy(alpha = 0.18f)
                            )
                        )
                    )
                    .padding(horizontal = 20.dp, vertical = 18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // The heading stays black whatever the theme, because it always sits on the light
                // card.
                Text(
                    text = "TRAP COMPLETE",
                    color = Color.Black,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Black
                )

                Spacer(modifier = Modifier.height(8.dp))

                Text(
                    text = "Nice! Keep hunting.",
                    color = theme.primaryColor,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold
                )

                Spacer(modifier = Modifier.height(4.dp))

                Text(
                    text = "Next ghost is moving...",
                    color = Color.Black.copy(alpha = 0.72f),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
