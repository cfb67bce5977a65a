package com.galmelix.qrtaggame.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galmelix.qrtaggame.ui.gametheme.GameTheme

// A radar-style corner badge that draws a tinted, bordered box holding an icon line
// and a label line, with colours chosen from the theme unless overridden.
@Composable
fun RadarCornerBadge(
    gameTheme: GameTheme,
    icon: String,
    label: String,
    modifier: Modifier = Modifier,
    danger: Boolean = false,
    success: Boolean = false,
    equalLineSize: Boolean = false,
    accentOverride: Color? = null,
    labelColorOverride: Color? = null
) {
    // An explicit accent always wins; otherwise danger beats success when both are set.
    val accent = accentOverride ?: when {
        danger -> gameTheme.dangerColor
        success -> gameTheme.safe
        else -> gameTheme.primaryColor
    }
    // Flagged or overridden badges colour the label like the accent; plain ones get slightly
    // dimmed text.
    val labelColor = labelColorOverride ?: if (success || danger || accentOverride != null) accent else gameTheme.textColor.copy(alpha = 0.86f)
    val shape = RoundedCornerShape(3.dp)

    // The 12dp padding gives the tilted boxes room, since graphicsLayer rotation does not change
    // measured size.
    Box(
        modifier = modifier.padding(12.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Drawn first, so it sits behind the panel. matchParentSize sizes it to the panel, and the
        // 5dp start/top inset shifts it down-right; its tilt opposes the panel's, so its edge
        // shows as an offset shadow.
        Box(
            modifier = Modifier
                .matchParentSize()
                .padding(start = 5.dp, top = 5.dp)
                .graphicsLayer(rotationZ = 2.2f)
                .background(accent.copy(alpha = 0.86f), shape)
        )
        Box(
            modifier = Modifier
                .graphicsLayer(rotationZ = -1.8f)
                .background(gameTheme.backgroundColor.copy(alpha = 0.94f), shape)
                .border(3.dp, Color(0xFF050505).copy(alpha = 0.96f), shape)
                .padding(horizontal = 10.dp, vertical = 8.dp)
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                // With equalLineSize both lines use labelLarge; otherwise the icon line is the
                // larger one.
                Text(
                    icon,
                    color = accent,
                    fontWeight = FontWeight.Black,
                    style = if (equalLineSize) MaterialTheme.typography.labelLarge else MaterialTheme.typography.titleMedium
                )
                Text(
                    label,
                    color = labelColor,
                    fontWeight = FontWeight.Black,
                    style = if (equalLineSize) MaterialTheme.typography.labelLarge else MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
