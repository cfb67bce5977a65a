/*
 * Lays out the card body for team elimination mode: a fixed-height radar box with four corner
 * badges, an optional enemy warning, and a last-ping line pushed to the bottom. The caller
 * computes every value (counts, colours, badge texts, animation states) and passes it in, and this
 * code only reads them. pulse.value, the radius state and the warning scale are read during
 * composition, so a change to any of them recomposes the card. A separate helper hides the enemy
 * warning before passing a selected value on to the caller's callback.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.dp
import com.galmelix.qrtaggame.copy.PlayerCopy
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.ui.gametheme.GameTheme

/**
 * Declared on ColumnScope, so it can only be called from inside a Column's content; the only
 * choices made here are the alive or dead badge, the enemy alert flag and whether the warning row
 * is shown.
 */
@Composable
private fun ColumnScope.TeamEliminationCardContent(
    showEnemyWarning: Boolean,
    theme: GameTheme,
    lastPingAgo: String?,
    player: GamePlayer?,
    snapshot: GameSnapshot,
    pulse: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    players: List<GamePlayer>,
    playerLookup: Map<String, GamePlayer>,
    target: ProximityTagTarget?,
    isActive: Boolean,
    onSelect: (String) -> Unit,
    leftSymbol: String,
    leftText: String,
    teamValue: String,
    teamColor: androidx.compose.ui.graphics.Color,
    enemyCount: Int,
    teammateCount: Int,
    enemyColor: androidx.compose.ui.graphics.Color,
    radiusState: MutableState<Float>,
    warningScale: State<Float>
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // weight(1f) gives this column all the height left in the outer column, which the Spacer
        // below fills so the ping text ends up at the bottom.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The Box has a fixed height of 320 dp. The radar is drawn first, so it lies
            // underneath, and the four badges are aligned to the Box's corners on top of it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(320.dp)
            ) {
                    // The play zone radius is the constant 100.0, while the zone itself comes from
                    // the snapshot. The radar range is read from radiusState through radarRadius
                    // on each composition. Tag interaction is shown only while isActive is true.
                    RadarView(
                    theme = theme,
                    currentPlayerId = player?.playerId,
                    currentTeamId = player?.teamId,
                    players = players,
                    playerLookup = playerLookup,
                    playZoneRadius = 100.0,
                    playZone = snapshot.playZone,
                    radarRange = radarRadius(radiusState),
                    pulseScale = pulse.value,
                    sizeFraction = 0.68f,
                    proximityTagTarget = target,
                    showProximityTagInteraction = isActive,
                    onSelectProximityTagTarget = onSelect,
                    proximityTagHoldSeconds = snapshot.proximityTagHoldSeconds
                )

                // Status-Leisten über dem Radar
                RadarCornerBadge(
                    theme = theme,
                    symbol = leftSymbol,
                    text = leftText,
                    modifier = Modifier.align(Alignment.TopStart)
                )
                // The dead state appears only when a player is known and not alive. For example,
                // player = null gives ☺, the alive text, isAlert false and isActive true.
                RadarCornerBadge(
                    theme = theme,
                    symbol = if (player != null && !player.isAlive) "☠" else "☺",
                    text = if (player != null && !player.isAlive) playerStringResource(PlayerCopy.Common.dead) else playerStringResource(PlayerCopy.Common.alive),
                    isAlert = player != null && !player.isAlive,
                    isActive = !(player != null && !player.isAlive),
                    modifier = Modifier.align(Alignment.TopEnd)
                )
                // The team colour is used for both the accent and the background.
                RadarCornerBadge(
                    theme = theme,
                    symbol = "TEAM",
                    text = teamValue,
                    accent = teamColor,
                    background = teamColor,
                    modifier = Modifier.align(Alignment.BottomStart)
                )
                // The alert turns on for any enemy count above zero: 0 enemies keeps it off, and 1
                // turns it on. Both texts are formatted with their counts.
                RadarCornerBadge(
                    theme = theme,
                    symbol = playerStringResource(PlayerCopy.TeamElimination.countEnemies, enemyCount),
                    text = playerStringResource(PlayerCopy.TeamElimination.countTeammates, teammateCount),
                    isAlert = enemyCount > 0,
                    isFilled = true,
                    background = enemyColor,
                    accent = teamColor,
                    modifier = Modifier.align(Alignment.BottomEnd)
                )
            }

            // The warning row exists only while showEnemyWarning is true. Its scale is read from
            // warningScale, so an animated value resizes the row without rebuilding it.
            if (showEnemyWarning) {
                EnemyCloseWarning(
                    theme = theme,
                    modifier = Modifier
                        .fillMaxWidth()
                        .scale(warningScaleValue(warningScale))
                )
            }

            // Takes the remaining height and pushes the ping text below it to the bottom.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = playerStringResource(PlayerCopy.Mode.lastPing, lastPingAgo!!),
                color = theme.mutedTextColor,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

// Hilfsfunktion: Sichtbarkeit zurücksetzen und Rohwert weitergeben
private fun handleSelection(
    onSelect: (String) -> Unit,
    warningVisibleState: MutableState<Boolean>,
    rawValue: String
) {
    // The warning is hidden first, so the callback runs with it already hidden; the raw value is
    // then passed on unchanged.
    setWarningVisible(warningVisibleState, false)
    onSelect(rawValue)
}
