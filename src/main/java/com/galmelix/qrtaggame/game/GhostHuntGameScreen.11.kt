package com.galmelix.qrtaggame.game

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.galmelix.qrtaggame.copy.PlayerCopy
import com.galmelix.qrtaggame.feedback.GameplayHaptic
import com.galmelix.qrtaggame.feedback.GameplaySoundCue
import com.galmelix.qrtaggame.feedback.GameplayTrapLoopFeedbackEffect
import com.galmelix.qrtaggame.feedback.LocalGameplayFeedbackController
import com.galmelix.qrtaggame.feedback.LocalGameplayFeedbackSettings
import com.galmelix.qrtaggame.feedback.playGameplayFeedback
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.ui.gametheme.GameTheme
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Hold-to-charge trap card: the hold gesture, charge feedback, trap animation and labels.
 */
@Composable
private fun GhostTrapButton(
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
    modifier: Modifier = Modifier,
    onHoldStarted: (Int) -> Unit,
    onHoldCancelled: () -> Unit,
    onHoldSystemCancelled: () -> Unit,
    onHoldCompleted: () -> Unit,
    onCompleted: () -> Unit
) {
    var pressed by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val feedbackSettings = LocalGameplayFeedbackSettings.current
    val feedbackController = LocalGameplayFeedbackController.current
    // Floors the hold at 250 ms. withTimeoutOrNull returns null at once for a zero or negative
    // timeout, so without this a bad holdMillis would count as a completed hold on touch.
    val actualHoldMillis = holdMillis.coerceAtLeast(250L)
    // Rounds up to whole seconds for onHoldStarted, minimum 1. For example, 250 ms gives 1, 1500
    // ms gives 2 and 3000 ms gives 3.
    val actualHoldSeconds = ((actualHoldMillis + 999L) / 1000L).toInt().coerceAtLeast(1)
    // Clamped so the bar and the percentage text never leave 0..1, even if the caller overshoots.
    val visibleProgress = progress.coerceIn(0f, 1f)
    // Charging counts as active either from a local press or from isCharging set by the caller.
    // The visuals can therefore show a charge this card did not start.
    val activeCharge = pressed || isCharging
    // Vibration runs only while enabled, charging and with haptics turned on in the feedback
    // settings.
    GhostTrapChargeVibrationEffect(context, enabled && activeCharge && feedbackSettings.hapticsEnabled, visibleProgress)
    GameplayTrapLoopFeedbackEffect(enabled && activeCharge)
    // A hidden card is drawn at alpha 0 rather than removed, so it keeps its 430 dp slot and the
    // layout does not shift.
    Card(
        modifier = modifier
            .height(430.dp)
            .alpha(if (visible) 1f else 0f)
            .then(
                if (enabled && visible) {
                    // Changing any of these keys restarts the gesture block and abandons a hold in
                    // progress. Bumping externalCancelToken is how a caller cancels a hold from
                    // outside.
                    Modifier.pointerInput(enabled, actualHoldMillis, label, externalCancelToken) {
                        detectTapGestures(
                            onPress = {
                                if (!enabled) return@detectTapGestures
                                pressed = true
                                onHoldStarted(actualHoldSeconds)
                                playGameplayFeedback(feedbackController, GameplaySoundCue.CountdownTick, GameplayHaptic.Click, feedbackSettings)
                                // null: the hold lasted the full duration; true: released early; false: gesture cancelled
                                val released = withTimeoutOrNull(actualHoldMillis) { tryAwaitRelease() }
                                pressed = false
                                when (released) {
                                    // The timeout expired while the finger was still down, so the
                                    // hold is complete. onHoldCompleted always runs before
                                    // onCompleted.
                                    null -> {
                                        playGameplayFeedback(feedbackController, GameplaySoundCue.ObjectiveComplete, GameplayHaptic.Success, feedbackSettings)
                                        onHoldCompleted()
                                        onCompleted()
                                    }
                                    // The finger lifted before the timeout, which counts as a
                                    // player cancel.
                                    true -> {
                                        playGameplayFeedback(feedbackController, GameplaySoundCue.WarningPulse, GameplayHaptic.Reject, feedbackSettings)
                                        onHoldCancelled()
                                    }
                                    // The gesture was cancelled by the system rather than
                                    // released, so it gets its own callback. The sound and haptic
                                    // match the player cancel.
                                    false -> {
                                        playGameplayFeedback(feedbackController, GameplaySoundCue.WarningPulse, GameplayHaptic.Reject, feedbackSettings)
                                        onHoldSystemCancelled()
                                    }
                                }
                            },
                        )
                    }
                } else {
                    // Disabled or hidden cards take no pointer input, so an invisible card cannot
                    // be charged.
                    Modifier
                }
            ),
        colors = CardDefaults.cardColors(
            containerColor = Color.Black,
            contentColor = theme.textColor,
        ),
        shape = RoundedCornerShape(34.dp),
        border = BorderStroke(
            width = 2.dp,
            brush = Brush.linearGradient(
                listOf(
                    theme.warningColor.copy(alpha = if (activeCharge) 1f else 0.92f),
                    Color.White.copy(alpha = if (activeCharge) 0.70f else 0.30f),
                    theme.primaryColor.copy(alpha = if (activeCharge) 1f else 0.84f),
                    theme.dangerColor.copy(alpha = if (activeCharge) 0.95f else 0.42f),
                )
            ),
        )
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.linearGradient(
                        listOf(
                            Color.Black,
                            theme.primaryDarkColor,
                            if (activeCharge) theme.dangerColor.copy(alpha = 0.82f) else theme.primaryDarkColor,
                            Color.Black,
                        )
                    ),
                    shape = RoundedCornerShape(34.dp)
                )
                .padding(horizontal = 16.dp, vertical = 14.dp)
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(9.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                GhostTrapAnimationChamber(
                    theme = theme,
                    charging = activeCharge,
                    playbackKey = trapAnimationPlaybackKey,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(250.dp),
                )
                Text(
                    text = if (activeCharge) {
                        playerStringResource(PlayerCopy.GhostHunt.trapCharging)
                    } else {
                        "⚡ $label ⚡"
                    },
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.titleLarge,
                    color = if (enabled) theme.warningColor else theme.mutedTextColor,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
                Text(
                    text = if (activeCharge) {
                        playerStringResource(PlayerCopy.GhostHunt.chargingHelp)
                    } else {
                        helpText
                    },
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    color = if (enabled) theme.textColor else theme.mutedTextColor,
                    maxLines = 2,
                )
                // Shows an empty bar whenever no charge is active, even if progress is non-zero.
                LinearProgressIndicator(
                    progress = { if (activeCharge) visibleProgress else 0f },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(12.dp),
                    color = theme.warningColor,
                    trackColor = theme.borderColor.copy(alpha = 0.44f),
                )
                Text(
                    text = if (activeCharge) {
                        // Shows a whole percent, truncated. For example, progress 0.456 shows 45.
                        playerStringResource(
                            PlayerCopy.GhostHunt.progressContained,
                            (visibleProgress * 100).toInt().coerceIn(0, 100),
                        )
                    } else {
                        playerStringResource(PlayerCopy.GhostHunt.readyHelp)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                    color = theme.mutedTextColor,
                    maxLines = 1,
                )
            }
        }
    }
}
