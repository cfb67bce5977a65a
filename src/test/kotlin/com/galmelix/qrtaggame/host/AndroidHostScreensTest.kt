/*
 * Drives the host setup, lobby and issue-overlay screens through Compose with a real
 * AndroidHostViewModel behind them. Before each test, fine location is granted and a GPS
 * last-known fix is placed at the test center, which the setup's Use Current Location button
 * reads. showSetup renders the setup screen wired to createHostSession, and the shown* helpers
 * parse the radius and center labels into numbers for the map-drag test. Each test ends by
 * checking Firestore documents, the saved setup or the view model state, not only what is on
 * screen.
 */
package com.galmelix.qrtaggame.host

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import com.galmelix.qrtaggame.app.AcceptInaccessibleObjectiveIssueFunction
import com.galmelix.qrtaggame.app.DeclineInaccessibleObjectiveIssueFunction
import com.galmelix.qrtaggame.game.UserProfile
import com.galmelix.qrtaggame.host.HostedGame.Companion.CENTER_LAT
import com.galmelix.qrtaggame.host.HostedGame.Companion.CENTER_LNG
import com.galmelix.qrtaggame.ui.gametheme.GameThemeDefaults
import com.google.firebase.firestore.FirebaseFirestore
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AndroidHostScreensTest {
    @get:Rule
    val compose = createComposeRule()

    private val firestore = FirebaseFirestore.getInstance()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A random eight-character suffix gives each test instance its own host id, so the and_uid
     * server documents of different tests do not collide.
     */
    private val uid = "host_" + UUID.randomUUID().toString().take(8)

    /** The phone's last fix is the test games' center, which "Use Current Location" reads. */
    @Before
    fun standAtTheCenter() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The fix is stamped with the current time, and the setup requires a fresh center before
        // it will create a lobby.
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = CENTER_LAT
            longitude = CENTER_LNG
            time = System.currentTimeMillis()
        }
        shadowOf(context.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
    }

    // As AppNav does: the setup reads the host view model's state and creates the lobby through it.
    private fun showSetup(viewModel: AndroidHostViewModel) = compose.setContent {
        val state by viewModel.state.collectAsState()
        // createHostSession receives fixed profile values plus the config the screen builds; only
        // the config depends on what is entered.
        AndroidHostSetupScreen(
            theme = GameThemeDefaults.default,
            uid = uid,
            userProfile = UserProfile(displayName = "Hosty"),
            hostPlatformState = state,
            themeId = "default",
            onBack = {},
            onStartHost = { config -> viewModel.createHostSession(uid, "Hosty", "sprite", "", "", 0, config) }
        )
    }

    /**
     * Finds the one node whose text contains prefix and returns its full first text. The lookup
     * fails if no node matches, or more than one.
     */
    private fun shownText(prefix: String): String =
        compose.onNodeWithText(prefix, substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].first().text

    /**
     * Turns "Radius: N m" into N, and fails if N is not a whole number.
     */
    private fun shownRadius() = shownText("Radius: ").removePrefix("Radius: ").removeSuffix(" m").toInt()

    /**
     * Turns "Center: lat, lng" into a list of two doubles.
     */
    private fun shownCenter() = shownText("Center: ").removePrefix("Center: ").split(", ").map { it.toDouble() }

    @Test
    fun setupRefusesALockedModeAndCreatesTheLobbyWithTheChosenSettings() = runBlocking {
        // The admin catalogue makes Zombie Tag a DLC mode that nothing unlocks for this host.
        firestore.collection("platform").document("androidHostCatalog").set(mapOf("enforcementActive" to true)).await()
        firestore.collection("catalogGameModes").document("zombie_tag").set(mapOf("displayName" to "Zombie Tag", "requiredDlcId" to "zombie_pack")).await()
        firestore.collection("catalogDlcs").document("zombie_pack").set(mapOf("displayName" to "Zombie Pack")).await()
        val viewModel = AndroidHostViewModel()
        try {
            viewModel.loadTier(uid)
            waitFor("the catalogue") { viewModel.state.value.cloudCatalogue.loaded }
            showSetup(viewModel)

            // The locked mode shows a reason line built from the catalogue's display names.
            compose.onNodeWithText("DLC not owned by this host account • Requires Zombie Pack DLC.").assertExists()
            compose.onNodeWithText("Zombie Tag").performScrollTo().performClick()
            // Tapping the locked mode does not select it, so its settings section never appears.
            compose.onNodeWithText("Zombie Tag Settings").assertDoesNotExist()

            compose.onNodeWithText("Capture the Flag").performScrollTo().performClick()
            // Captures to win is set to 5, which is later checked as ctfCaptureLimit.
            compose.onNodeWithText("Captures to win").performScrollTo().performTextReplacement("5")
            // Without a fresh center the lobby cannot be created yet.
            compose.onNodeWithText("CREATE LOBBY").performScrollTo().performClick()
            compose.onNodeWithText("Need a fresh play-zone center before creating the lobby.").assertExists()
            // Use Current Location reads the planted fix, and after that the create succeeds.
            compose.onNodeWithText("Use Current Location").performScrollTo().performClick()
            compose.onNodeWithText("CREATE LOBBY").performScrollTo().performClick()
            waitFor("the lobby") { viewModel.state.value.session != null }
        } finally {
            // The catalogue switch is removed even if a step above fails.
            firestore.collection("platform").document("androidHostCatalog").delete().await()
        }

        val server = firestore.collection("servers").document("and_$uid").get().await()
        assertEquals(listOf("capture_the_flag", 5L), listOf(server.getString("gameMode"), server.getLong("ctfCaptureLimit")))
        val saved = AndroidHostSetupStore.load(context, UserProfile())
        // The server stores the mode and the limit, and the setup store keeps them together with
        // the center taken from the fix.
        assertEquals(listOf("capture_the_flag", 5, CENTER_LAT, CENTER_LNG), listOf(saved.gameMode, saved.ctfCaptureLimit, saved.playZoneCenterLat, saved.playZoneCenterLng))
    }

    @Test
    fun draggingTheZoneMovesAndResizesItWithTheHostInside() {
        showSetup(AndroidHostViewModel())
        compose.onNodeWithText("Use Current Location").performScrollTo().performClick()
        val map = compose.onNodeWithContentDescription("Play Zone").performScrollTo()
        // A zone set from the current location starts with a 250 m radius.
        assertEquals(250, shownRadius())

        // The map opens fitted so that the zone's diameter takes 1/1.3 of its width.
        val edge = 1f / 2.6f
        // A drag inside the zone slides the map under it; the center stops where the host (at the
        // old center) reaches the edge.
        map.performTouchInput { swipe(center, Offset(width - 2f, centerY)) }
        // The swipe from the map's center to its right edge moved the zone west, so its longitude
        // is lower. The zone stopped once the host, still at the old center, lay more than 200 m
        // but at most the 250 m radius from the new center.
        val (lat, lng) = shownCenter()
        val hostDistance = androidHostDistanceMeters(lat, lng, CENTER_LAT, CENTER_LNG)
        assertTrue(lng < CENTER_LNG && hostDistance > 200.0 && hostDistance <= 250.0)

        // Pulling the edge in cannot leave the host outside.
        map.performTouchInput { swipe(Offset(centerX - width * edge, centerY), Offset(centerX - 10f, centerY)) }
        // edge is 1/2.6 of the width, half of the 1/1.3 diameter share, so centerX − width × edge
        // is the zone's left edge. Dragging that edge to 10 px from the center would cut the
        // radius below the host distance, yet the radius stays at least that distance.
        assertTrue(shownRadius() >= hostDistance)
        // Pulling it out grows the zone around the same center.
        map.performTouchInput { swipe(Offset(centerX - width * edge, centerY), Offset(2f, centerY)) }
        // Dragging the left edge out to 2 px from the map's side puts it about 1.3 times as far
        // from the center, which matches the asserted 300 to 330 m. The center must stay the same.
        assertTrue(shownRadius() in 300..330)
        assertEquals(listOf(lat, lng), shownCenter())
    }

    @Test
    fun lobbyShowsTheJoinedPlayerAndTheJoinQrAndStartsTheGame() {
        val game = HostedGame("team_elimination").create()
        game.join("Ann")
        // As AppNav does, with its callbacks under the names of what they do.
        compose.setContent {
            val state by game.viewModel.state.collectAsState()
            // The lobby's callbacks go to the view model, three of them as method references.
            AndroidHostLobbyScreen(
                theme = GameThemeDefaults.default,
                hostPlatformState = state,
                onStartQrHost = game.viewModel::startHostSession,
                onStartGame = { game.viewModel.startAndroidHostedGame() },
                onStopHost = { game.viewModel.stopHostSession() },
                onCancel = { game.viewModel.clearHostSession() },
                onConfigChanged = game.viewModel::onHostConfigChanged,
                onLobbyAction = game.viewModel::onHostLobbyAction
            )
        }

        compose.onNodeWithText("Ann").performScrollTo().assertExists()
        // The joined player is listed, and the join QR is drawn under the Join This Server
        // description.
        compose.onNodeWithContentDescription("Join This Server").performScrollTo().assertExists()
        compose.onNodeWithText("START GAME").performScrollTo().performClick()
        // START GAME starts the game, and the session turns Active once the start completes.
        waitFor("the start") { game.session.status == "Active" }
        assertEquals("Active", game.serverDocument().getString("gameStatus"))
    }

    @Test
    fun overlayAcceptsAndDeclinesObjectiveReports() {
        val game = HostedGame("capture_the_flag").create()
        val ann = game.join("Ann")
        val bob = game.join("Bob")
        game.start()
        fun report(playerId: String) = runBlocking {
            game.players.requestInaccessibleObjectiveReport(
                game.session.serverId, game.session.gameId, playerId, "ctf_flag_red", "ctf_flag", "Red Flag", "fenced off",
                null, null, null, null, null, 3, 600,
            )
        }
        val accepted = report(ann)
        val declined = report(bob)
        // Reads the view model's pending list fresh on each call.
        val pending = { game.viewModel.state.value.pendingInaccessibleObjectiveIssues }
        waitFor("both reports") { pending().size == 2 }
        // As AppNav does: the overlay answers through the view model's accept and decline references.
        compose.setContent {
            val state by game.viewModel.state.collectAsState()
            // Accept and decline are the function objects the app passes in, each wrapping the
            // view model.
            AndroidHostInaccessibleIssueOverlay(
                theme = GameThemeDefaults.default,
                pendingInaccessibleObjectiveIssues = state.pendingInaccessibleObjectiveIssues,
                onIssueDismissed = DeclineInaccessibleObjectiveIssueFunction(game.viewModel),
                onIssueAction = AcceptInaccessibleObjectiveIssueFunction(game.viewModel)
            )
        }

        // Oldest first: Ann's report leads.
        compose.onNodeWithText("Ann: fenced off").assertExists()
        // Index 0 picks the Accept button of the first issue, which is the oldest.
        compose.onAllNodesWithText("Accept")[0].performClick()
        assertEquals("accepted", game.result(accepted).getString("status"))
        // After the accept, only the report to be declined is still pending.
        waitFor("Ann's report answered") { pending().map { it.actionId } == listOf(declined) }
        // With one issue left there is exactly one Decline button; onNodeWithText would fail if
        // there were several.
        compose.onNodeWithText("Decline").performClick()
        assertEquals("rejected", game.result(declined).getString("status"))
        waitFor("Bob's report answered") { pending().isEmpty() }
        // With no issues left, the overlay shows no Close button.
        compose.onNodeWithText("Close").assertDoesNotExist()
    }
}
