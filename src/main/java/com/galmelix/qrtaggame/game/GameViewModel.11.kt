package com.galmelix.qrtaggame.game

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class GameViewModel : ViewModel() {
    private val db = FirebaseFirestore.getInstance()
    private val repo = GameRepository(db)
    private val _activeGameState = MutableStateFlow(ActiveGameUiState())
    private val _eventFeed = MutableStateFlow<List<GameEventItem>>(emptyList())

    private var eventLogPollingJob: Job? = null
    private var eventLogPollingServerId: String? = null
    private var eventLogInitialDrainCompleteForServerId: String? = null
    private var lastSeenEventMillis: Long = 0L
    private var joinedServerAtMillis: Long = 0L
    private val seenEventIds = mutableSetOf<String>()

    private var playerUpdatesPollingJob: Job? = null
    private var playerUpdatesPollingKey: String? = null

    fun startEventLogPolling(serverId: String) {
        val normalizedServerId = serverId.trim()
        if (normalizedServerId.isBlank()) return
        // A repeated start for the same trimmed server id while its job is still active is a
        // no-op, so the feed and seen-id state are kept.
        if (eventLogPollingJob?.isActive == true && eventLogPollingServerId == normalizedServerId) return

        eventLogPollingJob?.cancel()
        eventLogPollingServerId = normalizedServerId

        // The join time is set only once per ViewModel, so switching servers keeps the first join
        // time as the initial-drain lower bound.
        if (joinedServerAtMillis <= 0L) {
            joinedServerAtMillis = System.currentTimeMillis()
        }

        eventLogPollingJob = viewModelScope.launch {
            // The drain flag is remembered per server outside the job, so restarting polling for
            // the same server skips the initial-drain notification filter.
            var hasCompletedInitialDrain = eventLogInitialDrainCompleteForServerId == normalizedServerId

            while (true) {
                try {
                    val pollingCycleIsInitialDrain = !hasCompletedInitialDrain

                    // The first poll reads everything since joining; later polls overlap the newest seen event by one second.
                    val sinceMillis = if (pollingCycleIsInitialDrain) {
                        joinedServerAtMillis.coerceAtLeast(0L)
                    } else {
                        (lastSeenEventMillis - 1_000L).coerceAtLeast(0L)
                    }

                    val events = repo.fetchRecentEvents(
                        serverId = normalizedServerId,
                        sinceMillis = sinceMillis,
                        limit = 50L
                    )

                    // Seen ids are never cleared, which stops the one-second overlap window from
                    // reporting events twice. Events with blank ids are dropped.
                    val newEvents = events
                        .filter { event ->
                            event.eventId.isNotBlank() && event.eventId !in seenEventIds
                        }

                    if (newEvents.isNotEmpty()) {
                        val sortedNewEvents = newEvents.sortedBy { event -> event.createdAtMillis }
                        seenEventIds.addAll(newEvents.map { event -> event.eventId })
                        val newestEventMillis = newEvents.maxOf { event -> event.createdAtMillis }

                        // The watermark only moves forward, so out-of-order timestamps cannot move
                        // the next window back.
                        if (newestEventMillis > lastSeenEventMillis) {
                            lastSeenEventMillis = newestEventMillis
                        }

                        // New events come first so distinctBy keeps their copies. The feed holds
                        // at most the 25 newest.
                        val mergedFeed = (newEvents + _eventFeed.value)
                            .distinctBy { event -> event.eventId }
                            .sortedByDescending { event -> event.createdAtMillis }
                            .take(25)

                        _eventFeed.value = mergedFeed

                        // During the initial drain, lobby presence events never notify and others
                        // pass only shouldNotifyInitialEvent. Later polls notify every new event,
                        // oldest first.
                        val notificationEvents = sortedNewEvents
                            .filter { event ->
                                if (!pollingCycleIsInitialDrain) return@filter true
                                if (isLobbyPresenceEvent(event)) return@filter false

                                shouldNotifyInitialEvent(event)
                            }

                        notificationEvents.forEach { event ->
                            showEventNotification(event)
                        }
                    }

                    // An empty first poll still completes the drain. A failed poll leaves it
                    // incomplete, so the retry reads from the join time again.
                    hasCompletedInitialDrain = true
                    eventLogInitialDrainCompleteForServerId = normalizedServerId
                } catch (e: Exception) {
                    _activeGameState.value = _activeGameState.value.copy(
                        message = e.message ?: "Could not load event log."
                    )
                }

                // Polling continues after failures until the job is cancelled or viewModelScope
                // ends.
                delay(1_000L)
            }
        }
    }

    fun startPlayerLifetimeUpdatePolling(serverId: String, playerId: String) {
        if (serverId.isBlank() || playerId.isBlank()) return

        val key = serverId.trim() + "|" + playerId.trim()
        if (playerUpdatesPollingKey == key && playerUpdatesPollingJob?.isActive == true) return

        playerUpdatesPollingJob?.cancel()
        playerUpdatesPollingKey = key

        playerUpdatesPollingJob = viewModelScope.launch {
            while (true) {
                try {
                    val updates = repo.fetchPendingPlayerLifetimeUpdates(serverId, playerId)
                    // Updates for other players, with blank ids, or already applied are dropped
                    // before applying.
                    applyPlayerLifetimeUpdatesAndNotify(
                        serverId = serverId,
                        playerId = playerId,
                        updates = updates.filter { update ->
                            update.updateId.isNotBlank() &&
                                update.playerId == playerId &&
                                update.updateId !in appliedPlayerUpdateIds
                        }
                    )
                } catch (e: Exception) {
                    _activeGameState.value = _activeGameState.value.copy(
                        message = userVisibleFirestoreError(e, "Could not apply player update.")
                    )
                }

                delay(1_000L)
            }
        }
    }

    private val appliedPlayerUpdateIds = mutableSetOf<String>()

    internal suspend fun applyPlayerLifetimeUpdateAndNotify(
        serverId: String,
        playerId: String,
        update: PlayerLifetimeUpdate
    ) {
        applyPlayerLifetimeUpdatesAndNotify(serverId, playerId, listOf(update))
    }

}
