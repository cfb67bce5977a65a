package com.galmelix.qrtaggame.game

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class GameViewModel : ViewModel() {

    // Functions that schedule retried wake-up signals for tag actions and zombie supply item actions.
    internal fun startTagActionWakeupRetry(
        serverId: String,
        gameId: String,
        sourcePlayerId: String,
        targetPlayerId: String,
        actionId: String,
        tagMethod: String
    ) {
        if (serverId.isBlank() || gameId.isBlank() || sourcePlayerId.isBlank() || targetPlayerId.isBlank() || actionId.isBlank()) return
        // Retries run in viewModelScope, so they stop when the ViewModel is cleared.
        viewModelScope.launch {
            // Delays are measured between attempts, so the four sends land about 0.7 s, 2.5 s, 6 s
            // and 12 s after scheduling.
            val delays = listOf(700L, 1_800L, 3_500L, 6_000L)
            for ((index, delayMs) in delays.withIndex()) {
                delay(delayMs)
                // Retrying stops once this action is recorded as completed.
                if (actionId in completedTagActionIds) return@launch
                // Reads the newest snapshot on every attempt so that a game ending or a player
                // leaving stops the retries.
                val latestSnapshot = _gameSnapshot.value
                if (!latestSnapshot.isActive) return@launch
                if (latestSnapshot.players.none { it.playerId.equals(sourcePlayerId, ignoreCase = true) }) return@launch
                if (latestSnapshot.players.none { it.playerId.equals(targetPlayerId, ignoreCase = true) }) return@launch
                AndroidFirestoreUsageLogger.info(
                    reason = "tag_action_wakeup_retry",
                    details = "serverId=$serverId gameId=$gameId sourcePlayerId=$sourcePlayerId targetPlayerId=$targetPlayerId actionId=$actionId tagMethod=$tagMethod attempt=${index + 1}"
                )
                // Only the source player's id is sent, and tagMethod only appears in the log.
                sendSignalRActionWakeupIfEnabled(serverId, gameId, sourcePlayerId, actionId, "tag_player")
            }
        }
    }

    /**
     * Re-sends the SignalR action wake-up a bounded number of times while the game is
     * active and the player still carries the same item.
     */
    internal fun startZombieSupplyItemWakeupRetry(
        serverId: String,
        gameId: String,
        playerId: String,
        originalItemType: String,
        actionId: String,
        actionType: String = "use_zombie_supply_item",
        logReason: String = "zombie_supply_item_wakeup_retry"
    ) {
        if (serverId.isBlank() || gameId.isBlank() || playerId.isBlank() || originalItemType.isBlank() || actionId.isBlank()) {
            return
        }
        viewModelScope.launch {
            val delays = listOf(700L, 1_800L, 3_500L, 6_000L)
            for ((index, delayMs) in delays.withIndex()) {
                delay(delayMs)
                val latestSnapshot = _gameSnapshot.value
                if (!latestSnapshot.isActive) return@launch
                if (latestSnapshot.players.none { it.playerId.equals(playerId, ignoreCase = true) }) return@launch

                val latestItem = latestSnapshot.zombieExtractionPlayerStates.entries
                    .firstOrNull { (candidateId, _) -> candidateId.equals(playerId, ignoreCase = true) }
                    ?.value
                    ?.carriedItem
                    .orEmpty()
                // A missing player state or carried item becomes an empty string, which never
                // matches the non-blank original, so retrying stops once the item is used or
                // dropped.
                if (!latestItem.equals(originalItemType, ignoreCase = true)) return@launch

                AndroidFirestoreUsageLogger.info(
                    reason = logReason,
                    details = "serverId=$serverId gameId=$gameId playerId=$playerId actionId=$actionId item=$originalItemType attempt=${index + 1}"
                )
                sendSignalRActionWakeupIfEnabled(serverId, gameId, playerId, actionId, actionType)
            }
        }
    }
}
