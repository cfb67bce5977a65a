/*
 * Plays whole rounds through HostedGame and checks that player requests are judged and written out
 * as result documents, player fields and server fields. Request calls return an id that result
 * looks up, and the result holds status, errorCode or message. The first test runs a team
 * elimination game and a capture-the-flag game side by side. The second drives host control and
 * inaccessible-objective reports through the host view model. The third checks
 * ApproximateGameLocationResolver on points near borders.
 */
package com.galmelix.qrtaggame.host

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidHostGameplayTest {
    @Test
    fun teamEliminationTagAndFlagCaptureAreProcessedToResults() {
        // Host on red, Ann on blue in both games.
        val elimination = HostedGame("team_elimination").create()
        val ann = elimination.join("Ann")
        elimination.start()
        // A capture limit of 1 means a single capture ends the game.
        val flags = HostedGame("capture_the_flag", { it.copy(ctfCaptureLimit = 1) }).create()
        val bea = flags.join("Bea")
        flags.start()
        // Only the flag game waits out its start sync, and it does so before its first capture
        // request.
        flags.waitOutStartSync()

        // ann (blue) tags the host (red) through the qr path.
        val tag = runBlocking { elimination.players.requestTagPlayer(elimination.session.serverId, ann, elimination.hostId, "qr", 0) }
        assertEquals("accepted", elimination.result(tag).getString("status"))
        assertEquals(false, elimination.player(elimination.hostId).getBoolean("isAlive"))
        // Five for the tag and five for the last team standing.
        assertEquals(10L, elimination.player(ann).getLong("score"))
        val finished = elimination.serverDocument()
        // With the only red player out, the game is Finished and blue is the winner.
        assertEquals(listOf("Finished", "blue"), listOf(finished.getString("gameStatus"), finished.getString("winnerTeamId")))
        // A playerUpdates document keyed gameId_playerId is written for ann with status pending.
        assertEquals("pending", runBlocking { elimination.server.collection("playerUpdates").document("${elimination.session.gameId}_$ann").get().await() }.getString("status"))

        // Flags stay locked until everyone marked ready in the warm-up.
        val redFlag = runBlocking { flags.server.collection("objectives").document("ctf_flag_red").get().await() }
        val blueBase = runBlocking { flags.server.collection("objectives").document("ctf_base_blue").get().await() }
        // Asks to capture the given objective at its stored coordinates with 3.0 accuracy. The !!
        // fails the test if a coordinate is missing.
        fun capture(objective: com.google.firebase.firestore.DocumentSnapshot) = runBlocking {
            flags.players.requestCaptureFlag(flags.session.serverId, bea, objective.id, objective.getDouble("latitude")!!, objective.getDouble("longitude")!!, 3.0, 5)
        }
        // Before every player is ready, the capture is refused with ctf_warmup.
        assertEquals("ctf_warmup", flags.result(capture(redFlag)).getString("errorCode"))
        // Each player's ready request has its result read before the next step, so both players
        // are ready before the capture.
        listOf(flags.hostId, bea).forEach { playerId ->
            flags.result(runBlocking { flags.players.requestCtfWarmupReady(flags.session.serverId, playerId) })
        }
        assertEquals("accepted", flags.result(capture(redFlag)).getString("status"))
        // Picking up the red flag marks bea as carrying it.
        assertEquals("ctf_flag_red", flags.player(bea).getString("ctfCarryingFlagObjectiveId"))
        // Carrying red's flag to blue's own base scores the capture. With the limit of 1 reached,
        // the game finishes with blue as winner.
        assertEquals("Flag captured!", flags.result(capture(blueBase)).getString("message"))
        val won = flags.serverDocument()
        assertEquals(listOf("Finished", "blue"), listOf(won.getString("gameStatus"), won.getString("ctfWinnerTeamId")))
    }

    @Test
    fun hostControlPausesResumesAndStopsAndObjectiveReportsAreAnswered() {
        val game = HostedGame("capture_the_flag").create()
        val ann = game.join("Ann")
        val bob = game.join("Bob")
        game.start()
        // Sends a host control command with requester in both id slots and an empty last argument,
        // and returns the result document.
        fun control(requester: String, command: String) =
            game.result(runBlocking { game.players.requestHostControl(game.session.serverId, game.session.gameId, requester, requester, command, "") })

        // Only the host may control the game, so the player's pause fails with not_host.
        assertEquals("not_host", control(ann, "pause").getString("errorCode"))
        assertEquals("accepted", control(game.hostId, "pause").getString("status"))
        assertEquals("Paused", game.serverDocument().getString("gameStatus"))
        assertEquals("Paused", game.session.status)
        // The pause is mirrored in both the server document and the session, and
        // pausedRemainingSeconds keeps the time that was left.
        assertTrue(game.serverDocument().getLong("pausedRemainingSeconds")!! > 0L)
        control(game.hostId, "resume")
        assertEquals("Active", game.session.status)

        // Files a report on the red flag with the reason fenced off and returns its action id.
        fun report(playerId: String) = runBlocking {
            game.players.requestInaccessibleObjectiveReport(
                game.session.serverId, game.session.gameId, playerId, "ctf_flag_red", "ctf_flag", "Red Flag", "fenced off",
                null, null, null, null, null, 3, 600,
            )
        }
        val accepted = report(ann)
        val declined = report(bob)
        // Both reports reach the host view model's pending list before either is answered.
        waitFor("both reports") { game.viewModel.state.value.pendingInaccessibleObjectiveIssues.size == 2 }
        // A second report from Ann falls under the report cooldown.
        assertEquals("inaccessible_report_cooldown", game.result(report(ann)).getString("errorCode"))
        // onIssueAction accepts the first report. onIssueDismissed declines the second, which
        // gives status rejected with errorCode report_declined.
        game.viewModel.onIssueAction(accepted)
        game.viewModel.onIssueDismissed(declined)
        assertEquals("accepted", game.result(accepted).getString("status"))
        assertEquals(listOf("rejected", "report_declined"), game.result(declined).let { listOf(it.getString("status"), it.getString("errorCode")) })
        // Answered issues leave the pending list.
        waitFor("the answered issues") { game.viewModel.state.value.pendingInaccessibleObjectiveIssues.isEmpty() }

        control(game.hostId, "stop")
        assertEquals("Finished", game.serverDocument().getString("gameStatus"))
        assertEquals("Finished", game.session.status)
        // Stop finishes the game in both the server document and the session, and the Android
        // engine is no longer active.
        assertFalse(game.viewModel.state.value.androidEngineActive)
    }

    @Test
    fun aGameLocationAwayFromTheListedCitiesTakesTheCountryItLiesIn() {
        // Spokane and South Dakota lie in Canada's box too, Dublin in the United Kingdom's and Belfast in England's; Winnipeg stays.
        val places = listOf(47.66 to -117.43, 45.0 to -100.0, 53.35 to -6.26, 49.9 to -97.14, 54.6 to -5.93)
            .map { (lat, lng) -> ApproximateGameLocationResolver.resolve(lat, lng).let { "${it.countryCode}/${it.regionCode}" } }
        // Results are written as country/region. The region is empty where the resolver finds
        // none, as for the second and third points.
        assertEquals(listOf("US/WA", "US/", "IE/", "CA/MB", "GB/NIR"), places)
    }
}
