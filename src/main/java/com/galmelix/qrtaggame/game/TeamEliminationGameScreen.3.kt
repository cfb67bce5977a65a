package com.galmelix.qrtaggame.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galmelix.qrtaggame.copy.PlayerCopy
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.ui.gametheme.GameTheme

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
        // Equal weights split the width left after the 12.dp gap, so on a 360dp row each box gets
        // 174dp. The score is shown as its plain integer text.
        SquareHudStatBox(gameTheme, playerStringResource(PlayerCopy.Common.score), score.toString(), gameTheme.primaryColor, Modifier.weight(1f))
        // The time text is shown exactly as passed, so the caller formats it.
        SquareHudStatBox(gameTheme, playerStringResource(PlayerCopy.Common.time), timeLeftText, gameTheme.warningColor, Modifier.weight(1f))
    }
}
