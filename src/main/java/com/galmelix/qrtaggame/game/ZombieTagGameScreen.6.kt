package com.galmelix.qrtaggame.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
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
import com.galmelix.qrtaggame.ui.gametheme.GameTheme
import java.util.Locale

/**
 * A null player is never a zombie. The team id "zombies" counts in any case, as does one of three
 * states, but the state is only lowercased, not trimmed.
 */
private fun GamePlayer?.isZombieTagZombie(): Boolean {
    if (this == null) return false
    val state = playerState.lowercase(Locale.US)
    return teamId.equals("zombies", ignoreCase = true) || state in setOf("zombie", "infected", "bitten")
}

private fun GamePlayerLocation.toZombieTagRadarRoleLocation(
    survivorColorHex: String,
    zombieColorHex: String,
    zombieRoleByPlayerId: Map<String, Boolean>
): GamePlayerLocation {
    // Role keys must be trimmed and lowercase to match. A stored false forces survivor even when
    // the location's own team or state says zombie.
    val normalizedPlayerId = playerId.trim().lowercase(Locale.US)
    // A known role wins; otherwise fall back to the location's own team and state.
    val isZombie = zombieRoleByPlayerId[normalizedPlayerId] ?: isZombieTagZombieLocation()
    // Every location leaves with exactly one of the two teams, with label and colour set to match.
    // All other fields are copied unchanged.
    return copy(
        teamId = if (isZombie) "zombies" else "survivors",
        teamLabel = if (isZombie) "Zombies" else "Survivors",
        teamColorHex = if (isZombie) zombieColorHex else survivorColorHex
    )
}

private fun GamePlayerLocation.isZombieTagZombieLocation(): Boolean {
    // Unlike the player check, surrounding spaces in the state are trimmed before matching.
    val state = playerState.trim().lowercase(Locale.US)
    return teamId.equals("zombies", ignoreCase = true) || state in setOf("zombie", "infected", "bitten")
}

@Composable
private fun ZombieTagMetricCard(
    modifier: Modifier,
    label: String,
    value: String,
    theme: GameTheme,
    accentColor: Color,
    shadowColor: Color,
    rotationZ: Float
) {
    // The rotation applies to both layers, so the shadow tilts with the card.
    Box(
        modifier = modifier
            .height(76.dp)
            .graphicsLayer(rotationZ = rotationZ)
    ) {
        // Drawn first so it sits behind. Together with the face's end and bottom padding, this
        // leaves a 4dp shadow offset down and to the right.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 4.dp, top = 4.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(shadowColor.copy(alpha = 0.70f))
        )
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(end = 4.dp, bottom = 4.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(
                    Brush.verticalGradient(
                        listOf(
                            accentColor.copy(alpha = 0.32f),
                            theme.surfaceColor.copy(alpha = 0.88f)
                        )
                    )
                )
                .border(3.dp, Color(0xFF050505).copy(alpha = 0.96f), RoundedCornerShape(3.dp))
                .border(1.dp, accentColor.copy(alpha = 0.88f), RoundedCornerShape(3.dp))
                .padding(horizontal = 8.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = label.uppercase(Locale.US),
                    style = MaterialTheme.typography.labelSmall,
                    color = theme.mutedTextColor.copy(alpha = 0.92f),
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                    maxLines = 1
                )
                Text(
                    text = value,
                    style = MaterialTheme.typography.headlineSmall,
                    color = theme.textColor,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                    maxLines = 1
                )
            }
        }
    }
}
