/*
 * Renders the pre-game lobby by merging the snapshot's player list with the local player, sorting
 * and grouping them by team, and showing counts, the groups and a leave button behind a
 * confirmation dialog. GameLobbyScreen builds the de-duplicated player list and a sorted group
 * map, then picks one layout: an empty message, a flat list for no-team modes, two TeamColumns
 * side by side, or a scrolling stack of them. TeamColumn draws a header and one LobbyPlayerRow per
 * player; LobbyPlayerRow can also show score and alive state when given the PostGame details mode.
 * The top-level helpers match game mode spellings and turn team ids into display and sort names.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galmelix.qrtaggame.copy.PlayerCopy
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.ui.components.AppScreen
import com.galmelix.qrtaggame.ui.components.SpriteAvatar
import com.galmelix.qrtaggame.ui.gametheme.GameTheme
import com.galmelix.qrtaggame.ui.oyd.OydActionButton
import com.galmelix.qrtaggame.ui.oyd.OydBadge
import com.galmelix.qrtaggame.ui.oyd.OydButtonTone
import com.galmelix.qrtaggame.ui.oyd.OydCard
import com.galmelix.qrtaggame.ui.oyd.OydMiniCard
import com.galmelix.qrtaggame.ui.oyd.OydSectionHeader

@Composable
fun GameLobbyScreen(
    gameTheme: GameTheme,
    activeGameState: ActiveGameUiState,
    gameSnapshot: GameSnapshot,
    onLeaveServer: () -> Unit
) {
    // With no local player this is an empty string, and it is compared against each playerId to
    // mark the row that gets the "you" badge.
    val currentPlayerId = activeGameState.player?.playerId.orEmpty()
    val teamColors = gameSnapshot.teamColorMap()
    // Held in remember, so the dialog stays open across recompositions until one of its callbacks
    // clears it.
    var showLeaveDialog by remember { mutableStateOf(false) }

    // Zombie and ghost hunt modes list everyone in a single group without team columns.
    val isNoTeamLobbyMode = isZombieExtractionGameMode(gameSnapshot.gameMode) ||
        isZombieTagGameMode(gameSnapshot.gameMode) ||
        isGhostHuntGameMode(gameSnapshot.gameMode)

    val selfPlayer = activeGameState.player
    // distinctBy keeps the first occurrence, so a snapshot entry wins over the local player object
    // when both share an id. In no-team modes the first key is the same constant for everyone, so
    // ordering falls to handle, or playerId when the handle is blank; otherwise players sort by
    // plain string order of team name first, e.g. "Blue" before "Red".
    val players = (gameSnapshot.players + listOfNotNull(selfPlayer))
        .distinctBy { it.playerId }
        .sortedWith(
            compareBy<GamePlayer> { if (isNoTeamLobbyMode) "survivors" else it.displayTeamName().ifBlank { "zzzz" } }
                .thenBy { it.handle.ifBlank { it.playerId } }
        )
    // Groups are keyed by team id, with blank ids going into "Lobby". Each group is ordered by the
    // sort name of its first player's team name, then by id, so two teams of equal name stay two
    // groups. No-team modes always produce exactly one group.
    val grouped = if (isNoTeamLobbyMode) {
        // A single "Lobby" entry, so the group badge reads 1 here even when players is empty.
        sortedMapOf("Lobby" to players)
    } else {
        // Groups are ordered by the sort name of the team's display name.
        players.groupBy { it.teamId.ifBlank { "Lobby" } }.toSortedMap(
            compareBy<String> { groupId ->
                teamSortName(
                    players.firstOrNull { it.teamId.ifBlank { "Lobby" } == groupId }?.displayTeamName() ?: groupId
                )
            }.thenBy { it }
        )
    }

    AppScreen(gameTheme) {
        Column(
            modifier = Modifier.fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            OydCard(gameTheme, Modifier.fillMaxWidth(), gameTheme.primaryColor, borderAlpha = 0.78f) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    OydSectionHeader(
                        playerStringResource(PlayerCopy.Lobby.title),
                        gameTheme,
                        eyebrow = playerStringResource(PlayerCopy.Lobby.eyebrow),
                        subtitle = playerStringResource(PlayerCopy.Lobby.waitingForHost)
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Counts the de-duplicated list, so the local player is counted once even
                        // when the snapshot also lists them.
                        OydBadge(
                            playerStringResource(PlayerCopy.Lobby.playerCount, players.size),
                            gameTheme,
                            Modifier.weight(1f),
                            gameTheme.secondaryColor
                        )
                        OydBadge(
                            playerStringResource(PlayerCopy.Lobby.groupCount, grouped.size),
                            gameTheme,
                            Modifier.weight(1f),
                            gameTheme.warningColor
                        )
                    }
                }
            }

            // weight(1f) gives this card all height left over by the header card and button, which
            // keeps the leave button at the bottom.
            OydCard(
                gameTheme,
                Modifier
                    .fillMaxWidth()
                    .weight(1f),
                gameTheme.secondaryColor,
                borderAlpha = 0.62f
            ) {
                // Checked before the mode branches, so a no-team mode with nobody in it still
                // shows the empty message rather than an empty list.
                if (players.isEmpty()) {
                    Text(playerStringResource(PlayerCopy.Lobby.noPlayers), color = gameTheme.mutedTextColor)
                } else if (isNoTeamLobbyMode) {
                    Column(
                        modifier = Modifier.verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        players.forEach { player ->
                            LobbyPlayerRow(
                                gameTheme = gameTheme,
                                player = player,
                                isCurrentPlayer = player.playerId == currentPlayerId
                            )
                        }
                    }
                } else if (grouped.size == 2) {
                    // Exactly two groups are split evenly across the width, each column taking
                    // weight 1f.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        grouped.forEach { (teamId, teamPlayers) ->
                            TeamColumn(
                                gameTheme = gameTheme,
                                teamId = teamId,
                                teamName = lobbyGroupDisplayName(teamId, teamPlayers),
                                players = teamPlayers,
                                currentPlayerId = currentPlayerId,
                                teamColors = teamColors,
                                modifier = Modifier.weight(1f)
                            )
                        }
                    }
                } else {
                    // Every other group count, one or three and up, stacks full-width columns in a
                    // scrolling column.
                    Column(
                        modifier = Modifier.verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        grouped.forEach { (teamId, teamPlayers) ->
                            TeamColumn(
                                gameTheme = gameTheme,
                                teamId = teamId,
                                teamName = lobbyGroupDisplayName(teamId, teamPlayers),
                                players = teamPlayers,
                                currentPlayerId = currentPlayerId,
                                teamColors = teamColors,
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                    }
                }
            }

            // Only raises the dialog flag; leaving happens through the dialog's confirm callback.
            OydActionButton(
                playerStringResource(PlayerCopy.Common.leaveServer),
                gameTheme,
                tone = OydButtonTone.Danger,
                onClick = { showLeaveDialog = true }
            )
        }
    }
    // The dialog is composed after AppScreen, outside its layout.
    if (showLeaveDialog) {
        // The first callback clears the flag and then calls onLeaveServer; the second only clears
        // the flag.
        LeaveServerConfirmDialog(
            gameTheme,
            "You will leave this lobby and return to the home screen.",
            {
                showLeaveDialog = false
                onLeaveServer()
            },
            { showLeaveDialog = false }
        )
    }
}

@Composable
fun TeamColumn(
    gameTheme: GameTheme,
    teamId: String,
    teamName: String,
    players: List<GamePlayer>,
    currentPlayerId: String,
    teamColors: Map<String, String> = emptyMap(),
    modifier: Modifier = Modifier
) {
    // The same color is used for the card border tint, the header text and the count badge.
    val color = teamColor(gameTheme, teamId, teamColors = teamColors)
    OydMiniCard(gameTheme, modifier, color) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Passes the team name through teamDisplayName, so "team_red" shows as "Red Team"
                // and "alpha" as "Alpha".
                Text(
                    text = teamDisplayName(teamName),
                    color = color,
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                // Shows how many players this group holds.
                OydBadge(players.size.toString(), gameTheme, accentColor = color)
            }
            players.forEach { player ->
                LobbyPlayerRow(
                    gameTheme = gameTheme,
                    player = player,
                    isCurrentPlayer = player.playerId == currentPlayerId,
                    teamColors = teamColors
                )
            }
        }
    }
}

@Composable
fun LobbyPlayerRow(
    gameTheme: GameTheme,
    player: GamePlayer,
    isCurrentPlayer: Boolean,
    teamColors: Map<String, String> = emptyMap(),
    detailsMode: LobbyPlayerRowDetailsMode = LobbyPlayerRowDetailsMode.Lobby
) {
    // The local player is drawn opaque in the theme's primary color; everyone else gets their team
    // color at 0.72 alpha.
    val color = (
        if (isCurrentPlayer) gameTheme.primaryColor
        else teamColor(gameTheme, player.teamId, player.teamColorHex, teamColors)
        ).copy(alpha = if (isCurrentPlayer) 1f else 0.72f)
    OydMiniCard(gameTheme, Modifier.fillMaxWidth(), color) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A sprite is drawn only when avatarType is "sprite" in any letter case and the index
            // is non-negative; anything else gets the letter circle.
            if (player.avatarType.equals("sprite", true) && player.avatarIndex >= 0) {
                SpriteAvatar(
                    player.avatarPackUrl,
                    player.avatarIndex,
                    size = 40.dp,
                    fallbackText = player.handle.ifBlank { "?" }
                )
            } else {
                // The circle uses the team color even for the local player, unlike the card tint
                // above.
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(
                            teamColor(gameTheme, player.teamId, player.teamColorHex, teamColors).copy(alpha = 0.72f)
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // Takes the handle's first character, uppercased, or "?" when the handle is
                    // empty.
                    Text(
                        text = player.handle.take(1).uppercase().ifBlank { "?" },
                        color = gameTheme.textColor
                    )
                }
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Falls back to playerId when the handle is blank, so the row always names
                    // someone.
                    Text(
                        text = player.handle.ifBlank { player.playerId },
                        color = gameTheme.textColor,
                        fontWeight = FontWeight.Black,
                        style = MaterialTheme.typography.bodyLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    if (isCurrentPlayer) {
                        OydBadge(
                            playerStringResource(PlayerCopy.Common.you),
                            gameTheme,
                            accentColor = gameTheme.primaryColor
                        )
                    }
                }
                // Only PostGame adds the score and status lines; the Lobby default shows name and
                // badge only.
                if (detailsMode == LobbyPlayerRowDetailsMode.PostGame) {
                    val statusLabel = playerStringResource(
                        if (player.isAlive) PlayerCopy.Common.alive else PlayerCopy.Common.dead
                    )
                    Text(
                        text = playerStringResource(PlayerCopy.PostGame.pointsLine, player.score),
                        color = gameTheme.primaryColor,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Alive players are shown in the primary color and dead ones in the danger
                    // color.
                    Text(
                        text = playerStringResource(PlayerCopy.PostGame.statusLine, statusLabel),
                        color = if (player.isAlive) gameTheme.primaryColor else gameTheme.dangerColor,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}

/**
 * Matches four spellings ignoring case; "Zombie Extraction" with ignoreCase also accepts "zombie
 * extraction".
 */
fun isZombieExtractionGameMode(gameMode: String): Boolean =
    gameMode.equals("zombie_extraction", ignoreCase = true) ||
        gameMode.equals("Zombie Extraction", ignoreCase = true) ||
        gameMode.equals("zombie-extraction", ignoreCase = true) ||
        gameMode.equals("ZombieExtraction", ignoreCase = true)

fun isZombieTagGameMode(gameMode: String): Boolean {
    // Trimming first lets padded values such as " zombie_tag " still match.
    val trimmed = gameMode.trim()
    return trimmed.equals("zombie_tag", ignoreCase = true) ||
        trimmed.equals("Zombie Tag", ignoreCase = true) ||
        trimmed.equals("zombie-tag", ignoreCase = true) ||
        trimmed.equals("ZombieTag", ignoreCase = true)
}

fun isGhostHuntGameMode(gameMode: String): Boolean {
    // Trimmed for the same reason as the zombie tag check, so surrounding spaces do not break the
    // match.
    val trimmed = gameMode.trim()
    return trimmed.equals("ghost_hunt", ignoreCase = true) ||
        trimmed.equals("Ghost Hunt", ignoreCase = true) ||
        trimmed.equals("ghost-hunt", ignoreCase = true) ||
        trimmed.equals("GhostHunt", ignoreCase = true)
}

/**
 * Group ids are team ids or "Lobby", so a named team shows its first player's teamName. Example:
 * id "t1" with a blank teamName gives "t1", which TeamColumn then shows as "T1"; an empty list
 * falls back to the id itself.
 */
fun lobbyGroupDisplayName(groupId: String, players: List<GamePlayer>): String =
    when {
        groupId.equals("survivors", ignoreCase = true) -> "Survivors"
        players.isNotEmpty() -> players.first().displayTeamName()
        else -> groupId
    }

/**
 * Never blank: teamName first, then teamId, then "Lobby".
 */
fun GamePlayer.displayTeamName(): String =
    teamName.ifBlank { teamId.ifBlank { "Lobby" } }

/**
 * Matching uses the lowercased id, so "RED" and "Team_Red" both give "Red Team". Unknown ids keep
 * their own case apart from the first letter, e.g. "alpha squad" becomes "Alpha squad".
 */
fun teamDisplayName(teamId: String): String =
    when (teamId.lowercase()) {
        "redteam", "team_red", "red" -> "Red Team"
        "blueteam", "team_blue", "blue" -> "Blue Team"
        "greenteam", "team_green", "green" -> "Green Team"
        "yellowteam", "team_yellow", "yellow" -> "Yellow Team"
        "survivors" -> "Survivors"
        "lobby", "" -> "Lobby"
        else -> teamId.replaceFirstChar { it.uppercase() }
    }

/**
 * The digit prefixes fix the order red, blue, green, yellow, survivors, other teams, then lobby
 * last, since "9-" sorts after "5-". Other ids keep their case, so "5-Zeta" sorts before "5-alpha"
 * because uppercase letters come before lowercase in string order.
 */
fun teamSortName(teamId: String): String =
    when (teamId.lowercase()) {
        "lobby", "" -> "9-lobby"
        "redteam", "team_red", "red" -> "0-red"
        "blueteam", "team_blue", "blue" -> "1-blue"
        "greenteam", "team_green", "green" -> "2-green"
        "yellowteam", "team_yellow", "yellow" -> "3-yellow"
        "survivors" -> "4-survivors"
        else -> "5-${teamId}"
    }
