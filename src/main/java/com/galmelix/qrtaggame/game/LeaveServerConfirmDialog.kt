/*
 * Shows a full-width modal that asks the player to confirm leaving the server, styled as a tilted
 * yellow panel stacked over blue and red cards. The caller supplies the body message and two
 * callbacks: Stay and any dialog dismissal (back press or outside tap) go to onDismiss, while
 * Leave goes to onConfirmLeave. Neither button closes the dialog itself, so the caller must stop
 * composing it. A private Canvas draws the stripes, a corner flap and dots behind the panel's text
 * and buttons.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.galmelix.qrtaggame.ui.gametheme.GameTheme
import com.galmelix.qrtaggame.ui.oyd.OydActionButton
import com.galmelix.qrtaggame.ui.oyd.OydButtonTone

// Compose modal dialog for in-game leave confirmation
@Composable
fun LeaveServerConfirmDialog(
    gameTheme: GameTheme,
    message: String,
    onConfirmLeave: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Turning off usePlatformDefaultWidth lets the dialog span the screen width, less the 18dp
    // side padding, instead of the platform's narrow default. The other DialogProperties keep
    // their defaults, so back press and outside taps still reach onDismiss.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The two backdrop boxes use matchParentSize, which does not affect measuring, so this box
        // takes its size from the main panel. Children draw in order, so each later box sits on
        // top of the earlier ones.
        Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp)) {
            // Offset and rotation only move where the blue card is drawn, not its layout, so it
            // peeks out from behind the panel toward the lower left.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .offset(x = (-13).dp, y = 15.dp)
                    .graphicsLayer(rotationZ = -5f)
                    .background(Color(0xFF55C7FF))
                    .border(5.dp, Color.Black),
            )
            // The red card is shifted right and tilted the other way. It is drawn after the blue
            // card, so it overlaps it, but it stays under the yellow panel.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .offset(x = 14.dp, y = 7.dp)
                    .graphicsLayer(rotationZ = 5.2f)
                    .background(Color(0xFFE3362A))
                    .border(5.dp, Color.Black),
            )
            // widthIn caps the panel at 420dp on wide screens. The padding comes after background
            // and border, so it insets the content 18dp inside the border. The -1.6 degree tilt
            // also rotates the text and buttons.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 420.dp)
                    .align(Alignment.Center)
                    .graphicsLayer(rotationZ = -1.6f)
                    .background(Color(0xFFFFD83B))
                    .border(6.dp, Color.Black)
                    .padding(18.dp),
            ) {
                // matchParentSize here fills the padded content area, not the area out to the
                // border. The texture comes before the Column so it draws underneath the text.
                LeaveServerDialogTexture(modifier = Modifier.matchParentSize())
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(13.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Align Start overrides the Column's centering, so the black tag sits at the
                    // left edge.
                    Box(modifier = Modifier.align(Alignment.Start).background(Color.Black).padding(horizontal = 10.dp, vertical = 5.dp)) {
                        Text(
                            "\u2620 CONFIRM EXIT",
                            color = Color.White,
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 0.4.sp,
                            maxLines = 1,
                        )
                    }
                    // With maxLines set to 1, a headline too wide for a narrow screen is cut off
                    // rather than wrapped.
                    Text(
                        "LEAVE SERVER?",
                        modifier = Modifier.fillMaxWidth(),
                        color = Color.Black,
                        style = MaterialTheme.typography.headlineSmall.copy(fontSize = 27.sp, lineHeight = 28.sp),
                        fontWeight = FontWeight.Black,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                    )
                    // The message has no line limit, so a long message wraps and makes the panel
                    // taller.
                    Text(
                        message,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                        color = Color.Black.copy(alpha = 0.88f),
                        style = MaterialTheme.typography.bodyMedium.copy(fontSize = 15.sp, lineHeight = 19.sp),
                        fontWeight = FontWeight.Black,
                        textAlign = TextAlign.Center,
                    )
                    // The equal weights split the row evenly after the 10dp gap.
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Stay shares onDismiss with back press and outside taps.
                        OydActionButton(
                            text = "Stay",
                            gameTheme = gameTheme,
                            modifier = Modifier.weight(1f),
                            tone = OydButtonTone.Secondary,
                            onClick = onDismiss,
                        )
                        // Leave only calls onConfirmLeave; whether the dialog disappears is up to
                        // the caller.
                        OydActionButton(
                            text = "Leave",
                            gameTheme = gameTheme,
                            modifier = Modifier.weight(1f),
                            tone = OydButtonTone.Danger,
                            onClick = onConfirmLeave,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun LeaveServerDialogTexture(modifier: Modifier = Modifier) {
    // fillMaxSize is added after whatever size the caller's modifier already sets.
    Canvas(modifier = modifier.fillMaxSize()) {
        val stripeWhite = Color.White.copy(alpha = 0.17f)
        val stripeBlack = Color.Black.copy(alpha = 0.13f)
        val step = 24.dp.toPx()
        val stripeWidth = 9.dp.toPx()
        // Diagonal stripes across the whole panel
        var x = -size.height
        // Each stripe rises to the right across the full height and starts h to the left, so x
        // must run from -height to width+height. For example, a 300x200px canvas with a 24px step
        // gives x = -200 + 24k for k = 0 to 29, which is 30 stripes.
        while (x < size.width + size.height) {
            drawLine(
                color = stripeWhite,
                start = Offset(x, size.height + 18.dp.toPx()),
                end = Offset(x + size.height + 34.dp.toPx(), -18.dp.toPx()),
                strokeWidth = stripeWidth,
                cap = StrokeCap.Square,
            )
            x += step
        }
        // The flap is a right triangle in the top-right corner with 76dp legs, filled red.
        val cornerSize = 76.dp.toPx()
        val flap = Path().apply {
            moveTo(size.width - cornerSize, 0f)
            lineTo(size.width, 0f)
            lineTo(size.width, cornerSize)
            close()
        }
        drawPath(flap, Color(0xFFE3362A))
        // A darker line along the flap's hypotenuse reads as a fold.
        drawLine(
            color = Color.Black.copy(alpha = 0.55f),
            start = Offset(size.width - cornerSize, 0f),
            end = Offset(size.width, cornerSize),
            strokeWidth = 4.dp.toPx(),
            cap = StrokeCap.Square,
        )
        // The dots are placed as fractions of the canvas size, so they scale with the panel.
        val sparkles = listOf(
            Offset(size.width * 0.16f, size.height * 0.27f),
            Offset(size.width * 0.33f, size.height * 0.17f),
            Offset(size.width * 0.68f, size.height * 0.21f),
            Offset(size.width * 0.84f, size.height * 0.44f),
            Offset(size.width * 0.21f, size.height * 0.74f),
            Offset(size.width * 0.56f, size.height * 0.82f),
        )
        // index % 3 cycles 0, 1, 2, giving alpha 0.07, 0.105, 0.14 and radius 2.6, 3.6, 4.6dp.
        // copy replaces stripeBlack's 0.13 alpha rather than multiplying it.
        sparkles.forEachIndexed { index, point ->
            drawCircle(
                color = stripeBlack.copy(alpha = 0.07f + (index % 3) * 0.035f),
                radius = (2.6f + (index % 3)).dp.toPx(),
                center = point,
            )
        }
    }
}
