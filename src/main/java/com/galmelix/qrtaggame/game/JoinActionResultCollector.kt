/*
 * Logs each non-null action result delivered over SignalR, with its accepted and rejected flags,
 * and applies it to the view model's join handling under source signalr.
 */
package com.galmelix.qrtaggame.game

import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import com.galmelix.qrtaggame.scan.GameInvite

import kotlinx.coroutines.flow.FlowCollector

internal class JoinActionResultCollector(
    private val invite: GameInvite,
    private val actionId: String,
    private val model: GameViewModel
) : FlowCollector<GameActionResult?> {
    override suspend fun emit(value: GameActionResult?) {
        value?.let { actionResult ->
            AndroidFirestoreUsageLogger.info(
                "signalr_join_action_result_applied",
                "serverId=${invite.serverId} gameId=${invite.gameId} actionId=$actionId " +
                    "accepted=${actionResult.accepted} rejected=${actionResult.rejected}"
            )
            // This is the same handler the Firestore collector calls, and only the source label
            // differs, so both channels can deliver a result for the same actionId.
            model.applyJoinActionResult(
                invite = invite,
                joinRequestId = actionId,
                result = actionResult,
                source = "signalr"
            )
        }
    }
}
