package com.galmelix.qrtaggame.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galmelix.qrtaggame.ui.gametheme.GameTheme

// Top row of stat boxes: hearts (two thirds of the width) and timer side by side.
@Composable
private fun GhostHuntTopStatBoxes(
    gameTheme: GameTheme,
    hearts: Int,
    maxHearts: Int,
    gameSnapshot: GameSnapshot
) {
    // The fixed 108dp height bounds fillMaxHeight in both children, so the boxes match in height;
    // the 12dp gap comes off before weights split the width, e.g. 360dp leaves 348dp, giving 232dp
    // and 116dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(108.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        GhostHuntHeartsBox(
            gameTheme,
            hearts,
            maxHearts,
            modifier = Modifier
                .weight(2f)
                .fillMaxHeight()
        )

        // Weight 1f against 2f keeps the timer at one third of the width left after the gap.
        GhostHuntTimerBox(
            gameTheme,
            gameSnapshot,
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
        )
    }
}
