package com.galmelix.qrtaggame.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.galmelix.qrtaggame.copy.PlayerCopy
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.scan.QrScanScreen
import com.galmelix.qrtaggame.ui.components.AppScreen
import com.galmelix.qrtaggame.ui.gametheme.GameTheme
import com.galmelix.qrtaggame.ui.gametheme.HauntedVisualMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Gameplay screen for team elimination: location ping, enemy proximity alert, team summary,
// GPS status and the QR show/scan dialogs.
@Composable
fun TeamEliminationGameScreen(
    gameTheme: GameTheme,
    activeGameState: ActiveGameUiState,
    syncSettings: GameSyncSettings,
    gameSnapshot: GameSnapshot,
    locationUploadState: LocationUploadState,
    proximityTaggingState: ProximityTaggingUiState = ProximityTaggingUiState(),
    onProximityTagCompleted: (ProximityTagTarget) -> Unit = {},
    onScanPlayerQrRaw: (String) -> Unit
) {
    val player = activeGameState.player
    val invite = activeGameState.invite
    val teamColors = teamColorMap(gameSnapshot)
    var showQrModal by remember { mutableStateOf(false) }
    var showScanModal by remember { mutableStateOf(false) }
    // When the local player is out for tagging, the QR dialog must close so their code can no
    // longer be shown; the player is resolved against the snapshot so a stale local copy does not
    // keep it open.
    val outForTaggingQrDismiss = isOutForTaggingQrDismiss(
        resolveLocalGameplayPlayerForQrDismiss(player, gameSnapshot)
    )

    // Keyed on the flag, this runs only when it changes, so reopening the dialog while already out
    // is not blocked here.
    LaunchedEffect(outForTaggingQrDismiss) {
        if (outForTaggingQrDismiss) {
            showQrModal = false
        }
    }
    // Collects for as long as this screen is composed; every request on the bus closes the QR
    // dialog, whatever its source.
    LaunchedEffect(Unit) {
        GameplayQrAutoDismissBus.dismissTaggingQrRequests.collect {
            showQrModal = false
        }
    }

    val timeLeftText = rememberGameTimeLeftText(gameSnapshot)
    val localUploadLocation = buildLocalSelfLocationFromUpload(player, locationUploadState)
    val gameplayLocations = rememberStableGameplayLocations(
        serverLocations = gameSnapshot.locations,
        localSelfLocation = localUploadLocation,
        localPlayerId = player?.playerId,
        maxLocationAgeSeconds = syncSettings.maxLocationAgeSeconds
    )
    val locations = gameplayLocations.locations
    val newestLocationUpdateMillis = gameplayLocations.newestLocationUpdateMillis
    // A value of zero or less means no location has arrived yet, which shows "Waiting". Otherwise
    // it is formatted in the device locale, for example "3:04:05 PM".
    val lastUpdateText = if (newestLocationUpdateMillis > 0L) {
        SimpleDateFormat("h:mm:ss a", Locale.getDefault()).format(Date(newestLocationUpdateMillis))
    } else {
        "Waiting"
    }
    // This is the local player's own entry from the merged list, which may be a held fix rather
    // than a fresh one.
    val localSelfLocation = locations.firstOrNull { it.playerId == player?.playerId }
    val accuracy = localSelfLocation?.accuracyMeters
    // The held check comes first, so a held fix shows "↻" whatever its accuracy. A 10 m fix is
    // good, 25 m is weak and 45 m is poor.
    val gpsLabel = when {
        gameplayLocations.usingHeldSelfLocation -> "GPS ↻"
        accuracy == null -> "GPS ?"
        accuracy <= 10.0 -> "GPS ✓"
        accuracy <= 30.0 -> "GPS ~"
        else -> "GPS !"
    }
    // These strings are compared literally further down to pick the label and accent, so they must
    // stay in step with those checks.
    val gpsQuality = when {
        gameplayLocations.usingHeldSelfLocation -> "Held"
        accuracy == null -> "Unknown"
        accuracy <= 10.0 -> "Good"
        accuracy <= 30.0 -> "Weak"
        else -> "Poor"
    }

    val pingProgress = remember { Animatable(0f) }
    // Stays null until the compass gives a first reading.
    var compassHeading by remember { mutableStateOf<Float?>(null) }
    CompassHeadingEffect(enabled = true) { compassHeading = it }

    // Each new newest timestamp restarts the radar ping from 0 and sweeps it to 1 over 700 ms.
    // Without a timestamp there is no ping.
    LaunchedEffect(newestLocationUpdateMillis) {
        if (newestLocationUpdateMillis <= 0L) return@LaunchedEffect

        pingProgress.snapTo(0f)
        pingProgress.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = 700)
        )
    }

    val localTeamId = player?.teamId
    // Null when there is no own location. With no team of our own, no location qualifies, so the
    // result is also null. Team ids are compared ignoring case.
    val nearestEnemyMeters = localSelfLocation?.let { self ->
        locations
            .filter { it.playerId != player?.playerId }
            .filter { location ->
                !localTeamId.isNullOrBlank() &&
                    !location.teamId.equals(localTeamId, ignoreCase = true)
            }
            .minOfOrNull { enemy -> teamEliminationDistanceMeters(self, enemy) }
    }
    // An enemy at 20 m or less raises the alert. The scale then pulses between 1.0 and 1.06 every
    // 420 ms, and when the alert clears it returns to 1.0 over 180 ms.
    val enemyClose = nearestEnemyMeters != null && nearestEnemyMeters <= 20.0
    val alertScale by animateFloatAsState(
        targetValue = if (enemyClose) 1.06f else 1f,
        animationSpec = if (enemyClose) infiniteRepeatable(
            animation = tween(durationMillis = 420),
            repeatMode = RepeatMode.Reverse
        ) else tween(durationMillis = 180),
        label = "enemyCloseAlertScale"
    )
    // An empty string, not null, when there is no player or team, so the blank checks below cover
    // both cases.
    val teamId = player?.teamId.orEmpty()
    // Falls back from team name to team id to the localized fallback, so a blank name or id never
    // shows.
    val teamLabel = player?.teamName?.ifBlank { teamId }
        ?.ifBlank { playerStringResource(PlayerCopy.TeamElimination.teamFallback) }
        ?: playerStringResource(PlayerCopy.TeamElimination.teamFallback)
    // The local player is merged into the roster so counts and colours still include them when the
    // snapshot does not.
    val gameplayPlayers = teamEliminationRosterWithLocalPlayer(gameSnapshot.players, player)
    val friendlyTeamColor = teamEliminationTeamColor(
        gameTheme = gameTheme,
        snapshot = gameSnapshot,
        players = gameplayPlayers,
        teamId = teamId,
        teamColors = teamColors,
        fallback = gameTheme.info
    )
    val enemyTeamColor = teamEliminationTeamColor(
        gameTheme = gameTheme,
        snapshot = gameSnapshot,
        players = gameplayPlayers,
        teamId = teamEliminationPrimaryEnemyTeamId(gameplayPlayers, teamId),
        teamColors = teamColors,
        fallback = gameTheme.hostile
    )
    // Only alive players count. With no team of our own, both counts stay at 0.
    val teammateCount = gameplayPlayers.count { player ->
        player.isAlive() &&
            !teamId.isNullOrBlank() &&
            player.teamId.equals(teamId, ignoreCase = true)
    }
    // Players without a team are not counted as enemies.
    val enemyCount = gameplayPlayers.count { player ->
        player.isAlive() &&
            !teamId.isNullOrBlank() &&
            !player.teamId.isNullOrBlank() &&
            !player.teamId.equals(teamId, ignoreCase = true)
    }
    // Tagging needs the local setting, the game's setting and an active game. A null player is
    // allowed, but a known player must be alive.
    val proximityTaggingEnabled =
        syncSettings.allowProximityTagging &&
            gameSnapshot.allowProximityTagging &&
            gameSnapshot.isActive &&
            (player == null || player.isAlive())
    val proximityTarget = proximityTaggingState.target

    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        AppScreen(
            gameTheme = gameTheme,
            visualMode = HauntedVisualMode.Gameplay
        ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Transparent)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            item {
                GameplayCommandHeader(
                    gameTheme = gameTheme,
                    title = playerStringResource(PlayerCopy.TeamElimination.gameplayTitle),
                    subtitle = playerStringResource(PlayerCopy.TeamElimination.gameplaySubtitle),
                    compact = true
                )
            }

            item {
                PlayerIdentityHeader(
                    player = player,
                    modeLabel = playerStringResource(PlayerCopy.Mode.teamEliminationPlayerLabel),
                    timeLeftLabel = playerStringResource(PlayerCopy.Gameplay.timeLeftLabel),
                    timeLeftText = timeLeftText,
                    hasWarning = enemyClose,
                    showIdentityLabel = true,
                    gameStatus = gameSnapshot.status
                )
            }

            teamEliminationAlertItems(
                enemyClose = enemyClose,
                alertScale = alertScale
            )

            item {
                GameplayPanel(
                    gameTheme = gameTheme,
                    accent = gameTheme.info
                ) {
                    // The whole panel and its button both open the same QR dialog.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                showQrModal = true
                             }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                    ) {
                        Text(
                            text = playerStringResource(PlayerCopy.TeamElimination.yourQrTitle),
                            color = gameTheme.textColor,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Black
                        )

                        Text(
                            text = playerStringResource(PlayerCopy.TeamElimination.yourQrHelper),
                            color = gameTheme.info,
                            style = MaterialTheme.typography.bodySmall
                        )

                        Button(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(44.dp),
                            onClick = { showQrModal = true },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = gameTheme.info,
                                contentColor = gameTheme.backgroundColor
                            )
                        ) {
                            Text(
                                text = playerStringResource(PlayerCopy.TeamElimination.showYourQrButton),
                                fontWeight = FontWeight.Black
                            )
                        }
                    }
                }
            }

            // The tagging item can also open the QR scanner as another way to tag.
            teamEliminationTaggingItem(
                gameTheme = gameTheme,
                target = proximityTarget,
                taggingEnabled = proximityTaggingEnabled,
                onConfirmTag = { target -> onProximityTagCompleted(target) },
                onOpenQrScanner = { showScanModal = true }
            )

            item {
                GameplayPanel(
                    gameTheme = gameTheme,
                    accent = gameTheme.info
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(
                            text = playerStringResource(PlayerCopy.TeamElimination.nearbySurvivorsTitle),
                            color = gameTheme.textColor,
                            fontWeight = FontWeight.Black
                        )

                        Text(
                            text = playerStringResource(PlayerCopy.TeamElimination.nearbySurvivorsHelper),
                            color = gameTheme.mutedTextColor,
                            style = MaterialTheme.typography.bodySmall
                        )

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Box(
                                modifier = Modifier
                                    .height(112.dp)
                                    .width(112.dp)
                            ) {
                                PlayerRadar(
                                    selfLocation = locations.firstOrNull { it.playerId == player?.playerId },
                                    locations = locations,
                                    gameTheme = gameTheme,
                                    teamColors = teamColors,
                                    targetTeamId = proximityTarget?.teamId,
                                    highlightAsTaggable = proximityTaggingEnabled,
                                    pingProgress = pingProgress.value,
                                    compassHeading = compassHeading
                                )
                            }

                            Column(
                                modifier = Modifier.fillMaxWidth(),
                                verticalArrangement = Arrangement.spacedBy(3.dp)
                            ) {
                                Text(
                                    text = lastUpdateText,
                                    color = gameTheme.textColor,
                                    style = MaterialTheme.typography.bodySmall
                                )

                                // Shows the size of the merged location list, including our own
                                // entry, not the size of the roster.
                                GameSignalRow(
                                    gameTheme = gameTheme,
                                    symbol = "✌",
                                    label = playerStringResource(PlayerCopy.TeamElimination.playersLabel),
                                    value = locations.size.toString(),
                                    accent = gameTheme.info
                                )

                                GameSignalRow(
                                    gameTheme = gameTheme,
                                    symbol = gpsLabel,
                                    label =
                                        if (gpsQuality == "Held") {
                                            playerStringResource(PlayerCopy.TeamElimination.heldLabel)
                                        } else {
                                            playerStringResource(PlayerCopy.TeamElimination.accuracyLabel)
                                        },
                                    value = gpsQuality,
                                    accent = when (gpsQuality) {
                                        "Good" -> gameTheme.info
                                        "Weak", "Unknown" -> gameTheme.warningColor
                                        else -> gameTheme.dangerColor
                                    }
                                )
                            }
                        }
                    }
                }
            }

            item {
                // Same value as the outer teamId, recomputed inside this item.
                val teamId = player?.teamId.orEmpty()
                GameplayPanel(
                    gameTheme = gameTheme,
                    accent = gameTheme.info
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(5.dp)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(2.dp)
                            ) {
                                Text(
                                    text = playerStringResource(PlayerCopy.TeamElimination.paintHeaderTitle),
                                    color = gameTheme.textColor,
                                    fontWeight = FontWeight.Black
                                )

                                // The versus form checks the raw snapshot roster for any alive
                                // player whose team differs, so the enemy number can be 0 when
                                // those players have no team.
                                Text(
                                    text = if (teamId.isBlank()) {
                                        playerStringResource(PlayerCopy.TeamElimination.noTeamAssigned)
                                    } else if (gameSnapshot.players.any { player ->
                                            player.isAlive() && !player.teamId.equals(teamId, ignoreCase = true)
                                        }
                                    ) {
                                        "$teammateCount teammates vs $enemyCount enemies"
                                    } else {
                                        "$teammateCount teammates"
                                    },
                                    color = gameTheme.mutedTextColor,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }

                            TeamEliminationPaintSurface(
                                gameTheme = gameTheme,
                                friendlyColor = friendlyTeamColor,
                                enemyColor = enemyTeamColor,
                                neutralColor = gameTheme.mutedTextColor,
                                modifier = Modifier.size(116.dp)
                            )
                        }

                        TeamEliminationColorKey(
                            gameTheme = gameTheme,
                            friendlyColor = friendlyTeamColor,
                            enemyColor = enemyTeamColor,
                            friendlyLabel = "You / $teamLabel",
                            enemyLabel =
                                if (enemyCount > 0) {
                                    "Enemy team"
                                } else {
                                    "Enemy team after lobby"
                                }
                        )
                    }
                }
            }

            item {
                TeamPanel(
                    gameTheme = gameTheme,
                    player = player,
                    players = teamEliminationRosterWithLocalPlayer(gameSnapshot.players, player),
                    teamColors = teamColors
                )
            }

            item {
                Button(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    onClick = { showScanModal = true },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = gameTheme.primaryColor,
                        contentColor = gameTheme.backgroundColor
                    )
                ) {
                    Text(
                        text = playerStringResource(PlayerCopy.TeamElimination.scanPlayerQrButton),
                        fontWeight = FontWeight.Black
                    )
                }
            }

            item {
                MovementWarning(gameTheme = gameTheme)
            }
        }
    }

            // Placed outside AppScreen in the outer Box, so the nameplate stays pinned top-right
            // above the scrolling list.
            GameplayNameStickerNameplate(
                player = player,
                modifier = Modifier.align(Alignment.TopEnd)
            )
    }

    // The dialogs sit outside the Box and overlay the whole screen.
    if (showQrModal) {
        PlayerQrDialog(
            gameTheme = gameTheme,
            invite = invite,
            player = player,
            onClose = { showQrModal = false }
        )
    }

    if (showScanModal) {
        Dialog(
            onDismissRequest = { showScanModal = false },
            properties = DialogProperties(
                usePlatformDefaultWidth = false
            )
        ) {
            // The dialog drops the platform default width, and this minimum height keeps the
            // scanner usable.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 520.dp)
                    .background(gameTheme.backgroundColor),
                contentAlignment = Alignment.TopStart
            ) {
                // Back does nothing here. The scanner closes through onCloseScanner, by dismissal,
                // or after any scan. The raw value is passed on before closing, whatever it
                // contains.
                QrScanScreen(
                    gameTheme = gameTheme,
                    onBack = {},
                    onScanValue = { raw ->
                        onScanPlayerQrRaw(raw)
                        showScanModal = false
                    },
                    title = playerStringResource(PlayerCopy.Qr.scanPlayerTitle),
                    subtitle = playerStringResource(PlayerCopy.Mode.scanCenterTargetQr),
                    onCloseScanner = { showScanModal = false }
                )
            }
        }
    }
}

/**
 * Adds the alert row only while an enemy is close, so the items below it shift by one when it
 * appears or disappears.
 */
private fun LazyListScope.teamEliminationAlertItems(
    enemyClose: Boolean,
    alertScale: Float,
) {
    if (enemyClose) {
        item {
            TagAlert(scale = alertScale)
        }
    }
}
