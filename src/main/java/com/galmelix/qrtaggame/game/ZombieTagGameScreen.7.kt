package com.galmelix.qrtaggame.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.galmelix.qrtaggame.R
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.ui.gametheme.GameTheme
import com.galmelix.qrtaggame.ui.oyd.OydButtonTone
import com.galmelix.qrtaggame.ui.oyd.OydActionButton
import com.galmelix.qrtaggame.ui.oyd.OydCard
import java.util.Locale

@Composable
private fun ZombieTagActionButton(
    theme: GameTheme,
    text: String,
    subtitle: String,
    tone: OydButtonTone,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    OydActionButton(
        text = text,
        theme = theme,
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer(rotationZ = if (tone == OydButtonTone.Danger) 1f else -1f),
        subtitle = subtitle,
        tone = tone,
        enabled = enabled,
        onClick = onClick,
    )
}

@Composable
private fun ZombieTagSurvivorItemPanel(
    theme: GameTheme,
    itemType: String,
    hasLocation: Boolean,
    onUseItem: () -> Unit,
) {
    // Trimming and lowercasing with Locale.US lets padded or mixed-case keys match the item
    // tables, and keeps the result independent of the device locale. For example, a Turkish
    // default locale would turn "I" into a dotless "ı".
    val cleanItemType = itemType.trim().lowercase(Locale.US)
    // A blank or whitespace-only type means the survivor holds no item. That switches the card to
    // the placeholder texts and hides the use button.
    val hasItem = cleanItemType.isNotBlank()
    val displayName = zombieTagItemDisplayName(cleanItemType)
    val description = zombieTagItemDescription(cleanItemType)
    val accent = if (hasItem) theme.warningColor else theme.secondaryColor

    OydCard(
        theme = theme,
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer(rotationZ = if (hasItem) -0.7f else 0.6f),
        accent = accent,
        alpha = 0.52f,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = if (hasItem) displayName.uppercase(Locale.US) else playerStringResource(R.string.zombie_tag_no_item_title),
                style = MaterialTheme.typography.titleMedium,
                color = Color.White,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
            )
            Text(
                text = if (hasItem) description else playerStringResource(R.string.zombie_tag_no_item_subtitle),
                style = MaterialTheme.typography.bodyMedium,
                color = theme.textColor.copy(alpha = 0.84f),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            if (hasItem) {
                ZombieTagActionButton(
                    theme = theme,
                    text = playerStringResource(R.string.zombie_tag_use_item_action),
                    subtitle = if (hasLocation) playerStringResource(R.string.zombie_tag_use_item_ready) else playerStringResource(R.string.zombie_tag_use_item_waiting_gps),
                    tone = OydButtonTone.Primary,
                    enabled = hasLocation,
                    onClick = onUseItem,
                )
            }
        }
    }
}

/**
 * Unknown keys fall back to generic text instead of failing. These tables lowercase but do not
 * trim, so callers outside this panel must trim first.
 */
private fun zombieTagItemDisplayName(itemType: String): String = when (itemType.lowercase(Locale.US)) {
    "panic_shield" -> "Panic Shield"
    "rot_mask" -> "Rot Mask"
    "decoy_meat" -> "Decoy Meat"
    else -> "Survivor Item"
}

private fun zombieTagItemDescription(itemType: String): String = when (itemType.lowercase(Locale.US)) {
    "panic_shield" -> "Block bites for a few precious seconds."
    "rot_mask" -> "Hide from zombie radar for a short panic window."
    "decoy_meat" -> "Drops a fake radar signal with your name and hides your real dot. Decoys fool radar, not eyeballs. Break sight first."
    else -> "Use the crate junk before the dead catch up."
}
