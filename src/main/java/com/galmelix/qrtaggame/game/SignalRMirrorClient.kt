/*
 * Keeps one shared SignalR hub connection to a relay, keyed by hub URL plus server, game and
 * player IDs, and sends location pings and action wake-up notices over it. Each public send method
 * follows the same path: check settings and blank IDs, fetch a Firebase ID token, build a target
 * (null when any required piece is blank), refuse while that target is in an auth-failure backoff,
 * then reuse or open a connection through ensureConnected and invoke a relay method whose reply
 * must say ok. The connection, the backoff window and the ping sequence counter are shared fields,
 * with connection setup, counter updates and conditional teardown done under one lock. Pushes from
 * the relay for radar, action results and zombie extraction are routed to handler fields that are
 * read when each message arrives. On failure a method logs, may start a five-minute block for
 * auth-related error messages, and drops the connection.
 */
package com.galmelix.qrtaggame.game

import android.util.Log
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import com.google.firebase.auth.FirebaseAuth
import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder
import com.microsoft.signalr.HubConnectionState
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

private const val SIGNALR_MIRROR_TAG = "SignalRMirrorClient"

/**
 * Upper bound for opening the hub connection in ensureConnected; the timeout error thrown there
 * states the same 8 seconds.
 */
private const val SIGNALR_START_TIMEOUT_SECONDS = 8L

/**
 * Per-invocation timeout for every relay method call, including JoinGameChannel during connection
 * setup.
 */
private const val SIGNALR_SEND_TIMEOUT_SECONDS = 4L

/**
 * True for every value except NaN and both infinities; used to drop bad accuracy and speed
 * readings before a ping is sent.
 */
private fun Double.isFinite(): Boolean = !isNaN() && !isInfinite()

/**
 * Client for the SignalR mirror relay.
 *
 * Joins the game channel with a Firebase ID token and sends location pings and
 * action wake-up notices. Radar updates, action results and zombie extraction
 * state pushed by the relay are forwarded to the registered handlers.
 */
class SignalRMirrorClient {

    /**
     * Connects to the relay and joins the game channel when SignalR is enabled.
     *
     * Returns true when the connection is up, false when it was skipped or failed.
     */
    suspend fun connectIfEnabled(
        syncSettings: GameSyncSettings,
        serverId: String,
        gameId: String,
        playerId: String,
        pendingJoinActionId: String = "",
        onRadarLocationUpdate: ((SignalRRadarLocationUpdateMessage) -> Unit)? = null,
        onActionResultNotice: ((SignalRActionResultNoticeMessage) -> Unit)? = null
    ): Boolean = withContext(Dispatchers.IO) {
        // The radar handler is replaced on every call, even with null, while the action-result
        // handler is only replaced when a new one is passed, so an earlier one survives calls that
        // omit it; both are set before the checks below, so they stay registered even when this
        // returns false.
        radarUpdateHandler = onRadarLocationUpdate
        if (onActionResultNotice != null) {
            actionResultHandler = onActionResultNotice
        }

        if (
            !syncSettings.isSignalREnabled ||
            serverId.isBlank() ||
            gameId.isBlank() ||
            playerId.isBlank()
        ) {
            Log.d(TAG, "Mirror relay warm-up skipped. enabled=${syncSettings.isSignalREnabled} serverIdBlank=${serverId.isBlank()} gameIdBlank=${gameId.isBlank()} playerIdBlank=${playerId.isBlank()}")
            return@withContext false
        }

        // An empty token (no signed-in user, or the token fetch failed) makes
        // SignalRMirrorTarget.from return null, so the method returns false below without
        // contacting the relay.
        val relayUrl = syncSettings.signalRRelayUrl
        val authToken = resolveFirebaseRelayToken()

        val target = SignalRMirrorTarget.from(
            relayUrl = relayUrl,
            accessKey = authToken,
            serverId = serverId,
            gameId = gameId,
            playerId = playerId,
            pendingJoinActionId = pendingJoinActionId
        )

        if (target == null) {
            Log.d(TAG, "Mirror relay warm-up skipped. Could not build target from settings.")
            return@withContext false
        }

        // A target that recently failed with an auth-related relay error is refused for the rest
        // of its five-minute window without a connection attempt.
        if (isTargetTemporarilyBlocked(target)) {
            AndroidFirestoreUsageLogger.info(
                reason = "signalr_mirror_connect_blocked_after_auth_failure",
                extra = "serverId=${serverId.trim()} gameId=${gameId.trim()} playerId=${playerId.trim()} blockedReason=$blockedReason"
            )
            return@withContext false
        }

        return@withContext try {
            // Reuses the live connection when it already serves this exact target key, otherwise
            // tears the old one down and opens and joins a new one.
            ensureConnected(target)
            Log.i(TAG, "Mirror relay warm-up connected. hubUrl=${target.safeHubUrlForLog} serverId=${target.serverId} gameId=${target.gameId}")
            true
        } catch (ex: Exception) {
            Log.w(TAG, "Mirror relay warm-up failed. Live Firestore fallback is disabled; durable action may wait for SignalR.", ex)
            AndroidFirestoreUsageLogger.info(
                reason = "signalr_mirror_connect_failed",
                extra = "serverId=${serverId.trim()} gameId=${gameId.trim()} playerId=${playerId.trim()} error=${ex.message.orEmpty()}"
            )
            // Backoff is recorded before the teardown; unlike the send methods, this path drops
            // whatever connection is current rather than only the one it obtained.
            rememberPermanentJoinFailureIfNeeded(target, ex)
            disconnectQuietly()
            false
        }
    }

    // Returns true only when the relay answers SendLocationPing with ok; it is gated by the
    // mirror-location setting rather than the general SignalR flag.
    suspend fun sendLocationPing(
        syncSettings: GameSyncSettings,
        serverId: String,
        gameId: String,
        playerId: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?,
        speedMetersPerSecond: Double? = null
    ): Boolean = withContext(Dispatchers.IO) {
        if (!syncSettings.isSignalRMirrorLocationEnabled ||
            serverId.isBlank() ||
            gameId.isBlank() ||
            playerId.isBlank()
        ) {
            return@withContext false
        }

        val relayUrl = syncSettings.signalRRelayUrl
        val authToken = resolveFirebaseRelayToken()

        val target = SignalRMirrorTarget.from(
            relayUrl = relayUrl,
            accessKey = authToken,
            serverId = serverId,
            gameId = gameId,
            playerId = playerId
        ) ?: return@withContext false

        if (isTargetTemporarilyBlocked(target)) {
            return@withContext false
        }

        // Holds the connection actually used, so a failure only tears it down if it is still the
        // shared one; it stays null when ensureConnected itself threw, and then nothing is
        // disconnected.
        var pingConnection: HubConnection? = null
        return@withContext try {
            val connection = ensureConnected(target).also { pingConnection = it }
            val sequenceValue = nextSequence()
            // Arguments are positional and must follow the data class order; bearing is always
            // sent as null. Negative or non-finite readings are sent as null, e.g. accuracy -1.0
            // becomes null while 12.5 is kept.
            val payload = SignalRLocationPingMessage(
                serverId.trim(),
                gameId.trim(),
                playerId.trim(),
                latitude,
                longitude,
                accuracyMeters?.takeIf { it.isFinite() && it >= 0.0 },
                speedMetersPerSecond?.takeIf { it.isFinite() && it >= 0.0 },
                null,
                System.currentTimeMillis(),
                sequenceValue
            )

            // Throws on timeout or when the relay replies with ok = false, which sends control to
            // the catch below.
            val result = invokeRelayPong(connection, "SendLocationPing", payload)
            Log.d(
                TAG,
                "Mirror GPS ping accepted by relay. serverId=${serverId.trim()} gameId=${gameId.trim()} playerId=${playerId.trim()} sequence=$sequenceValue relayMessage=${result.message}"
            )
            true
        } catch (ex: Exception) {
            Log.w(TAG, "Mirror GPS ping failed. Firestore GPS fallback is disabled for live gameplay.", ex)
            AndroidFirestoreUsageLogger.info(
                reason = "signalr_gps_relay_send_failed",
                extra = "serverId=${serverId.trim()} gameId=${gameId.trim()} playerId=${playerId.trim()} error=${ex.message.orEmpty()}"
            )
            rememberPermanentJoinFailureIfNeeded(target, ex)
            disconnectIfCurrent(pingConnection)
            false
        }
    }

    // Sends a wake-up notice for a submitted action; returns true only when the relay accepts
    // SubmitActionNotice.
    suspend fun sendActionSubmitted(
        syncSettings: GameSyncSettings,
        serverId: String,
        gameId: String,
        playerId: String,
        actionId: String,
        actionType: String
    ): Boolean = withContext(Dispatchers.IO) {
        if (!syncSettings.shouldUseSignalRActionWakeups ||
            serverId.isBlank() ||
            gameId.isBlank() ||
            playerId.isBlank() ||
            actionId.isBlank() ||
            actionType.isBlank()
        ) {
            return@withContext false
        }

        val relayUrl = syncSettings.signalRRelayUrl
        val authToken = resolveFirebaseRelayToken()

        val target = SignalRMirrorTarget.from(
            relayUrl = relayUrl,
            accessKey = authToken,
            serverId = serverId,
            gameId = gameId,
            playerId = playerId,
            pendingJoinActionId = actionId.takeIf { actionType.equals("joinGame", ignoreCase = true) }.orEmpty()
        ) ?: return@withContext false

        if (isTargetTemporarilyBlocked(target)) {
            AndroidFirestoreUsageLogger.info(
                reason = "signalr_action_wakeup_blocked_after_auth_failure",
                extra = "serverId=${serverId.trim()} gameId=${gameId.trim()} playerId=${playerId.trim()} actionType=${actionType.trim()} actionId=${actionId.trim()} blockedReason=$blockedReason"
            )
            return@withContext false
        }

        var actionConnection: HubConnection? = null
        return@withContext try {
            val connection = ensureConnected(target).also { actionConnection = it }
            val payload = SignalRActionSubmittedMessage(
                serverId = serverId.trim(),
                gameId = gameId.trim(),
                playerId = playerId.trim(),
                actionId = actionId.trim(),
                actionType = actionType.trim(),
                clientSubmittedAtUtcMillis = System.currentTimeMillis()
            )

            val result = invokeRelayPong(connection, "SubmitActionNotice", payload)
            Log.d(
                TAG,
                "Action wake-up notice accepted by relay. serverId=${serverId.trim()} gameId=${gameId.trim()} actionType=${actionType.trim()} actionId=${actionId.trim()} relayMessage=${result.message}"
            )
            true
        } catch (ex: Exception) {
            Log.w(TAG, "Action wake-up notice failed. Firestore idle polling fallback is disabled.", ex)
            AndroidFirestoreUsageLogger.info(
                reason = "signalr_action_wakeup_relay_send_failed",
                extra = "serverId=${serverId.trim()} gameId=${gameId.trim()} playerId=${playerId.trim()} actionType=${actionType.trim()} actionId=${actionId.trim()} error=${ex.message.orEmpty()}"
            )
            rememberPermanentJoinFailureIfNeeded(target, ex)
            disconnectIfCurrent(actionConnection)
            false
        }
    }

    // requesterUserId must be non-blank but appears only in the usage log; the relay payload
    // carries playerId and a fixed actionType of "host_control".
    suspend fun sendHostControlSubmitted(
        syncSettings: GameSyncSettings,
        serverId: String,
        gameId: String,
        playerId: String,
        requesterUserId: String,
        actionId: String
    ): Boolean = withContext(Dispatchers.IO) {
        // Host-control reuses the action wake-up notice with actionType "host_control".
        if (!syncSettings.shouldUseSignalRActionWakeups ||
            serverId.isBlank() ||
            gameId.isBlank() ||
            playerId.isBlank() ||
            requesterUserId.isBlank() ||
            actionId.isBlank()
        ) {
            return@withContext false
        }

        val relayUrl = syncSettings.signalRRelayUrl
        val authToken = resolveFirebaseRelayToken()

        val target = SignalRMirrorTarget.from(
            relayUrl = relayUrl,
            accessKey = authToken,
            serverId = serverId,
            gameId = gameId,
            playerId = playerId
        ) ?: return@withContext false

        if (isTargetTemporarilyBlocked(target)) {
            return@withContext false
        }

        var actionConnection: HubConnection? = null
        return@withContext try {
            val connection = ensureConnected(target).also { actionConnection = it }
            val payload = SignalRActionSubmittedMessage(
                serverId = serverId.trim(),
                gameId = gameId.trim(),
                playerId = playerId.trim(),
                actionId = actionId.trim(),
                actionType = "host_control",
                clientSubmittedAtUtcMillis = System.currentTimeMillis()
            )

            val result = invokeRelayPong(connection, "SubmitActionNotice", payload)
            AndroidFirestoreUsageLogger.info(
                reason = "host_control_wakeup_host_authority_sent",
                extra = "serverId=${serverId.trim()} gameId=${gameId.trim()} playerId=${playerId.trim()} requesterUserId=${requesterUserId.trim()} actionId=${actionId.trim()} actionType=host_control identitySource=signalr_mirror_client relayMethod=SubmitActionNotice relayMessage=${result.message}"
            )
            true
        } catch (ex: Exception) {
            AndroidFirestoreUsageLogger.info(
                reason = "signalr_host_control_wakeup_failed",
                extra = "serverId=${serverId.trim()} gameId=${gameId.trim()} playerId=${playerId.trim()} requesterUserId=${requesterUserId.trim()} actionId=${actionId.trim()} actionType=host_control error=${ex.message.orEmpty()}"
            )
            rememberPermanentJoinFailureIfNeeded(target, ex)
            disconnectIfCurrent(actionConnection)
            false
        }
    }

    // Clears only the radar handler; actionResultHandler and zombieExtractionPlayerStateHandler
    // keep their values across a disconnect.
    suspend fun disconnect() {
        withContext(Dispatchers.IO) {
            radarUpdateHandler = null
            disconnectQuietly()
        }
    }

    // Passes false to getIdToken, so Firebase may return a cached token; any missing user, null
    // result or exception yields an empty string instead of an error.
    private suspend fun resolveFirebaseRelayToken(): String {
        return try {
            val user = FirebaseAuth.getInstance().currentUser ?: return ""
            user.getIdToken(false).await()?.token.orEmpty().trim()
        } catch (ex: Exception) {
            Log.w(TAG, "Could not get Firebase ID token for production SignalR relay auth.", ex)
            ""
        }
    }

    // Blocking call that runs on the IO dispatcher of the callers; only a connection that started
    // and was accepted by JoinGameChannel is ever stored in hubConnection.
    private fun ensureConnected(target: SignalRMirrorTarget): HubConnection {
        // Fast path without the lock; re-checked below under the lock.
        val current = hubConnection
        // Lock-free check on the volatile fields; a stale read only sends the caller into the
        // locked path, which checks again before rebuilding.
        if (current != null &&
            connectedTargetKey == target.targetKey &&
            current.connectionState == HubConnectionState.CONNECTED) {
            return current
        }

        synchronized(lock) {
            val existing = hubConnection
            if (existing != null &&
                connectedTargetKey == target.targetKey &&
                existing.connectionState == HubConnectionState.CONNECTED) {
                return existing
            }

            // Reached when the stored connection is for another target key or no longer CONNECTED,
            // so it is stopped before a replacement is built.
            disconnectQuietly()

            val newConnection = HubConnectionBuilder
                .create(target.hubUrl)
                .build()

            // Only logs; hubConnection is not cleared here, and the next ensureConnected rebuilds
            // because the state is no longer CONNECTED.
            newConnection.onClosed { ex ->
                if (ex != null) {
                    Log.w(TAG, "Mirror relay connection closed with error.", ex)
                } else {
                    Log.i(TAG, "Mirror relay connection closed.")
                }
            }

            // Handlers are registered before start so no early push is lost, and the handler field
            // is read per message, so later assignments take effect on this connection.
            newConnection.on("RadarLocationUpdate", { message: SignalRRadarLocationUpdateMessage ->
                Log.d(
                    TAG,
                    "SignalR radar update received. serverId=${message.serverId} gameId=${message.gameId} playerId=${message.playerId} sequence=${message.sequence}"
                )
                AndroidFirestoreUsageLogger.info(
                    reason = "signalr_radar_update_received",
                    extra = "serverId=${message.serverId} gameId=${message.gameId} playerId=${message.playerId} sequence=${message.sequence}"
                )
                radarUpdateHandler?.invoke(message)
            }, SignalRRadarLocationUpdateMessage::class.java)


            newConnection.on("ActionResultNotice", { message: SignalRActionResultNoticeMessage ->
                Log.d(
                    TAG,
                    "SignalR action result notice received. serverId=${message.serverId} gameId=${message.gameId} actionType=${message.actionType} actionId=${message.actionId} result=${message.result}"
                )
                AndroidFirestoreUsageLogger.info(
                    reason = "signalr_action_result_notice_received",
                    extra = "serverId=${message.serverId} gameId=${message.gameId} playerId=${message.playerId} actionType=${message.actionType} actionId=${message.actionId} result=${message.result}"
                )
                actionResultHandler?.invoke(message)
            }, SignalRActionResultNoticeMessage::class.java)


            newConnection.on("ZombieExtractionPlayerStateUpdate", { message: SignalRZombieExtractionPlayerStateUpdate ->
                AndroidFirestoreUsageLogger.info(
                    reason = "signalr_zombie_extraction_private_state_received",
                    extra = "serverId=${message.serverId} gameId=${message.gameId} playerId=${message.playerId} roundId=${message.roundId}"
                )
                zombieExtractionPlayerStateHandler?.invoke(message)
            }, SignalRZombieExtractionPlayerStateUpdate::class.java)

            // On timeout the half-open connection is stopped and an exception thrown; nothing is
            // stored, so the previous state stays cleared.
            newConnection.start().blockingAwait(SIGNALR_START_TIMEOUT_SECONDS, TimeUnit.SECONDS).let {
                if (!it) {
                    try { newConnection.stop().blockingAwait() } catch (_: Exception) { }
                    throw IllegalStateException("SignalR relay connection timed out after 8s")
                }
            }

            // Uses the last six characters of the player ID, e.g. "player1234567" gives "234567"
            // and display name "Android 234567".
            val playerShort = target.playerId.takeLast(6).ifBlank { "Player" }
            val joinRequest = RelayJoinRequest(
                serverId = target.serverId,
                gameId = target.gameId,
                clientId = "android:${target.playerId}",
                clientType = "PlayerClient",
                displayName = "Android $playerShort",
                role = "PlayerClient",
                playerId = target.playerId,
                userId = target.playerId,
                pendingJoinActionId = target.pendingJoinActionId
            )

            // A rejected or timed-out join stops the new connection and rethrows the original
            // exception, so callers can inspect its message for auth failure codes.
            val joinResult = try {
                invokeRelayPong(newConnection, "JoinGameChannel", joinRequest)
            } catch (ex: Exception) {
                try { newConnection.stop().blockingAwait() } catch (_: Exception) { }
                throw ex
            }

            // Stored only after a successful join, so the fast path never returns a connection
            // that has not joined the game channel.
            hubConnection = newConnection
            connectedTargetKey = target.targetKey

            Log.i(
                TAG,
                "Connected and joined mirror relay. hubUrl=${target.safeHubUrlForLog} serverId=${target.serverId} gameId=${target.gameId} relayMessage=${joinResult.message}"
            )

            return newConnection
        }
    }

    // Blocks up to the send timeout for the typed RelayPong reply; an ok = false reply becomes an
    // IllegalStateException whose message includes the relay text.
    private fun invokeRelayPong(connection: HubConnection, methodName: String, payload: Any): RelayPong {
        val result = connection.invoke(RelayPong::class.java, methodName, payload)
            .timeout(SIGNALR_SEND_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .blockingGet()

        check(result.ok) {
            "SignalR $methodName was rejected by the relay: ${result.message}"
        }

        return result
    }

    // Wraps from Int.MAX_VALUE back to 1, so values start at 1 and never reach 0 or go negative.
    private fun nextSequence(): Int {
        synchronized(lock) {
            val current = sequence
            sequence = if (current == Int.MAX_VALUE) 1 else current + 1
            return sequence
        }
    }

    // Only one target can be blocked at a time, and the block lapses on its own once
    // blockedUntilMillis passes; no lock is needed to read the volatile fields.
    private fun isTargetTemporarilyBlocked(target: SignalRMirrorTarget): Boolean {
        val nowMillis = System.currentTimeMillis()
        return blockedTargetKey == target.targetKey && blockedUntilMillis > nowMillis
    }

    // Starts a block only when the exception message contains one of these auth or configuration
    // codes; timeouts and other errors never block. E.g. a failure at time T blocks the same
    // target key until T + 300000 ms.
    private fun rememberPermanentJoinFailureIfNeeded(target: SignalRMirrorTarget, ex: Exception) {
        val message = ex.message.orEmpty()
        val shouldBackoff = message.contains("firebase_user_token_invalid", ignoreCase = true) ||
            message.contains("firebase_web_api_key", ignoreCase = true) ||
            message.contains("firebase_project_id_not_configured", ignoreCase = true) ||
            message.contains("firebase_user_token_bad_audience", ignoreCase = true) ||
            message.contains("firebase_user_token_bad_issuer", ignoreCase = true) ||
            message.contains("firebase_token_user_mismatch", ignoreCase = true)

        if (!shouldBackoff) return

        // Overwrites any earlier block, so a new auth failure on another target lifts the block on
        // the previous one.
        blockedTargetKey = target.targetKey
        blockedUntilMillis = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5)
        // Keeps at most 160 characters of the message for later log lines.
        blockedReason = message.take(160)

        AndroidFirestoreUsageLogger.info(
            reason = "signalr_relay_auth_failure_backoff_started",
            extra = "serverId=${target.serverId} gameId=${target.gameId} playerId=${target.playerId} blockedMillis=${TimeUnit.MINUTES.toMillis(5)} reason=$blockedReason"
        )
    }

    // The identity check avoids tearing down a newer connection that another caller opened after
    // this one failed.
    private fun disconnectIfCurrent(connection: HubConnection?) {
        synchronized(lock) {
            if (connection != null && hubConnection === connection) disconnectQuietly()
        }
    }

    // Stop errors are swallowed, and the finally block clears the stored connection and key in
    // every case so the next ensureConnected starts fresh.
    private fun disconnectQuietly() {
        val connection = hubConnection ?: return
        try {
            if (connection.connectionState != HubConnectionState.DISCONNECTED) {
                connection.stop().blockingAwait()
            }
        } catch (_: Exception) {

        } finally {
            hubConnection = null
            connectedTargetKey = ""
        }
    }

    // Immutable description of one relay endpoint and identity, built only through from, which
    // trims every input.
    private data class SignalRMirrorTarget(
        val hubUrl: String,
        val safeHubUrlForLog: String,
        val serverId: String,
        val gameId: String,
        val playerId: String,
        val pendingJoinActionId: String
    ) {
        /**
         * The hub URL includes the access token, so a changed Firebase token gives a new key and
         * forces a reconnect; pendingJoinActionId is not part of the key.
         */
        val targetKey: String = "$hubUrl|$serverId|$gameId|$playerId"

        companion object {
            fun from(
                relayUrl: String,
                accessKey: String,
                serverId: String,
                gameId: String,
                playerId: String,
                pendingJoinActionId: String = ""
            ): SignalRMirrorTarget? {
                val trimmedRelayUrl = relayUrl.trim()
                val trimmedServerId = serverId.trim()
                val trimmedGameId = gameId.trim()
                val trimmedPlayerId = playerId.trim()
                val trimmedPendingJoinActionId = pendingJoinActionId.trim()
                val trimmedAccessKey = accessKey.trim()

                // The pending join action ID may be blank; every other input, including the token,
                // must be non-blank after trimming.
                if (trimmedRelayUrl.isBlank() ||
                    trimmedServerId.isBlank() ||
                    trimmedGameId.isBlank() ||
                    trimmedPlayerId.isBlank() ||
                    trimmedAccessKey.isBlank()
                ) {
                    return null
                }

                // Adds clientType and clientName after the token; the space in clientName is
                // URL-encoded as '+'.
                val hubUrl = buildHubUrl(trimmedRelayUrl, trimmedAccessKey).addQuery(
                    mapOf(
                        "clientType" to "PlayerClient",
                        "clientName" to "Android ${trimmedPlayerId.takeLast(6).ifBlank { "Player" }}"
                    )
                )

                return SignalRMirrorTarget(
                    hubUrl = hubUrl,
                    safeHubUrlForLog = hubUrl.scrubAccessKey(),
                    serverId = trimmedServerId,
                    gameId = trimmedGameId,
                    playerId = trimmedPlayerId,
                    pendingJoinActionId = trimmedPendingJoinActionId
                )
            }

            /**
             * Strips trailing slashes before the query and appends "/hubs/game" unless the path
             * already ends with it, keeping any existing query. E.g. "base/?k=1" becomes
             * "base/hubs/game?k=1", and "base/hubs/game/" becomes "base/hubs/game".
             */
            private fun buildHubUrl(
                relayUrl: String,
                accessKey: String
            ): String {
                val trimmed = relayUrl.trim()
                val queryIndex = trimmed.indexOf('?')
                val baseUrl = if (queryIndex >= 0) trimmed.substring(0, queryIndex) else trimmed
                val existingQuery = if (queryIndex >= 0) trimmed.substring(queryIndex + 1) else ""
                val baseTrimmed = baseUrl.trimEnd('/')

                val fullUrl = if (baseTrimmed.endsWith("/hubs/game", ignoreCase = true)) {
                    baseTrimmed
                } else {
                    "$baseTrimmed/hubs/game"
                }.let { hubBase ->
                    if (existingQuery.isBlank()) hubBase else "$hubBase?$existingQuery"
                }

                // A token already present in the configured URL, as access_token or relay_token,
                // takes precedence, and the Firebase token is not appended.
                val authAlreadyPresent = fullUrl.contains("?access_token=", ignoreCase = true) ||
                    fullUrl.contains("&access_token=", ignoreCase = true) ||
                    fullUrl.contains("?relay_token=", ignoreCase = true) ||
                    fullUrl.contains("&relay_token=", ignoreCase = true)

                return if (accessKey.isNotBlank() && !authAlreadyPresent) {
                    fullUrl.addQuery(mapOf("access_token" to accessKey))
                } else {
                    fullUrl
                }
            }

            /**
             * Values are trimmed and blank ones dropped, and keys and values are URL-encoded; the
             * separator is '&' when the string already has a '?', otherwise '?'.
             */
            private fun String.addQuery(values: Map<String, String>): String {
                val cleanValues = values
                    .mapValues { it.value.trim() }
                    .filterValues { it.isNotBlank() }
                if (isBlank() || cleanValues.isEmpty()) return this
                val separator = if (contains('?')) '&' else '?'
                return this + separator + cleanValues.entries.joinToString("&") { (key, value) ->
                    "${key.encodeUrl()}=${value.encodeUrl()}"
                }
            }

            private fun String.encodeUrl(): String = URLEncoder.encode(this, StandardCharsets.UTF_8.name())

            /**
             * Masks the values of key, access_token and relay_token only when they follow '?' or
             * '&', e.g. "?access_token=abc&clientType=PlayerClient" becomes
             * "?access_token=***&clientType=PlayerClient".
             */
            private fun String.scrubAccessKey(): String {
                return this
                    .replace(Regex("""([?&]key=)[^&]*""", RegexOption.IGNORE_CASE), "$1***")
                    .replace(Regex("""([?&]access_token=)[^&]*""", RegexOption.IGNORE_CASE), "$1***")
                    .replace(Regex("""([?&]relay_token=)[^&]*""", RegexOption.IGNORE_CASE), "$1***")
            }
        }
    }

    private companion object {
        private const val TAG = "SignalRMirrorClient"
    }

    // Guards connection building and publishing, sequence updates and the conditional teardown in
    // disconnectIfCurrent.
    private val lock = Any()
    @Volatile private var hubConnection: HubConnection? = null
    @Volatile private var connectedTargetKey: String = ""
    // Together with blockedUntilMillis and blockedReason, holds the single active auth-failure
    // block set by rememberPermanentJoinFailureIfNeeded.
    @Volatile private var blockedTargetKey: String = ""
    @Volatile private var blockedUntilMillis: Long = 0L
    @Volatile private var blockedReason: String = ""
    @Volatile private var sequence: Int = 0
    @Volatile private var radarUpdateHandler: ((SignalRRadarLocationUpdateMessage) -> Unit)? = null
    // Public so callers can set it directly; connectIfEnabled replaces it only when given a
    // non-null handler.
    @Volatile var actionResultHandler: ((SignalRActionResultNoticeMessage) -> Unit)? = null

    // Invoked for ZombieExtractionPlayerStateUpdate pushes; it is only set by direct assignment,
    // never by connectIfEnabled or disconnect.
    @Volatile var zombieExtractionPlayerStateHandler: ((SignalRZombieExtractionPlayerStateUpdate) -> Unit)? = null

}
