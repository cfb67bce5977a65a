/*
 * Maintains one SignalR hub connection from an Android game host to a relay, joined in the
 * HostAuthority role, and uses it both to receive player location pings and submitted actions and
 * to send radar updates, action results and zombie extraction state. connect must run first: it
 * stores the callbacks, gets a Firebase ID token, builds the hub URL and calls ensureConnected,
 * which starts the hub, registers handlers and joins the game channel. The send methods each check
 * that a connection exists and is CONNECTED, then call a relay method through invokeRelayPong,
 * which waits for a RelayPong reply. Failures are logged and come back as false rather than
 * thrown. The lock guards the creation and replacement of the connection and also the sequence
 * counter.
 */
package com.galmelix.qrtaggame.host

import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder
import com.microsoft.signalr.HubConnectionState
import com.galmelix.qrtaggame.game.RelayJoinRequest
import com.galmelix.qrtaggame.game.RelayPong
import com.galmelix.qrtaggame.game.SignalRActionResultNoticeMessage
import com.galmelix.qrtaggame.game.SignalRActionSubmittedMessage
import com.galmelix.qrtaggame.game.SignalRGhostRadarUpdate
import com.galmelix.qrtaggame.game.SignalRLocationPingMessage
import com.galmelix.qrtaggame.game.SignalRRadarLocationUpdateMessage
import com.galmelix.qrtaggame.game.SignalRZombieExtractionLiveState
import com.galmelix.qrtaggame.game.SignalRZombieExtractionPlayerStateUpdate
import com.galmelix.qrtaggame.game.SignalRZombieRadarUpdate
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

private const val ANDROID_HOST_SIGNALR_TAG = "AndroidHostSignalR"

/**
 * Limits how long ensureConnected blocks on connection.start(); if the start takes longer, the
 * connection is stopped and an exception is thrown.
 */
private const val SIGNALR_HOST_START_TIMEOUT_SECONDS = 8L

/**
 * Each hub invoke in invokeRelayPong waits at most this long for the relay's reply; a timeout
 * raises an exception that the callers log and turn into false.
 */
private const val SIGNALR_HOST_SEND_TIMEOUT_SECONDS = 4L

class AndroidHostSignalRAuthorityClient {
    companion object {
        private const val TAG = "AndroidHostSignalR"
        /**
         * buildHubUrl appends this path unless the relay URL already ends with it, compared
         * without regard to case.
         */
        private const val SignalRHubPath = "/hubs/game"
        private const val RelayClientTypeParam = "clientType"
        private const val RelayClientNameParam = "clientName"
        /**
         * Sent as the clientType query parameter and as both clientType and role in the join
         * request.
         */
        private const val HostAuthorityClientType = "HostAuthority"
    }

    /**
     * Held while a connection is built or replaced and while the sequence counter advances, so a
     * counter increment can wait for a connect that is blocking in start or join.
     */
    private val lock = Any()

    /**
     * Set only after start and the channel join have both succeeded; cleared by disconnectQuietly.
     */
    @Volatile
    private var hubConnection: HubConnection? = null

    /**
     * Holds the targetKey the current connection was joined for, or empty when there is none;
     * ensureConnected reuses the connection only while this matches.
     */
    @Volatile
    private var connectedTargetKey: String = ""

    /**
     * Starts at 0, so the first radar update carries sequence 1.
     */
    @Volatile
    private var sequence: Int = 0

    /**
     * Replaced on every connect call; the hub callbacks read this field when each message arrives,
     * so they use the latest handler without being registered again.
     */
    @Volatile
    private var actionSubmittedHandler: ((SignalRActionSubmittedMessage) -> Unit)? = null

    @Volatile
    private var locationPingHandler: ((SignalRLocationPingMessage) -> Unit)? = null

    suspend fun connect(
        session: AndroidHostSession,
        relayUrl: String,
        onLocationPing: (SignalRLocationPingMessage) -> Unit,
        onActionSubmitted: (SignalRActionSubmittedMessage) -> Unit
    ): Boolean = withContext(Dispatchers.IO) {
        // An inactive session or blank URL returns false before the handlers or the connection are
        // touched.
        if (!session.isActive || relayUrl.isBlank()) return@withContext false
        // Handlers are stored before connecting so messages that arrive right after the join are
        // delivered.
        locationPingHandler = onLocationPing
        actionSubmittedHandler = onActionSubmitted
        // A missing user or token failure yields an empty string, which makes from() return null
        // and connect return false.
        val token = resolveFirebaseRelayToken()
        val target = AndroidHostSignalRTarget.from(relayUrl, token, session)
            ?: return@withContext false
        try {
            ensureConnected(target)
            AndroidFirestoreUsageLogger.info(
                "android_host_signalr_authority_connected",
                "serverId=${session.serverId} gameId=${session.gameId} relayUrl=${target.safeHubUrlForLog}"
            )
            true
        } catch (error: Exception) {
            Log.w(TAG, "Android host SignalR authority connection failed.", error)
            AndroidFirestoreUsageLogger.info(
                "android_host_signalr_authority_connect_failed",
                "serverId=${session.serverId} gameId=${session.gameId} error=${error.message.orEmpty()}"
            )
            // Leaves hubConnection null after any failure, so later sends return false until
            // connect succeeds.
            disconnectQuietly()
            false
        }
    }

    suspend fun sendActionResultNotice(
        session: AndroidHostSession,
        actionId: String,
        actionType: String,
        playerId: String,
        accepted: Boolean,
        message: String,
        errorCode: String = ""
    ): Boolean = withContext(Dispatchers.IO) {
        // Read once into a local so a concurrent disconnect cannot null it during this call.
        val connection = hubConnection ?: return@withContext false
        if (connection.connectionState != HubConnectionState.CONNECTED) return@withContext false
        try {
            // The status is fixed at "processed"; only the result string varies with accepted.
            val payload = SignalRActionResultNoticeMessage(
                serverId = session.serverId,
                gameId = session.gameId,
                playerId = playerId,
                actionId = actionId,
                actionType = actionType,
                status = "processed",
                result = if (accepted) "accepted" else "rejected",
                message = message,
                errorCode = errorCode,
                processedUnixMillis = System.currentTimeMillis()
            )
            // A relay reply with ok false, or no reply within the send timeout, throws and is
            // logged below.
            invokeRelayPong(connection, "SendActionResultNotice", payload)
            true
        } catch (error: Exception) {
            AndroidFirestoreUsageLogger.info(
                "android_host_signalr_action_result_send_failed",
                "serverId=${session.serverId} gameId=${session.gameId} actionId=$actionId actionType=$actionType playerId=$playerId error=${error.message.orEmpty()}"
            )
            false
        }
    }

    suspend fun sendRadarLocationUpdate(
        session: AndroidHostSession,
        player: AndroidHostLobbyPlayer,
        location: SignalRLocationPingMessage,
        isAlive: Boolean,
        ghosts: List<SignalRGhostRadarUpdate> = emptyList(),
        zombies: List<SignalRZombieRadarUpdate> = emptyList(),
        zombieExtraction: SignalRZombieExtractionLiveState? = null,
        gameplayStartDelayEndsAtMillis: Long = session.gameplayStartDelayEndsAtMillis
    ): Boolean = withContext(Dispatchers.IO) {
        val connection = hubConnection ?: return@withContext false
        if (connection.connectionState != HubConnectionState.CONNECTED) return@withContext false
        try {
            val payload = SignalRRadarLocationUpdateMessage(
                serverId = session.serverId,
                gameId = session.gameId,
                playerId = player.playerId,
                handle = player.displayName,
                teamId = player.teamId,
                teamName = player.teamName,
                avatarType = player.avatarType,
                avatarPackId = player.avatarPackId,
                avatarPackUrl = player.avatarPackUrl,
                avatarIndex = player.avatarIndex,
                isAlive = isAlive,
                playerState = player.playerState.ifBlank {
                    if (isAlive) "alive" else "dead"
                },
                ctfCarryingFlagObjectiveId = player.ctfCarryingFlagObjectiveId,
                ctfCarryingFlagTeamId = player.ctfCarryingFlagTeamId,
                ctfCarryingFlagTeamName = player.ctfCarryingFlagTeamName,
                latitude = location.latitude,
                longitude = location.longitude,
                accuracyMeters = location.accuracyMeters,
                updatedAtUnixMillis = System.currentTimeMillis(),
                sequence = nextSequence(),
                gameStatus = session.status,
                gameMode = session.gameMode,
                gameplayStartDelayEndsAtMillis = gameplayStartDelayEndsAtMillis,
                gameplayStartDelaySeconds = remainingGameplayStartDelaySeconds(gameplayStartDelayEndsAtMillis),
                ghosts = ghosts,
                zombies = zombies,
                zombieExtraction = zombieExtraction
            )
            invokeRelayPong(connection, "SendRadarLocationUpdate", payload)
            true
        } catch (error: Exception) {
            AndroidFirestoreUsageLogger.info(
                "android_host_signalr_radar_send_failed",
                "serverId=${session.serverId} gameId=${session.gameId} playerId=${player.playerId} error=${error.message.orEmpty()}"
            )
            false
        }
    }

    private fun remainingGameplayStartDelaySeconds(delayEndsAtMillis: Long): Int {
        // A zero or negative end time means no delay and reports 0.
        if (delayEndsAtMillis <= 0L) return 0
        val millisecondsRemaining = delayEndsAtMillis - System.currentTimeMillis()
        // Rounds up to whole seconds: 1500 ms left gives (1500+999)/1000 = 2, 1 ms gives 1, and
        // 500 ms past the end gives 499/1000 = 0; larger overshoots go negative and are clamped to
        // 0.
        return ((millisecondsRemaining + 999L) / 1000L).coerceAtLeast(0L).toInt()
    }

    suspend fun sendZombieExtractionPlayerStateUpdate(
        update: SignalRZombieExtractionPlayerStateUpdate
    ): Boolean = withContext(Dispatchers.IO) {
        // Same guard as the other senders: no connection or a non-connected state returns false
        // without sending.
        val connection = hubConnection ?: return@withContext false
        if (connection.connectionState != HubConnectionState.CONNECTED) return@withContext false
        try {
            invokeRelayPong(connection, "SendZombieExtractionPlayerStateUpdate", update)
            true
        } catch (error: Exception) {
            AndroidFirestoreUsageLogger.info(
                "android_host_zombie_extraction_private_state_send_failed",
                "serverId=${update.serverId} gameId=${update.gameId} playerId=${update.playerId} error=${error.message.orEmpty()}"
            )
            false
        }
    }

    /**
     * disconnectQuietly blocks on stop, so it runs on the IO dispatcher.
     */
    suspend fun disconnect() = withContext(Dispatchers.IO) {
        disconnectQuietly()
    }

    /**
     * Requests the current user's ID token without forcing a refresh and returns it trimmed, or
     * empty when there is no user or the call fails.
     */
    private suspend fun resolveFirebaseRelayToken(): String {
        return try {
            FirebaseAuth.getInstance().currentUser
                ?.getIdToken(false)
                ?.await()
                ?.token
                ?.trim()
                .orEmpty()
        } catch (error: Exception) {
            Log.w(TAG, "Could not get Firebase ID token for Android host SignalR authority.", error)
            ""
        }
    }

    private fun ensureConnected(target: AndroidHostSignalRTarget): HubConnection {
        // Lock-free fast path: a live connection for the same target is returned without blocking.
        val existing = hubConnection
        if (existing != null && connectedTargetKey == target.targetKey &&
            existing.connectionState == HubConnectionState.CONNECTED
        ) {
            return existing
        }
        // The same check is repeated under the lock so two concurrent callers do not both build a
        // connection.
        synchronized(lock) {
            val maybeExisting = hubConnection
            if (maybeExisting != null && connectedTargetKey == target.targetKey &&
                maybeExisting.connectionState == HubConnectionState.CONNECTED
            ) {
                return maybeExisting
            }
            // A connection for another target, or one that is no longer connected, is stopped and
            // cleared before the new one is built.
            disconnectQuietly()
            val connection = HubConnectionBuilder.create(target.hubUrl).build()
            // Only logs; hubConnection stays set, so sends after a close see a non-connected state
            // and return false until the next connect rebuilds it.
            connection.onClosed { error ->
                if (error == null) {
                    Log.i(TAG, "Android host SignalR authority connection closed.")
                } else {
                    Log.w(TAG, "Android host SignalR authority connection closed with error.", error)
                }
            }
            // Relay pings are forwarded to whatever handler is stored at delivery time; a null
            // handler drops the message.
            connection.on(
                "MirrorLocationPing",
                { message: SignalRLocationPingMessage ->
                    locationPingHandler?.invoke(message)
                },
                SignalRLocationPingMessage::class.java
            )
            connection.on(
                "ActionSubmitted",
                { message: SignalRActionSubmittedMessage ->
                    actionSubmittedHandler?.invoke(message)
                },
                SignalRActionSubmittedMessage::class.java
            )
            // blockingAwait returns false when the timeout passes before the start completes.
            val started = connection.start().blockingAwait(SIGNALR_HOST_START_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            if (!started) {
                try {
                    // Stops the connection that did not start in time so it is not left running;
                    // errors from stop are ignored because the timeout is what gets reported.
                    connection.stop().blockingAwait()
                } catch (_: Exception) {
                }
                throw IllegalStateException("SignalR relay connection timed out after 8s")
            }
            // The host joins under a user id prefixed with "android-host:" and uses the owner id
            // as both clientId and playerId.
            val joinRequest = RelayJoinRequest(
                serverId = target.session.serverId,
                gameId = target.session.gameId,
                userId = "android-host:${target.session.ownerUserId}",
                clientType = HostAuthorityClientType,
                displayName = target.session.hostDisplayName.ifBlank { "Android Host" },
                role = HostAuthorityClientType,
                clientId = target.session.ownerUserId,
                playerId = target.session.ownerUserId
            )
            // If the join fails, the started connection is stopped and the original error is
            // rethrown to connect, which logs it.
            val relayPong = try {
                invokeRelayPong(connection, "JoinGameChannel", joinRequest)
            } catch (error: Exception) {
                try {
                    connection.stop().blockingAwait()
                } catch (_: Exception) {
                }
                throw error
            }
            // Assigned only after the join succeeded, so the senders never use a connection that
            // has not joined the channel.
            hubConnection = connection
            connectedTargetKey = target.targetKey
            Log.i(
                TAG,
                "Android host joined relay as HostAuthority. serverId=${target.session.serverId} gameId=${target.session.gameId} relayMessage=${relayPong.message}"
            )
            return connection
        }
    }

    /**
     * Blocks the calling thread until the relay replies or the send timeout passes; every caller
     * runs it on the IO dispatcher.
     */
    private fun invokeRelayPong(connection: HubConnection, methodName: String, argument: Any): RelayPong {
        val relayPong = connection.invoke(
            RelayPong::class.java,
            methodName,
            argument
        ).timeout(SIGNALR_HOST_SEND_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .blockingGet()
        // The transport succeeded but the relay refused, which is turned into an exception so
        // callers handle it like a send failure.
        if (!relayPong.ok) {
            throw IllegalStateException("SignalR $methodName was rejected by the relay: ${relayPong.message}")
        }
        return relayPong
    }

    // Wraps back to 1 instead of overflowing.
    private fun nextSequence(): Int {
        // Guarded by the shared lock because radar updates for different players may be sent
        // concurrently.
        synchronized(lock) {
            sequence = if (sequence == Int.MAX_VALUE) 1 else sequence + 1
            return sequence
        }
    }

    private fun disconnectQuietly() {
        // Nothing to do when no connection is held.
        val connection = hubConnection ?: return
        try {
            // Stop is skipped when the connection is already disconnected.
            if (connection.connectionState != HubConnectionState.DISCONNECTED) {
                connection.stop().blockingAwait()
            }
        } catch (_: Exception) {
        } finally {
            // Runs in finally, so the fields are cleared even when stop throws.
            hubConnection = null
            connectedTargetKey = ""
        }
    }

    /**
     * Bundles the final hub URL, a masked copy for logging, and the session the connection is
     * joined for.
     */
    private data class AndroidHostSignalRTarget(
        val hubUrl: String,
        val safeHubUrlForLog: String,
        val session: AndroidHostSession
    ) {
        /**
         * The hub URL carries the token query parameter, so a new token produces a new key and
         * forces a reconnect, as does a change of server, game or owner.
         */
        val targetKey: String = "$hubUrl|${session.serverId}|${session.gameId}|${session.ownerUserId}"

        companion object {
            fun from(
                relayUrl: String,
                accessToken: String,
                session: AndroidHostSession
            ): AndroidHostSignalRTarget? {
                val trimmedRelay = relayUrl.trim()
                val trimmedToken = accessToken.trim()
                // Returns null for a blank relay URL, a blank token or an inactive session, which
                // connect reports as failure.
                if (trimmedRelay.isBlank() || trimmedToken.isBlank() || !session.isActive) return null
                val baseHubUrl = buildHubUrl(trimmedRelay, trimmedToken)
                // The client type and name are appended after any access token that buildHubUrl
                // added.
                val hubUrl = addQuery(
                    baseHubUrl,
                    mapOf(
                        RelayClientTypeParam to HostAuthorityClientType,
                        RelayClientNameParam to session.hostDisplayName.ifBlank { "Android Host" }
                    )
                )
                return AndroidHostSignalRTarget(
                    hubUrl = hubUrl,
                    safeHubUrlForLog = hubUrl.scrubAccessKey(),
                    session = session
                )
            }

            private fun buildHubUrl(relayUrl: String, accessToken: String): String {
                // Any query on the relay URL is split off so the hub path goes before it:
                // "relay/base/?x=1" becomes "relay/base/hubs/game?x=1".
                val queryIndex = relayUrl.indexOf('?')
                val base = if (queryIndex >= 0) relayUrl.substring(0, queryIndex) else relayUrl
                val query = if (queryIndex >= 0) relayUrl.substring(queryIndex + 1) else ""
                val hubUrl = base.trimEnd('/').let { url ->
                    if (url.endsWith(SignalRHubPath, ignoreCase = true)) {
                        url
                    } else {
                        "$url$SignalRHubPath"
                    }
                }.let { url ->
                    if (query.isBlank()) {
                        url
                    } else {
                        "$url?$query"
                    }
                }
                // An access_token or relay_token already present in the relay URL is kept and the
                // Firebase token is not added.
                val hasAccessToken = hubUrl.contains("?access_token=", ignoreCase = true) ||
                    hubUrl.contains("&access_token=", ignoreCase = true) ||
                    hubUrl.contains("?relay_token=", ignoreCase = true) ||
                    hubUrl.contains("&relay_token=", ignoreCase = true)
                if (accessToken.isBlank() || hasAccessToken) return hubUrl
                return addQuery(hubUrl, mapOf("access_token" to accessToken))
            }

            private fun addQuery(url: String, values: Map<String, String>): String {
                // Values are trimmed and blank ones dropped; if none remain the URL is returned
                // unchanged.
                val filtered = values
                    .mapValues { (_, value) -> value.trim() }
                    .filterValues { it.isNotBlank() }
                if (url.isBlank() || filtered.isEmpty()) return url
                // Uses & when the URL already has a query, so added pairs extend it instead of
                // starting a second one.
                val separator = if (url.contains('?')) "&" else "?"
                return buildString {
                    append(url)
                    filtered.entries.forEachIndexed { index, (key, value) ->
                        append(if (index == 0) separator else "&")
                        append(key.encode())
                        append('=')
                        append(value.encode())
                    }
                }
            }

            /**
             * URLEncoder uses form encoding, so a space in the client name becomes "+".
             */
            private fun String.encode(): String =
                URLEncoder.encode(this, StandardCharsets.UTF_8.name())

            // Masks credentials in query parameters so the URL can be logged.
            private fun String.scrubAccessKey(): String =
                replace(Regex("([?&]key=)[^&]*", RegexOption.IGNORE_CASE), "$1***")
                    .replace(Regex("([?&]access_token=)[^&]*", RegexOption.IGNORE_CASE), "$1***")
                    .replace(Regex("([?&]relay_token=)[^&]*", RegexOption.IGNORE_CASE), "$1***")
        }
    }
}
