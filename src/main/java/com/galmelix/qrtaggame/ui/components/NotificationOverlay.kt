package com.galmelix.qrtaggame.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.galmelix.qrtaggame.copy.PlayerCopy
import com.galmelix.qrtaggame.game.GameNotification
import com.galmelix.qrtaggame.game.GameNotificationDisplayMode
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.ui.gametheme.GameTheme
import com.galmelix.qrtaggame.ui.oyd.OydActionButton
import com.galmelix.qrtaggame.ui.oyd.OydCard
import kotlinx.coroutines.delay

/**
 * Shows the current game notification: a Modal as a dialog with a close button, a Toast as a card
 * at the top that leaves the screen usable. Either one calls onDismiss once its autoDismissMillis
 * have passed; with no notification nothing is drawn.
 */
@Composable
fun NotificationOverlay(
    theme: GameTheme,
    notification: GameNotification?,
    onDismiss: () -> Unit
) {
    if (notification == null) return
    val dismiss by rememberUpdatedState(onDismiss)
    // Keyed on the notification, so a new one restarts the wait and an unchanged one keeps it.
    LaunchedEffect(notification) {
        delay(notification.autoDismissMillis)
        dismiss()
    }
    val modal = notification.displayMode == GameNotificationDisplayMode.Modal
    val card = @Composable {
        OydCard(gameTheme = theme, modifier = Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = notification.title.ifBlank { playerStringResource(PlayerCopy.Notifications.notice) },
                    color = theme.textColor,
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.titleMedium
                )
                if (notification.message.isNotBlank()) {
                    Text(text = notification.message, color = theme.mutedTextColor)
                }
                if (modal) {
                    OydActionButton(text = playerStringResource(PlayerCopy.Common.close), gameTheme = theme, onClick = { dismiss() })
                }
            }
        }
    }
    if (modal) {
        Dialog(onDismissRequest = { dismiss() }) { card() }
    } else {
        Box(
            modifier = Modifier.fillMaxSize().statusBarsPadding().padding(16.dp),
            contentAlignment = Alignment.TopCenter
        ) { card() }
    }
}
