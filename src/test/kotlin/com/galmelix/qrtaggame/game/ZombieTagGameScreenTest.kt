/*
 * Renders ZombieTagGameScreen from a ScreenTestGame's view model flows and checks the role text
 * and the release countdown, before and after the player is turned. The server root stores a start
 * time of now and a release time 45 seconds later, so the countdown reads 00:4x while the test
 * runs. The test then updates the player's document on the server and settles the game for one
 * second. After that the snapshot flow carries the new playerState, and the screen recomposes with
 * the zombie text.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.galmelix.qrtaggame.ui.gametheme.GameThemeDefaults
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ZombieTagGameScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun zombieTagShowsTheRoleAndTheReleaseCountdown() {
        val now = System.currentTimeMillis()
        // Both times come from the same now, so the release lies 45 s ahead when the screen first
        // draws.
        val game = ScreenTestGame("zombie_tag", root = mapOf("startedAtUtc" to now, "zombieTagReleaseAtMillis" to now + 45_000L))
        game.player("p_ann", "Ann", fields = mapOf("playerState" to "survivor"))
        // A second player, already a zombie on the zombies team, so the game holds both roles.
        game.player("p_zed", "Zed", "zombies", "Zombies", mapOf("playerState" to "zombie"))
        game.join("p_ann", "Ann")
        rule.setContent {
            val active by game.viewModel.activeGameState.collectAsState()
            val snapshot by game.viewModel.gameSnapshot.collectAsState()
            val settings by game.viewModel.syncSettings.collectAsState()
            val upload by game.viewModel.locationUploadState.collectAsState()
            ZombieTagGameScreen(GameThemeDefaults.default, active, settings, snapshot, upload)
        }

        rule.onNodeWithText("You are a survivor.").assertExists()
        rule.onNodeWithText("ZOMBIES RELEASE IN").assertExists()
        // Matching only the prefix 00:4 leaves room for the seconds that pass between setContent
        // and this check.
        rule.onNodeWithText("00:4", substring = true).assertExists()
        rule.onNodeWithText("Run now. Regret later.").assertExists()

        // Bitten: the snapshot turns the player into a zombie, who waits for the release.
        game.server.collection("players").document("p_ann").update(mapOf("playerState" to "zombie"))
        // One settled second lets the server update reach the snapshot flow before the text is
        // checked.
        game.settle(seconds = 1)
        rule.onNodeWithText("You are a zombie.").assertExists()
        rule.onNodeWithText("Stay put til the timer quits yelling. No biting yet.").assertExists()
    }
}
