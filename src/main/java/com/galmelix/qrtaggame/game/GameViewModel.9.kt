package com.galmelix.qrtaggame.game

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * A bite notice counts only if its time is at most this far behind the device clock. With now =
 * 100_000, anything before 85_000 is dropped as stale.
 */
const val ZOMBIE_BITE_NOTICE_MAX_AGE_MILLIS = 15_000L
/**
 * A bite notice may be this far ahead of the device clock, to allow for server and device clock
 * drift. With now = 100_000, anything after 160_000 is dropped.
 */
const val ZOMBIE_BITE_NOTICE_CLOCK_SKEW_MILLIS = 60_000L

/**
 * Every public action launches its routine in viewModelScope and returns at once. Pending work is
 * cancelled when the ViewModel is cleared.
 */
class GameViewModel : ViewModel() {
    private var pendingLeaveGameKey: String? = null
    private val _activeGameState = MutableStateFlow(ActiveGameUiState())

    /**
     * Turns a ghost-hunt action result for this player into a status line and a 2.5 s toast.
     * Notices for other servers, games or players, or with unrelated action types, are ignored.
     */
    private fun recordGhostHuntActionResultForUi(notice: SignalRActionResultNoticeMessage) {
        val invite = _activeGameState.value.invite ?: return
        val currentPlayerId = _activeGameState.value.player?.playerId.orEmpty()
        // The game id is compared only when both the invite and the notice carry one. Server and
        // player ids must always match, ignoring case.
        if (currentPlayerId.isBlank() ||
            !notice.serverId.equals(invite.serverId, ignoreCase = true) ||
            (!invite.gameId.isNullOrBlank() && !notice.gameId.isNullOrBlank() && !notice.gameId.equals(invite.gameId, ignoreCase = true)) ||
            !notice.playerId.equals(currentPlayerId, ignoreCase = true)
        ) {
            return
        }
        val actionType = notice.actionType.trim().lowercase()
        val failureCode = notice.errorCode.trim().lowercase()
        val isGhostHuntAction =
            actionType == "begin_trap_ghost" ||
                actionType == "ghost_trap_started" ||
                actionType == "trap_ghost" ||
                actionType == "ghost_trap" ||
                actionType == "capture_ghost" ||
                actionType == "ghost_trap_breaking_free" ||
                actionType == "ghost_trap_broken" ||
                actionType == "trap_broken_attack" ||
                actionType == "ghost_attack" ||
                failureCode == "ghost_already_captured" ||
                failureCode == "ghost_attack" ||
                failureCode == "ghost_attack_eliminated" ||
                failureCode == "ghost_trap_break_pending" ||
                failureCode == "ghost_trap_breaking_free"
        if (!isGhostHuntAction) {
            return
        }
        // Any non-blank failure code counts as a rejection, except "ghost_trap_breaking_free",
        // which is treated as progress.
        val isRejected = notice.result.equals("rejected", ignoreCase = true) ||
            notice.status.equals("rejected", ignoreCase = true) ||
            (failureCode.isNotBlank() && failureCode != "ghost_trap_breaking_free")
        // Order matters. Specific failure codes and trap-break events win over the generic
        // rejection text, and a rejected "trap_ghost" shows "Trap did not count." instead of
        // "Ghost trapped.". A non-blank server message always replaces the default text.
        val message = when {
            failureCode == "ghost_already_captured" -> notice.message.ifBlank { "Someone else already trapped that ghost." }
            failureCode == "ghost_trap_break_pending" -> notice.message.ifBlank { "The ghost broke free. Run." }
            failureCode == "gameplay_start_delay" -> notice.message.ifBlank { "Round syncing. Traps unlock in a few seconds." }
            actionType == "ghost_trap_breaking_free" -> notice.message.ifBlank { "The ghost is breaking free!" }
            actionType == "ghost_trap_broken" || actionType == "trap_broken_attack" -> notice.message.ifBlank { "The ghost broke free and attacked." }
            actionType == "ghost_attack" || failureCode == "ghost_attack" || failureCode == "ghost_attack_eliminated" -> notice.message.ifBlank { "A ghost hit you." }
            isRejected -> notice.message.ifBlank { "Trap did not count." }
            actionType == "trap_ghost" -> notice.message.ifBlank { "Ghost trapped." }
            else -> notice.message.ifBlank { "Trap charge started." }
        }
        // The status line is overwritten on every matching notice. Only the latest message is
        // kept.
        _activeGameState.value = _activeGameState.value.copy(
            message = message
        )
        val trapBreakFeedback =
            actionType == "ghost_trap_broken" ||
                actionType == "trap_broken_attack"
        val ghostAttackFeedback =
            actionType == "ghost_attack" ||
                failureCode == "ghost_attack" ||
                failureCode == "ghost_attack_eliminated"
        // Without an action id the current time keeps toast ids distinct. With one, repeats of the
        // same action and code produce the same id.
        val feedbackId = notice.actionId?.takeIf { it.isNotBlank() }
            ?: System.currentTimeMillis().toString()
        showNotification(
            GameNotification(
                id = "ghost_action_${feedbackId}_${failureCode.ifBlank { actionType }}",
                type = GameNotificationType.SystemMessage,
                title = when {
                    // Ghost attack feedback takes precedence over trap-break feedback, because
                    // "trap_broken_attack" only sets the break flag.
                    ghostAttackFeedback -> "Ghost Hit"
                    trapBreakFeedback -> "Ghost Escaped"
                    actionType == "ghost_trap_breaking_free" -> "Trap Failing"
                    failureCode == "ghost_already_captured" -> "Already Bagged"
                    isRejected -> "Trap Didn't Count"
                    else -> "Ghost Trap"
                },
                message = message,
                displayMode = GameNotificationDisplayMode.Toast,
                autoDismissMillis = 2_500L,
                false
            )
        )
    }

    /**
     * Raises zombieBiteSignal when the server reports that this player was bitten. Old,
     * future-dated or unaccepted notices are dropped.
     */
    private fun recordZombieTagBiteNoticeForUi(notice: SignalRActionResultNoticeMessage) {
        val invite = _activeGameState.value.invite ?: return
        val currentPlayerId = _activeGameState.value.player?.playerId.orEmpty()
        if (currentPlayerId.isBlank() ||
            !notice.serverId.equals(invite.serverId, ignoreCase = true) ||
            !notice.playerId.equals(currentPlayerId, ignoreCase = true)
        ) {
            return
        }

        val errorCode = notice.errorCode.trim().lowercase()
        val messageText = notice.message.trim().lowercase()
        val isServerBiteMarker = errorCode == "zombie_tag_bitten"
        val isTagActionNotice =
            notice.actionType.equals("tag_player", ignoreCase = true) ||
                notice.actionType.equals("proximity_tag", ignoreCase = true) ||
                notice.actionType.equals("player_tag", ignoreCase = true)
        if (!isServerBiteMarker && !isTagActionNotice) {
            return
        }
        // The server bite marker bypasses the game id check. For other tag notices, a game id
        // mismatch only counts when both sides have a game id. A mismatch ends the method without
        // logging.
        if (invite.gameId.isNullOrBlank() ||
            notice.gameId.isNullOrBlank() ||
            notice.gameId.equals(invite.gameId, ignoreCase = true) ||
            isServerBiteMarker
        ) {
            // Only accepted or processed tag results can mean this player was bitten. Rejected or
            // pending ones never raise a bite signal.
            val isLikelyProcessedAttack =
                notice.result.equals("accepted", ignoreCase = true) ||
                    notice.status.equals("accepted", ignoreCase = true) ||
                    notice.status.equals("processed", ignoreCase = true)
            if (!isLikelyProcessedAttack) {
                return
            }

            // A missing, zero or negative server time falls back to the device clock, so such a
            // notice always passes the age window below.
            val processedUnixMillis = notice.processedUnixMillis?.takeIf { it > 0L }
            val noticeTimeMillis = processedUnixMillis ?: System.currentTimeMillis()
            val now = System.currentTimeMillis()
            if (noticeTimeMillis < now - ZOMBIE_BITE_NOTICE_MAX_AGE_MILLIS ||
                noticeTimeMillis > now + ZOMBIE_BITE_NOTICE_CLOCK_SKEW_MILLIS
            ) {
                AndroidFirestoreUsageLogger.info(
                    "zombie_tag_bite_notice_ui_stale_ignored",
                    "serverId=${notice.serverId} gameId=${notice.gameId} playerId=${notice.playerId} actionId=${notice.actionId} processedUnixMillis=$noticeTimeMillis"
                )
                return
            }

            // A plain tag notice counts as a bite only if the server message says so. The check
            // matches the lowercased message text, so wording changes on the server side would
            // silence it.
            val isBiteNotice =
                messageText.contains("you have been bitten") ||
                    messageText.contains("you got bitten") ||
                    isServerBiteMarker
            if (!isBiteNotice) {
                return
            }

            // The signal changes for every distinct bite, so observers can react to each one.
            // Repeating the same action id and server time gives the same value, e.g. "a1:123456",
            // while the "bite" fallback with device time is new on each call.
            val biteSignal = listOf(
                notice.actionId?.takeIf { it.isNotBlank() } ?: "bite",
                noticeTimeMillis.toString()
            ).joinToString(":")
            AndroidFirestoreUsageLogger.info(
                "zombie_tag_bite_notice_ui_queued",
                "serverId=${notice.serverId} gameId=${notice.gameId} playerId=${notice.playerId} actionId=${notice.actionId}"
            )
            _activeGameState.value = _activeGameState.value.copy(latestZombieTagBiteNoticeKey = biteSignal)
        }
    }

    fun requestTagPlayer(
        serverId: String,
        sourcePlayerId: String,
        targetPlayerId: String,
        tagMethod: String = "qr",
        heldSeconds: Int = 0
    ) {
        viewModelScope.launch {
            requestTagPlayerRoutine(
                serverId = serverId,
                sourcePlayerId = sourcePlayerId,
                targetPlayerId = targetPlayerId,
                tagMethod = tagMethod,
                proximityHoldSeconds = heldSeconds
            )
        }
    }

    fun markCtfWarmupReady(serverId: String, playerId: String) {
        viewModelScope.launch { markCtfWarmupReadyRoutine(serverId = serverId, playerId = playerId) }
    }

    fun captureFlagObjective(
        serverId: String,
        playerId: String,
        objectiveId: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?,
        heldSeconds: Int = 5
    ) {
        viewModelScope.launch {
            captureFlagObjectiveRoutine(
                serverId = serverId,
                playerId = playerId,
                objectiveId = objectiveId,
                latitude = latitude,
                longitude = longitude,
                accuracyMeters = accuracyMeters,
                holdSeconds = heldSeconds
            )
        }
    }

    fun useZombieSupplyItem(
        serverId: String,
        playerId: String,
        itemType: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?
    ) {
        viewModelScope.launch { useZombieSupplyItemRoutine(serverId, playerId, itemType, latitude = latitude, longitude = longitude, accuracyMeters = accuracyMeters) }
    }

    fun useZombieTagItem(
        serverId: String,
        playerId: String,
        itemType: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?
    ) {
        viewModelScope.launch {
            useZombieTagItemRoutine(serverId, playerId, itemType, latitude = latitude, longitude = longitude, accuracyMeters = accuracyMeters)
        }
    }

    fun lureGhost(
        serverId: String,
        playerId: String,
        objectiveId: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?,
        targetLatitude: Double? = null,
        targetLongitude: Double? = null
    ) {
        viewModelScope.launch {
            lureGhostRoutine(
                serverId = serverId,
                playerId = playerId,
                objectiveId = objectiveId,
                latitude = latitude,
                longitude = longitude,
                accuracyMeters = accuracyMeters,
                ghostLatitude = targetLatitude,
                ghostLongitude = targetLongitude
            )
        }
    }

    fun trapGhost(
        serverId: String,
        playerId: String,
        objectiveId: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?,
        heldSeconds: Int = 5,
        targetLatitude: Double? = null,
        targetLongitude: Double? = null
    ) {
        viewModelScope.launch {
            trapGhostRoutine(
                serverId = serverId,
                playerId = playerId,
                objectiveId = objectiveId,
                latitude = latitude,
                longitude = longitude,
                accuracyMeters = accuracyMeters,
                holdSeconds = heldSeconds,
                ghostLatitude = targetLatitude,
                ghostLongitude = targetLongitude
            )
        }
    }

    fun startGhostTrapCharge(
        serverId: String,
        playerId: String,
        objectiveId: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?,
        heldSeconds: Int = 2,
        targetLatitude: Double? = null,
        targetLongitude: Double? = null
    ) {
        viewModelScope.launch {
            startGhostTrapChargeRoutine(
                serverId = serverId,
                playerId = playerId,
                objectiveId = objectiveId,
                latitude = latitude,
                longitude = longitude,
                accuracyMeters = accuracyMeters,
                targetLatitude = targetLatitude,
                targetLongitude = targetLongitude,
                holdSeconds = heldSeconds
            )
        }
    }

    fun cancelGhostTrapCharge(
        serverId: String,
        playerId: String,
        objectiveId: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?,
        heldSeconds: Int = 0,
        targetLatitude: Double? = null,
        targetLongitude: Double? = null
    ) {
        viewModelScope.launch {
            cancelGhostTrapChargeRoutine(
                serverId = serverId,
                playerId = playerId,
                objectiveId = objectiveId,
                latitude = latitude,
                longitude = longitude,
                accuracyMeters = accuracyMeters,
                targetLatitude = targetLatitude,
                targetLongitude = targetLongitude,
                holdSeconds = heldSeconds
            )
        }
    }

    fun leaveServer(
        serverId: String,
        playerId: String,
        leaveOrigin: String = "unknown",
        onDone: () -> Unit = {}
    ) {
        // A blank origin is logged and forwarded as "unknown".
        val safeOrigin = leaveOrigin.ifBlank { "unknown" }
        // Ids are trimmed, so the same server and player differing only by surrounding spaces
        // count as one leave request.
        val requestKey = "${serverId.trim()}|${playerId.trim()}"
        // A leave for the same server and player is already in flight.
        if (requestKey == pendingLeaveGameKey) {
            AndroidFirestoreUsageLogger.info(
                "leave_server_duplicate_ignored",
                "serverId=$serverId playerId=$playerId leaveOrigin=$safeOrigin"
            )
            return
        }
    // The key is set before launching, so a second tap arriving before the coroutine runs is still
    // caught as a duplicate. Only one key is held at a time: a leave for a different pair replaces
    // it.
    pendingLeaveGameKey = requestKey
        AndroidFirestoreUsageLogger.info(
            "leave_server_requested",
            "serverId=$serverId playerId=$playerId leaveOrigin=$safeOrigin"
        )
        viewModelScope.launch {
            // requestKey goes to the routine along with onDone, which is invoked as onLeft.
            // Duplicates are only detected while pendingLeaveGameKey still equals this key.
            leaveServerRoutine(
                serverId = serverId,
                playerId = playerId,
                leaveOrigin = safeOrigin,
                requestKey = requestKey,
                onLeft = onDone
            )
        }
    }
}
