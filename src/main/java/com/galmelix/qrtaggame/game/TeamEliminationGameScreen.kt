/*
 * Builds the team elimination gameplay screen from the active player, the server snapshot, sync
 * settings and the latest location upload. From these it derives merged player locations, a GPS
 * grade, the distance to the nearest enemy, team colours and alive counts, which feed one
 * scrolling list of panels with a name sticker laid over its top right corner. Two remembered
 * flags open the player's own QR dialog and a raw QR scanner dialog. The QR dialog also closes
 * when the local player is out or a bus asks for it. Private helpers merge the roster, pick the
 * main enemy team, resolve colours and measure distances, and the remaining composables are shared
 * HUD pieces.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.galmelix.qrtaggame.copy.PlayerCopy
import com.galmelix.qrtaggame.feedback.LocalGameplayFeedbackController
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.scan.GameInvite
import com.galmelix.qrtaggame.scan.QrScanScreen
import com.galmelix.qrtaggame.ui.components.AppScreen
import com.galmelix.qrtaggame.ui.components.AutoFitSingleLineText
import com.galmelix.qrtaggame.ui.gametheme.GameTheme
import com.galmelix.qrtaggame.ui.gametheme.HauntedVisualMode
import com.galmelix.qrtaggame.ui.oyd.OydActionButton
import com.galmelix.qrtaggame.ui.oyd.OydButtonTone
import com.galmelix.qrtaggame.ui.oyd.OydCard
import com.galmelix.qrtaggame.ui.oyd.OydSectionHeader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sqrt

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
    // Team id to colour hex map from the snapshot, shared by the radar, the roster panel and the
    // colour helper below.
    val teamColors = gameSnapshot.teamColorMap()
    // Plain remember, so an open dialog is not restored if the composition is recreated; both
    // flags are only cleared by the handlers further down.
    var showQrModal by remember { mutableStateOf(false) }
    var showScanModal by remember { mutableStateOf(false) }
    // True once the local player, as resolved against the snapshot, counts as out; the first
    // effect below keys on this value.
    val outForTaggingQrDismiss =
        resolveLocalGameplayPlayerForQrDismiss(player, gameSnapshot).isOutForTaggingQrDismiss()

    // Keyed on the boolean, so it runs again only when the out state flips; true closes the QR
    // dialog, while false leaves the flag alone so the player can open it again.
    LaunchedEffect(outForTaggingQrDismiss) {
        if (outForTaggingQrDismiss) {
            showQrModal = false
        }
    }
    // Keyed on Unit, so one collector runs for as long as the screen stays composed; every request
    // closes the QR dialog whether or not it is open, and the collector is cancelled when the
    // screen leaves.
    LaunchedEffect(Unit) {
        GameplayQrAutoDismissBus.dismissTaggingQrRequests.collect {
            showQrModal = false
        }
    }

    val timeLeftText = rememberGameTimeLeftText(gameSnapshot)
    // The own position built from the latest upload is merged with the snapshot's locations; the
    // result also carries the newest timestamp and whether the self location is a held one.
    val localUploadLocation = buildLocalSelfLocationFromUpload(player, locationUploadState)
    val gameplayLocations = rememberStableGameplayLocations(
        snapshotLocations = gameSnapshot.locations,
        localSelfLocation = localUploadLocation,
        selfPlayerId = player?.playerId,
        maxLocationAgeSeconds = syncSettings.maxLocationAgeSeconds
    )
    val locations = gameplayLocations.locations
    val newestLocationUpdateMillis = gameplayLocations.newestLocationUpdateMillis
    // A timestamp of zero or less means no location has arrived, so the panel shows "Waiting";
    // otherwise a 12-hour clock time in the device locale, such as 3:07:45 PM.
    val lastUpdateText = if (newestLocationUpdateMillis > 0L) {
        SimpleDateFormat("h:mm:ss a", Locale.getDefault()).format(Date(newestLocationUpdateMillis))
    } else {
        "Waiting"
    }
    // Read from the merged list, so it may be the upload-based or held self location rather than
    // the snapshot's entry; its accuracy drives both GPS readouts below.
    val localSelfLocation = locations.firstOrNull { it.playerId == player?.playerId }
    val accuracy = localSelfLocation?.accuracyMeters
    // A held location outranks accuracy in both readouts. Otherwise the bands are inclusive at the
    // top, so 10.0 m is good, 25 m weak, 30.0 m still weak and 30.1 m poor; a missing accuracy
    // reads as unknown.
    val gpsLabel = when {
        gameplayLocations.usingHeldSelfLocation -> "GPS ↻"
        accuracy == null -> "GPS ?"
        accuracy <= 10.0 -> "GPS ✓"
        accuracy <= 30.0 -> "GPS ~"
        else -> "GPS !"
    }
    // These English grade strings are compared literally further down to choose the label and the
    // accent, so renaming one changes those branches as well.
    val gpsQuality = when {
        gameplayLocations.usingHeldSelfLocation -> "Held"
        accuracy == null -> "Unknown"
        accuracy <= 10.0 -> "Good"
        accuracy <= 30.0 -> "Weak"
        else -> "Poor"
    }

    // Runs from 0 to 1 once per new location timestamp; its current value goes to the radar as the
    // ping progress.
    val pingProgress = remember { Animatable(0f) }
    // Null until the compass effect reports a first heading; the radar receives it unchanged.
    var compassHeading by remember { mutableStateOf<Float?>(null) }
    CompassHeadingEffect(enabled = true) { compassHeading = it }

    // Keyed on the newest timestamp: each new value cancels a running ping and restarts it from 0
    // over 700 ms. Zero means no data yet, so no ping plays.
    LaunchedEffect(newestLocationUpdateMillis) {
        if (newestLocationUpdateMillis <= 0L) return@LaunchedEffect

        pingProgress.snapTo(0f)
        pingProgress.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = 700)
        )
    }

    val localTeamId = player?.teamId
    // Null when there is no own location. Self is excluded, and with a blank own team every
    // location is filtered out, so no alert can show. Team ids compare case-insensitively, and a
    // location whose team is missing or different counts as an enemy.
    val nearestEnemyMeters = localSelfLocation?.let { self ->
        locations
            .filter { it.playerId != player?.playerId }
            .filter { location ->
                !localTeamId.isNullOrBlank() &&
                    !location.teamId.equals(localTeamId, ignoreCase = true)
            }
            .minOfOrNull { enemy -> teamEliminationDistanceMeters(self, enemy) }
    }
    // Inclusive threshold, so an enemy at exactly 20.0 m triggers the alert. Example: 0.0001°
    // north and 0.0001° east at latitude 60° gives about 12.4 m, so the alert shows.
    val enemyClose = nearestEnemyMeters != null && nearestEnemyMeters <= 20.0
    // While close, the infinite reversing spec swings the scale between its current value and 1.06
    // every 420 ms; when the enemy leaves, a 180 ms tween brings it back to 1.
    val alertScale by animateFloatAsState(
        targetValue = if (enemyClose) 1.06f else 1f,
        animationSpec = if (enemyClose) infiniteRepeatable(
            animation = tween(durationMillis = 420),
            repeatMode = RepeatMode.Reverse
        ) else tween(durationMillis = 180),
        label = "enemyCloseAlertScale"
    )
    // Empty rather than null, so the helpers below can test it with isBlank.
    val teamId = player?.teamId.orEmpty()
    // Falls back from the team name to the team id and then to the localized fallback; a null
    // player also gets the fallback.
    val teamLabel = player?.teamName?.ifBlank { teamId }
        ?.ifBlank { playerStringResource(PlayerCopy.TeamElimination.teamFallback) }
        ?: playerStringResource(PlayerCopy.TeamElimination.teamFallback)
    // The snapshot roster with the local player merged in, so counts and colours still see the own
    // team when the snapshot lacks the player or its team fields.
    val gameplayPlayers = teamEliminationRosterWithLocalPlayer(gameSnapshot.players, player)
    // With no own team the helper returns the theme info colour here.
    val friendlyTeamColor = teamEliminationTeamColor(
        gameTheme = gameTheme,
        snapshot = gameSnapshot,
        players = gameplayPlayers,
        teamId = teamId,
        teamColors = teamColors,
        fallback = gameTheme.info
    )
    // The enemy colour follows the largest alive rival team; if no rival is found the id is empty
    // and the hostile colour is used.
    val enemyTeamColor = teamEliminationTeamColor(
        gameTheme = gameTheme,
        snapshot = gameSnapshot,
        players = gameplayPlayers,
        teamId = teamEliminationPrimaryEnemyTeamId(gameplayPlayers, teamId),
        teamColors = teamColors,
        fallback = gameTheme.hostile
    )
    // Counts alive members of the own team, the local player included since the merged roster
    // holds it; two alive teammates plus self give 3. A blank own team gives 0.
    val teammateCount = gameplayPlayers.count { player ->
        player.isAlive &&
            !teamId.isNullOrBlank() &&
            player.teamId.equals(teamId, ignoreCase = true)
    }
    // Alive players on any other non-blank team; players with no team are left out of both counts.
    val enemyCount = gameplayPlayers.count { player ->
        player.isAlive &&
            !teamId.isNullOrBlank() &&
            !player.teamId.isNullOrBlank() &&
            !player.teamId.equals(teamId, ignoreCase = true)
    }
    // Tagging needs the local sync setting and the snapshot flag both on, an active game and a
    // living player; an unknown player does not block it.
    val proximityTaggingEnabled =
        syncSettings.allowProximityTagging &&
            gameSnapshot.allowProximityTagging &&
            gameSnapshot.isActive &&
            (player == null || player.isAlive)
    // Null while no player is in range; it drives both the tagging panel and the radar ring.
    val proximityTarget = proximityTaggingState.target

    // The box stacks the screen under the nameplate, which is drawn last and so sits above the
    // list's top right corner.
    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        AppScreen(
            gameTheme = gameTheme,
            visualMode = HauntedVisualMode.Gameplay
        ) {
        // Panels in fixed order: header, identity, optional alert, own QR, tagging, radar, paint
        // summary, roster, scan button and warning.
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

            // Adds its item only while an enemy is close, so the list grows and shrinks by one
            // entry.
            teamEliminationAlertItems(
                gameTheme = gameTheme,
                enemyClose = enemyClose,
                alertScale = alertScale
            )

            item {
                GameplayPanel(
                    gameTheme = gameTheme,
                    accent = gameTheme.info
                ) {
                    // Both the whole column and the button inside it open the QR dialog.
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

            // Shows the hold-to-tag button only for a target while tagging is enabled; otherwise
            // its scan action opens the same scanner dialog as the button further down.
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
                                // Centred on the same self location found above; the target's team
                                // is ringed only while tagging is enabled.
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

                                // Counts every merged location, the own one included.
                                GameSignalRow(
                                    gameTheme = gameTheme,
                                    symbol = "✌",
                                    label = playerStringResource(PlayerCopy.TeamElimination.playersLabel),
                                    value = locations.size.toString(),
                                    accent = gameTheme.info
                                )

                                // A held location swaps the label to the held text. The accent is
                                // info for good, warning for weak or unknown, and danger for poor
                                // and held; the value shown is the English grade string itself.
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
                // Same value as the outer teamId, read again inside the item.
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

                                // A blank team shows the no-team text. The versus form appears
                                // when any alive snapshot player has a team id other than the own
                                // one, a blank id included; otherwise only teammates show, such as
                                // "3 teammates".
                                Text(
                                    text = if (teamId.isBlank()) {
                                        playerStringResource(PlayerCopy.TeamElimination.noTeamAssigned)
                                    } else if (gameSnapshot.players.any { player ->
                                            player.isAlive && !player.teamId.equals(teamId, ignoreCase = true)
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

                            // Paints the friendly and enemy colours resolved above; the muted text
                            // colour is used for the neutral dots.
                            TeamEliminationPaintSurface(
                                gameTheme = gameTheme,
                                friendlyColor = friendlyTeamColor,
                                enemyColor = enemyTeamColor,
                                neutralColor = gameTheme.mutedTextColor,
                                modifier = Modifier.size(116.dp)
                            )
                        }

                        // With no alive enemies counted, the enemy swatch is labelled as coming
                        // after the lobby; it still shows the hostile fallback or a resolved
                        // colour.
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
                // The merged roster is built again here from the same inputs, so the panel lists
                // the local player even when the snapshot lacks it.
                TeamPanel(
                    gameTheme = gameTheme,
                    player = player,
                    players = teamEliminationRosterWithLocalPlayer(gameSnapshot.players, player),
                    teamColors = teamColors
                )
            }

            item {
                // Opens the same raw scanner dialog as the tagging panel's scan action.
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

            GameplayNameStickerNameplate(
                player = player,
                modifier = Modifier.align(Alignment.TopEnd)
            )
    }

    // The dialogs sit outside the box and the list, so they show above the whole screen; closing
    // only clears the flag.
    if (showQrModal) {
        PlayerQrDialog(
            gameTheme = gameTheme,
            invite = invite,
            player = player,
            onClose = { showQrModal = false }
        )
    }

    if (showScanModal) {
        // Full screen width instead of the platform dialog width; the box keeps at least 520 dp of
        // height for the scanner.
        Dialog(
            onDismissRequest = { showScanModal = false },
            properties = DialogProperties(
                usePlatformDefaultWidth = false
            )
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 520.dp)
                    .background(gameTheme.backgroundColor),
                contentAlignment = Alignment.TopStart
            ) {
                // The scanner reads raw values, so no invite ever arrives. It closes through
                // onCancel, by dismissal, or after any scan. The raw value is passed on before
                // closing, whatever it contains.
                QrScanScreen(
                    gameTheme = gameTheme,
                    onInviteScanned = {},
                    onRawQrScanned = { raw ->
                        onScanPlayerQrRaw(raw)
                        showScanModal = false
                    },
                    title = playerStringResource(PlayerCopy.Qr.scanPlayerTitle),
                    initialScanMessage = playerStringResource(PlayerCopy.Mode.scanCenterTargetQr),
                    onCancel = { showScanModal = false }
                )
            }
        }
    }
}

/**
 * An extension on the list scope, so it can add zero or one item; the scale is passed in so the
 * pulsing state stays in the screen.
 */
private fun LazyListScope.teamEliminationAlertItems(
    gameTheme: GameTheme,
    enemyClose: Boolean,
    alertScale: Float,
) {
    if (enemyClose) {
        item {
            TagAlert(gameTheme = gameTheme, scale = alertScale)
        }
    }
}

// Top row of two equally wide stat boxes: score and time left.
@Composable
fun GameTopStatBoxes(
    gameTheme: GameTheme,
    score: Int,
    timeLeftText: String
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // weight(1f) on both gives the two boxes equal widths, and their aspect ratio then makes
        // them equal squares.
        SquareHudStatBox(gameTheme, playerStringResource(PlayerCopy.Common.score), score.toString(), gameTheme.primaryColor, Modifier.weight(1f))
        SquareHudStatBox(gameTheme, playerStringResource(PlayerCopy.Common.time), timeLeftText, gameTheme.warningColor, Modifier.weight(1f))
    }
}

// Square HUD stat box: a labelled tile that shows a value in large type,
// drawn over a slightly rotated, offset accent-coloured backing tile.
@Composable
fun SquareHudStatBox(
    gameTheme: GameTheme,
    label: String,
    value: String,
    accent: Color,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(3.dp)
    // aspectRatio(1f) makes the box as tall as its given width. The backing tile is pushed 6 dp
    // right and down and tilted 1.8°, and the front tile is pulled 6 dp the other way and tilted
    // -1.4°, so the accent shows past the right and bottom edges.
    Box(
        modifier = modifier.aspectRatio(1f)
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 6.dp, top = 6.dp)
                .graphicsLayer(rotationZ = 1.8f)
                .background(
                    color = accent.copy(alpha = 0.86f),
                    shape = shape
                )
        )
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(end = 6.dp, bottom = 6.dp)
                .graphicsLayer(rotationZ = -1.4f)
                .background(
                    color = gameTheme.surfaceColor.copy(alpha = 0.96f),
                    shape = shape
                )
                .border(4.dp, Color(0xFF050505).copy(alpha = 0.96f), shape)
                .padding(12.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = label.uppercase(),
                    color = gameTheme.mutedTextColor,
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.labelLarge
                )
                Text(
                    text = value,
                    color = accent,
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.displayMedium
                )
            }
        }
    }
}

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
    // An explicit accent wins; otherwise danger is checked before success, so passing both gives
    // the danger colour, and passing neither gives the primary colour.
    val accent = accentOverride ?: when {
        danger -> gameTheme.dangerColor
        success -> gameTheme.safe
        else -> gameTheme.primaryColor
    }
    // An override wins; otherwise any flag or an accent override makes the label match the accent,
    // and plain badges use the text colour at 86% alpha.
    val labelColor = labelColorOverride ?: if (success || danger || accentOverride != null) accent else gameTheme.textColor.copy(alpha = 0.86f)
    val shape = RoundedCornerShape(3.dp)

    Box(
        modifier = modifier.padding(12.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // matchParentSize sizes the backing tile to the front box, which wraps the text, so the
        // badge grows with its content; the tile is inset 5 dp at start and top and tilted 2.2°.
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

@Composable
private fun EnemyCloseWarning(
    theme: GameTheme,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so a scale it carries applies to the card including this
    // padding.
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


/**
 * Puts the local player into the roster. A null player or blank id returns the snapshot list
 * unchanged. A matching id, compared case-insensitively, keeps the snapshot entry and fills only
 * its blank team id, name and colour from the local copy; with no match the local player is
 * appended. Example: an entry with blank teamId and local teamId "red" comes back with "red".
 */
private fun teamEliminationRosterWithLocalPlayer(
    snapshotPlayers: List<GamePlayer>,
    localPlayer: GamePlayer?,
): List<GamePlayer> {
    val resolvedLocalPlayer = localPlayer ?: return snapshotPlayers
    if (resolvedLocalPlayer.playerId.isBlank()) return snapshotPlayers
    var replaced = false
    // map runs eagerly, so replaced is settled before it is read below; every matching entry is
    // filled, not just the first.
    val mergedPlayers = snapshotPlayers.map { player ->
        if (player.playerId.equals(resolvedLocalPlayer.playerId, ignoreCase = true)) {
            replaced = true
            player.copy(
                teamId = player.teamId.ifBlank { resolvedLocalPlayer.teamId },
                teamName = player.teamName.ifBlank { resolvedLocalPlayer.teamName },
                teamColorHex = player.teamColorHex.ifBlank { resolvedLocalPlayer.teamColorHex },
            )
        } else {
            player
        }
    }
    return if (replaced) mergedPlayers else mergedPlayers + resolvedLocalPlayer
}

/**
 * Picks the rival team with most alive members. Ids are grouped after trimming and lowercasing, so
 * "Blue" and "blue " are one team, and the first member's spelling is returned. Ties go to the
 * group seen first, since groupBy keeps encounter order and maxByOrNull keeps the first maximum.
 * Example: own "red" with alive Blue, blue and Green gives "Blue".
 */
private fun teamEliminationPrimaryEnemyTeamId(
    players: List<GamePlayer>,
    currentTeamId: String,
): String {
    // A blank own team has no rivals to pick, so the caller gets an empty id.
    if (currentTeamId.isBlank()) return ""
    // With no alive rival the fallback takes the first player of any other non-blank team, dead or
    // alive; with none at all the result is empty, which makes the colour helper use its fallback.
    return players
        .filter { it.isAlive && it.teamId.isNotBlank() && !it.teamId.equals(currentTeamId, ignoreCase = true) }
        .groupBy { it.teamId.trim().lowercase(Locale.US) }
        .maxByOrNull { (_, group) -> group.size }
        ?.value
        ?.firstOrNull()
        ?.teamId
        ?: players.firstOrNull { it.teamId.isNotBlank() && !it.teamId.equals(currentTeamId, ignoreCase = true) }?.teamId.orEmpty()
}

/**
 * Resolves a team's display colour: a colour hex set on any player of that team wins over the team
 * record's hex, and both lookups compare ids case-insensitively.
 */
private fun teamEliminationTeamColor(
    gameTheme: GameTheme,
    snapshot: GameSnapshot,
    players: List<GamePlayer>,
    teamId: String,
    teamColors: Map<String, String>,
    fallback: Color,
): Color {
    // A blank id skips the lookups and returns the fallback.
    if (teamId.isBlank()) return fallback
    val fromPlayer = players
        .firstOrNull { it.teamId.equals(teamId, ignoreCase = true) && it.teamColorHex.isNotBlank() }
        ?.teamColorHex
    val fromTeam = snapshot.teams.firstOrNull { it.teamId.equals(teamId, ignoreCase = true) && it.colorHex.isNotBlank() }?.colorHex
    // teamColor receives the chosen hex, or an empty string when neither is set; a result equal to
    // the theme text colour is treated as no colour and replaced by the fallback.
    return teamColor(gameTheme, teamId, fromPlayer ?: fromTeam.orEmpty(), teamColors).takeIf { it != gameTheme.textColor }
        ?: fallback
}

// Flat-earth approximation with about 111,320 m per degree; good enough over short distances.
private fun teamEliminationDistanceMeters(
    from: GamePlayerLocation,
    to: GamePlayerLocation,
): Double {
    // The same degrees-to-metres factor serves both axes; a degree of longitude shrinks by the
    // cosine of the starting latitude, which is converted to radians first.
    val latitudeDegreesToMeters = 111_320.0
    val latitudeDelta = (to.latitude - from.latitude) * latitudeDegreesToMeters
    val longitudeDelta = (to.longitude - from.longitude) * latitudeDegreesToMeters * cos(Math.toRadians(from.latitude))
    // Example: 0.0003° north at the equator gives about 33.4 m, while 0.0001° of longitude at
    // latitude 60° gives about 5.6 m because cos 60° is 0.5.
    return sqrt(latitudeDelta * latitudeDelta + longitudeDelta * longitudeDelta)
}

// HUD button: an icon, an upper-cased label and an optional subtitle inside a
// gradient-bordered frame that reports taps to the feedback controller.
@Composable
internal fun GameHudButton(
    gameTheme: GameTheme,
    icon: String,
    label: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // A disabled button multiplies every colour alpha by 0.42, so the whole button fades; clicks
    // are also switched off below.
    val alpha = if (enabled) 1f else 0.42f
    val shape = RoundedCornerShape(4.dp)
    val feedbackController = LocalGameplayFeedbackController.current
    // Rebuilt only when the click handler or the controller changes. The feedback tap is sent
    // before onClick, and a null controller just skips it.
    val onTap = remember(onClick, feedbackController) {
        {
            feedbackController?.buttonTap()
            onClick()
        }
    }
    // Fixed 76 dp height; the caller's modifier decides the width.
    Box(
        modifier
            .height(76.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Danger-coloured backing tile, inset 5 dp at start and top so it shows past the front
        // tile's right and bottom edges.
        Box(
            Modifier
                .fillMaxSize()
                .padding(start = 5.dp, top = 5.dp)
                .background(gameTheme.dangerColor.copy(alpha = alpha * 0.78f), shape)
        )
        Box(
            Modifier
                .fillMaxSize()
                .padding(end = 5.dp, bottom = 5.dp)
                .background(
                    Brush.linearGradient(
                        listOf(
                            gameTheme.primaryColor.copy(alpha = alpha * 0.88f),
                            gameTheme.secondaryColor.copy(alpha = alpha * 0.58f),
                        )
                    ),
                    shape
                )
                .border(4.dp, Color(0xFF050505).copy(alpha = alpha * 0.96f), shape)
                .clickable(enabled = enabled) {
                    onTap()
                }
                .padding(horizontal = 10.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    icon,
                    color = Color(0xFF050505).copy(alpha = alpha),
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.headlineMedium
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The label is upper-cased and shrinks from 16 sp down to 11 sp at most to
                    // stay on one line.
                    AutoFitSingleLineText(
                        label.uppercase(),
                        modifier = Modifier.fillMaxWidth(),
                        color = Color(0xFF050505).copy(alpha = alpha),
                        maxFontSize = 16.sp,
                        minFontSize = 11.sp,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Black,
                    )
                    // Without a subtitle the localized show-badge text is displayed; either way it
                    // is cut to one line with an ellipsis.
                    Text(
                        subtitle ?: playerStringResource(PlayerCopy.TeamElimination.showBadge),
                        color = Color(0xFF050505).copy(alpha = alpha * 0.72f),
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

// Dialog that shows the player's permanent badge QR code.
@Composable
fun PlayerQrDialog(
    gameTheme: GameTheme,
    invite: GameInvite?,
    player: GamePlayer?,
    onClose: () -> Unit
) {
    // Rebuilt only when the player id changes; a null player gives an empty payload.
    val qrPayload = remember(player?.playerId) {
        player?.let { PlayerBadgeQr.buildPayload(it.playerId) }.orEmpty()
    }
    // Encoded off the main thread once per payload. A blank payload never reaches createBitmap and
    // leaves the bitmap null.
    val qrBitmap = rememberPlayerBadgeQrBitmap(qrPayload)

    // A back press or a tap outside calls onClose, just like the close button.
    Dialog(onDismissRequest = onClose) {
        Card(
            shape = RoundedCornerShape(4.dp),
            colors = CardDefaults.cardColors(
                containerColor = gameTheme.surfaceColor,
                contentColor = gameTheme.textColor
            ),
            border = BorderStroke(4.dp, Color(0xFF050505).copy(alpha = 0.94f))
        ) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = playerStringResource(PlayerCopy.Qr.myPlayerQr),
                    style = MaterialTheme.typography.headlineSmall,
                    color = gameTheme.textColor
                )
                // The handle appears only when a player is known.
                player?.let {
                    Text(
                        text = it.handle,
                        style = MaterialTheme.typography.titleMedium,
                        color = gameTheme.primaryColor
                    )
                }
                // A null bitmap means the code is still encoded, or no player or a blank payload;
                // only the latter shows the fallback text in place of the image.
                if (qrBitmap != null) {
                    Image(
                        bitmap = qrBitmap.asImageBitmap(),
                        contentDescription = "Player QR Code",
                        modifier = Modifier.size(280.dp)
                    )
                } else if (qrPayload.isNotBlank()) {
                    // The code is still being encoded; the space it takes is kept.
                    Spacer(modifier = Modifier.size(280.dp))
                } else {
                    Text(
                        text = playerStringResource(PlayerCopy.Qr.noPlayerQr),
                        color = gameTheme.textColor
                    )
                }
                Text(
                    text = playerStringResource(PlayerCopy.Qr.permanentHint),
                    color = gameTheme.mutedTextColor,
                    style = MaterialTheme.typography.bodySmall
                )
                // Close button; its tap sends the feedback tap and then calls onClose.
                GameHudButton(
                    gameTheme,
                    "×",
                    playerStringResource(PlayerCopy.Common.close),
                    playerStringResource(PlayerCopy.Qr.permanentHint),
                    onClick = onClose
                )
            }
        }
    }
}
// Title card at the top of a gameplay screen; compact keeps it tight above the scrolling list.
@Composable
internal fun GameplayCommandHeader(
    gameTheme: GameTheme,
    title: String,
    subtitle: String,
    compact: Boolean = false,
) {
    // Compact drops the header's 6 dp vertical padding to zero.
    OydCard(gameTheme, Modifier.fillMaxWidth(), gameTheme.primaryColor) {
        OydSectionHeader(
            title,
            gameTheme,
            modifier = Modifier.padding(vertical = if (compact) 0.dp else 6.dp),
            subtitle = subtitle,
        )
    }
}

// The player's name and mode beside the time left, in the fixed sticker colours of the nameplate.
// The time box turns red while hasWarning is set; a status other than active is shown under the
// name.
@Composable
private fun PlayerIdentityHeader(
    player: GamePlayer?,
    modeLabel: String,
    timeLeftLabel: String,
    timeLeftText: String,
    hasWarning: Boolean,
    showIdentityLabel: Boolean,
    gameStatus: String,
) {
    // One ink colour serves the text and the borders, and, faded, the small labels.
    val ink = Color(0xFF050505)
    val shape = RoundedCornerShape(4.dp)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The name block takes the remaining width, while the time box wraps its text.
        Column(
            modifier = Modifier
                .weight(1f)
                .background(Color(0xFFFFF4D6), shape)
                .border(3.dp, ink, shape)
                .padding(horizontal = 10.dp, vertical = 6.dp)
        ) {
            if (showIdentityLabel) {
                Text(modeLabel.uppercase(), color = ink.copy(alpha = 0.7f), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Black)
            }
            // A null player or blank handle shows "PLAYER"; long handles are cut to one line.
            Text(
                player?.handle?.takeIf { it.isNotBlank() } ?: "PLAYER",
                color = ink,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Black,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Case-insensitive, so "active" and "ACTIVE" are hidden too; a blank status shows
            // nothing.
            if (gameStatus.isNotBlank() && !gameStatus.equals("Active", ignoreCase = true)) {
                Text(gameStatus.uppercase(), color = ink.copy(alpha = 0.6f), style = MaterialTheme.typography.labelSmall)
            }
        }
        Column(
            modifier = Modifier
                .background(if (hasWarning) Color(0xFFE3362A) else Color(0xFFFFD83B), shape)
                .border(3.dp, ink, shape)
                .padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(timeLeftLabel.uppercase(), color = ink.copy(alpha = 0.7f), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Black)
            Text(timeLeftText, color = ink, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black)
        }
    }
}

/**
 * Shared full-width card frame for every panel here, tinted by the accent.
 */
@Composable
internal fun GameplayPanel(
    gameTheme: GameTheme,
    accent: Color,
    content: @Composable () -> Unit,
) {
    OydCard(gameTheme, Modifier.fillMaxWidth(), accent, content = content)
}

/**
 * BLE tagging: with a player in range and tagging allowed, the hold button tags them. Otherwise
 * the panel asks to find a target and offers the QR scanner instead.
 */
internal fun LazyListScope.teamEliminationTaggingItem(
    gameTheme: GameTheme,
    target: ProximityTagTarget?,
    taggingEnabled: Boolean,
    onConfirmTag: (ProximityTagTarget) -> Unit,
    onOpenQrScanner: () -> Unit,
) {
    item {
        GameplayPanel(gameTheme = gameTheme, accent = gameTheme.hostile) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Both a target and enabled tagging are needed, so the button is always passed
                // enabled = true.
                if (target != null && taggingEnabled) {
                    ProximityTagHoldButton(gameTheme = gameTheme, target = target, enabled = true, onTagCompleted = onConfirmTag)
                } else {
                    Text(
                        text = playerStringResource(PlayerCopy.TeamElimination.acquireTarget),
                        color = gameTheme.mutedTextColor,
                        fontWeight = FontWeight.Black
                    )
                    // Secondary-tone scan action that leaves opening the scanner to the caller.
                    OydActionButton(
                        playerStringResource(PlayerCopy.TeamElimination.scan),
                        gameTheme,
                        Modifier.fillMaxWidth(),
                        tone = OydButtonTone.Secondary,
                        onClick = onOpenQrScanner
                    )
                }
            }
        }
    }
}

// A small radar of the players around the own location; the target's team is ringed while it can
// be tagged.
@Composable
private fun PlayerRadar(
    selfLocation: GamePlayerLocation?,
    locations: List<GamePlayerLocation>,
    gameTheme: GameTheme,
    teamColors: Map<String, String>,
    targetTeamId: String?,
    highlightAsTaggable: Boolean,
    pingProgress: Float,
    compassHeading: Float?,
) {
    // The radar covers 50 m, shows no objectives and uses an empty play zone. Tagging on the radar
    // itself is off, with no target and zero hold seconds; tags go through the tagging panel. Own
    // ids come from the self location, so both are null when it is missing. The team highlight is
    // dropped while tagging is disabled.
    RadarView(
        gameTheme = gameTheme,
        myPlayerId = selfLocation?.playerId,
        myTeamId = selfLocation?.teamId,
        playerLocations = locations,
        objectives = emptyList(),
        teamColorsById = teamColors,
        displayedRadiusMeters = 50.0,
        playZone = PlayZoneSnapshot(),
        heading = compassHeading,
        pingProgress = pingProgress,
        proximityTagTarget = null,
        enableProximityTagging = false,
        proximityTagHoldSeconds = 0,
        onProximityTagCompleted = {},
        modifier = Modifier.fillMaxSize(),
        highlightTeamId = targetTeamId.takeIf { highlightAsTaggable }
    )
}

@Composable
internal fun GameSignalRow(
    gameTheme: GameTheme,
    symbol: String,
    label: String,
    value: String,
    accent: Color,
) {
    // Symbol and value take the accent colour; the label fills the space between them and is cut
    // with an ellipsis, so long labels give way to the value.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(symbol, color = accent, fontWeight = FontWeight.Black, style = MaterialTheme.typography.bodySmall)
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = gameTheme.mutedTextColor,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(value, color = accent, fontWeight = FontWeight.Black, style = MaterialTheme.typography.bodySmall)
    }
}

// Paint splats of the two team colours on a bordered square, the own team's top left.
@Composable
private fun TeamEliminationPaintSurface(
    gameTheme: GameTheme,
    friendlyColor: Color,
    enemyColor: Color,
    neutralColor: Color,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier) {
        // Every size and position is a fraction of the shorter side, so the splats stay inside a
        // non-square canvas. Draw order matters: the enemy splat is drawn after the friendly one
        // and covers their overlap (centres about 0.44 units apart against radii summing to 0.50).
        // The border comes last, over everything.
        val unit = size.minDimension
        drawRect(gameTheme.surfaceColor.copy(alpha = 0.9f))
        drawCircle(neutralColor.copy(alpha = 0.35f), unit * 0.08f, Offset(unit * 0.78f, unit * 0.22f))
        drawCircle(neutralColor.copy(alpha = 0.35f), unit * 0.06f, Offset(unit * 0.2f, unit * 0.8f))
        drawCircle(friendlyColor, unit * 0.26f, Offset(unit * 0.34f, unit * 0.36f))
        drawCircle(friendlyColor, unit * 0.09f, Offset(unit * 0.62f, unit * 0.18f))
        drawCircle(enemyColor, unit * 0.24f, Offset(unit * 0.66f, unit * 0.66f))
        drawCircle(enemyColor, unit * 0.08f, Offset(unit * 0.36f, unit * 0.84f))
        drawRect(Color(0xFF050505), style = Stroke(4.dp.toPx()))
    }
}

@Composable
private fun TeamEliminationColorKey(
    gameTheme: GameTheme,
    friendlyColor: Color,
    enemyColor: Color,
    friendlyLabel: String,
    enemyLabel: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each pair draws a bordered swatch and then its label, friendly first.
        listOf(friendlyColor to friendlyLabel, enemyColor to enemyLabel).forEach { (color, label) ->
            Box(
                modifier = Modifier
                    .size(14.dp)
                    .background(color, RoundedCornerShape(2.dp))
                    .border(2.dp, Color(0xFF050505), RoundedCornerShape(2.dp))
            )
            Text(label, color = gameTheme.textColor, style = MaterialTheme.typography.bodySmall)
        }
    }
}

// The roster grouped by team, as in the lobby, with the own player marked.
@Composable
private fun TeamPanel(
    gameTheme: GameTheme,
    player: GamePlayer?,
    players: List<GamePlayer>,
    teamColors: Map<String, String>,
) {
    GameplayPanel(gameTheme = gameTheme, accent = gameTheme.secondaryColor) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Players with a blank team id are grouped under "Lobby". Groups sort by teamSortName,
            // with the raw id breaking ties, so the order stays the same between recompositions.
            players.groupBy { it.teamId.ifBlank { "Lobby" } }
                .toSortedMap(compareBy<String> { teamSortName(it) }.thenBy { it })
                .forEach { (teamId, teamPlayers) ->
                    TeamColumn(
                        gameTheme = gameTheme,
                        teamId = teamId,
                        teamName = lobbyGroupDisplayName(teamId, teamPlayers),
                        players = teamPlayers,
                        currentPlayerId = player?.playerId.orEmpty(),
                        teamColors = teamColors,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
        }
    }
}

@Composable
private fun MovementWarning(gameTheme: GameTheme) {
    // Fixed English text, unlike the localized strings elsewhere on the screen.
    Text(
        text = "⚠ Watch your surroundings while you move.",
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        color = gameTheme.warningColor,
        style = MaterialTheme.typography.bodySmall,
        textAlign = TextAlign.Center
    )
}

@Composable
private fun TagAlert(gameTheme: GameTheme, scale: Float) {
    // scale is a drawing transform, so at 1.06 the card grows without changing its layout size and
    // briefly overlaps its neighbours instead of pushing them.
    EnemyCloseWarning(
        theme = gameTheme,
        modifier = Modifier
            .fillMaxWidth()
            .scale(scale)
    )
}
