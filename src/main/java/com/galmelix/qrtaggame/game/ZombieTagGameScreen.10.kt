package com.galmelix.qrtaggame.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galmelix.qrtaggame.R
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.ui.gametheme.GameTheme

@Composable
private fun ZombieTagBiteFlash(
    theme: GameTheme,
    modifier: Modifier = Modifier,
) {
    // Starting below full size makes the card grow in. remember keeps the same Animatable across
    // recompositions, so the scale is not reset while the overlay stays shown.
    val biteScale = remember { Animatable(0.82f) }
    // Quick overshoot, then settle at full size.
    LaunchedEffect(Unit) {
        // The two animateTo calls run one after the other, about 210 ms in all.
        // LaunchedEffect(Unit) plays this once each time the overlay enters composition.
        biteScale.animateTo(1.08f, tween(durationMillis = 120))
        biteScale.animateTo(1f, tween(durationMillis = 90))
    }
    // The background comes before the padding, so the dim covers the whole area while the card is
    // inset 20 dp on each side.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.58f))
            .padding(horizontal = 20.dp),
        contentAlignment = Alignment.Center,
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .shadow(elevation = 18.dp, shape = RoundedCornerShape(5.dp))
                .graphicsLayer {
                    // Reading the value inside the graphicsLayer block applies each animation
                    // frame in the layer, without recomposing the card's content.
                    scaleX = biteScale.value
                    scaleY = biteScale.value
                    // A fixed tilt that is not animated.
                    rotationZ = -1.6f
                },
            shape = RoundedCornerShape(5.dp),
            colors = CardDefaults.cardColors(
                containerColor = theme.surfaceColor.copy(alpha = 0.98f),
                contentColor = theme.textColor,
            ),
            border = BorderStroke(4.dp, Color(0xFF050505).copy(alpha = 0.96f)),
        ) {
            // This tint draws over the card's surface colour and does not replace it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(theme.dangerColor.copy(alpha = 0.20f))
                    .padding(horizontal = 18.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "⚠  ZOMBIE BITE  ⚠",
                    color = theme.warningColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                )
                Text(
                    modifier = Modifier
                        .background(Color.Black.copy(alpha = 0.42f), RoundedCornerShape(999.dp))
                        .padding(horizontal = 18.dp, vertical = 8.dp),
                    text = "\ud83e\udddf",
                    fontSize = 72.sp,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = playerStringResource(R.string.zombie_extraction_bite_title),
                    color = theme.dangerColor,
                    fontSize = 38.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                    lineHeight = 40.sp,
                )
                Text(
                    text = playerStringResource(R.string.zombie_tag_bitten_caption),
                    color = theme.textColor.copy(alpha = 0.92f),
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}
