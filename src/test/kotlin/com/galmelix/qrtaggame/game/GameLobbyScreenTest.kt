/*
 * Renders the pre-game and post-game lobbies from a GameViewModel fed by a ScreenTestGame server.
 * Both games include two teams with the same display name Purple but different ids, so players
 * must be grouped by team id, not by name. The first test also checks that leaving asks first:
 * STAY writes nothing, and LEAVE writes one leave_game action for the player. The second checks
 * that only one team is marked as winner.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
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
class GameLobbyScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun lobbyListsPlayersByTeamAndLeaveAsksFirst() {
        val game = ScreenTestGame("team_elimination", status = "Waiting")
        game.player("p_ann", "Ann", "red", "Red")
        game.player("p_bea", "Bea", "red", "Red")
        // Two teams of equal name stay two groups.
        game.player("p_cid", "Cid", "purple_a", "Purple")
        game.player("p_dee", "Dee", "purple_b", "Purple")
        game.join("p_ann", "Ann", "red")
        rule.setContent {
            val active by game.viewModel.activeGameState.collectAsState()
            val snapshot by game.viewModel.gameSnapshot.collectAsState()
            // The trailing lambda is the leave callback, and it sends the leave with lobby as its
            // origin.
            GameLobbyScreen(GameThemeDefaults.default, active, snapshot) {
                game.viewModel.leaveServer(game.serverId, "p_ann", "lobby")
            }
        }

        rule.onNodeWithText("Red Team").assertExists()
        // Each Purple team keeps its own heading, so the name shows twice rather than being
        // merged.
        rule.onAllNodesWithText("Purple").assertCountEquals(2)
        // red, purple_a and purple_b make three groups, although only two team names are in use.
        rule.onNodeWithText("3 GROUPS").assertExists()
        listOf("Ann", "Bea", "Cid", "Dee").forEach { rule.onNodeWithText(it).assertExists() }

        rule.onNodeWithText("LEAVE SERVER").performClick()
        rule.onNodeWithText("LEAVE SERVER?").assertExists()
        rule.onNodeWithText("STAY").performClick()
        rule.onNodeWithText("LEAVE SERVER?").assertDoesNotExist()
        // STAY closes the dialog without writing any action.
        assertEquals(0, game.actions("leave_game").size)

        rule.onNodeWithText("LEAVE SERVER").performClick()
        rule.onNodeWithText("LEAVE").performClick()
        rule.waitForIdle()
        // game.settle lets the leave action reach the server before the actions are read.
        game.settle()
        assertEquals(listOf("p_ann"), game.actions("leave_game").map { it.getString("playerId") })
    }

    @Test
    fun postGameLobbyShowsTheWinners() {
        // Team scores of 5, 2 and 1 leave Red as the single top team, and the two Purple teams
        // keep separate entries under the same name.
        val game = ScreenTestGame(
            "team_elimination", status = "Finished",
            root = mapOf(
                "teams" to listOf(
                    mapOf("teamId" to "red", "name" to "Red", "score" to 5),
                    mapOf("teamId" to "purple_a", "name" to "Purple", "score" to 2),
                    mapOf("teamId" to "purple_b", "name" to "Purple", "score" to 1),
                ),
            ),
        )
        game.player("p_ann", "Ann", "red", "Red", mapOf("score" to 5))
        game.player("p_cid", "Cid", "purple_a", "Purple", mapOf("score" to 2))
        game.player("p_dee", "Dee", "purple_b", "Purple", mapOf("score" to 1))
        // The lobby is viewed by Cid, whose team did not win.
        game.join("p_cid", "Cid", "purple_a")
        rule.setContent {
            val active by game.viewModel.activeGameState.collectAsState()
            val snapshot by game.viewModel.gameSnapshot.collectAsState()
            PostGameLobbyScreen(GameThemeDefaults.default, active, snapshot) {}
        }

        rule.onNodeWithText("Game Over").assertExists()
        rule.onAllNodesWithText("★ WINNER ★").assertCountEquals(1)
        rule.onAllNodesWithText("TEAM SCORE").assertCountEquals(2)
        rule.onAllNodesWithText("Purple").assertCountEquals(2)
        rule.onNodeWithText("Red Team").assertExists()
    }
}
