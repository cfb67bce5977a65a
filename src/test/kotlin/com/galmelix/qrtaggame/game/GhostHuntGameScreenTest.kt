/*
 * Drives the ghost hunt screen on a fixed phone size, with a real GameViewModel behind the
 * screen's three trap callbacks, and checks which action documents a press on the trap button
 * leaves on the server. huntNextToAGhost seeds the game, joins Ann and sets the content. holdTrap
 * presses, moves the compose clock on, releases, then runs the main looper so the view model's
 * writes land before the assertions read them through actions(type). The three tests differ in how
 * long the button is held and in whether Ann's hearts drop while it is held.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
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
class GhostHuntGameScreenTest {
    @get:Rule
    val rule = createComposeRule()

    /** A ghost within trap range of the player, and the trap callbacks wired to the view model. */
    private fun huntNextToAGhost(): ScreenTestGame {
        // The root's round id matches the ghost's ghostRoundId below, so g1 belongs to the current
        // round.
        val game = ScreenTestGame("ghost_hunt", root = mapOf("ghostHuntRoundId" to "r1"))
        // Full hearts (3 of 3) give the attack test room to drop one.
        game.player("p_ann", "Ann", fields = mapOf("ghostHuntHearts" to 3, "ghostHuntMaxHearts" to 3))
        game.location("p_ann", 47.0, 8.0)
        // The ghost is 0.00002° of latitude, about 2.2 m, north of Ann's position, well inside its
        // 8 m radius.
        game.server.collection("objectives").document("g1").set(
            mapOf(
                "objectiveId" to "g1", "objectiveType" to "ghost", "ghostType" to "normal", "ghostRoundId" to "r1",
                "latitude" to 47.00002, "longitude" to 8.0, "radiusMeters" to 8.0, "active" to true,
            ),
        )
        // Joining comes after the seeding so the dashboard loads already see the player, her
        // location and the ghost.
        game.join("p_ann", "Ann")
        val viewModel = game.viewModel
        // Each collected flow recomposes the screen when the view model publishes a new value.
        rule.setContent {
            val active by viewModel.activeGameState.collectAsState()
            val snapshot by viewModel.gameSnapshot.collectAsState()
            val settings by viewModel.syncSettings.collectAsState()
            val upload by viewModel.locationUploadState.collectAsState()
            GhostHuntGameScreen(
                GameThemeDefaults.default, active, settings, snapshot, upload,
                onTrapChargeStarted = { id, lat, lng, acc, held, ghostLat, ghostLng ->
                    viewModel.startGhostTrapCharge(game.serverId, "p_ann", id, lat, lng, acc, held, ghostLat, ghostLng)
                },
                onTrapChargeCancelled = { id, lat, lng, acc, held, ghostLat, ghostLng ->
                    viewModel.cancelGhostTrapCharge(game.serverId, "p_ann", id, lat, lng, acc, held, ghostLat, ghostLng)
                },
                onTrapGhost = { id, lat, lng, acc, held, ghostLat, ghostLng ->
                    viewModel.trapGhost(game.serverId, "p_ann", id, lat, lng, acc, held, ghostLat, ghostLng)
                },
            )
        }
        return game
    }

    /** Presses the trap button for [millis] (with [duringHold] half way) and lets the view model write what it sends. */
    private fun holdTrap(game: ScreenTestGame, millis: Long, duringHold: () -> Unit = {}) {
        // The button is found by its label, and its centre in root coordinates is where the touch
        // goes down.
        val center = rule.onNodeWithText("⚡ HOLD TO TRAP ⚡").fetchSemanticsNode().boundsInRoot.center
        rule.onRoot().performTouchInput { down(center) }
        // The hold is split in two so duringHold runs while the finger is still down.
        rule.mainClock.advanceTimeBy(millis / 2)
        duringHold()
        rule.mainClock.advanceTimeBy(millis / 2)
        rule.onRoot().performTouchInput { up() }
        // Compose work finishes first, then settle runs the coroutines that write the actions the
        // tests query.
        rule.waitForIdle()
        game.settle()
    }

    @Test
    fun holdingTheTrapSendsTheTrapAfterTheHoldTime() {
        val game = huntNextToAGhost()
        // A 2.5 s hold outlasts the 2.2 s charge, so the release completes the trap instead of
        // cancelling it.
        holdTrap(game, 2_500)

        assertEquals(listOf("g1"), game.actions("begin_trap_ghost").map { it.getString("targetObjectiveId") })
        val trap = game.actions("trap_ghost").single()
        // heldSeconds is reported as 3 whole seconds for this 2.5 s hold.
        assertEquals("g1" to 3L, trap.getString("targetObjectiveId") to trap.getLong("heldSeconds"))
        assertEquals(0, game.actions("cancel_trap_ghost").size)
    }

    @Test
    fun aShortPressCancelsTheTrap() {
        val game = huntNextToAGhost()
        // 400 ms is far short of the charge, so releasing counts as giving up.
        holdTrap(game, 400)

        // begin_trap_ghost is sent when the press starts, so a cancelled hold still leaves one.
        assertEquals(1, game.actions("begin_trap_ghost").size)
        assertEquals(listOf("g1"), game.actions("cancel_trap_ghost").map { it.getString("targetObjectiveId") })
        assertEquals(0, game.actions("trap_ghost").size)
        rule.onNodeWithText("Trap failed. The ghost broke loose.").assertExists()
    }

    @Test
    fun aGhostAttackDuringTheHoldInterruptsItWithoutACancelOfItsOwn() {
        val game = huntNextToAGhost()
        holdTrap(game, 400) {
            // Dropping Ann's hearts from 3 to 2 mid-hold plays the part of a ghost attack.
            // Settling for a second lets the player update reach the snapshot.
            game.server.collection("players").document("p_ann").update(mapOf("ghostHuntHearts" to 2))
            game.settle(seconds = 1)
            rule.waitForIdle()
        }
        // Past the end of the 2.2 s charge, which the interruption ended; the charge runs on the wall clock.
        repeat(30) {
            // Both real time and the compose clock move on, 30 × 100 ms = 3 s in all.
            Thread.sleep(100)
            rule.mainClock.advanceTimeBy(100)
        }
        game.settle()

        // The interruption leaves only the begin action: neither a cancel nor a trap follows it.
        assertEquals(1, game.actions("begin_trap_ghost").size)
        assertEquals(0, game.actions("cancel_trap_ghost").size)
        assertEquals(0, game.actions("trap_ghost").size)
    }
}
