/*
 * Waits a fixed time after a join request and abandons the join if no player has been assigned
 * while the request is still marked as sent. It cancels the three watch jobs, clears the join
 * bookkeeping, logs the timeout, and then writes a message to both the join and active-game state
 * flows. The wording differs when the join went only through the SignalR relay.
 */
package com.galmelix.qrtaggame.game

import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import com.galmelix.qrtaggame.scan.GameInvite

import kotlinx.coroutines.delay

internal suspend fun GameViewModel.runJoinResponseTimeout(timeoutSeconds: Long, signalROnlyJoin: Boolean, invite: GameInvite) {
        // The timeout is given in seconds, so 30 becomes a 30,000 ms suspension.
        delay(timeoutSeconds * 1_000L)
        // A non-null player means the join succeeded, and a cleared joinedRequestSent flag means
        // the join already ended some other way; in either case the state is left untouched.
        if (_activeGameState.value.player == null && _joinState.value.joinedRequestSent) {
            playerWatchJob?.cancel()
            resultWatchJob?.cancel()
            signalRResultWatchJob?.cancel()
            currentJoinRequestId = ""
            currentJoinAccepted = false
            lastSeenJoinPlayer = null
            val timeoutMessage = if (signalROnlyJoin) {
                "No live response from the host server after $timeoutSeconds seconds. The host server may not be connected to the relay yet. On the host PC, open the admin page, sign in, then try joining again."
            } else {
                "No response from the game server after $timeoutSeconds seconds. The server may not be Ready yet, or it may be offline."
            }
            AndroidFirestoreUsageLogger.info(
                "join_response_timeout",
                "serverId=${invite.serverId} gameId=${invite.gameId} signalROnlyJoin=$signalROnlyJoin timeoutSeconds=$timeoutSeconds"
            )
            _joinState.value = JoinGameUiState(
                isJoining = false,
                joinedRequestSent = false,
                message = timeoutMessage
            )
            _activeGameState.value = _activeGameState.value.copy(
                invite = invite,
                message = if (signalROnlyJoin) "Host server is not connected to the live relay." else "No response from game server."
            )
        }
    }
