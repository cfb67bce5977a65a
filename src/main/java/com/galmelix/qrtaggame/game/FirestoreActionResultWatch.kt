/*
 * Logs that a watch has started, then collects the repository's action-result flow for one server
 * and action. Each result goes into a FirestoreActionResultCollector, which hands it to the view
 * model.
 */
package com.galmelix.qrtaggame.game

import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import com.galmelix.qrtaggame.scan.GameInvite

internal class FirestoreActionResultWatch(
    private val invite: GameInvite,
    private val actionId: String,
    private val reason: String,
    private val model: GameViewModel
) {
    suspend fun run() {
        AndroidFirestoreUsageLogger.info(
            "firestore_action_result_watch_started",
            "serverId=${invite.serverId} gameId=${invite.gameId} actionId=$actionId reason=$reason"
        )
        // The join attempt's start time is passed as onlyAfterMillis, and collect keeps run
        // suspended until the flow completes or the calling coroutine is cancelled.
        model.repo.watchActionResult(
            serverId = invite.serverId,
            actionId = actionId,
            onlyAfterMillis = model.joinAttemptStartedAtMillis
        ).collect(FirestoreActionResultCollector(model, invite, actionId))
    }
}
