/*
 * Covers the host lobby from creation to stop against Firestore. That includes refusing locked
 * themes and modes, creating a lobby, accepting joins up to a player limit, splitting teams at the
 * start, and creating a second lobby after a stop. It also covers game time, saved setup and the
 * foreground service. The test that turns catalogue enforcement on deletes the platform document
 * in a finally block, because every test shares the same store and would otherwise run with
 * enforcement on. Lobby work goes through HostedGame and its view model, documents are read with
 * await, and waitFor polls state that is set asynchronously.
 */
package com.galmelix.qrtaggame.host

import android.app.Application
import android.content.ComponentName
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.test.core.app.ApplicationProvider
import com.galmelix.qrtaggame.app.AndroidHostForegroundServiceEffect
import com.galmelix.qrtaggame.game.PlayerAchievementJoinBaseline
import com.galmelix.qrtaggame.game.UserProfile
import com.galmelix.qrtaggame.scan.GameInvite
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidHostLobbyTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * The default Firestore instance, used here to write catalogue documents and read server
     * documents directly.
     */
    private val firestore = FirebaseFirestore.getInstance()

    @Test
    fun lockedThemeAndModeAreRefusedAndAnUnlockedLobbyIsCreated() = runBlocking {
        // The admin catalogue makes Zombie Tag a DLC mode; nothing unlocks it for this host.
        firestore.collection("platform").document("androidHostCatalog").set(mapOf("enforcementActive" to true)).await()
        firestore.collection("catalogGameModes").document("zombie_tag").set(mapOf("displayName" to "Zombie Tag", "requiredDlcId" to "zombie_pack")).await()
        firestore.collection("catalogDlcs").document("zombie_pack").set(mapOf("displayName" to "Zombie Pack")).await()

        // The refusals are checked with enforcement on, and finally removes the switch even if a
        // check fails.
        try {
            refuseLockedThemeAndMode()
        } finally {
            firestore.collection("platform").document("androidHostCatalog").delete().await()
        }
        val lobby = HostedGame("capture_the_flag").create()
        val session = lobby.session
        // The server id is the host id with the prefix and_.
        assertEquals("and_${lobby.hostId}", session.serverId)
        val server = lobby.serverDocument()
        // A new lobby is Ready and carries the chosen mode and the session's join code.
        assertEquals(listOf("Ready", "capture_the_flag", session.joinCode), listOf("gameStatus", "gameMode", "joinCode").map { server.getString(it) })
        val settings = lobby.server.collection("settings").document("current").get().await()
        // The settings/current document records the relay URL used under test.
        assertEquals("http://127.0.0.1:9", settings.getString("signalRRelayUrl"))
        val host = lobby.player(lobby.hostId)
        // updatedAt is stored as a Firestore Timestamp, not as a number.
        assertTrue(host.get("updatedAt") is Timestamp)
        // The host joins its own game on red.
        assertEquals(listOf(session.gameId, "red"), listOf(host.getString("gameId"), host.getString("teamId")))
    }

    /**
     * Runs only while enforcement is on. The haunted theme is refused at create with an error that
     * names its DLC, and no session is made.
     */
    private fun refuseLockedThemeAndMode() {
        val haunted = HostedGame("team_elimination", { it.copy(themeId = "haunted") })
        haunted.viewModel.loadTier(haunted.hostId)
        haunted.create()
        assertNull(haunted.viewModel.state.value.session)
        assertTrue(haunted.viewModel.state.value.error.orEmpty().contains("Haunted DLC"))

        val zombieTag = HostedGame("zombie_tag")
        zombieTag.viewModel.loadTier(zombieTag.hostId)
        // The refusal of zombie_tag uses the catalogue entries, so the catalogue must be loaded
        // first. The error text is built from the DLC's displayName.
        waitFor("the catalogue") { zombieTag.viewModel.state.value.cloudCatalogue.loaded }
        zombieTag.create()
        assertNull(zombieTag.viewModel.state.value.session)
        assertEquals("Requires Zombie Pack DLC.", zombieTag.viewModel.state.value.error)
    }

    @Test
    fun joinRequestsAreAcceptedUntilTheTierLimitAndTheStartSplitsTeams() {
        // The lobby is limited to three players, host included.
        val game = HostedGame("team_elimination", { it.copy(requestedMaxPlayers = 3) }).create()
        val ann = game.join("Ann")
        val bob = game.join("Bob")
        // A join result is stored under its request id, playerId_join_1, and echoes that id back.
        val joined = game.result("${ann}_join_1")
        assertEquals(listOf("accepted", "${ann}_join_1"), listOf(joined.getString("status"), joined.getString("joinRequestId")))
        assertEquals(game.session.gameId, game.player(ann).getString("gameId"))

        // The free tier's lobby of three is full: a fourth player is turned away.
        runBlocking {
            // A fourth player asks to join with an invite built from the session's ids and join
            // code, under request id late_join_1.
            game.players.requestJoinGame(
                GameInvite(game.session.serverId, game.session.gameId, game.session.joinCode),
                "late", "Late", 1, "late_join_1", "late_join_1", PlayerAchievementJoinBaseline(),
            )
        }
        assertEquals("lobby_full", game.result("late_join_1").getString("errorCode"))

        game.start()
        val server = game.serverDocument()
        assertEquals("Active", server.getString("gameStatus"))
        assertEquals("starting_sync", server.getString("startSyncPhase"))
        // The start sets Active and enters starting_sync. The release time equals the session's
        // gameplayStartDelayEndsAtMillis, and a generation id is set.
        assertEquals(game.session.gameplayStartDelayEndsAtMillis, server.getLong("startSyncReleaseAtMillis"))
        assertNotNull(server.getString("startSyncGenerationId"))
        val teams = listOf(game.hostId, ann, bob).map { game.player(it).getString("teamId") }
        // Teams alternate in join order: host red, then blue, then red.
        assertEquals(listOf("red", "blue", "red"), teams)
    }

    @Test
    fun aSecondLobbyAfterStopHostHoldsOnlyTheHost() {
        val game = HostedGame("team_elimination").create()
        game.join("Ann")
        // The stop clears the session asynchronously, so the test waits for that before creating
        // again.
        game.viewModel.stopHostSession()
        waitFor("the stop") { game.viewModel.state.value.session == null }
        game.create()
        // The new lobby must list only the host. The fetch is repeated until the player from the
        // first lobby is gone.
        waitFor("a lobby of the host alone") {
            runBlocking { game.players.fetchGameSnapshot(game.session.serverId, false) }.players.map { it.playerId } == listOf(game.hostId)
        }
    }

    @Test
    fun aZombieTagLobbyRunsTheGameTimeSetUp() {
        val game = HostedGame("zombie_tag", { it.copy(gameDurationMinutes = 12) }).create()
        game.join("Ann")
        game.start()
        val server = game.serverDocument()
        // Twelve minutes of game time must give endsAt minus startedAt = 12 × 60 000 = 720 000 ms.
        assertEquals(12 * 60_000L, server.getTimestamp("endsAt")!!.toDate().time - server.getTimestamp("startedAt")!!.toDate().time)
    }

    @Test
    fun setupIsSavedAndLoaded() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val config = AndroidHostSetupConfig(serverName = "Park Night", gameMode = "ghost_hunt", gameDurationMinutes = 20, playZoneRotationDegrees = 30.0, playZoneCenterLat = 49.0, playZoneCenterLng = -123.0)
        AndroidHostSetupStore.save(context, config)
        // Loading with a different profile still returns the values that were saved.
        val loaded = AndroidHostSetupStore.load(context, UserProfile(displayName = "Ann"))
        assertEquals(listOf("Park Night", "ghost_hunt", 20, 30.0, 49.0), listOf(loaded.serverName, loaded.gameMode, loaded.gameDurationMinutes, loaded.playZoneRotationDegrees, loaded.playZoneCenterLat))
    }

    @Test
    fun foregroundServiceRunsWhileTheSessionIsHosted() {
        // Robolectric's shadow application records which services are started and stopped.
        val application = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        val game = HostedGame("team_elimination")
        // The effect is composed with the session from state, so it runs again when the session
        // appears and when it is cleared.
        compose.setContent {
            val state by game.viewModel.state.collectAsState()
            AndroidHostForegroundServiceEffect(state.session)
        }
        game.create()
        compose.waitForIdle()
        val service = ComponentName(ApplicationProvider.getApplicationContext(), AndroidHostForegroundService::class.java)
        // Creating the lobby starts AndroidHostForegroundService.
        assertEquals(service, application.nextStartedService.component)

        game.viewModel.stopHostSession()
        waitFor("the stop") { game.viewModel.state.value.session == null }
        compose.waitForIdle()
        // Clearing the session makes the effect stop the same service.
        assertEquals(service, application.nextStoppedService.component)
        // A stop before the game starts leaves the server Cancelled, whereas a stop during play in
        // AndroidHostGameplayTest leaves it Finished.
        assertEquals("Cancelled", runBlocking { firestore.collection("servers").document("and_${game.hostId}").get().await() }.getString("gameStatus"))
    }
}
