/*
 * Drives the capture the flag screen from a real GameViewModel backed by a ScreenTestGame server.
 * At first the warm-up ends a minute from now, so the screen shows the countdown and the
 * start-early button, and its click must write one ctf_warmup_ready action. Moving the warm-up end
 * into the past switches the screen to targeting. A press is then held on the take-flag button for
 * a set length of test time, and only the press that outlasts the flag's 3-second hold writes a
 * capture_flag action.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.galmelix.qrtaggame.ui.gametheme.GameThemeDefaults
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class CaptureTheFlagGameScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun warmUpReadyIsSentAndAHeldCaptureTakesTheEnemyFlag() {
        val now = System.currentTimeMillis()
        // Ending the warm-up 60 seconds from now keeps the game in warm-up for the first half of
        // the test.
        val game = ScreenTestGame("capture_the_flag", root = mapOf("ctfWarmupEndsAtUtc" to now + 60_000L))
        game.player("p_ann", "Ann", "red", "Red")
        // The blue flag is 0.00005 degrees of latitude north of the player's fixed position, which
        // the screen shows as 6 m, and it needs a 3-second hold.
        game.server.collection("objectives").document("ctf_flag_blue").set(
            mapOf(
                "objectiveType" to "ctf_flag", "name" to "Blue Flag", "teamId" to "blue", "latitude" to 47.00005, "longitude" to 8.0,
                "radiusMeters" to 12.0, "holdSecondsRequired" to 3, "active" to true, "atHome" to true,
            ),
        )
        game.join("p_ann", "Ann", "red")
        val viewModel = game.viewModel
        rule.setContent {
            val active by viewModel.activeGameState.collectAsState()
            val snapshot by viewModel.gameSnapshot.collectAsState()
            val settings by viewModel.syncSettings.collectAsState()
            val proximity by viewModel.proximityTaggingState.collectAsState()
            // The player's position is fixed here at 47.0, 8.0 rather than taken from the view
            // model.
            CaptureTheFlagGameScreen(
                GameThemeDefaults.default, active, settings, snapshot, LocationUploadState(lastLatitude = 47.0, lastLongitude = 8.0), proximity,
                onProximityTagCompleted = {},
                onCaptureFlagObjective = { id, lat, lng, acc, held -> viewModel.captureFlagObjective(game.serverId, "p_ann", id, lat, lng, acc, held) },
                onWarmupReady = { viewModel.markCtfWarmupReady(game.serverId, "p_ann") },
                onScanPlayerQrRaw = {}, onOpenRadar = {}, onLeaveGame = {},
            )
        }

        rule.onNodeWithText("Get to your flag. Unlocks in", substring = true).assertExists()
        rule.onNodeWithText("I AM AT MY FLAG. START EARLY.").performClick()
        rule.waitForIdle()
        // After each interaction the UI idle wait is followed by game.settle before the server is
        // read.
        game.settle()
        assertEquals(1, game.actions("ctf_warmup_ready").size)
        rule.onNodeWithText("Ready locked in.").assertExists()

        // The warm-up ends; a press shorter than the flag's hold sends nothing, a full one captures.
        game.server.update(mapOf("ctfWarmupEndsAtUtc" to now - 1_000L))
        // One second of settling lets the screen pick up the new warm-up end before the target
        // line is checked.
        game.settle(seconds = 1)
        rule.onNodeWithText("Target: Blue Flag • 6 m").assertExists()
        // Centre of the button in root coordinates, so the press can be held by separate down and
        // up gestures rather than a click that releases at once.
        val button = rule.onNodeWithText("⚑ Take Enemy Flag ⚑").fetchSemanticsNode().boundsInRoot.center
        listOf(1_000L, 3_200L).forEach { millis ->
            rule.onRoot().performTouchInput { down(button) }
            // The main clock is moved on by hand while the finger is down, so each press lasts
            // exactly millis of test time. 1,000 ms falls short of the 3-second hold and 3,200 ms
            // passes it.
            rule.mainClock.advanceTimeBy(millis)
            rule.onRoot().performTouchInput { up() }
            rule.waitForIdle()
            game.settle()
        }
        val capture = game.actions("capture_flag").single()
        // The 3,200 ms press is recorded as 3 heldSeconds against the blue flag, and the 1,000 ms
        // press left no action.
        assertEquals("ctf_flag_blue" to 3L, capture.getString("targetObjectiveId") to capture.getLong("heldSeconds"))
    }
}
