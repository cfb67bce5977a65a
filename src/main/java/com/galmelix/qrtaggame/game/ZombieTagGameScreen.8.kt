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
 * The same seconds value drives both the shown count and the tilt parity, so each new value flips
 * the tilt.
 */
@Composable
private fun ZombieTagShrinkWarningBanner(
    theme: GameTheme,
    seconds: Int,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .padding(horizontal = 8.dp, vertical = 2.dp)
            // Tilt flips direction every second for a shaking effect
            .graphicsLayer(rotationZ = if (seconds % 2 == 0) 1f else -1f)
    ) {
        // Offset backdrop acting as a hard drop shadow
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 6.dp, top = 6.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(Color(0xFF050505).copy(alpha = 0.92f))
                .height(118.dp)
        )

        // Drawn after the backdrop, so it sits on top. Its 6dp end/bottom padding, against the
        // backdrop's 6dp start/top padding, leaves the shadow showing 6dp down and to the right.
        // The padding after the border insets the text 14dp/10dp inside the 4dp outline.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 6.dp, bottom = 6.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            theme.warningColor.copy(alpha = 0.98f),
                            theme.dangerColor.copy(alpha = 0.94f),
                            Color(0xFF1A0808).copy(alpha = 0.98f)
                        )
                    )
                )
                .border(
                    4.dp,
                    Color(0xFF050505).copy(alpha = 0.98f),
                    RoundedCornerShape(3.dp)
                )
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Dark text over the warning gradient, held to one line.
            Text(
                text = playerStringResource(R.string.zombie_tag_shrink_warning_title),
                color = Color(0xFF050505),
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1
            )
            // The count is shown with toString(), so no leading zeros. A line height equal to the
            // 48sp font size, with no vertical padding, keeps the dark box tight around the
            // digits.
            Text(
                text = seconds.toString(),
                modifier = Modifier
                    .clip(RoundedCornerShape(3.dp))
                    .background(Color(0xFF050505).copy(alpha = 0.72f))
                    .border(2.dp, Color.White.copy(alpha = 0.68f), RoundedCornerShape(3.dp))
                    .padding(horizontal = 22.dp, vertical = 0.dp),
                color = Color.White,
                fontSize = 48.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                lineHeight = 48.sp
            )
            // Up to two lines.
            Text(
                text = playerStringResource(R.string.zombie_tag_shrink_warning_subtitle),
                color = Color.White.copy(alpha = 0.92f),
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 2
            )
        }
    }
}
