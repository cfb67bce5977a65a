/*
 * Shows the team elimination screen to Ann, checks that the roster is grouped by team, then
 * injects a proximity target and checks that tapping TAG writes a BLE tag action. The screen's
 * completion callback goes straight to requestTagPlayer, so the action on the server is the end
 * point of the whole path.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.galmelix.qrtaggame.ui.gametheme.GameThemeDefaults
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class TeamEliminationGameScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun rosterIsListedByTeamAndAProximityTagSendsATag() {
        val game = ScreenTestGame("team_elimination")
        game.player("p_ann", "Ann", "red", "Red")
        game.player("p_bea", "Bea", "red", "Red")
        game.player("p_cid", "Cid", "blue", "Blue")
        game.join("p_ann", "Ann", "red")
        rule.setContent {
            val active by game.viewModel.activeGameState.collectAsState()
            val snapshot by game.viewModel.gameSnapshot.collectAsState()
            val settings by game.viewModel.syncSettings.collectAsState()
            val upload by game.viewModel.locationUploadState.collectAsState()
            val proximity by game.viewModel.proximityTaggingState.collectAsState()
            TeamEliminationGameScreen(
                GameThemeDefaults.default, active, settings, snapshot, upload, proximity,
                onProximityTagCompleted = { target -> game.viewModel.requestTagPlayer(game.serverId, "p_ann", target.playerId, "ble") },
                onScanPlayerQrRaw = {},
            )
        }

        // With nobody in BLE range the panel offers the QR scanner instead.
        rule.onNodeWithText("SCAN").assertExists()
        // The roster reaches past the screen, so the list is scrolled until the Blue Team heading
        // is composed.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Blue Team"))
        listOf("Red Team", "Bea", "Cid").forEach { rule.onNodeWithText(it).assertExists() }

        // The proximity state is set directly, making Cid the tag target without any Bluetooth
        // scan.
        game.viewModel.onProximityTag(ProximityTaggingUiState(enabled = true, target = ProximityTagTarget("p_cid", "Cid", -55, System.currentTimeMillis(), "blue")))
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("TAG"))
        // The tap runs onProximityTagCompleted, which asks the view model to tag Cid by BLE.
        rule.onNodeWithText("TAG").performClick()
        rule.waitForIdle()
        game.settle()
        val tag = game.actions("tag_player").single()
        // Source, target and method come from Ann's id, the injected target and the "ble" passed
        // in the callback.
        assertEquals(listOf("p_ann", "p_cid", "ble"), listOf("sourcePlayerId", "targetPlayerId", "tagMethod").map { tag.getString(it) })
    }
}
