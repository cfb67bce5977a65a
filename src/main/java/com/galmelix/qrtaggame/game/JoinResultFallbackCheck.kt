/*
 * Waits sixty seconds, then logs whether the join was accepted and whether a player is present,
 * without changing any state.
 */
package com.galmelix.qrtaggame.game

import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import com.galmelix.qrtaggame.scan.GameInvite

import kotlinx.coroutines.delay

internal class JoinResultFallbackCheck(
    private val invite: GameInvite,
    private val actionId: String,
    private val model: GameViewModel
) {
    suspend fun run() {
        // If the surrounding job is cancelled during this delay, the log entry is skipped.
        delay(60_000L)
        AndroidFirestoreUsageLogger.info(
            "firestore_action_result_fallback_disabled",
            "serverId=${invite.serverId} gameId=${invite.gameId} actionId=$actionId " +
                "currentJoinAccepted=${model.currentJoinAccepted} hasPlayer=${model._activeGameState.value.player != null}"
        )
    }
}
