/*
 * Drives ZombieExtractionGameScreen under Robolectric against a ScreenTestGame and checks that
 * taps on the screen become recorded actions and that host answers appear as text. Each test seeds
 * players through the game's server, joins one player, and then renders the screen from the view
 * model's activeGameState and gameSnapshot flows, so later state changes recompose it. The first
 * test also seeds an objective, reads syncSettings, and wires both callbacks to the view model.
 * After each click it waits for Compose to go idle and calls settle before reading the stored
 * actions. The second test pushes a result notice straight into the view model.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertIsNotEnabled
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

/**
 * Robolectric runs the Compose UI on the JVM, and the qualifiers fix one screen size and density
 * (411 by 891 dp, xxhdpi), so layout and node lookup are the same on every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ZombieExtractionGameScreenTest {
    /**
     * A fresh compose rule per test method, used to set content and to find and click nodes by
     * their text.
     */
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun theCarriedItemIsDeployedAndAnObjectiveReportStartsTheCooldown() {
        val game = ScreenTestGame("zombie_extraction")
        game.player("p_ann", "Ann")
        // This is the only objective: an active beacon part 0.0001 degrees of latitude (about 11
        // m) north of the uploaded location. Its id part1 and name Beacon Part are what the report
        // is later expected to carry.
        game.server.collection("objectives").document("part1").set(
            mapOf(
                "objectiveType" to "zombie_beacon_part", "zombieExtractionRole" to "beacon_part", "name" to "Beacon Part",
                "latitude" to 47.0001, "longitude" to 8.0, "radiusMeters" to 8.0, "active" to true,
            ),
        )
        // The objective and the player both exist on the server before the join.
        game.join("p_ann", "Ann")
        val viewModel = game.viewModel
        // The player's health and carried item come over the relay, beside the stored snapshot.
        val relayState = SignalRZombieExtractionPlayerStateUpdate(playerId = "p_ann", health = 2, maxHealth = 5, carriedItem = "med_kit")
        rule.setContent {
            val active by viewModel.activeGameState.collectAsState()
            val snapshot by viewModel.gameSnapshot.collectAsState()
            val settings by viewModel.syncSettings.collectAsState()
            // The stored snapshot is copied with its zombieExtractionPlayerStates replaced by the
            // relay map, so the screen shows the relay values for p_ann. The location is fixed at
            // 47.0, 8.0 with 4 m accuracy, and both callbacks forward to the view model under the
            // game's server id.
            ZombieExtractionGameScreen(
                GameThemeDefaults.default, active, settings, snapshot.copy(zombieExtractionPlayerStates = mapOf("p_ann" to relayState)),
                LocationUploadState(lastLatitude = 47.0, lastLongitude = 8.0, lastAccuracyMeters = 4.0),
                onUseSupplyItem = { item, lat, lng, acc -> viewModel.useZombieSupplyItem(game.serverId, "p_ann", item, lat, lng, acc) },
                onReportInaccessibleObjective = { target, lat, lng, acc ->
                    viewModel.reportInaccessibleObjective(game.serverId, "p_ann", target.objectiveId, target.objectiveType, target.objectiveLabel, latitude = lat, longitude = lng, accuracyMeters = acc)
                },
            )
        }

        // The 2 / 5 comes from the relay state in the copied snapshot, not from the stored player
        // document.
        rule.onNodeWithText("Health: 2 / 5").assertExists()
        rule.onNodeWithText("DEPLOY MED KIT").performClick()
        rule.waitForIdle()
        game.settle()
        // Exactly one use action with itemType med_kit shows that the button passed the carried
        // item through onUseSupplyItem.
        assertEquals(listOf("med_kit"), game.actions("use_zombie_supply_item").map { it.getString("itemType") })

        // Choosing the PART target and pressing Send files one report. single() fails if no report
        // was written, or more than one.
        rule.onNodeWithText("PART").performClick()
        rule.onNodeWithText("Send").performClick()
        rule.waitForIdle()
        game.settle()
        val report = game.actions("report_inaccessible_objective").single()
        // The report carries the seeded objective's id and name as its target.
        assertEquals("part1" to "Beacon Part", report.getString("targetObjectiveId") to report.getString("targetObjectiveLabel"))

        // A second report waits out the cooldown.
        rule.onNodeWithText("PART").performClick()
        // Opening the target again right after a report shows the cooldown notice, and the send
        // button reads Wait and is disabled.
        rule.onNodeWithText("Cooldown active", substring = true).assertExists()
        rule.onNodeWithText("Wait").assertIsNotEnabled()
    }

    @Test
    fun theHostsAnswerToAnObjectiveReportShows() {
        val game = ScreenTestGame("zombie_extraction")
        game.player("p_ann", "Ann")
        game.join("p_ann", "Ann")
        val viewModel = game.viewModel
        rule.setContent {
            val active by viewModel.activeGameState.collectAsState()
            val snapshot by viewModel.gameSnapshot.collectAsState()
            // Default sync settings, an empty location upload state, and two callbacks that do
            // nothing, because this test sends no action.
            ZombieExtractionGameScreen(GameThemeDefaults.default, active, GameSyncSettings(), snapshot, LocationUploadState(), { _, _, _, _ -> }, { _, _, _, _ -> })
        }
        // The notice is recorded as if the relay had delivered an accepted
        // report_inaccessible_objective result for p_ann. The screen turns the accepted status
        // into the message checked below.
        viewModel.recordInaccessibleObjectiveReportNoticeForUi(
            SignalRActionResultNoticeMessage(game.serverId, playerId = "p_ann", actionId = "a1", actionType = "report_inaccessible_objective", status = "accepted"),
        )
        rule.onNodeWithText("Host accepted your objective issue.").assertExists()
    }
}
