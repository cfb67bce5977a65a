/*
 * Renders the game dashboard from a GameViewModel fed by a ScreenTestGame server. It checks that a
 * server event reaches the feed, that the radar button calls its callback, and that BACK HOME
 * leaves the game only after a confirmation. Ann joins a free-for-all game and an event is written
 * before the screen is built, so the feed already holds it when the screen appears.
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
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class GameDashboardScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun dashboardShowsTheEventFeedAndBackHomeAsksBeforeLeaving() {
        val game = ScreenTestGame("free_for_all")
        game.player("p_ann", "Ann")
        game.join("p_ann", "Ann")
        game.server.collection("events").document("e1").set(
            mapOf("eventId" to "e1", "type" to "player_tagged", "message" to "Bea tagged Cid.", "createdAtMillis" to System.currentTimeMillis()),
        )
        // One second of settling lets e1 reach eventFeed before the screen is composed.
        game.settle(seconds = 1)
        // Counts radar callback calls, so a single click must give exactly 1.
        var radarOpened = 0
        rule.setContent {
            val active by game.viewModel.activeGameState.collectAsState()
            val snapshot by game.viewModel.gameSnapshot.collectAsState()
            val settings by game.viewModel.syncSettings.collectAsState()
            val upload by game.viewModel.locationUploadState.collectAsState()
            val proximity by game.viewModel.proximityTaggingState.collectAsState()
            val events by game.viewModel.eventFeed.collectAsState()
            GameDashboardScreen(
                GameThemeDefaults.default, active, settings, events, snapshot, upload, proximity,
                onProximityTagCompleted = {}, onShowPlayerQr = {}, onOpenRadar = { radarOpened++ }, onScanPlayerQr = {},
                onLeaveGame = { game.viewModel.leaveActiveGame() },
            )
        }

        rule.onNodeWithText("Player: Ann").assertExists()
        // Finding the line by scrolling proves the event is in the dashboard's scrollable list
        // with its bullet prefix, not just present somewhere.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("• Bea tagged Cid."))
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("BACK HOME"))
        rule.onNodeWithText("PLAYER RADAR").performClick()
        assertEquals(1, radarOpened)

        // BACK HOME only opens a confirmation; LEAVE then calls leaveActiveGame, which must clear
        // the active invite.
        rule.onNodeWithText("BACK HOME").performClick()
        rule.onNodeWithText("LEAVE").performClick()
        rule.waitForIdle()
        assertNull(game.viewModel.activeGameState.value.invite)
    }
}
