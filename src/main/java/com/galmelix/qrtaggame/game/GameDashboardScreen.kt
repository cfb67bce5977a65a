/*
 * Builds the dashboard only from the values passed in; its one piece of state of its own is the
 * leave-confirmation flag. Each composition reads the snapshot, settings and upload state into
 * locals. Those locals drive a LazyColumn of header, status panel, an optional hold-to-tag button,
 * team scores, recent events and action buttons. The buttons forward straight to their callbacks,
 * except leaving, which first sets the flag so the confirmation dialog is composed after the list.
 * DashboardTitle and DashboardLine give the panels' text the same styles.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galmelix.qrtaggame.R
import com.galmelix.qrtaggame.copy.PlayerCopy
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.ui.components.AppScreen
import com.galmelix.qrtaggame.ui.gametheme.GameTheme
import com.galmelix.qrtaggame.ui.gametheme.HauntedVisualMode
import com.galmelix.qrtaggame.ui.oyd.OydActionButton
import com.galmelix.qrtaggame.ui.oyd.OydButtonTone
import java.util.Locale

// Dashboard for a game mode without a screen of its own: the player's status, the team scores and
// the recent events, with BLE tagging, the radar, the player QR, the QR scanner and leaving.
@Composable
fun GameDashboardScreen(
    gameTheme: GameTheme,
    activeGameState: ActiveGameUiState,
    syncSettings: GameSyncSettings,
    gameEvents: List<GameEventItem>,
    gameSnapshot: GameSnapshot,
    locationUploadState: LocationUploadState,
    proximityTaggingState: ProximityTaggingUiState,
    onProximityTagCompleted: (ProximityTagTarget) -> Unit,
    onShowPlayerQr: () -> Unit,
    onOpenRadar: () -> Unit,
    onScanPlayerQr: () -> Unit,
    onLeaveGame: () -> Unit
) {
    // The snapshot's entry is the live one; the attached player stands until it arrives.
    val player = resolveLocalGameplayPlayerForQrDismiss(activeGameState.player, gameSnapshot)
    // Computed from the snapshot on each composition and passed as the format argument of the
    // header's subtitle.
    val timeLeftText = rememberGameTimeLeftText(gameSnapshot)
    // Plain remember, not rememberSaveable, so an open leave dialog is not kept when the activity
    // is recreated.
    var showLeaveDialog by remember { mutableStateOf(false) }
    val target = proximityTaggingState.target
    // Tagging needs the local setting and the snapshot's flag both on and the game active. A null
    // player counts as alive, so only a player known to be out is blocked: player null gives true,
    // isAlive false gives false.
    val taggingEnabled = syncSettings.allowProximityTagging && gameSnapshot.allowProximityTagging &&
        gameSnapshot.isActive && player?.isAlive != false
    // Both coordinates are read here so the last-fix line below can require both before formatting
    // either.
    val latitude = locationUploadState.lastLatitude
    val longitude = locationUploadState.lastLongitude

    AppScreen(gameTheme = gameTheme, visualMode = HauntedVisualMode.Gameplay) {
        // Items run top to bottom: header, status panel, optional tag button, team scores, recent
        // events, then the action buttons.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            item {
                GameplayCommandHeader(
                    gameTheme = gameTheme,
                    title = playerStringResource(PlayerCopy.Dashboard.title),
                    subtitle = playerStringResource(R.string.copy_dashboard_time_left, timeLeftText),
                    compact = true
                )
            }

            item {
                // The panel takes the danger colour only when the player is known to be out; while
                // the player is still unknown it keeps the info colour.
                GameplayPanel(gameTheme, if (player?.isAlive == false) gameTheme.dangerColor else gameTheme.info) {
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // Without player data the waiting line replaces only the per-player rows;
                        // the game-wide rows below still render.
                        if (player == null) {
                            DashboardLine(gameTheme, playerStringResource(R.string.copy_dashboard_waiting_player_data))
                        } else {
                            if (!player.isAlive) {
                                DashboardLine(gameTheme, playerStringResource(R.string.copy_dashboard_out_watch_scores), gameTheme.dangerColor)
                            }
                            DashboardLine(gameTheme, playerStringResource(R.string.copy_dashboard_player_line, player.handle))
                            // A blank team name falls back to the team id.
                            DashboardLine(gameTheme, playerStringResource(R.string.copy_dashboard_team_line, player.teamName.ifBlank { player.teamId }))
                            DashboardLine(gameTheme, playerStringResource(R.string.copy_dashboard_score_line, player.score))
                        }
                        DashboardLine(gameTheme, playerStringResource(R.string.copy_dashboard_status_line, gameSnapshot.status))
                        // With no invite the line still shows, with no server id filled in.
                        DashboardLine(gameTheme, playerStringResource(R.string.copy_dashboard_server_line, activeGameState.invite?.serverId.orEmpty()))
                        DashboardLine(gameTheme, playerStringResource(R.string.copy_dashboard_players_line, gameSnapshot.players.size))
                        DashboardLine(gameTheme, playerStringResource(R.string.copy_dashboard_known_locations_line, gameSnapshot.locationCount))
                        DashboardLine(
                            gameTheme,
                            playerStringResource(R.string.copy_dashboard_location_upload_line, (syncSettings.activeLocationUploadMillis / 1_000L).toInt())
                        )
                        DashboardLine(
                            gameTheme,
                            playerStringResource(R.string.copy_dashboard_sync_every_line, (syncSettings.activeSyncIntervalMillis / 1_000L).toInt())
                        )
                        // The GPS line appears only while the upload state carries a message.
                        locationUploadState.message?.let { DashboardLine(gameTheme, playerStringResource(R.string.copy_dashboard_gps_line, it)) }
                        if (latitude != null && longitude != null) {
                            // Locale.US keeps a dot as the decimal separator whatever the device
                            // locale, and %.5f rounds to five places, so 51.1234567 shows as
                            // 51.12346.
                            DashboardLine(
                                gameTheme,
                                playerStringResource(
                                    R.string.copy_dashboard_last_gps_line,
                                    String.format(Locale.US, "%.5f", latitude),
                                    String.format(Locale.US, "%.5f", longitude)
                                )
                            )
                        }
                        locationUploadState.lastAccuracyMeters?.let {
                            // toInt truncates, so an accuracy of 7.9 shows as 7 m.
                            DashboardLine(gameTheme, playerStringResource(R.string.copy_dashboard_gps_accuracy_line, "${it.toInt()} m"))
                        }
                        activeGameState.message?.let { DashboardLine(gameTheme, playerStringResource(R.string.copy_dashboard_latest_line, it)) }
                    }
                }
            }

            // The hold button is composed only when both gates pass, which is why it is given
            // enabled = true.
            if (target != null && taggingEnabled) {
                item {
                    ProximityTagHoldButton(gameTheme = gameTheme, target = target, enabled = true, onTagCompleted = onProximityTagCompleted)
                }
            }

            item {
                GameplayPanel(gameTheme, gameTheme.secondaryColor) {
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        DashboardTitle(gameTheme, playerStringResource(PlayerCopy.Dashboard.teamScores))
                        // An empty list gets a placeholder line; the loop below then draws
                        // nothing.
                        if (gameSnapshot.teamScores.isEmpty()) {
                            DashboardLine(gameTheme, playerStringResource(R.string.copy_dashboard_no_team_scores))
                        }
                        // Rows keep the snapshot's order. Each row shows the team name (or its id
                        // when the name is blank), then the score, alive count and dead count.
                        gameSnapshot.teamScores.forEach { team ->
                            DashboardLine(
                                gameTheme,
                                playerStringResource(
                                    R.string.copy_dashboard_team_score_row,
                                    team.teamName.ifBlank { team.teamId },
                                    team.score,
                                    team.aliveCount,
                                    team.deadCount
                                )
                            )
                        }
                    }
                }
            }

            item {
                GameplayPanel(gameTheme, gameTheme.info) {
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        DashboardTitle(gameTheme, playerStringResource(PlayerCopy.Dashboard.recentEvents))
                        // Blank messages are dropped before take(10), so up to ten non-blank
                        // events show, the first ten in gameEvents' order.
                        val events = gameEvents.filter { it.message.isNotBlank() }.take(10)
                        if (events.isEmpty()) {
                            DashboardLine(gameTheme, playerStringResource(R.string.copy_dashboard_no_recent_events))
                        }
                        events.forEach { event ->
                            DashboardLine(gameTheme, playerStringResource(R.string.copy_dashboard_event_row, event.message))
                        }
                    }
                }
            }

            item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Radar, QR display and QR scan forward straight to their callbacks.
                    OydActionButton(playerStringResource(PlayerCopy.Dashboard.playerRadar), gameTheme, Modifier.fillMaxWidth(), onClick = onOpenRadar)
                    OydActionButton(
                        playerStringResource(PlayerCopy.Dashboard.showMyQr),
                        gameTheme,
                        Modifier.fillMaxWidth(),
                        tone = OydButtonTone.Secondary,
                        onClick = onShowPlayerQr
                    )
                    OydActionButton(
                        playerStringResource(PlayerCopy.Dashboard.scanQr),
                        gameTheme,
                        Modifier.fillMaxWidth(),
                        tone = OydButtonTone.Secondary,
                        onClick = onScanPlayerQr
                    )
                    // Back home does not leave directly; it only opens the confirmation dialog.
                    OydActionButton(
                        playerStringResource(PlayerCopy.Dashboard.backHome),
                        gameTheme,
                        Modifier.fillMaxWidth(),
                        tone = OydButtonTone.Danger,
                        onClick = { showLeaveDialog = true }
                    )
                }
            }
        }
    }

    // Composed outside AppScreen while the flag is set; the first callback confirms and the second
    // only closes.
    if (showLeaveDialog) {
        LeaveServerConfirmDialog(
            gameTheme,
            "You will leave this game and return to the home screen.",
            {
                // The flag is cleared before leaving so the dialog does not stay up if this screen
                // remains composed.
                showLeaveDialog = false
                onLeaveGame()
            },
            { showLeaveDialog = false }
        )
    }
}

@Composable
private fun DashboardTitle(gameTheme: GameTheme, text: String) {
    // Panel headings: small title style at black weight in the theme's text colour.
    Text(text, color = gameTheme.textColor, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Black)
}

@Composable
private fun DashboardLine(gameTheme: GameTheme, text: String, color: Color = gameTheme.textColor) {
    // Body line of each panel; in this file only the out-of-game warning overrides the colour.
    Text(text, color = color, style = MaterialTheme.typography.bodySmall)
}
