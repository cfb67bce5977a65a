/*
 * Stands up a phone-hosted game inside a Robolectric test and plays players against it. A hosting
 * view model creates the session, and a separate GameRepository sends join requests the way a
 * player's device would. Firestore reads of the server, player and action documents show what the
 * host wrote. Calls must run create, then join, then start, because session throws until the host
 * state holds a session. Every wait polls by idling the paused main looper and sleeping, until its
 * condition holds or the deadline fails the test.
 */
package com.galmelix.qrtaggame.host

import android.os.Looper
import com.galmelix.qrtaggame.game.GameRepository
import com.galmelix.qrtaggame.game.PlayerAchievementJoinBaseline
import com.galmelix.qrtaggame.game.SignalRLocationPingMessage
import com.galmelix.qrtaggame.game.AndroidHostLocalRadarBridge
import com.galmelix.qrtaggame.scan.GameInvite
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * Drives a hosting view model the way the app does, with players writing through GameRepository.
 */
internal class HostedGame(
    gameMode: String,
    setup: (AndroidHostSetupConfig) -> AndroidHostSetupConfig = { it },
) {
    // The random 8-character suffix gives each test its own host id, so games from other tests
    // sharing the same Firestore do not collide.
    val hostId = "host_" + UUID.randomUUID().toString().take(8)
    val viewModel = AndroidHostViewModel()
    val players = GameRepository()
    val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
    // The setup lambda gets the default config and may return a changed copy; the play zone is
    // centred on the companion coordinates with a 100 m radius.
    val config = setup(AndroidHostSetupConfig(gameMode = gameMode, playZoneCenterLat = CENTER_LAT, playZoneCenterLng = CENTER_LNG, playZoneRadiusMeters = 100))

    // Throws until create has put a session into the view model's state.
    val session: AndroidHostSession get() = viewModel.state.value.session ?: error("no hosted session")
    val server get() = firestore.collection("servers").document(session.serverId)

    fun create(): HostedGame {
        viewModel.createHostSession(hostId, "Hosty", "sprite", "", "", 0, config)
        // The wait also ends on an error, so a failed create still returns, and the next read of
        // session then throws "no hosted session".
        waitFor("the lobby") { viewModel.state.value.session != null || viewModel.state.value.error != null }
        return this
    }

    fun join(name: String): String {
        // For example "p_Ann_1a2b3c": the name plus 6 random characters.
        val playerId = "p_${name}_" + UUID.randomUUID().toString().take(6)
        runBlocking {
            players.requestJoinGame(
                GameInvite(session.serverId, session.gameId, session.joinCode), playerId, name, 1,
                "${playerId}_join_1", "${playerId}_join_1", PlayerAchievementJoinBaseline(),
            )
        }
        // A join counts as done only once the host's view model lists the player, not when the
        // repository call returns.
        waitFor("$name in the lobby") { viewModel.state.value.players.any { it.playerId == playerId } }
        return playerId
    }

    fun start(): HostedGame {
        viewModel.startAndroidHostedGame()
        // Requiring starting to be false as well as status "Active" means the whole start has
        // finished, not just the status change.
        waitFor("the start") { session.status == "Active" && !viewModel.state.value.starting }
        return this
    }

    /** Waits until the start-sync delay (and any later [extraMillis]) has passed. */
    fun waitOutStartSync(extraMillis: Long = 0L) {
        // Compares the wall clock against the host's end time; the 40 s timeout exists because the
        // start delay can outlast the default 10 s.
        val releaseAt = session.gameplayStartDelayEndsAtMillis + extraMillis
        waitFor("the start sync", 40_000L) { System.currentTimeMillis() > releaseAt }
    }

    fun ping(playerId: String, latitude: Double, longitude: Double) {
        AndroidHostLocalRadarBridge.publishLocalLocation(
            SignalRLocationPingMessage(session.serverId, session.gameId, playerId, latitude, longitude, 3.0, 0.0)
        )
        // Idling runs the main-thread work that the published ping queued before the method
        // returns.
        idleMain()
    }

    fun player(playerId: String): DocumentSnapshot = runBlocking { server.collection("players").document(playerId).get().await() }

    fun serverDocument(): DocumentSnapshot = runBlocking { server.get().await() }

    /** Waits for the host's result in the action document and returns it. */
    fun result(actionId: String): DocumentSnapshot {
        var document: DocumentSnapshot? = null
        waitFor("the result of $actionId") {
            document = runBlocking { server.collection("actions").document(actionId).get().await() }
            // Any status other than "pending" ends the wait, including a missing one, because
            // getString then returns null.
            document?.getString("status") != "pending"
        }
        return document!!
    }

    companion object {
        const val CENTER_LAT = 49.2827
        const val CENTER_LNG = -123.1207
    }
}

/**
 * Runs every task queued on Robolectric's paused main looper right away.
 */
internal fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/**
 * The condition is checked after each idle and before the deadline check, so a condition that
 * comes true just at the timeout still passes. fail throws, which ends the loop, and each poll
 * sleeps 20 ms.
 */
internal fun waitFor(what: String, timeoutMillis: Long = 10_000L, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (true) {
        idleMain()
        if (condition()) return
        if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}
