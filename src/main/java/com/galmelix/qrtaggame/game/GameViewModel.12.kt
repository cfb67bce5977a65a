package com.galmelix.qrtaggame.game

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class GameViewModel : ViewModel() {

    /**
     * Applies the current player's lifetime updates through the repository and
     * shows a notification for each newly unlocked achievement once the claim
     * succeeds.
     */
    private suspend fun applyPlayerLifetimeUpdatesAndNotify(
        serverId: String,
        playerId: String,
        updates: List<PlayerLifetimeUpdate>
    ) {
        val updatesToApply = updates
            .asSequence()
            .filter { update ->
                update.updateId.isNotBlank() &&
                    update.playerId == playerId &&
                    update.updateId !in appliedPlayerUpdateIds
            }
            .distinctBy { update -> update.updateId }
            .filter { update -> applyingPlayerUpdateIds.add(update.updateId) }
            .toList()

        if (updatesToApply.isEmpty()) {
            return
        }

        try {
            val updatesForCallable = updatesToApply.map { update ->
                mergeLocalLifetimeMovementIntoUpdate(update)
            }
            val notifications = repo.applyAndClaimPlayerLifetimeUpdates(
                serverId = serverId,
                playerId = playerId,
                updates = updatesForCallable
            )
            // Ids are marked applied and local movement is cleared only after the repository call
            // returns. If it throws, both stay as they were and the merged movement is sent again
            // on retry.
            updatesToApply.forEach { update ->
                appliedPlayerUpdateIds += update.updateId
                clearLocalLifetimeMovementAfterAppliedUpdate(update)
            }
            val updateIdsForLog = updatesToApply.joinToString(",") { update -> update.updateId }
            // The dedupe key falls back to the title when achievementId is blank. Only
            // notifications for which markAchievementNotificationShown returns true are shown.
            val uniqueNotifications = notifications
                .distinctBy { notification -> notification.achievementId.ifBlank { notification.title } }
                .filter { notification ->
                    markAchievementNotificationShown(notification.achievementId.ifBlank { notification.title })
                }

            if (uniqueNotifications.isNotEmpty()) {
                AndroidFirestoreUsageLogger.info(
                    "achievement_notification_queued",
                    "updateIds=$updateIdsForLog achievementIds=${uniqueNotifications.joinToString(",") { it.achievementId }}"
                )
                uniqueNotifications.forEach { notification ->
                    val message = notification.title.ifBlank { formatAchievementMessage(notification.achievementId) }
                    showNotification(
                        GameNotification(
                            "achievement_${updateIdsForLog}_${notification.achievementId.ifBlank { message }}",
                            GameNotificationType.AchievementEarned,
                            "Achievement Unlocked",
                            message,
                            GameNotificationDisplayMode.Toast,
                            3_000L,
                            false
                        )
                    )
                }
            }
        } finally {
            // Runs on success and on failure, so an id whose apply threw can be claimed again on a
            // later call. Ids that succeeded stay blocked through appliedPlayerUpdateIds.
            updatesToApply.forEach { update ->
                applyingPlayerUpdateIds.remove(update.updateId)
            }
        }
    }

    /**
     * Starts a fetch for each pending update pointer on the player that has not
     * been applied, seen or already requested.
     */
    private fun checkPlayerUpdatePointers(serverId: String, player: GamePlayer) {
        val playerId = player.playerId
        if (serverId.isBlank() || playerId.isBlank()) {
            return
        }

        // The set merges the pending list with the single latest pointer, so an id in both is
        // fetched once.
        val updateIds = buildSet {
            player.pendingPlayerUpdateIds.forEach { updateId ->
                val cleanId = updateId.trim()
                if (cleanId.isNotBlank()) {
                    add(cleanId)
                }
            }

            val latestUpdateId = player.pendingPlayerUpdateId.trim()
            if (latestUpdateId.isNotBlank()) {
                add(latestUpdateId)
            }
        }.filter { updateId ->
            updateId !in appliedPlayerUpdateIds &&
                updateId !in seenPlayerUpdatePointerIds &&
                pendingPlayerUpdatePointerFetchIds.add(updateId)
        }

        updateIds.forEach { updateId ->
            viewModelScope.launch {
                checkPlayerUpdatePointersFetch(serverId, playerId, updateId)
            }
        }
    }

    /**
     * Keeps only the 64 most recently added pointer ids.
     */
    private fun trimSeenPlayerUpdatePointers() {
        if (seenPlayerUpdatePointerIds.size <= 64) {
            return
        }
        // mutableSetOf keeps insertion order, so dropping from the front keeps the newest entries.
        // For example, 70 ids drop the first 6.
        val recentIds = seenPlayerUpdatePointerIds
            .asSequence()
            .drop(seenPlayerUpdatePointerIds.size - 64)
            .toSet()
        seenPlayerUpdatePointerIds.clear()
        seenPlayerUpdatePointerIds.addAll(recentIds)
    }

    private fun recordSignalRRadarLocationUpdateAndDrain(
        serverId: String,
        update: SignalRRadarLocationUpdateMessage
    ) {
        repo.recordSignalRRadarLocationUpdate(serverId, update)

        if (update.ghosts.isNotEmpty() || update.zombies.isNotEmpty() || update.zombieExtraction != null) {
            scheduleSignalRLiveSnapshotDrain(
                serverId = serverId,
                reason = if (update.ghosts.isNotEmpty()) {
                    "ghost_radar"
                } else {
                    "zombie_extraction_radar"
                }
            )
        }
    }

    /**
     * Refreshes the game snapshot once after a SignalR radar update, at most
     * every 250 ms, then shares that result with the UI and the active-player
     * update-pointer path.
     */
    private fun scheduleSignalRLiveSnapshotDrain(serverId: String, reason: String) {
        val cleanServerId = serverId.trim()
        if (cleanServerId.isBlank()) {
            return
        }
        val existingJob = signalRLiveSnapshotDrainJob
        // While a drain is running, further requests are dropped, not queued.
        if (existingJob != null && existingJob.isActive) {
            return
        }

        signalRLiveSnapshotDrainJob = viewModelScope.launch {
            val now = System.currentTimeMillis()
            val elapsedMillis = now - lastSignalRLiveSnapshotDrainAtMillis
            // If the last drain finished 100 ms ago, this waits 150 ms. With the initial 0
            // timestamp, there is no wait.
            val delayMillis = (250L - elapsedMillis).coerceAtLeast(0L)
            if (delayMillis > 0L) delay(delayMillis)

            try {
                // Read before the fetch so notifications can compare the old and new snapshots.
                val previousSnapshot = _gameSnapshot.value
                val syncSettings = _syncSettings.value
                val refreshedSnapshot = repo.fetchGameSnapshot(
                    serverId = cleanServerId,
                    signalRRealtimeActive = syncSettings.useSignalRForRadar
                )

                handleSnapshotNotifications(
                    previousSnapshot = previousSnapshot,
                    nextSnapshot = refreshedSnapshot
                )
                // Only the active player's entry is used. When no player is active, the empty id
                // matches no entry unless a player id is empty too.
                val playerId = _activeGameState.value.player?.playerId.orEmpty()
                refreshedSnapshot.players.firstOrNull { p -> p.playerId == playerId }
                    ?.let { fresh ->
                        updateCurrentPlayerFromSnapshot(fresh)
                        checkPlayerUpdatePointers(cleanServerId, fresh)
                    }
                _gameSnapshot.value = refreshedSnapshot
                // Set only after a successful drain, so a failure does not delay the next one.
                lastSignalRLiveSnapshotDrainAtMillis = System.currentTimeMillis()

                if (refreshedSnapshot.gameMode.equals("ghost_hunt", ignoreCase = true)) {
                    val ghostCount = refreshedSnapshot.objectives.count { objective ->
                        objective.isGhost
                    }
                    AndroidFirestoreUsageLogger.info(
                        "signalr_live_snapshot_drained",
                        "serverId=$cleanServerId reason=$reason ghosts=$ghostCount"
                    )
                }
            } catch (e: Exception) {
                AndroidFirestoreUsageLogger.info(
                    "signalr_live_snapshot_drain_failed",
                    "serverId=$cleanServerId reason=$reason error=${e.message.orEmpty()}"
                )
            }
        }
    }

    private val repo: GameRepository = GameRepository()
    private val _syncSettings = MutableStateFlow(GameSyncSettings())
    private val _activeGameState = MutableStateFlow(ActiveGameUiState())
    private val _gameSnapshot = MutableStateFlow<GameSnapshot?>(null)

    /** Update ids already applied for the current player. */
    private val appliedPlayerUpdateIds = mutableSetOf<String>()

    /** Update ids currently being applied, preventing repeated local execution. */
    private val applyingPlayerUpdateIds = mutableSetOf<String>()

    /** Update ids with a pointer fetch currently in flight. */
    private val pendingPlayerUpdatePointerFetchIds = mutableSetOf<String>()

    /** Recent update pointers already inspected. */
    private val seenPlayerUpdatePointerIds = mutableSetOf<String>()

    /** Only one drain runs at a time so bursts of SignalR updates trigger a single refresh. */
    private var signalRLiveSnapshotDrainJob: Job? = null

    /** Time of the last completed drain. */
    private var lastSignalRLiveSnapshotDrainAtMillis = 0L

}
