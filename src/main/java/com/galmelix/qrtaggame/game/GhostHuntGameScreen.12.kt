package com.galmelix.qrtaggame.game

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.galmelix.qrtaggame.copy.PlayerCopy
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.ui.components.AnimatedGifAssetView
import com.galmelix.qrtaggame.ui.components.GifFirstFrameAssetView
import com.galmelix.qrtaggame.ui.gametheme.GameTheme
import kotlinx.coroutines.delay
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

private fun ghostTrapButtonChecked(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setGhostTrapButtonChecked(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
private fun GhostTrapAnimationChamber(
    theme: GameTheme,
    visible: Boolean,
    playbackKey: Long?,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(24.dp),
        color = Color.Black,
        contentColor = theme.textColor,
        border = BorderStroke(
            width = 1.dp,
            color = if (visible) theme.warningColor.copy(alpha = 0.92f) else theme.borderColor.copy(alpha = 0.48f)
        )
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.linearGradient(
                        listOf(
                            Color.Black,
                            theme.primaryDarkColor,
                            Color.Black
                        )
                    )
                )
                .padding(8.dp),
            contentAlignment = Alignment.Center
        ) {
            // While visible, the GIF plays, keyed by playbackKey; otherwise only its first frame
            // shows, with the trap-ready badge.
            if (visible) {
                AnimatedGifAssetView(
                    "animations/ghost_trap.gif",
                    Modifier.fillMaxSize(),
                    playbackKey,
                    true,
                    true
                )
            } else {
                GifFirstFrameAssetView(
                    assetPath = "animations/ghost_trap.gif",
                    modifier = Modifier.fillMaxSize()
                )
            }
            if (!visible) {
                Surface(
                    modifier = Modifier.align(Alignment.BottomCenter),
                    shape = RoundedCornerShape(999.dp),
                    color = Color.Black,
                    contentColor = theme.warningColor,
                    border = BorderStroke(1.dp, theme.warningColor.copy(alpha = 0.45f))
                ) {
                    Text(
                        text = playerStringResource(PlayerCopy.GhostHunt.trapReady),
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
                        color = theme.warningColor.copy(alpha = 0.9f),
                        style = MaterialTheme.typography.labelSmall,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}

@Composable
private fun GhostTrapChargeVibrationEffect(
    context: Context,
    enabled: Boolean,
    progress: Float
) {
    // rememberUpdatedState lets the running loop read the newest progress without restarting the
    // effect, which is keyed only on enabled.
    val currentProgress by rememberUpdatedState(progress.coerceIn(0f, 1f))

    // Pulses get longer, stronger and closer together as the charge fills.
    LaunchedEffect(enabled) {
        // A change of enabled cancels the previous loop, so turning it off stops pulses and
        // nothing new starts.
        if (!enabled) return@LaunchedEffect
        while (true) {
            val fillProgress = currentProgress.coerceIn(0f, 1f)
            // Duration grows from 30 ms when empty to 72 ms when full; at 0.5 it is 21 + 30 = 51
            // ms.
            val pulseDuration = ((42f * fillProgress).roundToInt() + 30L)
                .coerceIn(30L, 72L)
            // Amplitude grows from 92 at empty to 230 at full; at 0.5 it is 69 + 92 = 161.
            val pulseAmplitude = ((138f * fillProgress).roundToInt() + 92)
                .coerceIn(80, 245)
            // The gap shrinks from 185 ms at empty to 93 ms at full; at 0.5 it is 185 - 46 = 139
            // ms.
            val nextTick = (185L - (92f * fillProgress).roundToInt())
                .coerceIn(88L, 185L)
            pulseGhostHuntVibration(context, pulseDuration, pulseAmplitude)
            // delay is where the loop is cancelled, when enabled changes or this leaves
            // composition.
            delay(nextTick)
        }
    }
}
