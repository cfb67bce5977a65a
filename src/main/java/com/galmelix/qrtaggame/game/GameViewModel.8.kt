package com.galmelix.qrtaggame.game

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.util.Locale

class GameViewModel : ViewModel() {
    private val _activeGameState = MutableStateFlow(ActiveGameUiState())
    /**
     * This is a set, so a repeated action id is stored once.
     */
    private val completedTagActionIds = mutableSetOf<String>()

    fun requestHostControl(
        serverId: String,
        gameId: String,
        requesterUserId: String,
        relayPlayerId: String,
        command: String,
        reportId: String
    ) {
        // The launch is tied to viewModelScope, so a request still running is cancelled when the
        // ViewModel is cleared.
        viewModelScope.launch {
            requestHostControlStep(serverId, gameId, requesterUserId, relayPlayerId, command, reportId)
        }
    }

    private suspend fun requestHostControlStep(
        serverId: String,
        gameId: String,
        requesterUserId: String,
        relayPlayerId: String,
        command: String,
        reportId: String
    ) {
        // For example, "  Kick " becomes "kick", and a blank command becomes "update". Kotlin's
        // lowercase() is locale-independent.
        val normalizedCommand = command.trim().lowercase().ifBlank { "update" }
        val request = HostControlCommandRequest(
            serverId = serverId,
            gameId = gameId,
            requesterUserId = requesterUserId,
            relayPlayerId = relayPlayerId,
            command = normalizedCommand,
            reportId = reportId
        )
        invitesApi.requestHostControl(request)
    }

    internal fun recordHostInaccessibleReportNoticeForUi(notice: SignalRActionResultNoticeMessage) {
        val invite = _activeGameState.value.invite ?: return
        val playerId = _activeGameState.value.player?.playerId.orEmpty()
        // The game id is compared only when both sides have one. A blank id on either side matches
        // any game on the same server.
        if (playerId.isBlank() ||
            !notice.serverId.equals(invite.serverId, ignoreCase = true) ||
            (
                notice.gameId.isNotBlank() &&
                    invite.gameId.isNotBlank() &&
                    !notice.gameId.equals(invite.gameId, ignoreCase = true)
                ) ||
            !notice.playerId.equals(playerId, ignoreCase = true)
        ) {
            return
        }

        when {
            notice.actionType.equals("host_inaccessible_report", ignoreCase = true) &&
                notice.errorCode.equals("host_inaccessible_report_pending", ignoreCase = true) -> {
                // An action id such as "host_report_42" yields report id "42". An id that is only
                // the prefix leaves nothing and is dropped.
                val reportId = notice.actionId.removePrefix("host_report_").trim()
                if (reportId.isBlank()) return
                val prompt = HostInaccessibleReportPrompt(
                    reportId = reportId,
                    message = notice.message.takeIf { it.isNotBlank() } ?: "A player reported an inaccessible objective.",
                    receivedAtMillis = notice.processedUnixMillis.takeIf { it > 0L } ?: System.currentTimeMillis()
                )
                // Replace any earlier prompt for the same report and keep the list in arrival order.
                val pending = (_activeGameState.value.pendingHostInaccessibleReports
                    .filterNot { it.reportId.equals(reportId, ignoreCase = true) } + prompt)
                    .sortedBy { it.receivedAtMillis }
                _activeGameState.value = _activeGameState.value.copy(
                    pendingHostInaccessibleReports = pending,
                    message = prompt.message
                )
            }
            notice.actionId.startsWith("host_", ignoreCase = true) &&
                notice.actionType.equals("report_inaccessible_objective", ignoreCase = true) -> {
                // An action id such as "host_42" yields "42". Status changes only when that report
                // is still pending, so a repeat or unknown resolution has no visible effect.
                val reportId = notice.actionId.removePrefix("host_").trim()
                val pending = _activeGameState.value.pendingHostInaccessibleReports
                if (pending.any {
                        it.reportId.equals(reportId, ignoreCase = true)
                    }
                ) {
                    _activeGameState.value = _activeGameState.value.copy(
                        pendingHostInaccessibleReports = pending.filterNot { prompt ->
                            prompt.reportId.equals(reportId, ignoreCase = true)
                        },
                        message = notice.message.takeIf { it.isNotBlank() } ?: "Objective report resolved."
                    )
                }
            }
        }
    }

    internal fun recordInaccessibleObjectiveReportNoticeForUi(notice: SignalRActionResultNoticeMessage) {
        val invite = _activeGameState.value.invite ?: return
        val playerId = _activeGameState.value.player?.playerId.orEmpty()
        if (playerId.isBlank() ||
            !notice.actionType.equals("report_inaccessible_objective", ignoreCase = true) ||
            !notice.serverId.equals(invite.serverId, ignoreCase = true) ||
            (
                notice.gameId.isNotBlank() &&
                    invite.gameId.isNotBlank() &&
                    !notice.gameId.equals(invite.gameId, ignoreCase = true)
                ) ||
            !notice.playerId.equals(playerId, ignoreCase = true)
        ) {
            return
        }

        // A non-blank server message always wins. Otherwise pending and accepted are checked on
        // result or status, and anything else, including blank values, reads as declined.
        val message = notice.message.takeIf { it.isNotBlank() }
            ?: when {
                notice.result.equals("pending", ignoreCase = true) ||
                    notice.status.equals("pending", ignoreCase = true) ->
                    "Objective issue received. Waiting for host review."

                notice.result.equals("accepted", ignoreCase = true) ||
                    notice.status.equals("accepted", ignoreCase = true) ->
                    "Host accepted your objective issue."

                else -> "Host declined your objective issue."
            }
        val noticeUnixMillis = notice.processedUnixMillis.takeIf { it > 0L } ?: System.currentTimeMillis()
        // The key joins action id, outcome and time. For example, "a1", "accepted" and 1700 give
        // "a1:accepted:1700", so a repeat of the same notice at the same time yields the same key
        // and serial.
        _activeGameState.value = _activeGameState.value.copy(
            message = message,
            latestInaccessibleReportNoticeMessage = message,
            latestInaccessibleReportNoticeKey = listOf(
                notice.actionId.ifBlank { "inaccessible_report" },
                notice.result.ifBlank { notice.status.ifBlank { "update" } },
                noticeUnixMillis.toString()
            ).joinToString(":"),
            latestInaccessibleReportNoticeAtMillis = noticeUnixMillis
        )
    }

    internal fun recordPlayerOutActionResultNoticeForUi(notice: SignalRActionResultNoticeMessage) {
        val invite = _activeGameState.value.invite ?: return
        val playerId = _activeGameState.value.player?.playerId.orEmpty()
        // A death is shown only for a tag_player notice with error code player_tagged that was
        // accepted or processed, for this player, server and game.
        if (playerId.isBlank() ||
            !notice.serverId.equals(invite.serverId, ignoreCase = true) ||
            (invite.gameId.isNotBlank() &&
                notice.gameId.isNotBlank() &&
                !notice.gameId.equals(invite.gameId, ignoreCase = true)) ||
            !notice.playerId.equals(playerId, ignoreCase = true) ||
            !notice.actionType.equals("tag_player", ignoreCase = true) ||
            notice.errorCode.trim().lowercase(Locale.ROOT) != "player_tagged" ||
            (
                !notice.result.equals("accepted", ignoreCase = true) &&
                    !notice.status.equals("accepted", ignoreCase = true) &&
                    !notice.status.equals("processed", ignoreCase = true)
                )
        ) {
            return
        }
        // A zero or negative processed time falls back to now, which always lies inside the window
        // below.
        val processedMillis = notice.processedUnixMillis.takeIf { it > 0L } ?: System.currentTimeMillis()
        val now = System.currentTimeMillis()
        // Ignore notices processed more than 15 s ago or more than 60 s in the future.
        if (processedMillis < now - 15_000L || processedMillis > now + 60_000L) {
            AndroidFirestoreUsageLogger.info(
                event = "player_out_notice_ui_stale_ignored",
                detail = "serverId=${notice.serverId} gameId=${notice.gameId} playerId=${notice.playerId} " +
                    "actionId=${notice.actionId} processedUnixMillis=$processedMillis"
            )
            return
        }
        // A false result stops the notice before it is logged or shown. The gate runs only after
        // the window check, so a stale notice never reaches it.
        if (!markPlayerOutNotificationShown(playerId)) {
            return
        }

        AndroidFirestoreUsageLogger.info(
            event = "player_out_notice_ui_queued",
            detail = "serverId=${notice.serverId} gameId=${notice.gameId} playerId=${notice.playerId} " +
                "actionId=${notice.actionId}"
        )
        showNotification(
            GameNotification(
                id = "signalr_player_out_${notice.actionId.ifBlank { processedMillis.toString() }}",
                type = GameNotificationType.Died,
                title = "Oops, You're Dead",
                message = notice.message.ifBlank { "You got tagged. The title warned you." },
                displayMode = GameNotificationDisplayMode.Modal,
                autoDismissMillis = 6_500L,
                withVibration = true
            )
        )
    }

    /**
     * Matches when either the error code or the action type carries the died marker. Unlike the
     * player-out path, there is no once-per-player gate, so each fresh notice is shown.
     */
    internal fun recordZombieExtractionPlayerDiedNoticeForUi(notice: SignalRActionResultNoticeMessage) {
        val invite = _activeGameState.value.invite ?: return
        val playerId = _activeGameState.value.player?.playerId.orEmpty()
        if (playerId.isBlank() ||
            !notice.serverId.equals(invite.serverId, ignoreCase = true) ||
            (invite.gameId.isNotBlank() &&
                notice.gameId.isNotBlank() &&
                !notice.gameId.equals(invite.gameId, ignoreCase = true)) ||
            !notice.playerId.equals(playerId, ignoreCase = true) ||
            (
                notice.errorCode.trim().lowercase(Locale.ROOT) != "zombie_extraction_player_died" &&
                    notice.actionType.trim().lowercase(Locale.ROOT) != "zombie_extraction_player_died"
                ) ||
            (
                !notice.result.equals("accepted", ignoreCase = true) &&
                    !notice.status.equals("accepted", ignoreCase = true) &&
                    !notice.status.equals("processed", ignoreCase = true)
                )
        ) {
            return
        }

        val processedMillis = notice.processedUnixMillis.takeIf { it > 0L } ?: System.currentTimeMillis()
        val now = System.currentTimeMillis()
        // Ignore notices processed more than 15 s ago or more than 60 s in the future.
        if (processedMillis < now - 15_000L || processedMillis > now + 60_000L) {
            AndroidFirestoreUsageLogger.info(
                event = "zombie_extraction_death_notice_ui_stale_ignored",
                detail = "serverId=${notice.serverId} gameId=${notice.gameId} playerId=${notice.playerId} " +
                    "actionId=${notice.actionId} processedUnixMillis=$processedMillis"
            )
            return
        }

        AndroidFirestoreUsageLogger.info(
            event = "zombie_extraction_death_notice_ui_queued",
            detail = "serverId=${notice.serverId} gameId=${notice.gameId} playerId=${notice.playerId} " +
                "actionId=${notice.actionId}"
        )
        showNotification(
            GameNotification(
                id = "signalr_zombie_extraction_death_${notice.actionId.ifBlank { processedMillis.toString() }}",
                type = GameNotificationType.Died,
                title = "Survivor Down",
                message = notice.message.ifBlank { "Another survivor has died." },
                displayMode = GameNotificationDisplayMode.Toast,
                autoDismissMillis = 4_500L,
                withVibration = true
            )
        )
    }

    internal fun recordTagActionResultForUi(notice: SignalRActionResultNoticeMessage) {
        // The action type is checked before game state, so unrelated notices return without
        // reading it.
        val actionType = notice.actionType.trim()
        if (
            !actionType.equals("tag_player", ignoreCase = true) &&
            !actionType.equals("proximity_tag", ignoreCase = true) &&
            !actionType.equals("player_tag", ignoreCase = true)
        ) {
            return
        }
        val invite = _activeGameState.value.invite ?: return
        val playerId = _activeGameState.value.player?.playerId.orEmpty()
        if (playerId.isBlank() ||
            !notice.serverId.equals(invite.serverId, ignoreCase = true) ||
            (
                invite.gameId.isNotBlank() &&
                    notice.gameId.isNotBlank() &&
                    !notice.gameId.equals(invite.gameId, ignoreCase = true)
                )
        ) {
            return
        }

        // Ids are recorded before the ownership filter below, so tags sent by other players are
        // marked completed too. Blank ids are skipped.
        val actionId = notice.actionId.trim()
        if (actionId.isNotBlank()) {
            completedTagActionIds += actionId
        }

        val tagActionPrefix = playerId + "_tag_"
        val errorCode = notice.errorCode.trim().lowercase(Locale.ROOT)
        // A hit on this player arrives on the tag channel but is handled as a death elsewhere. The
        // filter below drops it unless this player sent the tag.
        val isCurrentPlayerHit =
            errorCode == "player_tagged" ||
                errorCode == "zombie_tag_bitten"
        // Only handle tags sent by this player, or notices addressed to this player that are not hits on it.
        if (actionId.startsWith(tagActionPrefix, ignoreCase = true).not() &&
            (notice.playerId.equals(playerId, ignoreCase = true).not() || isCurrentPlayerHit)
        ) {
            return
        }
        // Any non-blank error code other than the two hit codes counts as a rejection, even when
        // result or status says accepted. Rejection is checked first and returns, so the accepted
        // branch never sees it.
        val isRejected =
            notice.result.equals("rejected", ignoreCase = true) ||
                notice.status.equals("rejected", ignoreCase = true) ||
                (errorCode.isNotBlank() && !isCurrentPlayerHit)
        val isAccepted =
            notice.result.equals("accepted", ignoreCase = true) ||
                notice.status.equals("accepted", ignoreCase = true) ||
                notice.status.equals("processed", ignoreCase = true)
        if (isRejected) {
            // Only "gameplay_start_delay" and unknown codes prefer the server message. The other
            // known codes always show fixed text.
            val rejectMessage = when (errorCode) {
                "gameplay_start_delay" -> notice.message.takeIf { it.isNotBlank() }
                    ?: "Round syncing. Tags unlock in a few seconds."
                "target_already_out" -> "That player is already out."
                "same_team" -> "Friendly fire does not count. Pick someone from the other team."
                "game_not_active" -> "Tags only count while the game is active."
                "self_tag" -> "You cannot tag yourself."
                "source_dead" -> "You are out and cannot tag other players."
                else -> notice.message.takeIf { it.isNotBlank() } ?: "Tag did not count."
            }
            _activeGameState.value = _activeGameState.value.copy(
                message = rejectMessage
            )
            // A blank action id falls back to the current time, so each such rejection gets a
            // fresh notification id and is never merged with an earlier one.
            val keyActionId = actionId.ifBlank { System.currentTimeMillis().toString() }
            val keyCode = errorCode.ifBlank { "rejected" }
            showNotification(
                GameNotification(
                    id = "tag_rejected_${keyActionId}_$keyCode",
                    type = GameNotificationType.SystemMessage,
                    title = "Tag Didn't Count",
                    message = rejectMessage,
                    displayMode = GameNotificationDisplayMode.Toast,
                    autoDismissMillis = 2_500L
                )
            )
            return
        }
        if (isAccepted) {
            _activeGameState.value = _activeGameState.value.copy(
                message = notice.message.takeIf { it.isNotBlank() } ?: "Tag confirmed."
            )
        }
    }
}
