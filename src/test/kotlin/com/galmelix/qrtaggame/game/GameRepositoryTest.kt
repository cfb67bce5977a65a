/*
 * Tests GameRepository against Firestore, with a random server id for each test instance so
 * documents from other runs never collide. The join test writes a request as a pending action and
 * reads the host's accepted answer back through watchActionResult. The snapshot test builds a game
 * snapshot from the server document and its players, scoreboard and objectives subcollections.
 * Profile codes are stored under a hash of the normalised code and redeemed or refused, and a user
 * profile is saved and read back.
 */
package com.galmelix.qrtaggame.game

import com.galmelix.qrtaggame.scan.GameInvite
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameRepositoryTest {
    private val firestore = FirebaseFirestore.getInstance()
    private val repository = GameRepository(firestore)
    /**
     * JUnit creates a new instance for each test, so each test gets its own server id.
     */
    private val serverId = "srv_" + UUID.randomUUID()
    private val server = firestore.collection("servers").document(serverId)

    @Test
    fun joinRequestReachesTheHostAndItsAcceptedResultIsSeen() = runBlocking {
        val invite = GameInvite(serverId, "game1", "JOIN42")
        // The name is passed padded with spaces and stored as Ann, so requestJoinGame trims it;
        // the stored joinRequestId is p1_join_1.
        val actionId = repository.requestJoinGame(
            invite, "p1", " Ann ", 3, "p1_join_1", "p1_join_1",
            PlayerAchievementJoinBaseline(mapOf("totalTags" to 2.0), listOf("first_tag")),
        )

        // The host listens to the pending actions of its server.
        val pending = server.collection("actions").whereEqualTo("status", "pending").get().await().documents.single()
        assertEquals(actionId, pending.id)
        val join = pending.data!!
        assertEquals("join_game", join["type"])
        // avatarIndex reads back as 3L because Firestore returns whole numbers as Long.
        assertEquals(listOf("p1", "Ann", 3L, "game1", "JOIN42", "p1_join_1"), listOf("playerId", "displayName", "avatarIndex", "gameId", "joinCode", "joinRequestId").map { join[it] })

        // Started, then given a yield, before the update, so the watcher is already listening when
        // the answer lands. The answer's resultTimeMillis of 5,000 lies after the onlyAfterMillis
        // of 1,000.
        val result = async { repository.watchActionResult(serverId, actionId, onlyAfterMillis = 1_000L).filterNotNull().first() }
        yield()
        server.collection("actions").document(actionId)
            .update(mapOf("status" to "accepted", "result" to "accepted", "joinRequestId" to "p1_join_1", "resultTimeMillis" to 5_000L)).await()
        // The timeout turns a missed update into a failure instead of a hang.
        val accepted = withTimeout(5_000L) { result.await() }
        assertTrue(accepted.accepted)
        assertEquals("p1_join_1", accepted.joinRequestId)
    }

    @Test
    fun snapshotReadsPlayersScoreboardAndObjectivesInTheHostsForm() = runBlocking {
        // Each write is awaited, so every document exists before the snapshot is fetched.
        server.set(
            mapOf(
                "gameId" to "game1", "gameStatus" to "Active", "gameMode" to "team_elimination",
                "teams" to listOf(mapOf("teamId" to "red", "name" to "Red Team", "colorHex" to "#ff0000", "score" to 7)),
                "playZone" to mapOf("centerLat" to 1.0, "centerLng" to 2.0, "radiusMeters" to 250.0),
            ),
        ).await()
        val players = server.collection("players")
        // Ann is alive with a score of 2, and Bob is dead with a score of 5.
        players.document("a").set(mapOf("playerId" to "a", "displayName" to "Ann", "teamId" to "red", "score" to 2, "isAlive" to true, "updatedAt" to Timestamp(Date()))).await()
        players.document("b").set(mapOf("playerId" to "b", "displayName" to "Bob", "teamId" to "red", "score" to 5, "isAlive" to false, "playerState" to "dead")).await()
        server.collection("scoreboard").document("b").set(mapOf("playerId" to "b", "playerHandle" to "Bob", "teamId" to "red", "score" to 5)).await()
        server.collection("objectives").document("flag_red").set(mapOf("objectiveType" to "ctf_flag", "name" to "Red flag", "latitude" to 1.5, "longitude" to 2.5, "teamId" to "red")).await()

        val snapshot = repository.fetchGameSnapshot(serverId, signalRRealtimeActive = false)
        assertTrue(snapshot.isActive)
        // Players come back ordered by score, highest first, so Bob (5) precedes Ann (2); after
        // Ann rises to 9 the order flips below.
        assertEquals(listOf("Bob", "Ann"), snapshot.players.map { it.handle })
        assertFalse(snapshot.players.first().isAlive)
        // Only Bob has a scoreboard document, so the scoreboard has one entry; the two empty
        // strings are fields that document does not set.
        assertEquals(listOf(ScoreboardEntry("b", "Bob", "red", "", "", 5)), snapshot.scoreboard)
        val flag = snapshot.objectives.single()
        assertTrue(flag.isFlag)
        assertEquals(listOf("flag_red", "Red flag", "red"), listOf(flag.objectiveId, flag.name, flag.teamId))
        // The team score of 7 comes from the teams list on the server document, not from the
        // players' 2 + 5. Ann and Bob give one alive and one dead.
        assertEquals(TeamScoreEntry("red", "Red Team", "#ff0000", 7, aliveCount = 1, deadCount = 1), snapshot.teamScores.single())
        assertEquals(250.0, snapshot.playZone.radiusMeters, 0.0)

        // The listeners keep the snapshot current.
        players.document("a").update(mapOf("score" to 9)).await()
        assertEquals(listOf("Ann", "Bob"), repository.fetchGameSnapshot(serverId, signalRRealtimeActive = false).players.map { it.handle })
    }

    @Test
    fun aValidCodeGrantsOnceAndUsedExpiredOrUnknownCodesAreRefused() = runBlocking {
        val userId = "u_" + UUID.randomUUID()
        val otherUserId = "u_" + UUID.randomUUID()
        val code = "GHOST-" + UUID.randomUUID().toString().take(8)
        // A redeem-by date one day ahead keeps the code valid.
        writeCode(code, redeemBy = Date(System.currentTimeMillis() + 86_400_000L))

        // The code is passed lowercased and still matches, because lookup goes through the same
        // normalisation writeCode uses to name the document.
        val receipt = repository.redeemProfileCode(userId, code.lowercase())
        assertEquals(1, receipt.grantCount)
        assertFalse(receipt.alreadyRedeemed)
        val grant = repository.fetchProfileEntitlements(userId).grants.single()
        assertEquals(listOf("theme", "theme_haunted", "active"), listOf(grant.itemType, grant.itemId, grant.effectiveState))

        val expired = "OLD-" + UUID.randomUUID().toString().take(8)
        writeCode(expired, redeemBy = Date(System.currentTimeMillis() - 1_000L))
        // Each pair must throw IllegalStateException: the same user a second time, another user on
        // a code already at its maxUses of 1, an expired code, and an unknown code.
        for ((user, refused) in listOf(userId to code, otherUserId to code, otherUserId to expired, otherUserId to "NO-SUCH-CODE")) {
            try {
                repository.redeemProfileCode(user, refused)
                fail("$refused was redeemed")
            } catch (expected: IllegalStateException) {
            }
        }
        // The refused attempts add no grants to either user.
        assertEquals(1, repository.fetchProfileEntitlements(userId).grants.size)
        assertTrue(repository.fetchProfileEntitlements(otherUserId).grants.isEmpty())
    }

    @Test
    fun profileSaveAndFetchRoundTrip() = runBlocking {
        val userId = "u_" + UUID.randomUUID()
        // The name is padded with spaces and must come back trimmed to Casper.
        repository.saveUserProfile(userId, "  Casper ", 12)
        val saved = repository.fetchUserProfile(userId)
        assertEquals(UserProfile(displayName = "Casper", avatarIndex = 12), saved)

        // A join keeps the saved name and takes the new avatar.
        repository.saveUserProfileFromJoin(userId, "Someone Else", 4)
        assertEquals(saved.copy(avatarIndex = 4), repository.fetchUserProfile(userId))
    }

    /**
     * Writes a code document named by the SHA-256 of the normalised code. It holds one permanent
     * theme grant, a redeem-by timestamp, and limits of one use in total and one per user.
     */
    private suspend fun writeCode(code: String, redeemBy: Date) {
        firestore.collection("redemptionCodes").document(sha256RedemptionCode(normalizeRedemptionCode(code))).set(
            mapOf(
                "schemaVersion" to 2, "compatibilityVersion" to 1, "adminStatus" to "active",
                "grants" to listOf(mapOf("itemType" to "theme", "itemId" to "theme_haunted", "itemNameSnapshot" to "Haunted", "accessMode" to "permanent")),
                "grantSignatures" to listOf("theme:theme_haunted:permanent"),
                "redeemBy" to Timestamp(redeemBy), "useLimitMode" to "limited", "maxUses" to 1, "perUserLimit" to 1,
            ),
        ).await()
    }
}
