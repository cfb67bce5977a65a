package com.galmelix.qrtaggame.relay

import com.galmelix.qrtaggame.game.GameViewModel
import com.galmelix.qrtaggame.host.HostedGame
import com.galmelix.qrtaggame.host.idleMain
import com.galmelix.qrtaggame.host.waitFor
import com.galmelix.qrtaggame.scan.GameInvite
import com.google.firebase.auth.FirebaseAuth
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A phone-hosted game played over the relay on this machine: the host publishes the relay URL it
 * connects to, and joined players read it from the server's settings.
 */
@RunWith(RobolectricTestRunner::class)
class RelayPlayTest {
    private val relay = LocalSignalRRelay()
    private val relayUrlBefore: String? = System.getProperty(RELAY_URL_PROPERTY)
    private val games = mutableListOf<HostedGame>()
    private val players = mutableListOf<GameViewModel>()

    @Before
    fun startRelay() {
        System.setProperty(RELAY_URL_PROPERTY, relay.start())
        // Host and players connect only with a signed-in user's ID token.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("relay_${UUID.randomUUID()}@example.com", "secret1")
    }

    @After
    fun stopRelay() {
        games.forEach { it.viewModel.clearHostSession() }
        players.forEach { it.leaveActiveGame() }
        idleMain()
        relay.stop()
        FirebaseAuth.getInstance().signOut()
        if (relayUrlBefore == null) System.clearProperty(RELAY_URL_PROPERTY) else System.setProperty(RELAY_URL_PROPERTY, relayUrlBefore)
    }

    private fun host(gameMode: String): HostedGame = HostedGame(gameMode).create().also { games += it }

    /** Joins through the player's view model, as the join screen does, and returns it with the player's id. */
    private fun join(game: HostedGame, name: String): Pair<GameViewModel, String> {
        val playerId = "p_${name}_" + UUID.randomUUID().toString().take(6)
        val player = GameViewModel().also { players += it }
        player.requestJoinGame(GameInvite(game.session.serverId, game.session.gameId, game.session.joinCode), playerId, name, 1)
        waitFor("$name in the game") { player.activeGameState.value.player?.playerId == playerId }
        return player to playerId
    }

    private fun start(game: HostedGame) {
        game.start()
        waitFor("the host on the relay") { game.viewModel.state.value.signalRConnected }
    }

    @Test
    fun aPlayersLocationReachesTheHostAndItsRadarComesBack() {
        val game = host("ghost_hunt")
        val (ann, annId) = join(game, "Ann")
        start(game)

        ann.uploadLocationAction(game.session.serverId, annId, LATITUDE, LONGITUDE, 4.0)

        // The host answers the ping with a radar update (the round's ghosts and Ann's position),
        // which refreshes the player's game.
        waitFor("the radar update") { ann.gameSnapshot.value.locations.any { it.playerId == annId } }
        assertEquals("Location sent by SignalR.", ann.locationUploadState.value.message)
        val location = ann.gameSnapshot.value.locations.single { it.playerId == annId }
        assertEquals(listOf(LATITUDE, LONGITUDE), listOf(location.latitude, location.longitude))
        assertTrue(ann.gameSnapshot.value.objectives.any { it.isGhost })
    }

    @Test
    fun anActionWakesTheHostAndOnlyItsPlayerHearsTheResult() {
        val game = host("team_elimination")
        val (ann, annId) = join(game, "Ann")
        val (bea, beaId) = join(game, "Bea")
        start(game)

        // A tag during the start sync does not count; the host says why, to Ann alone.
        ann.requestTagPlayer(game.session.serverId, annId, beaId)

        waitFor("the host's answer") { ann.currentNotification.value != null }
        val notice = ann.currentNotification.value!!
        assertEquals("Tag Didn't Count", notice.title)
        assertTrue(notice.message, notice.message.startsWith("The round starts in"))
        assertNull(bea.currentNotification.value)
        assertNull(bea.activeGameState.value.message)
    }

    private companion object {
        const val RELAY_URL_PROPERTY = "qrtaggame.signalRRelayUrl"
        const val LATITUDE = 49.2829
        const val LONGITUDE = -123.1205
    }
}
