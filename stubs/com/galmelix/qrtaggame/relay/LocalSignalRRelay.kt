// Plain stand-in for the game's SignalR relay server, which is not rebuilt: a hub at /hubs/game on
// 127.0.0.1 that lets the player and host clients meet. It speaks what the SignalR Java client needs
// (negotiate, WebSocket, the JSON hub protocol) and only forwards each message to the clients it is
// meant for, answering every call with the RelayPong the senders wait for. It holds no game logic
// and checks no token.
package com.galmelix.qrtaggame.relay

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString

/**
 * The relay's routing, by the channel (serverId and gameId) each connection joined with
 * `JoinGameChannel`:
 * - `SendLocationPing` and `SubmitActionNotice` from a player reach the channel's host authority
 *   (`clientType=HostAuthority`) as `MirrorLocationPing` and `ActionSubmitted`;
 * - `SendRadarLocationUpdate` from the host reaches every player of the channel as
 *   `RadarLocationUpdate`;
 * - `SendActionResultNotice` and `SendZombieExtractionPlayerStateUpdate` from the host reach only
 *   the player the message names (its playerId) as `ActionResultNotice` and
 *   `ZombieExtractionPlayerStateUpdate`.
 *
 * Each call is answered with `{ok, message, connectionId, utc}`; a call from a connection that has
 * not joined a channel is answered with ok false.
 */
class LocalSignalRRelay {
    private val server = MockWebServer()
    private val pings: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    // Connection ids by the connection token handed out at negotiate, until the WebSocket opens.
    private val negotiatedConnectionIds = ConcurrentHashMap<String, String>()
    private val connections = ConcurrentHashMap<String, RelayConnection>()

    /** Starts listening on 127.0.0.1 ([port] 0 takes any free port) and returns the base URL. */
    fun start(port: Int = 0): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        // The SignalR client closes a connection that hears nothing from the server for 30 s.
        pings.scheduleAtFixedRate(
            { connections.values.forEach { it.send(JsonObject().apply { addProperty("type", 6) }) } },
            10, 10, TimeUnit.SECONDS
        )
        return "http://127.0.0.1:${server.port}"
    }

    /** Closes every connection (with a close message, so clients see a clean close) and stops. */
    fun stop() {
        pings.shutdownNow()
        connections.values.forEach { connection ->
            connection.send(JsonObject().apply { addProperty("type", 7) })
            connection.webSocket?.close(1000, null)
        }
        connections.clear()
        server.shutdown()
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val path = url.encodedPath.trimEnd('/')
        if (request.method == "POST" && path == "$HUB_PATH/negotiate") {
            val connectionId = UUID.randomUUID().toString()
            val connectionToken = UUID.randomUUID().toString()
            negotiatedConnectionIds[connectionToken] = connectionId
            return MockResponse()
                .setHeader("Content-Type", "application/json")
                .setBody(
                    """{"negotiateVersion":1,"connectionId":"$connectionId","connectionToken":"$connectionToken",""" +
                        """"availableTransports":[{"transport":"WebSockets","transferFormats":["Text","Binary"]}]}"""
                )
        }
        if (path == HUB_PATH && request.getHeader("Upgrade").equals("websocket", ignoreCase = true)) {
            val connectionId = negotiatedConnectionIds.remove(url.queryParameter("id").orEmpty())
                ?: return MockResponse().setResponseCode(404)
            return MockResponse().withWebSocketUpgrade(
                RelayConnection(connectionId, url.queryParameter("clientType").orEmpty())
            )
        }
        return MockResponse().setResponseCode(404)
    }

    /** One client connection: its hub protocol state and the channel it joined. */
    private inner class RelayConnection(
        val connectionId: String,
        var clientType: String
    ) : WebSocketListener() {
        @Volatile var webSocket: WebSocket? = null
        @Volatile private var handshakeDone = false
        @Volatile var serverId = ""
        @Volatile var gameId = ""
        @Volatile var playerId = ""

        val isHostAuthority: Boolean
            get() = clientType.equals(HOST_AUTHORITY, ignoreCase = true)

        fun send(message: JsonObject) {
            webSocket?.send(message.toString() + RECORD_SEPARATOR)
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            this.webSocket = webSocket
            connections[connectionId] = this
        }

        // The SignalR Java client sends its JSON records in binary frames.
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = onMessage(webSocket, bytes.utf8())

        override fun onMessage(webSocket: WebSocket, text: String) {
            text.split(RECORD_SEPARATOR).filter { it.isNotBlank() }.forEach { record ->
                val message = JsonParser.parseString(record).asJsonObject
                if (!handshakeDone) {
                    // The handshake ({"protocol":"json","version":1}) is answered with an empty
                    // object, or with an error for any other protocol.
                    handshakeDone = true
                    val protocol = message.text("protocol")
                    webSocket.send(
                        if (protocol == "json") "{}$RECORD_SEPARATOR"
                        else """{"error":"Requested protocol '$protocol' is not available."}$RECORD_SEPARATOR"""
                    )
                    return@forEach
                }
                when (message.get("type")?.asInt) {
                    1 -> onInvocation(message)
                    7 -> webSocket.close(1000, null)
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            connections.remove(connectionId)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            connections.remove(connectionId)
        }

        private fun onInvocation(invocation: JsonObject) {
            val target = invocation.text("target")
            val argument = invocation.getAsJsonArray("arguments")?.firstOrNull() ?: JsonObject()
            val pong: JsonObject? = when (target) {
                "JoinGameChannel" -> join(argument as? JsonObject ?: JsonObject())
                "SendLocationPing" -> forward("MirrorLocationPing", argument) { it.isHostAuthority }
                "SubmitActionNotice" -> forward("ActionSubmitted", argument) { it.isHostAuthority }
                "SendRadarLocationUpdate" -> forward("RadarLocationUpdate", argument) { !it.isHostAuthority }
                "SendActionResultNotice" -> forward("ActionResultNotice", argument) { it.isNamedPlayer(argument) }
                "SendZombieExtractionPlayerStateUpdate" ->
                    forward("ZombieExtractionPlayerStateUpdate", argument) { it.isNamedPlayer(argument) }
                else -> null
            }
            // A call without an invocation id expects no completion.
            val invocationId = invocation.text("invocationId").ifEmpty { return }
            send(JsonObject().apply {
                addProperty("type", 3)
                addProperty("invocationId", invocationId)
                if (pong != null) add("result", pong) else addProperty("error", "Unknown hub method '$target'")
            })
        }

        private fun join(request: JsonObject): JsonObject {
            serverId = request.text("serverId")
            gameId = request.text("gameId")
            playerId = request.text("playerId")
            clientType = clientType.ifBlank { request.text("clientType") }
            return pong(true, "joined $serverId/$gameId as ${clientType.ifBlank { "PlayerClient" }}")
        }

        /** Sends [argument] as [method] to the connections of this channel that [accepts]. */
        private fun forward(method: String, argument: JsonElement, accepts: (RelayConnection) -> Boolean): JsonObject {
            if (serverId.isBlank()) return pong(false, "join_game_channel_first")
            val receivers = connections.values.filter { other ->
                other.serverId == serverId && other.gameId == gameId && accepts(other)
            }
            receivers.forEach { receiver ->
                receiver.send(JsonObject().apply {
                    addProperty("type", 1)
                    addProperty("target", method)
                    add("arguments", JsonArray().apply { add(argument) })
                })
            }
            return pong(true, "delivered to ${receivers.size}")
        }

        private fun isNamedPlayer(message: JsonElement): Boolean =
            !isHostAuthority && playerId.isNotBlank() &&
                playerId == (message as? JsonObject)?.text("playerId")

        private fun pong(ok: Boolean, message: String) = JsonObject().apply {
            addProperty("ok", ok)
            addProperty("message", message)
            addProperty("connectionId", connectionId)
            addProperty("utc", Instant.now().toString())
        }
    }

    /** A string field, trimmed; empty when absent or null. */
    private fun JsonObject.text(name: String): String =
        get(name)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty().trim()

    private companion object {
        const val HUB_PATH = "/hubs/game"
        const val HOST_AUTHORITY = "HostAuthority"
        const val RECORD_SEPARATOR = "\u001e"
    }
}
