package com.galmelix.qrtaggame.game

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.galmelix.qrtaggame.copy.PlayerCopy
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.scan.GameInvite
import com.galmelix.qrtaggame.ui.gametheme.GameTheme

// Dialog that shows the player's permanent badge QR code.
@Composable
fun PlayerQrDialog(
    gameTheme: GameTheme,
    invite: GameInvite?,
    player: GamePlayer?,
    onClose: () -> Unit
) {
    // Keyed on playerId alone, so the payload is rebuilt only when the player changes, not on
    // every recomposition. A null player gives a blank payload, which the next step treats as
    // having no code.
    val qrPayload = remember(player?.playerId) {
        player?.let { PlayerBadgeQr.buildPayload(it.playerId) }.orEmpty()
    }
    // Keyed on the payload so the bitmap is encoded once per player. A blank payload skips
    // encoding and leaves the bitmap null.
    val qrBitmap = remember(qrPayload) {
        qrPayload.takeIf { it.isNotBlank() }?.let { PlayerBadgeQr.createBitmap(it) }
    }

    // Back press or tapping outside calls onClose, the same callback as the close button.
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
                // The handle line is left out entirely when there is no player.
                player?.let {
                    Text(
                        text = it.handle,
                        style = MaterialTheme.typography.titleMedium,
                        color = gameTheme.primaryColor
                    )
                }
                // A null bitmap means no player or a blank payload, so the fallback text replaces
                // the image.
                if (qrBitmap != null) {
                    Image(
                        bitmap = qrBitmap.asImageBitmap(),
                        contentDescription = "Player QR Code",
                        modifier = Modifier.size(280.dp)
                    )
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
