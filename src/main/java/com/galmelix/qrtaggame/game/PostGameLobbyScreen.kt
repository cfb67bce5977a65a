/*
 * Renders the post-game results screen: a headline that depends on the game mode, one score card
 * per team with that team's players, a field journal dialog for ghost hunt, and a leave action
 * that asks for confirmation. The main composable merges the snapshot's players with the local
 * player and groups them into a sorted map of teams. It decides winners through three private
 * resolvers that read the snapshot's result fields, status and player states. Each team is drawn
 * by PostGameTeamColumn, which stacks a TeamScoreBox over a PostGamePlayerList. The two dialogs
 * are shown from remembered booleans and are drawn after the AppScreen content.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.galmelix.qrtaggame.R
import com.galmelix.qrtaggame.copy.PlayerCopy
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.ui.components.AppScreen
import com.galmelix.qrtaggame.ui.gametheme.GameTheme

import java.util.SortedMap

@Composable
fun PostGameLobbyScreen(
    gameTheme: GameTheme,
    activeGameState: ActiveGameUiState,
    gameSnapshot: GameSnapshot,
    onLeaveServer: () -> Unit,
) {
    // Falls back to an empty string when there is no active player; the id is only used to mark
    // the local player's row.
    val playerId = activeGameState.player?.playerId.orEmpty()
    val teamColors = gameSnapshot.teamColorMap()
    // The mode string is used as received; each check below compares it case-insensitively against
    // several spellings, so "ZOMBIE_TAG" and "zombie-tag" both count as zombie tag.
    val normalizedMode = gameSnapshot.gameMode
    val isGhostHunt = normalizedMode.equals("ghost_hunt", ignoreCase = true) ||
        normalizedMode.equals("ghost hunt", ignoreCase = true)
    val isZombieExtraction = normalizedMode.equals("zombie_extraction", ignoreCase = true) ||
        normalizedMode.equals("Zombie Extraction", ignoreCase = true) ||
        normalizedMode.equals("zombie-extraction", ignoreCase = true) ||
        normalizedMode.equals("ZombieExtraction", ignoreCase = true)
    val isZombieTag = normalizedMode.equals("zombie_tag", ignoreCase = true) ||
        normalizedMode.equals("Zombie Tag", ignoreCase = true) ||
        normalizedMode.equals("zombie-tag", ignoreCase = true) ||
        normalizedMode.equals("ZombieTag", ignoreCase = true)
    // Both winner resolvers run on every recomposition, whatever the mode; their results are only
    // read in the matching mode branches below.
    val zombieTagWinnerTeam = resolveZombieTagWinnerTeamId(gameSnapshot)
    val ghostHuntHuntersWon = ghostHuntHuntersWon(gameSnapshot)
    // In zombie tag the headline follows the resolved winner id, so "zombies" gives the zombies
    // string and any other id gives the survivors string; ghost hunt uses fixed text and every
    // other mode uses the generic game-over copy.
    val headline = when {
        isZombieTag -> if (zombieTagWinnerTeam.equals("zombies", ignoreCase = true)) {
            playerStringResource(R.string.zombie_tag_zombies_win)
        } else {
            playerStringResource(R.string.zombie_tag_survivors_win)
        }

        isGhostHunt -> if (ghostHuntHuntersWon) "HUNTERS WIN" else "GHOSTS WIN"
        else -> playerStringResource(PlayerCopy.PostGame.gameOver)
    }
    // The local player is appended after the snapshot's players, and distinctBy keeps the first
    // entry per id, so the snapshot's copy wins whenever both exist.
    val players = (gameSnapshot.players + listOfNotNull(activeGameState.player))
        .distinctBy { it.playerId }
        .let { allPlayers ->
            // Players without a team name sort last.
            val byTeam = compareBy<GamePlayer> {
                // In zombie extraction every player gets the same key, so the order falls through
                // to score and then handle.
                if (isZombieExtraction) "survivors" else it.displayTeamName().ifBlank { "zzzz" }
            }
            val byTeamAndScore = byTeam.thenByDescending { it.score }
            // Final tie-break is the handle, or the player id when the handle is blank, so rows
            // with equal team and score keep a fixed order.
            allPlayers.sortedWith(byTeamAndScore.thenBy { it.handle.ifBlank { it.playerId } })
        }
    // Zombie extraction puts everyone into one "survivors" group, which sends the layout below
    // down the scrolling single-column path.
    val teams: SortedMap<String, List<GamePlayer>> = if (isZombieExtraction) {
        sortedMapOf("survivors" to players)
    } else {
        // Players with a blank team id are grouped under "Lobby". Map keys stay team ids, but they
        // are ordered by the sort name of the first player's display team name, falling back to
        // the raw key, then by the key, so two teams of equal name keep their own entries.
        players.groupBy { it.teamId.ifBlank { "Lobby" } }
            .toSortedMap { leftKey, rightKey ->
                val leftName = players.firstOrNull { it.teamId.ifBlank { "Lobby" } == leftKey }
                    ?.displayTeamName() ?: leftKey
                // The comparator looks up a representative player for each key on every
                // comparison; a key with no matching player compares by the raw key.
                val rightName = players.firstOrNull { it.teamId.ifBlank { "Lobby" } == rightKey }
                    ?.displayTeamName() ?: rightKey
                // Example: keys "t1" and "t2" whose display names give equal sort names fall back
                // to comparing "t1" with "t2", so the map never merges them as duplicate keys.
                teamSortName(leftName).compareTo(teamSortName(rightName)).takeIf { it != 0 }
                    ?: leftKey.compareTo(rightKey)
            }
    }
    // Prefers the highest server-reported team score; when the snapshot has no team scores it
    // takes the largest per-team player score sum, and 0 when there are no teams. Example:
    // teamScores of 5 and 3 give 5.
    val highestTeamScore = gameSnapshot.teamScores.maxOfOrNull { it.score }
        ?: teams.values.maxOfOrNull { teamPlayers -> teamPlayers.sumOf { it.score } }
        ?: 0
    // Resolved once here so every team column in the loops below reads the same extraction result.
    val zombieExtractionSurvivorsWon = zombieExtractionSurvivorsWon(gameSnapshot)
    // remember keeps both dialog flags across recompositions; each starts false and is reset by
    // the dialog's own callbacks.
    var showLeaveServerDialog by remember { mutableStateOf(false) }
    var showGhostFieldJournalDialog by remember { mutableStateOf(false) }

    AppScreen(gameTheme = gameTheme) {
        Column(
            modifier = Modifier.fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                text = headline,
                color = gameTheme.textColor,
                style = MaterialTheme.typography.headlineMedium,
            )

            // weight(1f) lets the results box take all height left after the headline and buttons,
            // which keeps the buttons pinned at the bottom.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .border(1.dp, gameTheme.borderColor.copy(alpha = 0.4f), RoundedCornerShape(16.dp))
                    .background(
                        color = gameTheme.surfaceColor.copy(alpha = 0.42f),
                        shape = RoundedCornerShape(16.dp),
                    )
                    .padding(12.dp),
            ) {
                // Empty only if the snapshot lists no players and there is no active player.
                if (players.isEmpty()) {
                    Text(
                        text = playerStringResource(PlayerCopy.PostGame.noResults),
                        color = gameTheme.mutedTextColor,
                    )
                } else {
                    // Exactly two teams are laid out side by side with equal weight; any other
                    // count, including one or three, uses the scrolling column below.
                    if (teams.size == 2) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // SortedMap iteration follows the comparator above, so the left column
                            // is the team whose name sorts first.
                            teams.forEach { (teamId, teamPlayers) ->
                                val teamName = if (isZombieExtraction) {
                                    playerStringResource(R.string.zombie_extraction_survivors_label)
                                } else {
                                    teamPlayers.firstOrNull()?.displayTeamName() ?: teamId
                                }
                                // Within a team, players are ordered by score, highest first, then
                                // by handle or id, regardless of the team-level sort used to build
                                // the map.
                                val sortedTeamPlayers = teamPlayers.sortedWith(
                                    compareByDescending<GamePlayer> { it.score }
                                        .thenBy { it.handle.ifBlank { it.playerId } }
                                )
                                // The team name passed here is the localized label in zombie
                                // extraction, so a server entry can match either the "survivors"
                                // key or that label.
                                val teamScore = scoreForTeam(
                                    teamScores = gameSnapshot.teamScores,
                                    teamId = teamId,
                                    teamName = teamName,
                                    players = teamPlayers,
                                )
                                // In the default case every team whose score equals
                                // highestTeamScore is a winner, so tied teams are all highlighted.
                                val isWinner = when {
                                    isZombieExtraction -> zombieExtractionSurvivorsWon
                                    isZombieTag -> teamId.equals(zombieTagWinnerTeam, ignoreCase = true)
                                    isGhostHunt -> ghostHuntHuntersWon
                                    else -> teamScore == highestTeamScore
                                }
                                PostGameTeamColumn(
                                    gameTheme = gameTheme,
                                    teamId = teamId,
                                    teamName = teamName,
                                    players = sortedTeamPlayers,
                                    currentPlayerId = playerId,
                                    teamScore = teamScore,
                                    isWinner = isWinner,
                                    winnerLabel = when {
                                        // Only the winning zombie tag team, or the ghost hunt case
                                        // where hunters won, reuses the headline as its label;
                                        // null makes TeamScoreBox fall back to the generic winner
                                        // string.
                                        isZombieTag && teamId.equals(zombieTagWinnerTeam, ignoreCase = true) -> headline
                                        isGhostHunt && ghostHuntHuntersWon -> headline
                                        else -> null
                                    },
                                    teamColors = teamColors,
                                    modifier = Modifier.weight(1f),
                                )
                            }
                        }
                    } else {
                        // This path repeats the per-team logic of the two-team row but gives each
                        // card full width inside a vertical scroll.
                        Column(
                            modifier = Modifier.verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            teams.forEach { (teamId, teamPlayers) ->
                                val teamName = if (isZombieExtraction) {
                                    playerStringResource(R.string.zombie_extraction_survivors_label)
                                } else {
                                    teamPlayers.firstOrNull()?.displayTeamName() ?: teamId
                                }
                                val sortedTeamPlayers = teamPlayers.sortedWith(
                                    compareByDescending<GamePlayer> { it.score }
                                        .thenBy { it.handle.ifBlank { it.playerId } }
                                )
                                val teamScore = scoreForTeam(
                                    teamScores = gameSnapshot.teamScores,
                                    teamId = teamId,
                                    teamName = teamName,
                                    players = teamPlayers,
                                )
                                val isWinner = when {
                                    isZombieExtraction -> zombieExtractionSurvivorsWon
                                    isZombieTag -> teamId.equals(zombieTagWinnerTeam, ignoreCase = true)
                                    isGhostHunt -> ghostHuntHuntersWon
                                    else -> teamScore == highestTeamScore
                                }
                                PostGameTeamColumn(
                                    gameTheme = gameTheme,
                                    teamId = teamId,
                                    teamName = teamName,
                                    players = sortedTeamPlayers,
                                    currentPlayerId = playerId,
                                    teamScore = teamScore,
                                    isWinner = isWinner,
                                    winnerLabel = when {
                                        isZombieTag && teamId.equals(zombieTagWinnerTeam, ignoreCase = true) -> headline
                                        isGhostHunt && ghostHuntHuntersWon -> headline
                                        else -> null
                                    },
                                    teamColors = teamColors,
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                        }
                    }
                }
            }

            // The journal button exists only in ghost hunt, since the journal counts ghost
            // objectives.
            if (isGhostHunt) {
                OutlinedButton(
                    onClick = { showGhostFieldJournalDialog = true },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(playerStringResource(PlayerCopy.Common.fieldJournal))
                }
            }

            OutlinedButton(
                onClick = { showLeaveServerDialog = true },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(playerStringResource(PlayerCopy.Common.leaveServer))
            }
        }
    }

    // Confirming first hides the dialog and then calls onLeaveServer, so the dialog is not left
    // open if the caller navigates away.
    if (showLeaveServerDialog) {
        LeaveServerConfirmDialog(
            gameTheme = gameTheme,
            message = "You will leave the postgame lobby and return to the home screen.",
            onConfirmLeave = {
                showLeaveServerDialog = false
                onLeaveServer()
            },
            onDismiss = { showLeaveServerDialog = false },
        )
    }

    if (showGhostFieldJournalDialog) {
        // The dialog receives the same snapshot as the results, so its ghost counts match the
        // final state shown behind it.
        GhostFieldJournalDialog(
            gameTheme = gameTheme,
            gameSnapshot = gameSnapshot,
            onClose = { showGhostFieldJournalDialog = false },
        )
    }
}

/**
 * Lists four fixed ghost types with a captured-versus-total count for each, taken from the
 * snapshot's ghost objectives, and closes through onClose from either the Back button or a dismiss
 * request.
 */
@Composable
private fun GhostFieldJournalDialog(
    gameTheme: GameTheme,
    gameSnapshot: GameSnapshot,
    onClose: () -> Unit,
) {
    val ghosts = gameSnapshot.objectives.filter { it.isGhost }
    // The third argument of each entry is the key compared with each ghost's ghostType below; the
    // first two are only displayed.
    val types = listOf(
        GhostJournalEntry("Drifter", "Wanders the zone and may attack if scared.", "normal"),
        GhostJournalEntry("Whisper", "Runs if hunters approach too fast or crowd it.", "shy"),
        GhostJournalEntry("Wraith", "Hunts nearby players. Trap it before it reaches you.", "aggressive"),
        GhostJournalEntry("Flicker", "Confuses the radar and briefly drops its signal.", "trickster"),
    )
    // usePlatformDefaultWidth = false lets the card's fillMaxWidth(0.94f) size against the screen
    // instead of the platform's narrower default dialog width.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .padding(12.dp),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(
                containerColor = gameTheme.surfaceColor,
                contentColor = gameTheme.textColor,
            ),
            border = BorderStroke(1.dp, gameTheme.borderColor.copy(alpha = 0.8f)),
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = playerStringResource(PlayerCopy.Common.fieldJournal),
                    color = gameTheme.textColor,
                    style = MaterialTheme.typography.headlineSmall,
                )

                // Ghosts whose type matches none of the four keys are not shown in any entry.
                types.forEach { entry ->
                    val totalOfType = ghosts.filter {
                        // A blank ghostType counts as "normal". Example: ghosts typed "Normal", ""
                        // and "shy" give Drifter a total of 2 and Whisper a total of 1.
                        it.ghostType.equals(entry.type, ignoreCase = true) ||
                            (entry.type == "normal" && it.ghostType.isBlank())
                    }
                    // A ghost counts as captured here only when it is no longer active; its
                    // ghostState is not read in this count.
                    val captured = totalOfType.count { !it.active }
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = gameTheme.backgroundColor.copy(alpha = 0.36f),
                            contentColor = gameTheme.textColor,
                        ),
                        border = BorderStroke(1.dp, gameTheme.borderColor.copy(alpha = 0.45f)),
                    ) {
                        Column(
                            modifier = Modifier.padding(10.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // The format string gets the entry name, the captured count and the
                            // total, in that order.
                            Text(
                                text = playerStringResource(
                                    R.string.copy_postgame_journal_summary,
                                    entry.name,
                                    captured,
                                    totalOfType.size,
                                ),
                                color = gameTheme.primaryColor,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            Text(
                                text = entry.description,
                                color = gameTheme.mutedTextColor,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(2.dp))
                OutlinedButton(
                    onClick = onClose,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(playerStringResource(PlayerCopy.Common.back))
                }
            }
        }
    }
}

/**
 * Stacks one team's score card above its player rows and passes the caller's modifier to the outer
 * column, which is how the two-team row gives each column equal weight.
 */
@Composable
private fun PostGameTeamColumn(
    gameTheme: GameTheme,
    teamId: String,
    teamName: String,
    players: List<GamePlayer>,
    currentPlayerId: String,
    teamScore: Int,
    isWinner: Boolean,
    winnerLabel: String? = null,
    teamColors: Map<String, String> = emptyMap(),
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        TeamScoreBox(
            gameTheme = gameTheme,
            teamId = teamId,
            teamName = teamName,
            score = teamScore,
            isWinner = isWinner,
            winnerLabel = winnerLabel,
            teamColors = teamColors,
        )
        PostGamePlayerList(
            gameTheme = gameTheme,
            players = players,
            currentPlayerId = currentPlayerId,
            teamColors = teamColors,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun PostGamePlayerList(
    gameTheme: GameTheme,
    players: List<GamePlayer>,
    currentPlayerId: String,
    teamColors: Map<String, String> = emptyMap(),
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each row is flagged as the current player by exact id equality and is drawn in the
        // PostGame details mode.
        players.forEach { player ->
            LobbyPlayerRow(
                gameTheme = gameTheme,
                player = player,
                isCurrentPlayer = player.playerId == currentPlayerId,
                teamColors = teamColors,
                detailsMode = LobbyPlayerRowDetailsMode.PostGame,
            )
        }
    }
}

/**
 * Draws a team's label, name and score, using the theme's warning color for winners and the team's
 * own color for everyone else.
 */
@Composable
private fun TeamScoreBox(
    gameTheme: GameTheme,
    teamId: String,
    teamName: String,
    score: Int,
    isWinner: Boolean,
    winnerLabel: String? = null,
    teamColors: Map<String, String> = emptyMap(),
) {
    val winnerColor = gameTheme.warningColor
    // teamColor resolves the accent from the id and the snapshot's team color map; winners skip
    // that lookup entirely.
    val accentColor = if (isWinner) {
        winnerColor
    } else {
        teamColor(
            gameTheme = gameTheme,
            teamId = teamId,
            teamColors = teamColors,
        )
    }
    // Winners get a tint of the accent color; other teams get a faint theme background.
    val backgroundColor = if (isWinner) {
        accentColor.copy(alpha = 0.20f)
    } else {
        gameTheme.backgroundColor.copy(alpha = 0.32f)
    }

    // takeIf returns null for a winner, so the elvis gives winners a 2dp border and other teams
    // 1dp, at 0.95 and 0.55 alpha respectively.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = backgroundColor,
            contentColor = gameTheme.textColor,
        ),
        border = BorderStroke(
            1.dp.takeIf { !isWinner } ?: 2.dp,
            accentColor.copy(alpha = if (isWinner) 0.95f else 0.55f),
        ),
    ) {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = if (isWinner) {
                    winnerLabel ?: playerStringResource(R.string.copy_postgame_winner_label)
                } else {
                    playerStringResource(R.string.copy_postgame_team_score_label)
                },
                color = accentColor,
                style = MaterialTheme.typography.labelLarge,
            )
            // The name passes through teamDisplayName before it is shown.
            Text(
                text = teamDisplayName(teamName),
                color = gameTheme.textColor,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = score.toString(),
                color = accentColor,
                style = MaterialTheme.typography.headlineMedium,
            )
        }
    }
}

/**
 * Returns the score of the first server entry whose team id or team name matches, ignoring case,
 * and otherwise the sum of the players' scores. Example: an entry with teamId "RED" and score 7
 * matches teamId "red" and gives 7; with no match, players scoring 3 and 4 also give 7.
 */
private fun scoreForTeam(
    teamScores: List<TeamScoreEntry>,
    teamId: String,
    teamName: String,
    players: List<GamePlayer>,
): Int {
    return teamScores.firstOrNull {
        it.teamId.equals(teamId, ignoreCase = true) ||
            it.teamName.equals(teamName, ignoreCase = true)
    }?.score ?: players.sumOf { it.score }
}

/**
 * Reports a hunter win only when the snapshot has at least one ghost objective and none of them is
 * still remaining.
 */
private fun ghostHuntHuntersWon(snapshot: GameSnapshot): Boolean {
    val finished = snapshot.status.equals("Finished", ignoreCase = true) ||
        snapshot.status.equals("Ended", ignoreCase = true) ||
        snapshot.status.equals("Complete", ignoreCase = true)
    val ghosts = snapshot.objectives.filter { it.isGhost }
    if (ghosts.isNotEmpty()) {
        // A ghost stays remaining only while it is active, its state is not "captured" and no
        // capturing player id is set. Example: three ghosts, two inactive and one active with a
        // capturer id, give 0 remaining and a hunter win.
        val remaining = ghosts.count {
            it.active &&
                !it.ghostState.equals("captured", ignoreCase = true) &&
                it.ghostCapturedByPlayerId.isBlank()
        }
        if (remaining == 0) return true
    }

    if (finished) {
        val aliveHunters = snapshot.players.count { player ->
            player.isAlive &&
                !player.playerState.equals("dead", ignoreCase = true) &&
                (player.ghostHuntHearts > 0 || player.ghostHuntMaxHearts <= 0)
        }
        if (aliveHunters <= 0) return false
    }
    // Any case not returned above counts as a ghost win, including snapshots with no ghost
    // objectives at all.
    return false
}

/**
 * Returns "zombies" or "survivors"; callers compare team ids to this value case-insensitively to
 * pick the winning column.
 */
private fun resolveZombieTagWinnerTeamId(snapshot: GameSnapshot): String {
    // Normalizes the server result by trimming, lowercasing and turning spaces and hyphens into
    // underscores. Example: " Zombies Win " becomes "zombies_win", which maps to "zombies".
    val fromServer = snapshot.zombieTagResult.trim().lowercase().replace(" ", "_").replace("-", "_")
    when (fromServer) {
        "zombies_win", "zombie_win", "zombies", "infected", "horde" -> return "zombies"
        "survivors_win", "survivor_win", "survivors", "survived", "time_up" -> return "survivors"
    }
    val finished = snapshot.status.equals("Finished", ignoreCase = true) ||
        snapshot.status.equals("Ended", ignoreCase = true) ||
        snapshot.status.equals("Complete", ignoreCase = true)
    // A result that is blank or unrecognized while the game is not finished is treated as a
    // survivor win.
    if (!finished) return "survivors"
    // A player counts as a survivor when they are not on the "zombies" team and their state is not
    // zombie, infected or bitten; aliveness is not checked.
    val aliveSurvivors = snapshot.players.count { player ->
        val state = player.playerState.lowercase()
        !player.teamId.equals("zombies", ignoreCase = true) &&
            state !in setOf("zombie", "infected", "bitten")
    }
    return if (aliveSurvivors > 0) "survivors" else "zombies"
}

/**
 * An explicit server result decides the outcome when it matches a known word after the same
 * normalization as zombie tag; otherwise survivors win only in a finished game where at least one
 * player state is "extracted".
 */
private fun zombieExtractionSurvivorsWon(snapshot: GameSnapshot): Boolean {
    val fromServer = snapshot.zombieExtractionResult.trim().lowercase().replace(" ", "_").replace("-", "_")
    when (fromServer) {
        "win", "won", "success", "successful", "extracted", "survivors" -> return true
        "loss", "lost", "lose", "failed", "fail", "failure", "horde", "zombies" -> return false
    }
    // Counts across all per-player extraction states, matching "extracted" case-insensitively.
    // Example: status "ended" with one player "Extracted" gives true; status "running" gives false
    // whatever the count.
    val extractedCount = snapshot.zombieExtractionPlayerStates.values.count {
        it.playerState.equals("extracted", ignoreCase = true)
    }
    val finished = snapshot.status.equals("Finished", ignoreCase = true) ||
        snapshot.status.equals("Ended", ignoreCase = true) ||
        snapshot.status.equals("Complete", ignoreCase = true)
    return finished && extractedCount > 0
}
