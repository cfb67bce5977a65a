/*
 * Runs the player's side of a capture the flag round. Each recomposition works out the local
 * player from the snapshot, picks a target objective, measures the distance to it from the latest
 * uploaded fix, and decides whether a capture hold is allowed. The hold state is owned here:
 * pressed, chargeStartedAtMillis and progress are written by CtfCaptureHoldPointerHandler, and an
 * effect polls progress while the press lasts. A finished hold sends the objective id, fix and
 * hold time through onCaptureFlagObjective. The QR dialog closes on its own when the player is out
 * or when GameplayQrAutoDismissBus asks, and the warm-up countdown comes from a one-second clock
 * keyed on the warm-up end time.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.galmelix.qrtaggame.R
import com.galmelix.qrtaggame.copy.PlayerCopy
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.scan.QrScanScreen
import com.galmelix.qrtaggame.ui.components.AppScreen
import com.galmelix.qrtaggame.ui.gametheme.GameTheme
import com.galmelix.qrtaggame.ui.gametheme.HauntedVisualMode
import com.galmelix.qrtaggame.ui.oyd.OydActionButton
import com.galmelix.qrtaggame.ui.oyd.OydButtonTone
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

// Gameplay screen for capture the flag: the warm-up with its ready button, the current target
// (enemy flag, or the own base to score or respawn) with hold-to-capture, the flags, BLE tagging
// with the QR scanner as fallback, the player QR, the radar and leaving.
@Composable
fun CaptureTheFlagGameScreen(
    gameTheme: GameTheme,
    activeGameState: ActiveGameUiState,
    syncSettings: GameSyncSettings,
    gameSnapshot: GameSnapshot,
    locationUploadState: LocationUploadState,
    proximityTaggingState: ProximityTaggingUiState,
    onProximityTagCompleted: (ProximityTagTarget) -> Unit,
    onCaptureFlagObjective: (String, Double, Double, Double?, Int) -> Unit,
    onWarmupReady: () -> Unit,
    onScanPlayerQrRaw: (String) -> Unit,
    onOpenRadar: () -> Unit,
    onLeaveGame: () -> Unit
) {
    // The snapshot's entry carries the live tag and flag state; the attached player stands until it
    // arrives.
    val player = resolveLocalGameplayPlayerForQrDismiss(activeGameState.player, gameSnapshot)
    // This is kept as a MutableState object, not a delegated var, so the same object can be handed
    // to CaptureTheFlagQrModalCloser and closed from outside composition.
    val showQrModal = remember { mutableStateOf(false) }
    var showScanModal by remember { mutableStateOf(false) }
    var showLeaveDialog by remember { mutableStateOf(false) }
    // The flag is remembered per warm-up end time, so a new warm-up brings the ready button back.
    // Within one warm-up it stays set.
    var warmupReadySent by remember(gameSnapshot.ctfWarmupEndsAtMillis) { mutableStateOf(false) }
    val outForTaggingQrDismiss = player.isOutForTaggingQrDismiss()
    // This effect only closes the dialog. Becoming in again does not reopen it.
    LaunchedEffect(outForTaggingQrDismiss) {
        if (outForTaggingQrDismiss) showQrModal.value = false
    }
    // The Unit key keeps one collector running for as long as the screen is in composition. It is
    // cancelled when the screen leaves composition.
    LaunchedEffect(Unit) {
        GameplayQrAutoDismissBus.dismissTaggingQrRequests.collect(CaptureTheFlagQrModalCloser(showQrModal))
    }

    // The warm-up counts down on the same one-second clock as the report cooldown.
    val nowMillis = remember { mutableStateOf(System.currentTimeMillis()) }
    // A new warm-up end time restarts the ticker for that deadline.
    LaunchedEffect(gameSnapshot.ctfWarmupEndsAtMillis) {
        reportCooldownTicker(gameSnapshot.ctfWarmupEndsAtMillis, nowMillis)
    }
    // This rounds the remaining milliseconds up to whole seconds. For example, 1500 ms left gives
    // (1500 + 999) / 1000 = 2, and 1 ms gives 1. Any end time at or before now gives 0 or less,
    // which is raised to 0, so the countdown never goes negative.
    val warmupSeconds = ((gameSnapshot.ctfWarmupEndsAtMillis - nowMillis.value + 999L) / 1_000L).coerceAtLeast(0L).toInt()

    // Without a player the team id is empty, and the team comparisons below treat that as its own
    // value.
    val teamId = player?.teamId.orEmpty()
    val teamColors = gameSnapshot.teamColorMap()
    // Only active flags and bases are kept. This list drives both the choice of target and the
    // objectives panel.
    val objectives = gameSnapshot.objectives.filter { it.active && (it.isFlag || it.isBase) }
    // A missing player counts as not tagged, so the respawn paths apply only to a known player who
    // is not alive.
    val isTagged = player?.isAlive == false
    val carryingFlag = player?.ctfCarryingFlagObjectiveId.orEmpty().isNotBlank()
    // Tagged players respawn and flag carriers score at their own base; everyone else goes for an
    // enemy flag that nobody carries.
    val target = if (isTagged || carryingFlag) {
        // Team ids are compared without regard to letter case. If the team has no active base,
        // there is no target, so a tagged player or a flag carrier sees the no-objectives help.
        objectives.firstOrNull { it.isBase && it.teamId.equals(teamId, ignoreCase = true) }
    } else {
        // This picks the first matching flag in the snapshot's order, so with several enemy flags
        // the earliest uncarried one is the target.
        objectives.firstOrNull { it.isFlag && !it.teamId.equals(teamId, ignoreCase = true) && it.carrierPlayerId.isBlank() }
    }
    val selfLocation = buildLocalSelfLocationFromUpload(player, locationUploadState)
    // The distance is unknown if either the target or the player's own fix is missing. In that
    // case inRange is false and the unknown-distance text is shown.
    val distance = if (target != null && selfLocation != null) {
        distanceMeters(selfLocation.latitude, selfLocation.longitude, target.latitude, target.longitude)
    } else {
        null
    }
    // With no target the hold time is 0, and the progress loop treats that as one second.
    val holdSeconds = target?.holdSecondsRequired ?: 0
    // The fix's accuracy widens the radius, as the host allows when it checks the capture.
    val inRange = target != null && distance != null && distance <= target.radiusMeters + (selfLocation?.accuracyMeters ?: 0.0)
    // A capture is allowed only while the game is active, the warm-up has ended, and the fix is in
    // range. For example, a 15 m radius with an 8 m accuracy allows up to 23 m, so a 20 m distance
    // is in range. A fix with no accuracy adds 0.
    val canCapture = gameSnapshot.isActive && warmupSeconds == 0 && inRange
    // The distance is rounded to whole metres, so 12.6 shows as "13 m".
    val distanceText = distance?.let { "${it.roundToInt()} m" } ?: playerStringResource(PlayerCopy.CaptureTheFlag.unknownDistance)
    // Being tagged outranks carrying a flag, so a tagged carrier is shown the respawn action.
    val actionLabel = playerStringResource(
        when {
            isTagged -> PlayerCopy.CaptureTheFlag.actionRespawn
            carryingFlag -> PlayerCopy.CaptureTheFlag.actionScore
            else -> PlayerCopy.CaptureTheFlag.actionSteal
        }
    )
    // The first condition that fails chooses the text, in this order: player, game started,
    // warm-up, GPS, target, range. For example, an active game with a fix but no matching
    // objective shows the no-objectives help even if the player is tagged.
    val helpText = when {
        player == null -> playerStringResource(PlayerCopy.CaptureTheFlag.helpNoPlayer)
        !gameSnapshot.isActive -> playerStringResource(PlayerCopy.CaptureTheFlag.helpNotStarted)
        warmupSeconds > 0 -> playerStringResource(PlayerCopy.CaptureTheFlag.helpWarmup, warmupSeconds)
        selfLocation == null -> playerStringResource(PlayerCopy.CaptureTheFlag.helpNoGps)
        target == null -> playerStringResource(PlayerCopy.CaptureTheFlag.helpNoObjectives)
        !inRange -> playerStringResource(PlayerCopy.CaptureTheFlag.helpTooFar, distanceText)
        isTagged -> playerStringResource(PlayerCopy.CaptureTheFlag.helpRespawn)
        carryingFlag -> playerStringResource(PlayerCopy.CaptureTheFlag.helpScore)
        else -> playerStringResource(PlayerCopy.CaptureTheFlag.helpHold, holdSeconds)
    }

    // These three states are shared with the pointer handler. It sets pressed and the start time,
    // and the effect below turns them into progress.
    val pressed = remember { mutableStateOf(false) }
    val chargeStartedAtMillis = remember { mutableStateOf<Long?>(null) }
    val progress = remember { mutableStateOf(0f) }
    var captureStatus by remember { mutableStateOf("") }
    // Both texts are resolved during composition and captured as plain strings for the pointer
    // callbacks to assign.
    val holdSteadyText = playerStringResource(PlayerCopy.CaptureTheFlag.statusHoldSteady)
    val signalFiredText = playerStringResource(PlayerCopy.CaptureTheFlag.captureSignalFired)
    // The hold keeps running while new fixes arrive, so completion reads the latest target and fix.
    val onHoldCompleted by rememberUpdatedState {
        // If the target or the fix is gone by the time the hold finishes, nothing is sent and the
        // status stays as it was.
        if (target != null && selfLocation != null) {
            onCaptureFlagObjective(target.objectiveId, selfLocation.latitude, selfLocation.longitude, selfLocation.accuracyMeters, holdSeconds)
            captureStatus = signalFiredText
        }
    }
    // Each new start time restarts this loop, and a null start ends it at once. The loop only
    // draws progress and does not finish the capture. For example, with a 5 s hold and 2500 ms
    // held, progress is 2500 / 5000 = 0.5, and it is clamped to 1 past the hold time.
    LaunchedEffect(chargeStartedAtMillis.value) {
        val startedAt = chargeStartedAtMillis.value ?: return@LaunchedEffect
        while (pressed.value) {
            progress.value = ((System.currentTimeMillis() - startedAt) / (holdSeconds.coerceAtLeast(1) * 1_000f)).coerceIn(0f, 1f)
            delay(100L)
        }
    }

    AppScreen(gameTheme = gameTheme, visualMode = HauntedVisualMode.Gameplay) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            item {
                GameplayCommandHeader(
                    gameTheme = gameTheme,
                    title = playerStringResource(R.string.host_mode_ctf_title),
                    subtitle = playerStringResource(R.string.host_mode_ctf_subtitle),
                    compact = true
                )
            }

            item {
                GameTopStatBoxes(gameTheme, player?.score ?: 0, rememberGameTimeLeftText(gameSnapshot))
            }

            // The warm-up panel appears only while an active game still has warm-up seconds left.
            // Once the countdown reaches 0 it disappears, and capturing and tagging open.
            if (gameSnapshot.isActive && warmupSeconds > 0) {
                item {
                    GameplayPanel(gameTheme, gameTheme.warningColor) {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(
                                "${playerStringResource(PlayerCopy.CaptureTheFlag.baseCountdown)} ${warmupSeconds}s",
                                color = gameTheme.warningColor,
                                fontWeight = FontWeight.Black,
                                style = MaterialTheme.typography.titleMedium
                            )
                            Text(
                                playerStringResource(R.string.copy_ctf_warmup_instructions, player?.teamName.orEmpty()),
                                color = gameTheme.textColor,
                                style = MaterialTheme.typography.bodySmall
                            )
                            Text(
                                playerStringResource(PlayerCopy.CaptureTheFlag.warmupSubtext),
                                color = gameTheme.mutedTextColor,
                                style = MaterialTheme.typography.bodySmall
                            )
                            // After the ready signal is sent, the button is replaced by the sent
                            // text until a new warm-up end time resets the flag.
                            if (warmupReadySent) {
                                Text(playerStringResource(PlayerCopy.CaptureTheFlag.warmupReadySent), color = gameTheme.safe, fontWeight = FontWeight.Black)
                            } else {
                                OydActionButton(playerStringResource(PlayerCopy.CaptureTheFlag.warmupReadyButton), gameTheme, Modifier.fillMaxWidth()) {
                                    // The flag is set before the callback, so the next
                                    // recomposition shows the sent text instead of a button that
                                    // could send again.
                                    warmupReadySent = true
                                    onWarmupReady()
                                }
                            }
                            Text(
                                playerStringResource(PlayerCopy.CaptureTheFlag.warmupReadyHelp),
                                color = gameTheme.mutedTextColor,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }

            item {
                GameplayPanel(gameTheme, gameTheme.primaryColor) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(playerStringResource(PlayerCopy.CaptureTheFlag.currentTarget), color = gameTheme.textColor, fontWeight = FontWeight.Black)
                        Text(
                            if (target == null) {
                                playerStringResource(PlayerCopy.CaptureTheFlag.targetWaiting)
                            } else {
                                playerStringResource(PlayerCopy.CaptureTheFlag.targetLine, target.name, distanceText)
                            },
                            color = gameTheme.textColor,
                            style = MaterialTheme.typography.bodySmall
                        )
                        Text(helpText, color = gameTheme.mutedTextColor, style = MaterialTheme.typography.bodySmall)
                        val shape = RoundedCornerShape(4.dp)
                        // This Box is the hold-to-capture pad. Its fill turns to the primary
                        // colour only while a capture is allowed.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 64.dp)
                                .background(if (canCapture) gameTheme.primaryColor else gameTheme.surfaceColor, shape)
                                .border(3.dp, Color(0xFF050505), shape)
                                .then(
                                    if (canCapture) {
                                        // Keying the handler on the objective id and the hold time
                                        // restarts the pointer handling when the target or its
                                        // required hold changes.
                                        Modifier.pointerInput(
                                            target.objectiveId,
                                            holdSeconds,
                                            CtfCaptureHoldPointerHandler(
                                                onHoldActiveChanged = { active -> if (active) captureStatus = holdSteadyText },
                                                actualHoldSeconds = holdSeconds,
                                                onHoldCancelled = { captureStatus = "" },
                                                onHoldCompleted = { onHoldCompleted() },
                                                pressed = pressed,
                                                chargeStartedAtMillis = chargeStartedAtMillis,
                                                progress = progress
                                            )
                                        )
                                    } else {
                                        // When capturing is not allowed, no pointer handling is
                                        // attached, so presses on the pad do nothing.
                                        Modifier
                                    }
                                )
                                .padding(10.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(
                                    when {
                                        // While the pad is not pressed, it shows the ready title
                                        // with the action label chosen above. While pressed, a
                                        // tagged player sees the respawn wording and everyone else
                                        // sees the capture wording.
                                        !pressed.value -> playerStringResource(PlayerCopy.CaptureTheFlag.modalReadyTitle, actionLabel)
                                        isTagged -> playerStringResource(PlayerCopy.CaptureTheFlag.modalRespawnChargingTitle)
                                        else -> playerStringResource(PlayerCopy.CaptureTheFlag.modalChargingTitle)
                                    },
                                    color = if (canCapture) gameTheme.backgroundColor else gameTheme.mutedTextColor,
                                    fontWeight = FontWeight.Black
                                )
                                Text(
                                    if (pressed.value) {
                                        // Progress is shown as a rounded percent, so 0.456 shows
                                        // as 46.
                                        playerStringResource(PlayerCopy.CaptureTheFlag.modalProgress, (progress.value * 100).roundToInt())
                                    } else {
                                        playerStringResource(PlayerCopy.CaptureTheFlag.modalReadyHelp)
                                    },
                                    color = if (canCapture) gameTheme.backgroundColor else gameTheme.mutedTextColor,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                        // The status line appears only once a hold has started or a capture signal
                        // has been sent. A cancelled hold empties it, which hides it again.
                        if (captureStatus.isNotBlank()) {
                            Text(captureStatus, color = gameTheme.warningColor, fontWeight = FontWeight.Black)
                        }
                    }
                }
            }

            item {
                GameplayPanel(gameTheme, gameTheme.secondaryColor) {
                    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        // Each flag or base shows one status, checked in this order: a base is
                        // shown as a home base, then a carried flag, then a flag at home, and any
                        // other flag as away.
                        objectives.forEach { objective ->
                            GameSignalRow(
                                gameTheme = gameTheme,
                                symbol = if (objective.isFlag) "⚑" else "⌂",
                                label = objective.name,
                                value = playerStringResource(
                                    when {
                                        objective.isBase -> PlayerCopy.CaptureTheFlag.objectiveStatusHomeBase
                                        objective.carrierPlayerId.isNotBlank() -> PlayerCopy.CaptureTheFlag.objectiveStatusCarried
                                        objective.atHome -> PlayerCopy.CaptureTheFlag.objectiveStatusAtHome
                                        else -> PlayerCopy.CaptureTheFlag.objectiveStatusAway
                                    }
                                ),
                                accent = teamColor(gameTheme, objective.teamId, objective.teamColorHex, teamColors)
                            )
                        }
                    }
                }
            }

            // Tagging is open once the warm-up is over, to players who are still in.
            teamEliminationTaggingItem(
                gameTheme = gameTheme,
                target = proximityTaggingState.target,
                taggingEnabled = syncSettings.allowProximityTagging && gameSnapshot.allowProximityTagging &&
                    gameSnapshot.isActive && warmupSeconds == 0 && !isTagged,
                onConfirmTag = onProximityTagCompleted,
                onOpenQrScanner = { showScanModal = true }
            )

            item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The QR button only sets the shared state. The dialog below is then closed by
                    // its own dismiss, by the player being out, or by the bus.
                    OydActionButton(
                        playerStringResource(PlayerCopy.Dashboard.showMyQr),
                        gameTheme,
                        Modifier.fillMaxWidth(),
                        tone = OydButtonTone.Secondary,
                        onClick = { showQrModal.value = true }
                    )
                    OydActionButton(playerStringResource(PlayerCopy.Dashboard.playerRadar), gameTheme, Modifier.fillMaxWidth(), onClick = onOpenRadar)
                    OydActionButton(
                        playerStringResource(PlayerCopy.Common.leaveServer),
                        gameTheme,
                        Modifier.fillMaxWidth(),
                        tone = OydButtonTone.Danger,
                        onClick = { showLeaveDialog = true }
                    )
                }
            }
        }
    }

    // The dialog shows the player resolved from the snapshot, so its contents follow the live
    // player state.
    if (showQrModal.value) {
        PlayerQrDialog(gameTheme, activeGameState.invite, player) { showQrModal.value = false }
    }

    // The scanner dialog turns off the platform's default width, so the scanner fills the screen
    // width with at least 520 dp of height.
    if (showScanModal) {
        Dialog(
            onDismissRequest = { showScanModal = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 520.dp)
                    .background(gameTheme.backgroundColor)
            ) {
                // Scanned invites are ignored here. A raw player code closes the dialog first and
                // is then passed to onScanPlayerQrRaw.
                QrScanScreen(
                    gameTheme = gameTheme,
                    onInviteScanned = {},
                    onRawQrScanned = { raw ->
                        showScanModal = false
                        onScanPlayerQrRaw(raw)
                    },
                    title = playerStringResource(PlayerCopy.Qr.scanPlayerTitle),
                    initialScanMessage = playerStringResource(PlayerCopy.Mode.scanCenterTargetQr),
                    onCancel = { showScanModal = false }
                )
            }
        }
    }

    if (showLeaveDialog) {
        LeaveServerConfirmDialog(
            gameTheme,
            "You will leave this game and return to the home screen.",
            {
                // The dialog is closed before onLeaveGame runs, so it is not left open if the
                // screen stays in composition.
                showLeaveDialog = false
                onLeaveGame()
            },
            { showLeaveDialog = false }
        )
    }
}
