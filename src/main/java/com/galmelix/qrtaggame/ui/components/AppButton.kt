/*
 * Draws a full-width Material 3 button with a centered, semibold label. When the button is
 * clicked, it first asks the gameplay feedback controller from the composition for its tap
 * response, if one is provided, and then runs the caller's action.
 */
package com.galmelix.qrtaggame.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.galmelix.qrtaggame.feedback.LocalGameplayFeedbackController

@Composable
fun AppButton(
    text: String,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // The controller can be null; the null-aware call then skips feedback, and the click action
    // still runs.
    val feedback = LocalGameplayFeedbackController.current
    Button(
        onClick = {
            feedback?.buttonTap()
            onClick()
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled
    ) {
        // The label gets a 16 sp maximum and a 12 sp minimum font size, and it fills the button's
        // width.
        AutoFitSingleLineText(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            color = Color.Unspecified,
            maxFontSize = 16.sp,
            minFontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
    }
}
