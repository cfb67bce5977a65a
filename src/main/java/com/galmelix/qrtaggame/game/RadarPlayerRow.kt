/*
 * Draws one radar list row: a 28 dp circular marker, then the player's name and distance in whole
 * meters. Friendly players show their sprite or image avatar when one is set. Enemies, and
 * friendly players without an avatar, get a colored initial badge.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.galmelix.qrtaggame.ui.components.SpriteAvatar

@Composable
fun RadarPlayerRow(
    location: GamePlayerLocation,
    distanceMeters: Double,
    isFriendly: Boolean,
    textColor: Color,
    markerColor: Color = if (isFriendly) Color.Blue else Color.Red,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The sprite check comes before the image URL and ignores case. A negative avatarIndex
        // means there is no sprite, so the row falls through to the URL or badge.
        if (isFriendly && location.avatarType.equals("sprite", ignoreCase = true) && location.avatarIndex >= 0) {
            SpriteAvatar(
                sheetUrl = location.avatarPackUrl,
                avatarIndex = location.avatarIndex,
                size = 28.dp,
            )
        } else if (isFriendly && location.avatarUrl.isNotBlank()) {
            AsyncImage(
                model = location.avatarUrl,
                contentDescription = "${location.handle} avatar",
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape),
            )
        } else {
            // Enemies always land here, so their avatars are never shown; markerColor defaults to
            // blue for friendly players and red for others.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(markerColor),
                contentAlignment = Alignment.Center,
            ) {
                // A blank first character becomes "?", e.g. "" or " x" gives "?" while "zed" gives
                // "Z".
                Text(
                    text = location.handle.take(1).uppercase().ifBlank { "?" },
                    color = Color.White,
                )
            }
        }
        // A blank handle falls back to playerId; toInt truncates, so 12.9 shows as 12m.
        Text(
            text = "${location.handle.ifBlank { location.playerId }} — ${distanceMeters.toInt()}m",
            color = textColor,
        )
    }
}
