package com.galmelix.qrtaggame.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galmelix.qrtaggame.copy.PlayerCopy
import com.galmelix.qrtaggame.feedback.LocalGameplayFeedbackController
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.ui.components.AutoFitSingleLineText
import com.galmelix.qrtaggame.ui.gametheme.GameTheme

// HUD button: an icon, an upper-cased label and an optional subtitle inside a
// gradient-bordered frame that reports taps to the feedback controller.
@Composable
internal fun GameHudButton(
    gameTheme: GameTheme,
    icon: String,
    label: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Every layer's alpha is multiplied by this, so a disabled button dims uniformly; e.g. the
    // shadow becomes 0.42 × 0.78 ≈ 0.33.
    val alpha = if (enabled) 1f else 0.42f
    val shape = RoundedCornerShape(4.dp)
    val feedbackController = LocalGameplayFeedbackController.current
    // Keyed on onClick and the controller so a changed callback is never dropped. Feedback fires
    // before onClick, and with no controller provided only onClick runs.
    val onTap = remember(onClick, feedbackController) {
        {
            feedbackController?.buttonTap()
            onClick()
        }
    }
    Box(
        modifier
            .height(76.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Shadow layer: inset 5dp at start and top, so it shows as a 5dp offset below and to the
        // right of the face.
        Box(
            Modifier
                .fillMaxSize()
                .padding(start = 5.dp, top = 5.dp)
                .background(gameTheme.dangerColor.copy(alpha = alpha * 0.78f), shape)
        )
        // Face inset 5dp at end and bottom, the mirror of the shadow. Only this layer is
        // clickable, so the exposed shadow strip does not take taps.
        Box(
            Modifier
                .fillMaxSize()
                .padding(end = 5.dp, bottom = 5.dp)
                .background(
                    Brush.linearGradient(
                        listOf(
                            gameTheme.primaryColor.copy(alpha = alpha * 0.88f),
                            gameTheme.secondaryColor.copy(alpha = alpha * 0.58f),
                        )
                    ),
                    shape
                )
                .border(4.dp, Color(0xFF050505).copy(alpha = alpha * 0.96f), shape)
                .clickable(enabled = enabled) {
                    onTap()
                }
                .padding(horizontal = 10.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    icon,
                    color = Color(0xFF050505).copy(alpha = alpha),
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.headlineMedium
                )
                // Weight makes the label share only the width left after the icon, which
                // AutoFitSingleLineText shrinks into between 16sp and 11sp.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    AutoFitSingleLineText(
                        label.uppercase(),
                        modifier = Modifier.fillMaxWidth(),
                        color = Color(0xFF050505).copy(alpha = alpha),
                        maxFontSize = 16.sp,
                        minFontSize = 11.sp,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Black,
                    )
                    // A null subtitle falls back to the badge text, so this line always appears;
                    // an empty string still takes its place.
                    Text(
                        subtitle ?: playerStringResource(PlayerCopy.TeamElimination.showBadge),
                        color = Color(0xFF050505).copy(alpha = alpha * 0.72f),
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
