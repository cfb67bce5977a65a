package com.galmelix.qrtaggame.game

import android.os.Looper
import com.galmelix.qrtaggame.scan.GameInvite
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import java.time.Duration
import java.util.UUID
import org.robolectric.Shadows.shadowOf

/**
 * A game of [mode] on the Firestore stand-in and a real [GameViewModel] whose player is attached to
 * it, as the screens' tests share them.
 */
class ScreenTestGame(mode: String, status: String = "Active", root: Map<String, Any> = emptyMap()) {
    val serverId = "srv_" + UUID.randomUUID()
    val server = FirebaseFirestore.getInstance().collection("servers").document(serverId)
    val invite = GameInvite(serverId, "game1", "JOIN42")
    val viewModel = GameViewModel()

    init {
        server.set(mapOf("gameStatus" to status, "gameMode" to mode, "gameId" to "game1") + root)
    }

    fun player(playerId: String, handle: String, teamId: String = "", teamName: String = "", fields: Map<String, Any> = emptyMap()) {
        server.collection("players").document(playerId).set(
            mapOf(
                "playerId" to playerId, "handle" to handle, "teamId" to teamId, "teamName" to teamName,
                "updatedAt" to Timestamp.now(), "isAlive" to true,
            ) + fields,
        )
    }

    fun location(playerId: String, latitude: Double, longitude: Double) {
        server.collection("locations").document(playerId).set(
            mapOf("playerId" to playerId, "latitude" to latitude, "longitude" to longitude, "accuracyMeters" to 5.0, "updatedAtUnixMillis" to System.currentTimeMillis()),
        )
    }

    /** Attaches [playerId] as this phone's player and starts the dashboard's loads. */
    fun join(playerId: String, handle: String, teamId: String = "") {
        viewModel.attachAndroidHostedPlayer(invite, GamePlayer(playerId = playerId, serverId = serverId, gameId = "game1", handle = handle, teamId = teamId))
        viewModel.loadDashboard(serverId, playerId)
        settle()
    }

    /** Runs the view model's coroutines on the main looper, moving its clock on by [seconds]. */
    fun settle(seconds: Long = 0L) {
        if (seconds > 0L) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun actions(type: String): List<DocumentSnapshot> =
        server.collection("actions").whereEqualTo("type", type).get().result.documents
}
