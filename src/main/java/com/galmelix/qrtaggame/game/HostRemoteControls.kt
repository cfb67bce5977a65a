/*
 * Draws the host's floating control panel over the game screen, a QR dialog that encodes a join
 * deep link, and a paused-game notice. HostRemoteControls works out a phase from its flags, which
 * are lobby, game or postgame. It shows the matching button rows plus an optional objective-report
 * prompt, and reports taps through the caller's callbacks. All action buttons share one
 * pendingAction lock, which is released after a timeout or when the phase or snapshot status
 * changes. Stop needs two taps. The panel is placed by offsets that are clamped to the measured
 * panel and screen size. In the lobby the QR button either calls the caller's handler or opens
 * ServerJoinQrDialog, which builds the payload with buildGameJoinQrPayload and renders it to a
 * bitmap off the main thread.
 */
package com.galmelix.qrtaggame.game

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

import com.galmelix.qrtaggame.copy.HostCopy
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.scan.GameInvite
import com.galmelix.qrtaggame.ui.gametheme.GameTheme

import java.net.URLEncoder

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each section has its own flag, so several can show at once: with showStart and
 * showPauseResumeStop both true, the lobby row and the pause row both render while phase is still
 * "lobby". Every callback except the QR handler runs inside a pendingAction guard, so quick
 * repeated taps reach the caller at most once per lock window.
 */
@Composable
fun HostRemoteControls(
    gameTheme: GameTheme,
    gameSnapshot: GameSnapshot,
    showStart: Boolean,
    showPauseResumeStop: Boolean,
    showRematchStop: Boolean = false,
    onStart: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onStop: () -> Unit,
    pendingInaccessibleReport: HostInaccessibleReportPrompt? = null,
    onAcceptInaccessibleReport: (String) -> Unit = {},
    onDeclineInaccessibleReport: (String) -> Unit = {},
    modifier: Modifier = Modifier,
    // Invite encoded by the built-in join QR dialog; the lobby QR button is disabled without it.
    joinInvite: GameInvite? = null,
    lobbyStartEnabled: Boolean = true,
    // Overrides the default start-game label of the lobby button.
    lobbyStartLabel: String? = null,
    // When set, the lobby shows a cancel button that invokes it.
    onCancelLobby: (() -> Unit)? = null,
    // When set, the lobby QR button invokes this instead of opening the built-in join QR dialog.
    onShowJoinQr: (() -> Unit)? = null,
) {
    // Returning before the remember calls means those slots leave the composition, so offset, drag
    // and confirm state are lost; when the panel reappears it starts docked again.
    if (!showStart && !showPauseResumeStop && !showRematchStop && pendingInaccessibleReport == null) return

    val startGameLabel = lobbyStartLabel ?: playerStringResource(HostCopy.RemoteControls.startGame)
    var confirmStop by remember { mutableStateOf(false) }
    var showQr by remember { mutableStateOf(false) }
    // Key of the last tapped action. While it is non-null every action button is disabled and its
    // onClick does nothing, and the matching button swaps its label for a spinner.
    var pendingAction by remember { mutableStateOf<String?>(null) }
    // Offsets are in pixels from the top-centre position that BoxWithConstraints gives the panel,
    // so x is measured from the centre and y from the top.
    var panelOffsetX by remember { mutableStateOf(0f) }
    var panelOffsetY by remember { mutableStateOf(0f) }
    // Measured panel size, which starts at zero until onSizeChanged first reports; the bounds and
    // the docking effect depend on it.
    var panelWidthPx by remember { mutableStateOf(0) }
    var panelHeightPx by remember { mutableStateOf(0) }
    // The phase the panel was last docked for, so re-docking happens once per phase change and not
    // on every recomposition.
    var dockedPhase by remember { mutableStateOf<String?>(null) }
    // Set by the first drag. It decides whether later size changes snap the panel back to its dock
    // or only clamp its current position.
    var panelDragged by remember { mutableStateOf(false) }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 12.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        val density = LocalDensity.current
        // Bounds of the area inside the 12dp padding, in pixels, used for all the offset limits
        // below.
        val maxWidthPx = with(density) { maxWidth.toPx() }
        val maxHeightPx = with(density) { maxHeight.toPx() }
        // The checks are ordered, so showStart wins over showRematchStop. Any other flag
        // combination counts as "game".
        val phase = when {
            showStart -> "lobby"
            showRematchStop -> "postgame"
            else -> "game"
        }
        // The panel is centred horizontally, so it can move half the free width to each side. For
        // a 1000px area and a 600px panel x stays within ±200.
        val maxOffsetX = ((maxWidthPx - panelWidthPx.toFloat()) / 2f).coerceAtLeast(0f)
        // Vertical offset runs from the top edge down to where the panel's bottom meets the area's
        // bottom. A panel taller than the area gets zero travel.
        val maxOffsetY = (maxHeightPx - panelHeightPx.toFloat()).coerceAtLeast(0f)
        // Only the postgame phase keeps 118dp free below the panel; the lobby and the game dock
        // flush with the bottom.
        val bottomClearance = when {
            showStart -> 0.dp
            showRematchStop -> 118.dp
            else -> 0.dp
        }
        val bottomClearancePx = with(density) { bottomClearance.toPx() }
        // Resting vertical position of the panel, above the bottom clearance.
        val overscrollDownLimit = (maxHeightPx - panelHeightPx.toFloat() - bottomClearancePx).coerceAtLeast(0f)
        // The snapshot status is used only as an effect key, so any status change also releases
        // the action lock.
        val gameId = gameSnapshot.status

        // Releases the lock as soon as the game moves to a new phase or status, so the buttons
        // come back as soon as the host's action takes effect instead of after the timeout.
        LaunchedEffect(phase, gameId) {
            pendingAction = null
        }
        // A fallback release after 1.2 seconds if nothing changes. Because the effect is keyed on
        // the value, setting it again restarts the wait, and clearing it early cancels the pending
        // delay.
        LaunchedEffect(pendingAction) {
            if (pendingAction == null) return@LaunchedEffect
            kotlinx.coroutines.delay(1_200)
            pendingAction = null
        }
        // An armed stop expires after 6 seconds, so a later single tap cannot end the game by
        // mistake.
        LaunchedEffect(confirmStop) {
            if (!confirmStop) return@LaunchedEffect
            kotlinx.coroutines.delay(6_000)
            confirmStop = false
        }

        // Re-dock the panel whenever the phase changes.
        LaunchedEffect(phase) {
            // On first composition dockedPhase is null, so this docks the panel at once. That can
            // happen before the panel is measured, and the size-keyed effect below corrects it
            // after measurement.
            if (dockedPhase != phase) {
                dockedPhase = phase
                panelDragged = false
                confirmStop = false
                panelOffsetX = 0f
                // Docks the panel centred horizontally, resting just above the bottom clearance.
                panelOffsetY = overscrollDownLimit.coerceAtMost(maxOffsetY)
            }
        }

        // Keep the panel docked or inside the bounds when its or the screen's size changes.
        LaunchedEffect(phase, panelWidthPx, panelHeightPx, maxWidthPx, maxHeightPx) {
            // An undragged panel follows every size change back to its dock. A dragged panel keeps
            // its place, clamped into the new bounds so it cannot end up off screen after rotation
            // or a content change.
            if (!panelDragged) {
                panelOffsetX = 0f
                panelOffsetY = overscrollDownLimit.coerceAtMost(maxOffsetY)
            } else {
                panelOffsetX = panelOffsetX.coerceIn(-maxOffsetX, maxOffsetX)
                panelOffsetY = panelOffsetY.coerceIn(0f, maxOffsetY)
            }
        }

        Column(
            modifier = Modifier
                .offset {
                    // Clamped again at placement time because the bounds can shrink before the
                    // effects above run. The lambda form reads the state during layout, so
                    // dragging only moves the panel.
                    IntOffset(
                        x = panelOffsetX.coerceIn(-maxOffsetX, maxOffsetX).roundToInt(),
                        y = panelOffsetY.coerceIn(0f, maxOffsetY).roundToInt(),
                    )
                }
                .fillMaxWidth(0.88f)
                .widthIn(min = 312.dp, max = 420.dp)
                .onSizeChanged {
                    panelWidthPx = it.width
                    panelHeightPx = it.height
                }
                .clip(RoundedCornerShape(5.dp))
                .background(
                    gameTheme.surfaceColor.copy(alpha = 0.96f),
                    RoundedCornerShape(5.dp),
                )
                // Diagonal hatching behind the panel content.
                .drawBehind {
                    // Hatching lines run at 45° from the bottom edge up to the top edge, each
                    // covering one panel height horizontally, and are spaced 18dp apart.
                    val lineColor = gameTheme.borderColor.copy(alpha = 0.11f)
                    val spacing = 18.dp.toPx()
                    val strokeWidth = 1.dp.toPx()
                    val totalDiagonal = size.width + size.height

                    // Starting at −height makes the first line end at the top-left corner, so the
                    // left edge is covered. Lines that run past the right edge are cut off by the
                    // clip above.
                    var pos = -size.height
                    while (pos < totalDiagonal) {
                        drawLine(
                            color = lineColor,
                            start = Offset(pos, size.height),
                            end = Offset(pos + size.height, 0f),
                            strokeWidth = strokeWidth,
                            cap = StrokeCap.Round,
                        )
                        pos += spacing
                    }
                }
                .border(
                    4.dp,
                    Color(0xFF050505).copy(alpha = 0.94f),
                    RoundedCornerShape(5.dp),
                )
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    // The title row is the drag handle of the panel.
                    .pointerInput(phase, maxOffsetX, maxOffsetY) {
                        // Consuming each change stops parent or sibling handlers from also
                        // reacting to the same drag.
                        detectDragGestures { change, dragAmount ->
                            change.consume()
                            // Marks the panel as placed by hand, so the size effect clamps it
                            // instead of re-docking it.
                            panelDragged = true
                            // Each drag step is added and then clamped, so the panel stops at the
                            // edges and does not collect offset beyond them.
                            panelOffsetX = (panelOffsetX + dragAmount.x).coerceIn(-maxOffsetX, maxOffsetX)
                            panelOffsetY = (panelOffsetY + dragAmount.y).coerceIn(0f, maxOffsetY)
                        }
                    }
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = playerStringResource(HostCopy.RemoteControls.title),
                    color = gameTheme.warningColor,
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.titleSmall,
                )
                DragGripTexture(
                    color = gameTheme.borderColor,
                    modifier = Modifier
                        .size(width = 54.dp, height = 18.dp),
                )
            }

            // The report prompt does not depend on the phase flags; it is enough by itself to keep
            // the panel visible, as the early return shows.
            if (pendingInaccessibleReport != null) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            gameTheme.warningColor.copy(alpha = 0.14f),
                            RoundedCornerShape(4.dp),
                        )
                        .border(2.dp, gameTheme.warningColor, RoundedCornerShape(4.dp))
                        .padding(9.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "OBJECTIVE REPORT",
                        color = gameTheme.warningColor,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Black,
                    )
                    Text(
                        text = pendingInaccessibleReport.message,
                        color = gameTheme.textColor,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Button(
                            onClick = {
                                if (pendingAction == null) {
                                    pendingAction = "accept_report"
                                    // Only the report id goes to the caller. The prompt stays
                                    // until the caller clears pendingInaccessibleReport, and the
                                    // lock stays until the timeout or a status change.
                                    onAcceptInaccessibleReport(pendingInaccessibleReport.reportId)
                                }
                            },
                            modifier = Modifier.weight(1f),
                            enabled = pendingAction == null,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = gameTheme.safe,
                                contentColor = Color(0xFF050505),
                            ),
                        ) {
                            // Only the tapped button shows a spinner; the other one is just
                            // disabled.
                            if (pendingAction == "accept_report") {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(16.dp),
                                    color = Color(0xFF050505),
                                    strokeWidth = 2.dp,
                                )
                            } else {
                                Text("RELOCATE", fontWeight = FontWeight.Black)
                            }
                        }
                        OutlinedButton(
                            onClick = {
                                if (pendingAction == null) {
                                    pendingAction = "decline_report"
                                    onDeclineInaccessibleReport(pendingInaccessibleReport.reportId)
                                }
                            },
                            modifier = Modifier.weight(1f),
                            enabled = pendingAction == null,
                        ) {
                            if (pendingAction == "decline_report") {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(16.dp),
                                    color = gameTheme.warningColor,
                                    strokeWidth = 2.dp,
                                )
                            } else {
                                Text("DECLINE", fontWeight = FontWeight.Black)
                            }
                        }
                    }
                }
            }

            // Weights split the row in proportion. Without the cancel button, start takes 0.70 /
            // 1.32 ≈ 53% of the width and QR the rest.
            if (showStart) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Button(
                        onClick = {
                            if (pendingAction == null) {
                                pendingAction = "start"
                                confirmStop = false
                                onStart()
                            }
                        },
                        modifier = Modifier.weight(0.70f),
                        enabled = pendingAction == null && lobbyStartEnabled,
                        contentPadding = PaddingValues(8.dp, 8.dp),
                    ) {
                        Text(
                            text = startGameLabel,
                            maxLines = 1,
                            overflow = TextOverflow.Clip,
                        )
                    }

                    // Lets the host back out of the lobby.
                    if (onCancelLobby != null) {
                        OutlinedButton(
                            onClick = {
                                if (pendingAction == null) {
                                    // Clears any armed stop, as every non-stop action does.
                                    pendingAction = "cancel"
                                    confirmStop = false
                                    onCancelLobby()
                                }
                            },
                            modifier = Modifier.weight(0.84f),
                            enabled = pendingAction == null,
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFFF6B6B)),
                            contentPadding = PaddingValues(8.dp, 8.dp),
                        ) {
                            Text(text = "CANCEL", fontWeight = FontWeight.Black)
                        }
                    }

                    // QR button: uses the external join QR overlay when provided,
                    // otherwise opens the built-in dialog.
                    OutlinedButton(
                        onClick = {
                            if (onShowJoinQr != null) onShowJoinQr() else showQr = true
                        },
                        modifier = Modifier.weight(0.62f),
                        enabled = pendingAction == null && joinInvite != null,
                        contentPadding = PaddingValues(10.dp, 8.dp),
                    ) {
                        // The QR button never sets pendingAction, so the QR view can be reopened
                        // freely. It is still disabled while another action is pending or when
                        // joinInvite is null, even if onShowJoinQr is supplied.
                        Text(text = "QR", maxLines = 1, fontWeight = FontWeight.Black)
                    }
                }
            }

            if (showPauseResumeStop) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Only one of pause or resume is shown, chosen from the snapshot, so the
                    // button follows the game's reported state and not the last tap.
                    if (gameSnapshot.isPaused) {
                        Button(
                            onClick = {
                                if (pendingAction == null) {
                                    pendingAction = "resume"
                                    // Any other action disarms a half-confirmed stop, so a later
                                    // stop tap starts the confirmation again.
                                    confirmStop = false
                                    onResume()
                                }
                            },
                            modifier = Modifier.weight(1f),
                            enabled = pendingAction == null,
                        ) {
                            Text("RESUME")
                        }
                    } else {
                        Button(
                            onClick = {
                                if (pendingAction == null) {
                                    pendingAction = "pause"
                                    confirmStop = false
                                    onPause()
                                }
                            },
                            modifier = Modifier.weight(1f),
                            enabled = pendingAction == null,
                        ) {
                            Text("PAUSE")
                        }
                    }

                    // Stop needs two taps: the first one only arms the confirmation.
                    OutlinedButton(
                        onClick = {
                            if (pendingAction != null) return@OutlinedButton
                            if (!confirmStop) {
                                // The first tap only arms the button, changing its colour and
                                // label, and starts the 6-second expiry above.
                                confirmStop = true
                            } else {
                                pendingAction = "stop"
                                confirmStop = false
                                // Disarms before calling so the button shows the plain stop label
                                // while the lock is held.
                                onStop()
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = pendingAction == null,
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = if (confirmStop) Color(0xFFFFD166) else Color(0xFFFF6B6B),
                        ),
                    ) {
                        Text(
                            text = if (confirmStop) {
                                playerStringResource(HostCopy.RemoteControls.confirmStop)
                            } else {
                                playerStringResource(HostCopy.RemoteControls.stop)
                            },
                        )
                    }
                }
            }

            // Rematch calls onStop, the same callback as stop, but with one tap and no
            // confirmation.
            if (showRematchStop) {
                Button(
                    onClick = {
                        if (pendingAction == null) {
                            pendingAction = "rematch"
                            confirmStop = false
                            onStop()
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = pendingAction == null,
                ) {
                    Text("REMATCH")
                }
            }
        }

        // Opens only the built-in dialog; when an external handler exists it is never shown, even
        // if showQr is true.
        if (showQr && onShowJoinQr == null) {
            ServerJoinQrDialog(
                gameTheme = gameTheme,
                invite = joinInvite,
                onClose = { showQr = false },
            )
        }
    }
}

@Composable
private fun DragGripTexture(color: Color, modifier: Modifier = Modifier) {
    // Lays out a dotted grip texture in the given colour at 58% alpha.
    Canvas(modifier = modifier) {
        val dotRadius = 1.7.dp.toPx()
        // Dividing the width by 8 and the height by 4 places 7 columns at 1/8…7/8 of the width and
        // 3 rows at 1/4…3/4 of the height. For 54 × 18dp that is 6.75dp by 4.5dp spacing.
        val stepX = size.width / 8
        val stepY = size.height / 4
        // 3 rows of 7 dots.
        for (row in 1..3) {
            for (column in 1..7) {
                drawCircle(
                    color = color.copy(alpha = 0.58f),
                    radius = dotRadius,
                    center = Offset(column * stepX, row * stepY),
                )
            }
        }
    }
}

@Composable
private fun ServerJoinQrDialog(
    gameTheme: GameTheme,
    invite: GameInvite?,
    onClose: () -> Unit,
) {
    // Keyed on the three invite fields rather than on the object, so a new invite with the same
    // values does not rebuild the payload or the bitmap.
    val payload = remember(invite?.serverId, invite?.gameId, invite?.joinCode) {
        buildGameJoinQrPayload(invite)
    }
    // The producer restarts whenever the payload changes. A blank payload never starts in the
    // loading state.
    val qrState by produceState(
        initialValue = ServerJoinQrBitmapState(isLoading = payload.isNotBlank()),
        payload,
    ) {
        if (payload.isBlank()) {
            // The dialog only reads image and isLoading, so this state shows the unavailable
            // message.
            value = ServerJoinQrBitmapState(error = "missing_invite_parts")
            return@produceState
        }
        // Encoding and the per-pixel loop run on the Default dispatcher, keeping this work off the
        // main thread.
        value = withContext(Dispatchers.Default) {
            runCatching {
                // Asks ZXing for a 720 × 720 matrix; ZXing scales the code and its quiet zone to
                // fill that size.
                val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 720, 720)
                val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
                for (x in 0 until matrix.width) {
                    for (y in 0 until matrix.height) {
                        // Copies one pixel at a time: dark modules become black, everything else
                        // white. For 720 × 720 that is 518,400 calls.
                        bitmap.setPixel(
                            x,
                            y,
                            if (matrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE,
                        )
                    }
                }
                ServerJoinQrBitmapState(image = bitmap.asImageBitmap())
            }.getOrElse { ServerJoinQrBitmapState() }
        }
    }

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = true),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(gameTheme.surfaceColor, RoundedCornerShape(5.dp))
                .border(4.dp, Color(0xFF050505).copy(alpha = 0.94f), RoundedCornerShape(5.dp))
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = playerStringResource(HostCopy.RemoteControls.joinQrTitle),
                    modifier = Modifier.weight(1f),
                    color = gameTheme.textColor,
                    style = MaterialTheme.typography.titleLarge,
                )
                OutlinedButton(onClick = onClose) {
                    Text("CLOSE")
                }
            }
            Text(
                text = playerStringResource(HostCopy.RemoteControls.joinQrHelp),
                color = gameTheme.mutedTextColor,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The image is checked first, then loading; every other state falls through to the
            // unavailable text.
            val image = qrState.image
            if (image != null) {
                Image(
                    bitmap = image,
                    contentDescription = "Server join QR code",
                    modifier = Modifier.size(260.dp),
                )
            } else if (qrState.isLoading) {
                CircularProgressIndicator(color = gameTheme.primaryColor)
                Text(
                    text = "Building join QR...",
                    color = gameTheme.mutedTextColor,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                Text(
                    text = playerStringResource(HostCopy.RemoteControls.joinQrUnavailable),
                    color = gameTheme.dangerColor,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // CLOSE and DONE both call onClose, as do back press and tapping outside the dialog.
            OutlinedButton(onClick = onClose, modifier = Modifier.fillMaxWidth()) {
                Text("DONE")
            }
        }
    }
}

// Builds the join deep link; empty when the server or game id is missing.
private fun buildGameJoinQrPayload(invite: GameInvite?): String {
    // A missing invite, or a blank server or game id after trimming, yields "", which the dialog
    // treats as unavailable.
    if (invite == null) return ""
    val serverId = invite.serverId.trim()
    val gameId = invite.gameId.trim()
    val joinCode = invite.joinCode.trim()
    if (serverId.isBlank() || gameId.isBlank()) return ""
    return buildString {
        append("qrtaggame://join?serverId=")
        append(urlEncode(serverId))
        append("&gameId=")
        append(urlEncode(gameId))
        if (joinCode.isNotBlank()) {
            append("&joinCode=")
            append(urlEncode(joinCode))
        }
    }
}

/**
 * Uses form encoding from java.net.URLEncoder, so spaces become "+" rather than "%20" and reserved
 * characters such as "&" and "=" are percent-escaped.
 */
private fun urlEncode(value: String): String = URLEncoder.encode(value, "UTF-8")

/**
 * A static, stateless card with the localized paused title and body in a fixed amber tone; only
 * the body text takes its colour from the theme.
 */
@Composable
fun GamePausedOverlay(
    gameTheme: GameTheme,
    modifier: Modifier = Modifier,
) {
    // The 86dp vertical padding pushes the card down from the top of the screen.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 86.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF1A1010).copy(alpha = 0.96f), RoundedCornerShape(5.dp))
                .border(4.dp, Color(0xFFFFD166).copy(alpha = 0.96f), RoundedCornerShape(5.dp))
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = playerStringResource(HostCopy.RemoteControls.pausedTitle),
                color = Color(0xFFFFD166),
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                text = playerStringResource(HostCopy.RemoteControls.pausedBody),
                color = gameTheme.textColor,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
