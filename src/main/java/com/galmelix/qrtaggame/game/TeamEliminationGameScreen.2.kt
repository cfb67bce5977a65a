/*
 * Lays out the team elimination play screen as a vertical stack: stat boxes fed with the local
 * player's score, a card that takes the leftover height and forwards nearly every parameter to
 * TeamEliminationCardContent, and a row of two HUD buttons. The column keeps no state of its own.
 * The buttons only set caller-owned MutableState flags to true, and nothing here reads those flags
 * back or resets them.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galmelix.qrtaggame.R
import com.galmelix.qrtaggame.copy.PlayerCopy
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.ui.gametheme.GameTheme

// Main screen column: top stat boxes, the game card and the row with the QR and scan buttons.
@Composable
private fun TeamEliminationGameColumn(
    theme: GameTheme,
    localPlayer: GamePlayer?,
    playerName: String,
    outsideMap: Boolean,
    mode: String,
    snapshot: GameSnapshot?,
    recenterKeyState: Animatable<*,*>?,
    ownPath: List<Any?>?,
    opponentPaths: Map<Any?, Any?>?,
    latestTaggerOrigin: ProximityTagTarget?,
    secondaryMode: Boolean,
    onZoneChanged: (Any?) -> Unit,
    gameOverSubtitle: String,
    elapsedText: String,
    scoreText: String,
    deltaLatMeters: Long,
    hiddenOpponentsCount: Int,
    startedPlayers: Int,
    inviteRadiusMeters: Long,
    myQr: MutableState<Any?>?,
    showMyCodeState: State<Boolean>,
    showMyCodeStateD: MutableState<Boolean>,
    scanDialogState: MutableState<Boolean>
) {
    // Fills the parent and leaves a 14dp gap between the three children, aligned to the start
    // edge.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // A null local player still gets the stat boxes, with the score shown as 0 instead of the
        // boxes being hidden.
        GameTopStatBoxes(theme, localPlayer?.score ?: 0, playerName)
        // weight(1f) lets the card take whatever height remains once the stat boxes and button row
        // are measured, so the buttons stay at the bottom and the card shrinks on small screens.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            colors = CardDefaults.cardColors(
                containerColor = theme.surfaceColor.copy(alpha = 0.88f),
                contentColor = theme.textColor
            ),
            shape = RoundedCornerShape(5.dp),
            border = BorderStroke(3.dp, theme.primaryColor.copy(alpha = 0.86f))
        ) {
            // Most arguments pass through under the same name; myQr goes in as ownQrCode and the
            // read-only showMyCodeState as showMyCode, while the QR button below writes the
            // separate showMyCodeStateD.
            TeamEliminationCardContent(
                theme = theme,
                localPlayer = localPlayer,
                snapshot = snapshot,
                recenterKeyState = recenterKeyState,
                ownPath = ownPath,
                opponentPaths = opponentPaths,
                latestTaggerOrigin = latestTaggerOrigin,
                secondaryMode = secondaryMode,
                onZoneChanged = onZoneChanged,
                gameOverSubtitle = gameOverSubtitle,
                elapsedText = elapsedText,
                scoreText = scoreText,
                deltaLatMeters = deltaLatMeters,
                hiddenOpponentsCount = hiddenOpponentsCount,
                startedPlayers = startedPlayers,
                inviteRadiusMeters = inviteRadiusMeters,
                latestTaggerName = mode,
                showTeamWinner = outsideMap,
                ownQrCode = myQr,
                showMyCode = showMyCodeState
            )
        }
        // Both buttons carry weight(1f), so they split the width equally after the 12dp gap.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Only ever sets showMyCodeStateD to true; the click never toggles it back, so a
            // second tap while it is already true has no effect.
            GameHudButton(
                theme = theme,
                icon = "▣",
                label = playerStringResource(PlayerCopy.TeamElimination.myQr),
                detail = playerStringResource(PlayerCopy.TeamElimination.showBadge),
                modifier = Modifier.weight(1f),
                onClick = { showMyCodeStateD.value = true }
            )
            // Enabled when no local player is known or that player is alive; for example, a null
            // localPlayer leaves scanning enabled, while a player with isAlive false cannot open
            // the scan dialog.
            GameHudButton(
                theme = theme,
                icon = "◎",
                label = playerStringResource(PlayerCopy.TeamElimination.scan),
                detail = playerStringResource(R.string.copy_team_acquire_target),
                modifier = Modifier.weight(1f),
                enabled = localPlayer == null || localPlayer.isAlive,
                onClick = { scanDialogState.value = true }
            )
        }
    }
}
