package com.galmelix.qrtaggame.game

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.galmelix.qrtaggame.copy.PlayerCopy
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.ui.gametheme.GameTheme
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sqrt

@Composable
private fun EnemyCloseWarning(
    theme: GameTheme,
    modifier: Modifier = Modifier,
) {
    Card(
        modifier = modifier.padding(horizontal = 22.dp, vertical = 4.dp),
        colors = CardDefaults.cardColors(
            containerColor = theme.dangerColor.copy(alpha = 0.94f),
            contentColor = theme.textColor,
        ),
        shape = RoundedCornerShape(4.dp),
        border = BorderStroke(4.dp, Color(0xFF050505).copy(alpha = 0.94f)),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = playerStringResource(PlayerCopy.TeamElimination.enemyClose),
                modifier = Modifier.fillMaxWidth(),
                color = theme.textColor,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge,
            )
        }
    }
}


private fun teamEliminationRosterWithLocalPlayer(
    snapshotPlayers: List<GamePlayer>,
    localPlayer: GamePlayer?,
): List<GamePlayer> {
    val resolvedLocalPlayer = localPlayer ?: return snapshotPlayers
    // Without an id the local player can't be matched, so nothing is merged or appended.
    if (resolvedLocalPlayer.playerId.isBlank()) return snapshotPlayers
    var replaced = false
    val mergedPlayers = snapshotPlayers.map { player ->
        if (player.playerId.equals(resolvedLocalPlayer.playerId, ignoreCase = true)) {
            replaced = true
            // Snapshot values win, and the local player only fills team fields the snapshot left
            // blank.
            player.copy(
                teamId = player.teamId.ifBlank { resolvedLocalPlayer.teamId },
                teamName = player.teamName.ifBlank { resolvedLocalPlayer.teamName },
                teamColorHex = player.teamColorHex.ifBlank { resolvedLocalPlayer.teamColorHex },
            )
        } else {
            player
        }
    }
    // A local player missing from the snapshot is appended last, so the roster always includes
    // them once their id is non-blank.
    return if (replaced) mergedPlayers else mergedPlayers + resolvedLocalPlayer
}

private fun teamEliminationPrimaryEnemyTeamId(
    players: List<GamePlayer>,
    currentTeamId: String,
): String {
    if (currentTeamId.isBlank()) return ""
    // Picks the enemy team with the most living players. Ids are trimmed and lowercased for
    // grouping, and on a tie the team seen first in the list wins. Otherwise it falls back to any
    // other team, alive or not, or "" when there is none.
    return players
        .filter { it.isAlive && it.teamId.isNotBlank() && !it.teamId.equals(currentTeamId, ignoreCase = true) }
        .groupBy { it.teamId.trim().lowercase(Locale.US) }
        .maxByOrNull { (_, group) -> group.size }
        ?.value
        ?.firstOrNull()
        ?.teamId
        ?: players.firstOrNull { it.teamId.isNotBlank() && !it.teamId.equals(currentTeamId, ignoreCase = true) }?.teamId.orEmpty()
}

private fun teamEliminationTeamColor(
    gameTheme: GameTheme,
    snapshot: GameSnapshot,
    players: List<GamePlayer>,
    teamId: String,
    teamColors: Map<String, String>,
    fallback: Color,
): Color {
    if (teamId.isBlank()) return fallback
    val fromPlayer = players
        .firstOrNull { it.teamId.equals(teamId, ignoreCase = true) && it.teamColorHex.isNotBlank() }
        ?.teamColorHex
    val fromTeam = snapshot.teams.firstOrNull { it.teamId.equals(teamId, ignoreCase = true) && it.colorHex.isNotBlank() }?.colorHex
    // A player's colour is preferred over the team entry's. A result equal to the theme text
    // colour is treated as no colour and replaced by the fallback.
    return teamColor(gameTheme, teamId, fromPlayer ?: fromTeam.orEmpty(), teamColors).takeIf { it != gameTheme.textColor }
        ?: fallback
}

// Flat-earth approximation with about 111,320 m per degree; good enough over short distances.
private fun teamEliminationDistanceMeters(
    from: GamePlayerLocation,
    to: GamePlayerLocation,
): Double {
    val latitudeDegreesToMeters = 111_320.0
    val latitudeDelta = (to.latitude - from.latitude) * latitudeDegreesToMeters
    // Longitude metres shrink with cos(latitude). At 60° a 0.001° step is about 55.7 m, against
    // 111.3 m for latitude.
    val longitudeDelta = (to.longitude - from.longitude) * latitudeDegreesToMeters * cos(Math.toRadians(from.latitude))
    return sqrt(latitudeDelta * latitudeDelta + longitudeDelta * longitudeDelta)
}
