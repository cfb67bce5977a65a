/*
 * Checks that the host's pause, resume and stop buttons each send exactly one host_control action
 * through the view model. The screen is fed the view model's snapshot, and server state is changed
 * by hand between taps to move the buttons along. sentCommands flushes compose and the main looper
 * before reading the actions, so each assertion sees every command sent so far.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.galmelix.qrtaggame.ui.gametheme.GameThemeDefaults
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class HostRemoteControlsTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun hostControlsSendPauseResumeAndStop() {
        val game = ScreenTestGame("team_elimination")
        game.player("p_host", "Hal", "red", "Red")
        game.join("p_host", "Hal", "red")
        // Every button sends through the same call with the host's uid and player id, so each
        // action differs only in its command.
        fun command(command: String) = game.viewModel.requestHostControl(game.serverId, "game1", "uid_hal", "p_host", command, "")
        rule.setContent {
            val snapshot by game.viewModel.gameSnapshot.collectAsState()
            HostRemoteControls(
                gameTheme = GameThemeDefaults.default,
                gameSnapshot = snapshot,
                showStart = false,
                showPauseResumeStop = true,
                onStart = {},
                onPause = { command("pause") },
                onResume = { command("resume") },
                onStop = { command("stop") },
            )
        }
        fun sentCommands(): List<String?> {
            rule.waitForIdle()
            game.settle()
            // Sorting by createdAtMillis puts the commands in the order they were sent, whatever
            // order the query returns them in.
            return game.actions("host_control").sortedBy { it.getLong("createdAtMillis") }.map { it.getString("command") }
        }

        rule.onNodeWithText("PAUSE").performClick()
        assertEquals(listOf("pause"), sentCommands())

        // The button turns to resume once the host's pause reaches the snapshot.
        game.server.update(mapOf("gameStatus" to "Paused"))
        // One second of looper time lets the status change reach gameSnapshot before RESUME is
        // looked up.
        game.settle(seconds = 1)
        rule.onNodeWithText("RESUME").performClick()
        assertEquals(listOf("pause", "resume"), sentCommands())

        // Stop asks for a second tap.
        rule.mainClock.advanceTimeBy(1_500)
        rule.onNodeWithText("Stop").performClick()
        // A single tap on Stop sends nothing, so the list is unchanged.
        assertEquals(listOf("pause", "resume"), sentCommands())
        rule.onNodeWithText("Confirm Stop").performClick()
        // Only the confirming tap adds the stop command.
        assertEquals(listOf("pause", "resume", "stop"), sentCommands())
    }
}
