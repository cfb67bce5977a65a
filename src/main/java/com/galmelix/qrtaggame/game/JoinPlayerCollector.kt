/*
 * Handles updates to the joining player's document during a join. Before the join is accepted, a
 * document must carry the current join request id or pass game-id and timestamp checks. Each
 * rejection is logged and dropped. A kept document is stored as the last seen player, and if the
 * join request was sent, it marks the join accepted and cancels both result watches. Each update
 * after acceptance records the lobby join time, cancels the timeout, resets the join state,
 * publishes the player and resolved invite, and starts lifetime polling.
 */
package com.galmelix.qrtaggame.game

import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import com.galmelix.qrtaggame.scan.GameInvite

import kotlinx.coroutines.flow.FlowCollector

internal class JoinPlayerCollector(
    private val model: GameViewModel,
    private val invite: GameInvite,
    private val playerId: String
) : FlowCollector<GamePlayer?> {
    override suspend fun emit(value: GamePlayer?) {
        val player = value ?: return
        // A blank current request id never matches, so the checks below decide instead.
        val matchesCurrentJoinRequest = model.currentJoinRequestId.isNotBlank() &&
            player.lastJoinRequestId.equals(model.currentJoinRequestId, ignoreCase = true)
        // Once the join is accepted, or when the request id matches, all staleness checks are
        // skipped.
        if (!model.currentJoinAccepted && !matchesCurrentJoinRequest) {
            // When both ids are present but differ, the document belongs to another join request.
            if (model.currentJoinRequestId.isNotBlank() && player.lastJoinRequestId.isNotBlank()) {
                AndroidFirestoreUsageLogger.info(
                    "join_player_document_request_id_mismatch_ignored",
                    "serverId=${invite.serverId} expectedGameId=${invite.gameId} playerGameId=${player.gameId} " +
                        "playerId=${playerId} expectedJoinRequestId=${model.currentJoinRequestId} " +
                        "playerJoinRequestId=${player.lastJoinRequestId}"
                )
                return
            }
            if (player.gameId.isNotBlank() && !player.gameId.equals(invite.gameId, ignoreCase = true)) {
                AndroidFirestoreUsageLogger.info(
                    "join_stale_player_document_ignored",
                    "serverId=${invite.serverId} expectedGameId=${invite.gameId} " +
                        "playerGameId=${player.gameId} playerId=${playerId}"
                )
                return
            }
            if (player.gameId.isBlank()) {
                AndroidFirestoreUsageLogger.info(
                    "join_player_document_missing_game_id_ignored",
                    "serverId=${invite.serverId} expectedGameId=${invite.gameId} playerId=${playerId}"
                )
                return
            }
            // Ignore player documents last written more than 2s before this join attempt started.
            if (player.updatedAtMillis > 0L &&
                player.updatedAtMillis + 2_000L < model.joinAttemptStartedAtMillis
            ) {
                // For example, a document updated at 10_000 with a join started at 12_500 gives
                // 12_000 < 12_500 and is dropped, while one at 10_500 passes. A zero timestamp
                // skips this check.
                AndroidFirestoreUsageLogger.info(
                    "join_stale_player_document_old_timestamp_ignored",
                    "serverId=${invite.serverId} expectedGameId=${invite.gameId} " +
                        "playerGameId=${player.gameId} playerId=${playerId} " +
                        "playerUpdatedAt=${player.updatedAtMillis} joinStartedAt=${model.joinAttemptStartedAtMillis}"
                )
                return
            }
        }

        // The player is stored before the acceptance check, so it is kept even when the join
        // request has not been sent yet.
        model.lastSeenJoinPlayer = player
        if (!model.currentJoinAccepted && model._joinState.value.joinedRequestSent) {
            model.currentJoinAccepted = true
            AndroidFirestoreUsageLogger.info(
                "join_player_document_accepted",
                "serverId=${invite.serverId} gameId=${invite.gameId} playerId=${playerId} " +
                    "source=player_document_durable_accept"
            )
            // Acceptance came from the player document here, so the pending Firestore and SignalR
            // result watches are cancelled.
            model.resultWatchJob?.cancel()
            model.signalRResultWatchJob?.cancel()
        }
        // This block runs on every update after acceptance, not only the first, so the state is
        // republished and polling is started again each time.
        if (model.currentJoinAccepted) {
            model.markLobbyJoinedNow()
            model.joinTimeoutJob?.cancel()
            model._joinState.value = JoinGameUiState(false, false, null)
            model._activeGameState.value = model._activeGameState.value.copy(
                invite = model.resolvedInviteForJoinedPlayer(invite, player),
                player = player
            )
            model.startPlayerLifetimeUpdatePolling(invite.serverId, player.playerId)
        }
    }
}
