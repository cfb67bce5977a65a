package com.galmelix.qrtaggame.game

import androidx.lifecycle.ViewModel
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import kotlinx.coroutines.flow.MutableStateFlow

class GameViewModel : ViewModel() {
    internal val _activeGameState = MutableStateFlow(ActiveGameUiState())
    private val _gameSnapshot = MutableStateFlow(GameSnapshot())
    private val shownSnapshotNotificationIds = mutableSetOf<String>()
    private val shownEventNotificationIds = mutableSetOf<String>()
    private val shownAchievementNotificationIds = mutableSetOf<String>()
    private val knownLobbyPresencePlayerIds = mutableSetOf<String>()
    private val lastLobbyPresenceNotificationKindByPlayerKey = mutableMapOf<String, String>()
    private var lobbyPresenceBaselineReady = false

    // Start time of the current join attempt. Server cancel events created more than
    // a second before it are treated as stale and ignored.
    internal var joinAttemptStartedAtMillis: Long = 0L
    private var joinedServerAtMillis: Long = 0L

    private val _currentNotification = MutableStateFlow<GameNotification?>(null)   // currently visible notification
    private val notificationQueue = mutableListOf<GameNotification>()              // waiting notifications

    // Important non-achievement notifications drop queued ordinary ones and take over the
    // current slot unless another important one is showing; a displaced achievement is requeued first.
    private fun enqueueReadyNotificationNow(notification: GameNotification) {
        if (notification.concernsCurrentPlayer && notification.type != GameNotificationType.AchievementEarned) {
            // Queued achievements and important notifications survive. Only ordinary ones are
            // discarded.
            notificationQueue.removeAll { !it.concernsCurrentPlayer && it.type != GameNotificationType.AchievementEarned }

            val current = _currentNotification.value
            if (current == null) {
                _currentNotification.value = notification
                return
            }
            if (current.concernsCurrentPlayer) {
                // The new important notification goes in front of everything queued, including
                // earlier important ones, so the newest important one comes next.
                notificationQueue.add(0, notification)
                return
            }
            // A displaced achievement goes back to the head of the queue, so it shows again right
            // after this one. A displaced ordinary notification is dropped.
            if (current.type == GameNotificationType.AchievementEarned) {
                notificationQueue.add(0, current)
            }
            _currentNotification.value = notification
            return
        }

        // Ordinary notifications and achievements wait in first-in, first-out order.
        if (_currentNotification.value == null) {
            _currentNotification.value = notification
            return
        }
        notificationQueue.add(notification)
    }

    fun dismissCurrentNotification() {
        _currentNotification.value = null

        if (notificationQueue.isNotEmpty()) {
            // The head of the queue is promoted at once, so at most one notification is current.
            _currentNotification.value = notificationQueue.removeAt(0)
        }
    }

    private fun isAchievementEvent(event: GameEventItem): Boolean {
        val type = event.type.lowercase()
        return type == "achievement_unlocked" ||
                type == "achievement_earned" ||
                type == "achievement"
    }

    private fun isEventForCurrentPlayer(event: GameEventItem): Boolean {
        val currentPlayerId = _activeGameState.value.player?.playerId.orEmpty()

        // With no current player id, no event counts as theirs.
        if (currentPlayerId.isBlank()) return false

        return event.playerId.equals(currentPlayerId, ignoreCase = true)
    }

    private fun isLobbyPresenceEventType(type: String): Boolean {
        val normalized = type.lowercase()
        return normalized == "player_joined_lobby" ||
                normalized == "player_joined" ||
                normalized == "player_left_lobby" ||
                normalized == "joined" ||
                normalized == "rejoined" ||
                normalized == "join_game" ||
                normalized == "leave_game" ||
                normalized == "left" ||
                normalized == "player_rejoined" ||
                normalized == "player_left" ||
                normalized == "player_rejoined_lobby"
    }

    private fun isLobbyPresenceEvent(event: GameEventItem): Boolean {
        return isLobbyPresenceEventType(event.type)
    }

    private fun isServerCancelEventType(type: String): Boolean {
        val normalized = type.lowercase()
        return normalized == "server_cancelled" || normalized == "cancelled"
    }

    /**
     * Returns true if this event is a server cancel event created more than a second
     * before the current join attempt started.
     */
    private fun isStaleServerCancelEvent(event: GameEventItem): Boolean {
        if (!isServerCancelEventType(event.type)) return false
        // With no join attempt recorded, no cancel event counts as stale.
        if (joinAttemptStartedAtMillis <= 0L) return false
        val eventTime = event.createdAtMillis
        // Worked numbers: with a join start of 10_000, an event at 8_999 is stale (9_999 <
        // 10_000), but one at 9_000 is not (10_000 is not below 10_000). An event time of 0 or
        // less is never stale.
        return eventTime > 0L && eventTime + 1_000L < joinAttemptStartedAtMillis
    }

    private fun isLobbyJoinEventType(type: String): Boolean {
        val normalized = type.lowercase()
        return normalized == "player_joined" ||
                normalized == "joined" ||
                normalized == "rejoined" ||
                normalized == "join_game" ||
                normalized == "player_rejoined"
    }

    private fun isCurrentPlayerJoinEvent(event: GameEventItem): Boolean {
        return isLobbyJoinEventType(event.type) && isEventForCurrentPlayer(event)
    }

    internal fun markLobbyJoinedNow() {
        // Only the first call records a time; later calls keep it.
        if (joinedServerAtMillis <= 0L) {
            joinedServerAtMillis = System.currentTimeMillis()
        }
    }

    private fun shouldNotifyInitialEvent(event: GameEventItem): Boolean {
        // Only recent achievements of the current player are notified.
        if (isAchievementEvent(event)) {
            if (!isEventForCurrentPlayer(event)) return false

            val eventAge = System.currentTimeMillis() - event.createdAtMillis
            // The window is two minutes. A negative age, where the event time is ahead of this
            // device's clock, is rejected.
            return eventAge in 0..120_000
        }

        return false
    }

    private fun snapshotNotificationRoundKey(snapshot: GameSnapshot = _gameSnapshot.value): String {
        // Fallback order: start time, then the invite's game id, then a fixed key shared by all
        // unidentified rounds.
        return snapshot.startedAtMillis
            .takeIf { it > 0L }
            ?.toString()
            ?: _activeGameState.value.invite?.gameId?.takeIf { it.isNotBlank() }
            ?: "unknown_round"
    }

    private fun playerOutNotificationKey(
        playerId: String,
        roundKey: String = snapshotNotificationRoundKey()
    ): String {
        val safePlayerId = playerId
            .takeIf { it.isNotBlank() }
            ?: "unknown"

        return "live_player_out_${roundKey}_$safePlayerId"
    }

    private fun markPlayerOutNotificationShown(
        playerId: String,
        roundKey: String = snapshotNotificationRoundKey()
    ): Boolean {
        return shownSnapshotNotificationIds.add(playerOutNotificationKey(playerId, roundKey))
    }

    private fun clearPlayerOutNotificationsForNewRound() {
        // This clears player-out keys for every round, not only the current one.
        shownSnapshotNotificationIds.removeAll { it.startsWith("live_player_out_") }
    }

    private fun cleanLobbyPresenceKind(kind: String): String {
        // Any kind not listed here, including unknown ones, counts as "joined".
        return when (kind.lowercase()) {
            "leave", "left", "leave_game", "player_left" -> "left"
            else -> "joined"
        }
    }

    private fun lobbyPresencePlayerKey(playerId: String, fallback: String = ""): String {
        // A blank id falls back to the fallback, then to "unknown". The result is trimmed and
        // lowercased so ids differing only in case or spacing share one key.
        val safeKey = playerId.takeIf { it.isNotBlank() } ?: fallback.ifBlank { "unknown" }
        return safeKey.trim().lowercase()
    }

    private fun lobbyPresenceNotificationKey(kind: String, playerId: String, fallback: String = ""): String {
        return "lobby_${cleanLobbyPresenceKind(kind)}_${lobbyPresencePlayerKey(playerId, fallback)}"
    }

    private fun shouldShowLobbyPresenceNotification(kind: String, playerId: String, fallback: String = ""): Boolean {
        val cleanedKind = cleanLobbyPresenceKind(kind)
        val playerKey = lobbyPresencePlayerKey(playerId, fallback)

        // Players with no usable id get no per-player dedupe, so every such event is shown.
        if (playerKey.isBlank() || playerKey == "unknown") return true

        val lastKind = lastLobbyPresenceNotificationKindByPlayerKey[playerKey]
        // The same kind twice in a row is suppressed. Alternating joined and left are each shown.
        if (lastKind == cleanedKind) return false

        lastLobbyPresenceNotificationKindByPlayerKey[playerKey] = cleanedKind
        return true
    }

    private fun resetLobbyPresenceTracking() {
        lobbyPresenceBaselineReady = false
        knownLobbyPresencePlayerIds.clear()
        lastLobbyPresenceNotificationKindByPlayerKey.clear()
    }

    private fun lobbyPresencePlayerIds(players: List<GamePlayer>, currentPlayerId: String?): Set<String> {
        return players
            .mapNotNull { it.playerId.takeIf { playerId -> playerId.isNotBlank() } }
            .filterNot { it.equals(currentPlayerId, ignoreCase = true) }
            .toSet()
    }

    private fun gameStartedNotificationKey(snapshot: GameSnapshot? = null): String {
        // The first non-blank id wins in this order. Example: a start time of 5000 with no round
        // ids gives "game_started_current_session_5000".
        val roundId = snapshot?.zombieTagRoundId?.takeIf { it.isNotBlank() }
            ?: snapshot?.zombieExtractionRoundId?.takeIf { it.isNotBlank() }
            ?: snapshot?.ghostHuntRoundId?.takeIf { it.isNotBlank() }
            ?: snapshot?.startedAtMillis?.takeIf { it > 0L }?.toString()
            ?: ""

        return if (roundId.isBlank()) {
            "game_started_current_session"
        } else {
            "game_started_current_session_$roundId"
        }
    }

    private fun gameEndedNotificationKey(): String = "game_ended_current_session"

    private fun gamePausedNotificationKey(): String = "game_paused_current_session"

    private fun gameResumedNotificationKey(): String = "game_resumed_current_session"

    private fun normalizeAchievementNotificationKey(rawAchievementId: String): String {
        val cleanedAchievement = cleanAchievementDisplayName(rawAchievementId)
        return cleanedAchievement
            .trim()
            .lowercase()
    }

    private fun markAchievementNotificationShown(rawAchievementId: String): Boolean {
        val key = normalizeAchievementNotificationKey(rawAchievementId)
        // A name that cleans to blank is never recorded, so such achievements are always shown.
        if (key.isBlank()) return true
        return shownAchievementNotificationIds.add(key)
    }

    private fun isStartedGameStatus(status: String?): Boolean {
        return status.equals("Started", true) ||
                status.equals("Active", true) ||
                status.equals("Running", true) ||
                status.equals("InProgress", true) ||
                status.equals("In Progress", true) ||
                status.equals("In_Progress", true)
    }

    private fun isGameStartedSnapshot(snapshot: GameSnapshot): Boolean {
        return snapshot.startedAtMillis > 0L || isStartedGameStatus(snapshot.status)
    }

    private fun hasUsablePreviousSnapshot(snapshot: GameSnapshot): Boolean {
        // Any single populated field is enough to treat the snapshot as usable.
        return snapshot.players.isNotEmpty() ||
                snapshot.locations.isNotEmpty() ||
                snapshot.scoreboard.isNotEmpty() ||
                snapshot.status.isNotBlank() ||
                snapshot.startedAtMillis > 0L
    }

    private fun cleanAchievementDisplayName(rawMessage: String): String {
        val raw = rawMessage.trim()
        // Example: "P1 unlocked the achievement: last_man_standing" loses its prefix and becomes
        // "last_man_standing", then "Last Man Standing" below.
        var value = raw
            .replace(Regex("^.+?\\s+unlocked\\s+the\\s+achievement\\s*:\\s*", RegexOption.IGNORE_CASE), "")
            .replace(Regex("^.+?\\s+unlocked\\s+achievement\\s*:\\s*", RegexOption.IGNORE_CASE), "")
            .replace(Regex("^.+?\\s+earned\\s+the\\s+achievement\\s*:\\s*", RegexOption.IGNORE_CASE), "")
            .replace(Regex("^.+?\\s+earned\\s+achievement\\s*:\\s*", RegexOption.IGNORE_CASE), "")
            .replace(Regex("^unlocked\\s+the\\s+achievement\\s*:\\s*", RegexOption.IGNORE_CASE), "")
            .replace(Regex("^unlocked\\s+achievement\\s*:\\s*", RegexOption.IGNORE_CASE), "")
            .replace(Regex("^achievement\\s+unlocked\\s*:\\s*", RegexOption.IGNORE_CASE), "")
            .replace(Regex("^achievement\\s+earned\\s*:\\s*", RegexOption.IGNORE_CASE), "")
            .trim()

        value = when {
            // Example: "New achievement: first_blood" keeps the text after the last colon,
            // "first_blood", which becomes "first blood".
            value.contains(":") && value.substringBefore(":").contains("achievement", ignoreCase = true) ->
                value.substringAfterLast(":").trim()
            else -> value
        }

        val cleaned = value
            .replace("last_man_standing", "Last Man Standing", ignoreCase = true)
            .replace('_', ' ')
            .replace(Regex("\\s+"), " ")
            .trim()

        return cleaned
    }

    private fun formatAchievementMessage(message: String): String {
        val cleanedAchievement = cleanAchievementDisplayName(message)
        return cleanedAchievement.ifBlank { "Achievement unlocked!" }
    }

    private fun showEventNotification(event: GameEventItem) {
        // Skip server cancel events that are stale.
        if (isStaleServerCancelEvent(event)) {
            AndroidFirestoreUsageLogger.info(
                "stale_server_cancel_event_ignored",
                "eventId=${event.eventId} eventCreatedAt=${event.createdAtMillis} joinStartedAt=$joinAttemptStartedAtMillis"
            )
            return
        }
        // Without an eventId, events with the same type, time and message share one key and are
        // shown once.
        val eventKey = event.eventId.takeUnless { it.isNullOrBlank() }
            ?: "${event.type}_${event.createdAtMillis}_${event.message}"

        // The key is recorded before the notification is built. An event whose
        // notificationFromEvent result is null is marked as seen and never retried.
        if (!shownEventNotificationIds.add(eventKey)) {
            return
        }

        notificationFromEvent(event)?.let { notification ->
            showNotification(notification)
        }
    }

    private fun isGhostTrapBreakFreeEvent(type: String, message: String): Boolean {
        val normalizedType = type.lowercase()
        val normalizedMessage = message.lowercase()

        // A matching message phrase is enough whatever the type, so any event saying "broke free"
        // qualifies.
        return normalizedType == "ghost_trap_broken" ||
                normalizedType == "trap_broken_attack" ||
                normalizedType == "ghost_escaped" ||
                normalizedType == "ghost_escape" ||
                normalizedMessage.contains("broke free") ||
                normalizedMessage.contains("break free") ||
                normalizedMessage.contains("broke out") ||
                normalizedMessage.contains("got loose") ||
                normalizedMessage.contains("escaped the trap") ||
                normalizedMessage.contains("trap broken") ||
                normalizedMessage.contains("trap_broken")
    }

    private fun isSuccessfulGhostCaptureEvent(type: String, message: String): Boolean {
        val normalizedType = type.lowercase()

        // An event where the ghost broke free of the trap never counts as a capture.
        if (isGhostTrapBreakFreeEvent(normalizedType, message)) return false

        return normalizedType == "ghost_captured" || normalizedType == "ghost_trapped"
    }

}
