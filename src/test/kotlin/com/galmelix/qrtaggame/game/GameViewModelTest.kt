/*
 * Tests GameViewModel against Firestore by playing the host's part by hand. The test writes the
 * documents and action answers a host would, then runs the view model's main-looper work with
 * settle and reads its state flows. Each test instance uses a fresh server and player id. The
 * cases cover joining (accepted, refused, or unanswered for 90 seconds), lobby event
 * notifications, location upload and tagging. They also cover leaving, profile save and load, code
 * redemption, achievement updates, host control requests and ghost objective reports.
 */
package com.galmelix.qrtaggame.game

import android.os.Looper
import com.galmelix.qrtaggame.scan.GameInvite
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import java.time.Duration
import java.util.Date
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameViewModelTest {
    private val firestore = FirebaseFirestore.getInstance()
    private val serverId = "srv_" + UUID.randomUUID()
    private val playerId = "p_" + UUID.randomUUID()
    private val server = firestore.collection("servers").document(serverId)
    private val invite = GameInvite(serverId, "game1", "JOIN42")
    /**
     * A new view model for each test instance, so no state carries over between tests.
     */
    private val viewModel = GameViewModel()

    /** Runs the view model's coroutines on the main looper, moving its clock on by [seconds]. */
    private fun settle(seconds: Long = 0L) {
        // idleFor moves the looper clock forward, which fires delayed tasks such as the join
        // timeout; idle then runs whatever is due now.
        if (seconds > 0L) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Finds every action of one type on this server; the tests use it to count writes.
     */
    private fun actions(type: String): List<DocumentSnapshot> =
        server.collection("actions").whereEqualTo("type", type).get().result.documents

    /**
     * Sends a join and checks that it went out. When answer is not null it then plays the host's
     * reply; a null answer leaves the action unanswered.
     */
    private fun joinAndAnswer(answer: Map<String, Any>?): DocumentSnapshot {
        viewModel.requestJoinGame(invite, playerId, "Ann", 3)
        settle()
        assertTrue(viewModel.joinState.value.joinedRequestSent)
        val join = actions("join_game").single()
        // The host answers in the action document and, when it accepts, writes the player.
        if (answer != null) {
            val joinRequestId = join.getString("joinRequestId")!!
            // On acceptance the player document is written before the action is updated, and it
            // carries the join's request id as lastJoinRequestId.
            if (answer["status"] == "accepted") {
                server.collection("players").document(playerId).set(
                    mapOf(
                        "playerId" to playerId, "serverId" to serverId, "gameId" to "game1", "handle" to "Ann",
                        "lastJoinRequestId" to joinRequestId, "updatedAt" to Timestamp.now(), "isAlive" to true,
                    ),
                )
            }
            // The reply echoes the join request id and stamps the current time as
            // resultTimeMillis.
            server.collection("actions").document(join.id).update(answer + mapOf("joinRequestId" to joinRequestId, "resultTimeMillis" to System.currentTimeMillis()))
            settle()
        }
        return join
    }

    @Test
    fun aJoinTheHostAcceptsPutsThePlayerInTheGame() {
        val join = joinAndAnswer(mapOf("status" to "accepted", "result" to "accepted"))

        assertEquals(listOf(playerId, "Ann", "JOIN42"), listOf("playerId", "displayName", "joinCode").map { join.getString(it) })
        assertEquals(playerId, viewModel.activeGameState.value.player?.playerId)
        assertEquals(serverId, viewModel.activeGameState.value.invite?.serverId)
        // After a successful join the join state is back to its defaults.
        assertEquals(JoinGameUiState(), viewModel.joinState.value)
    }

    @Test
    fun aJoinTheHostRefusesShowsItsReason() {
        joinAndAnswer(mapOf("status" to "rejected", "message" to "The lobby is full."))

        assertEquals("The lobby is full.", viewModel.joinState.value.message)
        assertFalse(viewModel.joinState.value.isJoining)
        assertNull(viewModel.activeGameState.value.player)
    }

    @Test
    fun aJoinNobodyAnswersTimesOutAndMayBeTriedAgain() {
        joinAndAnswer(answer = null)
        // At 89 seconds the request is still pending; two more seconds take it past the 90-second
        // timeout.
        settle(seconds = 89)
        assertTrue(viewModel.joinState.value.joinedRequestSent)

        settle(seconds = 2)
        val state = viewModel.joinState.value
        assertFalse(state.joinedRequestSent)
        assertTrue(state.message!!.startsWith("No response from the game server after 90 seconds"))
        // The timeout also puts a short message on the active game state.
        assertEquals("No response from game server.", viewModel.activeGameState.value.message)
    }

    @Test
    fun lobbyEventsBecomeNotificationsOnceAndOnlyTheirOwnPlayersDeathIsAModal() {
        viewModel.loadHostLobby(serverId)
        settle()
        // Writes a lobby event for player p2, Bea, with an empty message and the current time.
        fun event(eventId: String, type: String = "player_joined") = server.collection("events").document(eventId).set(
            mapOf(
                "eventId" to eventId, "type" to type, "playerId" to "p2", "playerHandle" to "Bea",
                "message" to "", "createdAtMillis" to System.currentTimeMillis(),
            ),
        )

        event("e1")
        settle(seconds = 1)
        val shown = viewModel.currentNotification.value!!
        assertEquals(GameNotificationType.PlayerJoined, shown.type)
        // The shown text is built from the handle, since the event's own message is empty.
        assertEquals("Bea entered the chaos.", shown.message)

        // The same player joining again is not announced twice, though the log keeps both.
        event("e2")
        settle(seconds = 1)
        // After one dismissal nothing is shown, so e2 raised no notification of its own.
        viewModel.dismissCurrentNotification()
        assertNull(viewModel.currentNotification.value)
        assertEquals(setOf("e1", "e2"), viewModel.eventFeed.value.map { it.eventId }.toSet())

        // Another player's death is news, not this player's death modal.
        event("e3", type = "player_died")
        settle(seconds = 1)
        val death = viewModel.currentNotification.value!!
        assertEquals(GameNotificationDisplayMode.Toast to "Another One Oops’d", death.displayMode to death.title)
    }

    @Test
    fun aLocationFixIsUploadedWhenTheHostAllowsTheFirestoreFallback() {
        // Written before loadDashboard, so the dashboard starts with the Firestore fallback
        // enabled.
        server.collection("settings").document("current").set(mapOf("useFirestoreGpsFallback" to true))
        viewModel.loadDashboard(serverId, playerId)
        settle()

        viewModel.uploadLocationAction(serverId, playerId, 51.5, -0.12, 8.0)
        settle()

        // The fix lands in locations under the player's id.
        val fix = server.collection("locations").document(playerId).get().result
        assertEquals(listOf(51.5, -0.12, 8.0), listOf("latitude", "longitude", "accuracyMeters").map { fix.getDouble(it) })
        val upload = viewModel.locationUploadState.value
        assertTrue(upload.isSharing)
        assertEquals(51.5, upload.lastLatitude!!, 0.0)
    }

    @Test
    fun taggingSendsATagActionButNeverOneAtYourself() {
        // The self-tag is refused without a write, so one tag_player action exists, recorded with
        // method qr.
        viewModel.requestTagPlayer(serverId, playerId, "p2")
        viewModel.requestTagPlayer(serverId, playerId, playerId)
        settle()

        val tag = actions("tag_player").single()
        assertEquals(listOf(playerId, "p2", "qr"), listOf("sourcePlayerId", "targetPlayerId", "tagMethod").map { tag.getString(it) })
        // The refusal shows up as the active game message.
        assertEquals("You cannot tag yourself.", viewModel.activeGameState.value.message)
    }

    @Test
    fun leavingSendsOneLeaveActionAndResetsTheGame() {
        joinAndAnswer(mapOf("status" to "accepted"))
        var left = 0
        // Two leave calls in a row must produce one action and one run of the callback.
        repeat(2) { viewModel.leaveServer(serverId, playerId, "lobby") { left++ } }
        settle(seconds = 1)

        assertEquals("lobby", actions("leave_game").single().getString("leaveOrigin"))
        assertEquals(1, left)
        assertNull(viewModel.activeGameState.value.player)
        assertNull(viewModel.activeGameState.value.invite)
    }

    @Test
    fun aSavedProfileLoadsBack() {
        val userId = "u_" + UUID.randomUUID()
        // The name is trimmed, and the index 120 passed here loads back as 79 below.
        viewModel.saveUserProfile(userId, "  Casper ", 120)
        settle()
        assertEquals("Profile saved.", viewModel.profileSaveState.value.success)

        // A second view model shows that the profile is read back from Firestore, not from the
        // first one's memory.
        val later = GameViewModel()
        later.loadUserProfile(userId)
        settle()
        assertEquals("Casper" to 79, later.userProfile.value.let { it.displayName to it.avatarIndex })
    }

    @Test
    fun aRedeemedCodeShowsUpInTheEntitlementsOnceOnly() {
        val userId = "u_" + UUID.randomUUID()
        val code = "GHOST-" + UUID.randomUUID().toString().take(8)
        // Same code document as in GameRepositoryTest: one permanent theme grant, single use,
        // valid for one more day.
        firestore.collection("redemptionCodes").document(sha256RedemptionCode(normalizeRedemptionCode(code))).set(
            mapOf(
                "schemaVersion" to 2, "compatibilityVersion" to 1, "adminStatus" to "active",
                "grants" to listOf(mapOf("itemType" to "theme", "itemId" to "theme_haunted", "itemNameSnapshot" to "Haunted", "accessMode" to "permanent")),
                "grantSignatures" to listOf("theme:theme_haunted:permanent"),
                "redeemBy" to Timestamp(Date(System.currentTimeMillis() + 86_400_000L)), "useLimitMode" to "limited", "maxUses" to 1, "perUserLimit" to 1,
            ),
        )
        viewModel.loadHome(userId)
        settle()
        // After loadHome the entitlements state is loaded and still empty before redemption.
        assertTrue(viewModel.profileEntitlementsState.value.data.grants.isEmpty())

        viewModel.redeemProfileCode(userId, code)
        settle()
        // A successful redeem also refreshes the entitlements without another loadHome call.
        assertEquals("Code redeemed. 1 access grant added.", viewModel.profileRedeemState.value.success)
        assertEquals("theme_haunted", viewModel.profileEntitlementsState.value.data.grants.single().itemId)

        viewModel.redeemProfileCode(userId, code)
        settle()
        // The test checks only that some error text is shown, not its wording.
        assertTrue(viewModel.profileRedeemState.value.error!!.isNotBlank())
        assertEquals(1, viewModel.profileEntitlementsState.value.data.grants.size)
    }

    @Test
    fun aLifetimeUpdateFromTheHostUnlocksAnAchievementToast() {
        // A pending lifetime update for this player names one achievement and its title, with
        // neither stats nor achievements marked as applied by the server.
        server.collection("playerUpdates").document("up1").set(
            mapOf(
                "updateId" to "up1", "playerId" to playerId, "gameId" to "game1", "reason" to "game_finished",
                "increments" to mapOf("totalTags" to 1), "gameStats" to mapOf<String, Any>(),
                "achievementIds" to listOf("first_tag"), "achievementTitles" to mapOf("first_tag" to "First Blood"),
                "statsAppliedByServer" to false, "achievementsAppliedByServer" to false,
                "createdAtMillis" to System.currentTimeMillis(), "status" to "pending",
            ),
        )
        // After polling, the update must be claimed, the achievement written to the user document
        // under the player id, and a toast shown with its title.
        viewModel.startPlayerLifetimeUpdatePolling(serverId, playerId)
        settle()

        val toast = viewModel.currentNotification.value!!
        assertEquals(listOf("Achievement Unlocked", "First Blood"), listOf(toast.title, toast.message))
        assertEquals("claimed", server.collection("playerUpdates").document("up1").get().result.getString("status"))
        assertEquals(listOf("first_tag"), firestore.collection("users").document(playerId).get().result.get("earnedAchievementIds"))
    }

    @Test
    fun aHostControlRequestReachesTheHostWhenItsDetailsAreComplete() {
        // The command is passed padded and capitalised and is sent as pause, so it is trimmed and
        // lowercased. The second call has an empty player id and is refused without a write.
        viewModel.requestHostControl(serverId, "game1", "u1", playerId, " Pause ", "")
        viewModel.requestHostControl(serverId, "game1", "u1", "", "resume", "")
        settle()

        val control = actions("host_control").single()
        assertEquals(listOf("pause", "u1", playerId), listOf("command", "requesterUserId", "playerId").map { control.getString(it) })
        assertEquals("Missing host control details.", viewModel.activeGameState.value.message)
    }

    @Test
    fun anInaccessibleObjectiveReportStartsACooldown() {
        // A local helper, so both reports use identical arguments: reason ghost_inaccessible at a
        // fixed position.
        fun report() = viewModel.reportInaccessibleObjective(serverId, playerId, "ghost1", "ghost", "Ghost", "ghost_inaccessible", 51.5, -0.12, 5.0)
        report()
        settle()
        val sent = actions("report_inaccessible_objective").single()
        assertEquals(listOf("ghost1", "ghost_inaccessible"), listOf("targetObjectiveId", "reportReason").map { sent.getString(it) })
        // The action carries a 300-second cooldown, and the state stores its end about 300,000 ms
        // from now, allowing 5 s of drift.
        assertEquals(300L, sent.getLong("cooldownSeconds"))
        val state = viewModel.activeGameState.value
        assertEquals("Ghost signal report sent. Report cooldown started.", state.message)
        assertEquals(300_000.0, (state.inaccessibleReportCooldownUntilMillis - System.currentTimeMillis()).toDouble(), 5_000.0)

        // A second report inside the cooldown writes nothing, and the remaining 300 seconds show
        // as 5 min.
        report()
        settle()
        assertEquals("Report cooldown active. Try again in 5 min.", viewModel.activeGameState.value.message)
        assertEquals(1, actions("report_inaccessible_objective").size)
    }
}
