/*
 * Runs the host game engines under Robolectric and checks what pings and requests do to hosted
 * games. The first two tests go through HostedGame, which creates a lobby, joins players and
 * starts the game. They then read player and server documents and the radar and state maps from
 * AndroidHostLocalRadarBridge, and because results arrive asynchronously they advance the main
 * looper with tick and poll with waitFor. The third test builds AndroidHostZombieExtractionEngine
 * directly and calls its tick with hand-made pings and times. That lets the extraction rule be
 * traced second by second with no server involved.
 */
package com.galmelix.qrtaggame.host

import android.os.Looper
import com.galmelix.qrtaggame.game.AndroidHostLocalRadarBridge
import com.galmelix.qrtaggame.game.SignalRLocationPingMessage
import com.galmelix.qrtaggame.game.SignalRZombieExtractionObjectiveLive
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidHostEnginesTest {
    /**
     * Moves the main looper's clock forward one second and runs whatever work falls due in that
     * second.
     */
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test
    fun ghostHuntMovesAGhostAndItsAttackLands() {
        val game = HostedGame("ghost_hunt").create()
        val ann = game.join("Ann")
        game.start()
        // The start sync and the opening safety hold the ghosts and shield the hunters.
        waitFor("the opening safety", 40_000L) { System.currentTimeMillis() > game.serverDocument().getTimestamp("ghostHuntOpeningSafetyUntilUtc")!!.toDate().time }
        // Reads the ghosts the host publishes for this server and game. Each value holds an
        // objectiveId, a position and an active flag.
        fun ghosts() = AndroidHostLocalRadarBridge.ghostRadarFor(game.session.serverId, game.session.gameId)
        waitFor("the ghost radar") { ghosts().isNotEmpty() }
        // The position of each ghost before any ping, to compare with after one tick.
        val before = ghosts().values.associate { it.objectiveId to (it.latitude to it.longitude) }

        game.ping(ann, HostedGame.CENTER_LAT, HostedGame.CENTER_LNG)
        tick()
        // A ping at the center followed by one tick must move at least one ghost.
        assertTrue(ghosts().values.any { before[it.objectiveId] != it.latitude to it.longitude })

        val ghost = ghosts().values.first { it.active }
        // A ping on an active ghost's own position puts the player where it can attack. The test
        // then waits for ghostHuntHearts to reach 2, with exactly one damage taken counted.
        game.ping(ann, ghost.latitude, ghost.longitude)
        tick()
        waitFor("the attack") { game.player(ann).getLong("ghostHuntHearts") == 2L }
        assertEquals(1L, game.player(ann).getLong("ghostDamageTakenThisGame"))
    }

    @Test
    fun zombieTagBitesASurvivorAndZombieExtractionUsesASupplyItem() {
        // A release delay of 0 lets the zombie bite as soon as the game starts.
        val tag = HostedGame("zombie_tag", { it.copy(zombieTag = ZombieTagHostSettings(zombieReleaseDelaySeconds = 0)) }).create()
        val ann = tag.join("Ann")
        tag.start()
        // One of the two players starts as the zombie.
        val (zombie, survivor) = listOf(tag.hostId, ann).partition { tag.player(it).getString("teamId") == "zombies" }.let { it.first.single() to it.second.single() }
        // Zombie Extraction starts last, so the host phone's own location reaches it.
        val extraction = HostedGame("zombie_extraction").create()
        val bea = extraction.join("Bea")
        extraction.start()
        // The extraction game waits out its start sync before any request is made to it.
        extraction.waitOutStartSync()

        val bite = runBlocking { tag.players.requestTagPlayer(tag.session.serverId, zombie, survivor, "qr", 3) }
        assertEquals("accepted", tag.result(bite).getString("status"))
        assertEquals(listOf("zombies", "zombie"), tag.player(survivor).let { listOf(it.getString("teamId"), it.getString("playerState")) })
        val server = tag.serverDocument()
        // The bitten survivor is now zombie both in the player document and in the server's
        // zombieTag.playerStates map. With no survivor left, the result is zombies_win.
        assertEquals("zombie", (server.get("zombieTag.playerStates") as Map<*, *>)[survivor])
        assertEquals("zombies_win", server.getString("zombieTagResult"))

        // Any supply crate will do; the player is pinged onto its exact stored coordinates.
        val crate = runBlocking { extraction.server.collection("objectives").whereEqualTo("zombieExtractionRole", "supply_crate").get().await() }.documents.first()
        val latitude = crate.getDouble("latitude")!!
        val longitude = crate.getDouble("longitude")!!
        extraction.ping(bea, latitude, longitude)
        // Returns the item bea carries according to the bridge, or an empty string while bea has
        // no state or carries nothing.
        fun carried() = AndroidHostLocalRadarBridge.zombieExtractionPlayerStatesFor(extraction.session.serverId, extraction.session.gameId)
            .values.firstOrNull { it.playerId == bea }?.carriedItem.orEmpty()
        waitFor("the opened crate") { carried().isNotBlank() }
        val item = carried()
        // Uses whatever item the crate gave, at the crate's position, with 3.0 as the accuracy.
        val use = runBlocking { extraction.players.requestUseZombieSupplyItem(extraction.session.serverId, bea, item, latitude, longitude, 3.0) }
        assertEquals("accepted", extraction.result(use).getString("status"))
        // A second ping makes the engine publish the state after use, and the carried item must
        // then be blank.
        extraction.ping(bea, latitude, longitude)
        waitFor("the used item") { carried().isBlank() }
    }

    @Test
    fun aSurvivorWhoLeavesTheExtractionZoneMustHoldAgain() {
        // An open extraction zone at the center, with no zombies and no beacon parts to collect.
        val zone = SignalRZombieExtractionObjectiveLive("zone", "extraction_zone", latitude = HostedGame.CENTER_LAT, longitude = HostedGame.CENTER_LNG, radiusMeters = 10.0)
        // A single round runs from 0 ms to 600 000 ms (ten minutes) with the zone as its only
        // objective.
        val engine = AndroidHostZombieExtractionEngine(
            AndroidHostSession(gameMode = "zombie_extraction"),
            AndroidHostZombieRuntimeSetup("round", 1, startedAtMillis = 0L, endsAtMillis = 600_000L, objectives = listOf(zone)),
        )
        val ann = listOf(AndroidHostLobbyPlayer(playerId = "ann"))
        // Ann pings every second; 0.001 degrees of latitude is about 110 m north of the zone.
        fun at(second: Int, latitude: Double) = engine.tick(
            ann,
            mapOf("ann" to SignalRLocationPingMessage(playerId = "ann", latitude = latitude, longitude = HostedGame.CENTER_LNG, clientUnixMillis = second * 1000L)),
            second * 1000L,
        ).playerStates.values.single().playerState
        val away = HostedGame.CENTER_LAT + 0.001

        // At second 1 ann is inside the zone.
        at(1, HostedGame.CENTER_LAT)
        (2..12).forEach { at(it, away) }
        // From second 2 to 13 ann is away, and at 13 ann is still alive rather than extracted.
        assertEquals("alive", at(13, away))
        (14..23).forEach { at(it, HostedGame.CENTER_LAT) }
        // Back in the zone from second 14. By second 24, ten seconds after returning, ann's state
        // is extracted.
        assertEquals("extracted", at(24, HostedGame.CENTER_LAT))
    }
}
