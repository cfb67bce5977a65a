/*
 * Renders the radar for Ann with seeded positions, checking that only teammates within range are
 * listed with their distance and that a nearby enemy raises the warning.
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
class RadarScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun radarListsTeammatesInRangeAndWarnsOfANearEnemy() {
        val game = ScreenTestGame("team_elimination")
        game.player("p_ann", "Ann", "red", "Red")
        game.player("p_bea", "Bea", "red", "Red")
        game.player("p_dee", "Dee", "red", "Red")
        game.player("p_cid", "Cid", "blue", "Blue")
        game.location("p_ann", 47.0, 8.0)
        // 0.0001° of latitude is about 11 m, which the list shows as "Bea — 11m".
        game.location("p_bea", 47.0001, 8.0)
        // 0.01° is about 1.1 km, far past the 100 m range.
        game.location("p_dee", 47.01, 8.0)
        // Cid is an enemy about 33 m away, inside the 50 m warning distance.
        game.location("p_cid", 47.0003, 8.0)
        game.join("p_ann", "Ann", "red")
        rule.setContent {
            val active by game.viewModel.activeGameState.collectAsState()
            val snapshot by game.viewModel.gameSnapshot.collectAsState()
            val settings by game.viewModel.syncSettings.collectAsState()
            RadarScreen(GameThemeDefaults.default, active, snapshot, settings, onBack = {})
        }

        rule.onNodeWithText("Bea — 11m").assertExists()
        // Only teammates are listed, and only within the 100 m range.
        rule.onNodeWithText("Cid", substring = true).assertDoesNotExist()
        rule.onNodeWithText("Dee", substring = true).assertDoesNotExist()
        rule.onNodeWithText("WARNING: enemy signal within 50m").assertExists()
    }
}
