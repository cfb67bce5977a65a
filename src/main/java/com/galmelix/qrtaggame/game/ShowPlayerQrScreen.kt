/*
 * Shows the current player's badge QR code with their handle, a hint and a back button. The
 * player's id becomes a payload string, which rememberPlayerBadgeQrBitmap turns into a bitmap. The
 * framed box then shows one of three things: the code, an empty space of the same size while the
 * bitmap is not ready, or fallback text when there is no payload. onBack is the only action this
 * screen hands back to its caller.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.galmelix.qrtaggame.copy.PlayerCopy
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.ui.components.AppScreen
import com.galmelix.qrtaggame.ui.gametheme.GameTheme
import com.galmelix.qrtaggame.ui.gametheme.HauntedVisualMode

@Composable
fun ShowPlayerQrScreen(
    gameTheme: GameTheme,
    activeGameState: ActiveGameUiState,
    onBack: () -> Unit
) {
    val player = activeGameState.player
    // Keyed on the player id, so the payload is rebuilt only when the id changes, not on every
    // recomposition. With no player, orEmpty gives an empty string, which sends the box below to
    // its fallback text.
    val playerPayload = remember(player?.playerId) {
        player?.let { PlayerBadgeQr.buildPayload(it.playerId) }.orEmpty()
    }
    // Encoded off the main thread once per payload. A blank payload never reaches createBitmap and
    // leaves the bitmap null.
    val qrBitmap = rememberPlayerBadgeQrBitmap(playerPayload)

    AppScreen(gameTheme, visualMode = HauntedVisualMode.Gameplay) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = playerStringResource(PlayerCopy.Qr.myPlayerQr),
                color = gameTheme.textColor,
                style = MaterialTheme.typography.headlineMedium
            )
            // The handle line is left out entirely when there is no player, so the content below
            // moves up rather than leaving a gap.
            player?.let {
                Text(
                    text = it.handle,
                    color = gameTheme.textColor,
                    style = MaterialTheme.typography.titleLarge
                )
            }
            // The frame has a 94%-opaque surface fill, a 4dp near-black border and 14dp inner
            // padding, so the code always sits on a light margin inside the border.
            Box(
                modifier = Modifier
                    .background(
                        color = gameTheme.surfaceColor.copy(alpha = 0.94f),
                        shape = RoundedCornerShape(5.dp)
                    )
                    .border(
                        width = 4.dp,
                        color = Color(0xFF050505).copy(alpha = 0.94f),
                        shape = RoundedCornerShape(5.dp)
                    )
                    .padding(14.dp),
                contentAlignment = Alignment.Center
            ) {
                // qrBitmap is null while the code is encoded and when there is no player or the
                // payload is blank; only the latter shows the fallback text.
                if (qrBitmap != null) {
                    // The image's fixed 280dp size matches the Spacer in the encoding branch, so
                    // the frame keeps the same size when the bitmap arrives.
                    Image(
                        bitmap = qrBitmap.asImageBitmap(),
                        contentDescription = "Player QR Code",
                        modifier = Modifier.size(280.dp)
                    )
                } else if (playerPayload.isNotBlank()) {
                    // The code is still being encoded; the space it takes is kept.
                    Spacer(modifier = Modifier.size(280.dp))
                } else {
                    Text(
                        text = playerStringResource(PlayerCopy.Qr.noPlayerQr),
                        color = gameTheme.textColor
                    )
                }
            }
            Text(
                text = playerStringResource(PlayerCopy.Qr.permanentHint),
                color = gameTheme.textColor
            )
            // The back button passes its click straight to onBack, and its subtitle reuses the
            // permanent hint text shown just above it.
            GameHudButton(
                gameTheme = gameTheme,
                icon = "←",
                label = playerStringResource(PlayerCopy.Common.back),
                subtitle = playerStringResource(PlayerCopy.Qr.permanentHint),
                onClick = onBack
            )
        }
    }
}
