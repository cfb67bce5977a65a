package com.galmelix.qrtaggame.game

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class GameViewModel : ViewModel() {

    private val repo = GameRepository()

    private val _syncSettings = MutableStateFlow(DefaultGameSyncSettings)

    private val _activeGameState = MutableStateFlow(ActiveGameUiState())

    private val _locationUploadState = MutableStateFlow(LocationUploadState())

    /**
     * Player ids present in the lobby at the last poll; each new snapshot is diffed against this
     * set.
     */
    private val knownLobbyPresencePlayerIds = mutableSetOf<String>()
    private var lobbyPresenceBaselineReady = false

    /**
     * Keys of notifications already shown; a successful add is the show-once check.
     */
    private val shownSnapshotNotificationIds = mutableSetOf<String>()

    /**
     * Demo radar players are shown until the first successful poll replaces this snapshot.
     */
    private val _gameSnapshot = MutableStateFlow(
        GameSnapshot(
            radarPlayers = demoRadarPlayers()
        )
    )
    private var gameSnapshotPollingJob: Job? = null

    fun startGameSnapshotPolling(serverId: String) {
        // Cancelling first keeps a single polling loop; a new call replaces polling for any
        // earlier server.
        gameSnapshotPollingJob?.cancel()

        gameSnapshotPollingJob = viewModelScope.launch {
            while (true) {
                try {
                    // The previous snapshot is read before the fetch and replaced only at the end
                    // of this block, so notifications always diff against the last snapshot that
                    // was published.
                    val previousSnapshot = _gameSnapshot.value
                    val nextSnapshot = repo.fetchGameSnapshot(
                        serverId = serverId,
                        signalRRealtimeActive = _syncSettings.value.useSignalRForRadar
                    )

                    handleSnapshotNotifications(
                        previousSnapshot = previousSnapshot,
                        nextSnapshot = nextSnapshot
                    )

                    val currentPlayerId = _activeGameState.value.player?.playerId.orEmpty()

                    val currentPlayerFromSnapshot = nextSnapshot.players.firstOrNull { playerInSnapshot ->
                        playerInSnapshot.playerId == currentPlayerId
                    }

                    if (currentPlayerFromSnapshot != null) {
                        // If the current player is absent from the snapshot, the stored player
                        // data is left unchanged.
                        updateCurrentPlayerFromSnapshot(currentPlayerFromSnapshot)

                        checkPlayerUpdatePointers(
                            serverId = serverId,
                            player = currentPlayerFromSnapshot
                        )
                    }

                    // Stored last, after notifications and the player update, so the next tick
                    // compares against this one; a failed fetch never reaches here and the old
                    // snapshot stays.
                    _gameSnapshot.value = nextSnapshot
                } catch (exception: Exception) {
                    // On failure the last good snapshot stays in place and the
                    // dashboard shows an error message instead.
                    _activeGameState.value = _activeGameState.value.copy(
                        errorMessage = userVisibleFirestoreError(
                            exception,
                            "Could not load game dashboard data."
                        )
                    )
                }

                // The one-second wait also follows a failure, and the loop ends only when its job
                // is cancelled.
                delay(1_000)
            }
        }
    }

    private fun handleSnapshotNotifications(
        previousSnapshot: GameSnapshot,
        nextSnapshot: GameSnapshot
    ) {
        val currentPlayerId = _activeGameState.value.player?.playerId.orEmpty()

        // No notifications are produced, and no presence baseline is taken, until a current player
        // is known.
        if (currentPlayerId.isBlank()) return

        val previousPlayersById = previousSnapshot.players.associateBy { it.playerId }
        val nextPlayersById = nextSnapshot.players.associateBy { it.playerId }
        val hasPreviousSnapshot = hasUsablePreviousSnapshot(previousSnapshot)

        val nextPresencePlayerIds = lobbyPresencePlayerIds(
            players = nextSnapshot.players,
            currentPlayerId = currentPlayerId
        )

        // The first snapshot seen with a known player only records who is present, so players
        // already in the lobby do not each produce a "joined" toast.
        if (!lobbyPresenceBaselineReady) {
            knownLobbyPresencePlayerIds.clear()
            knownLobbyPresencePlayerIds.addAll(nextPresencePlayerIds)
            lobbyPresenceBaselineReady = true
        } else {
            // Example: known {a, b}, next {b, c} gives joined {c} and left {a}.
            val presenceSnapshot = knownLobbyPresencePlayerIds.toSet()
            val joinedPlayerIds = nextPresencePlayerIds - presenceSnapshot
            val leftPlayerIds = presenceSnapshot - nextPresencePlayerIds

            joinedPlayerIds
                .mapNotNull { playerId -> nextPlayersById[playerId] }
                .forEach { joinedPlayer ->
                    if (
                        shouldShowLobbyPresenceNotification(
                            kind = LobbyPresenceKindJoined,
                            playerId = joinedPlayer.playerId
                        )
                    ) {
                        showNotification(
                            GameNotification(
                                id = lobbyPresenceNotificationKey(
                                    kind = LobbyPresenceKindJoined,
                                    playerId = joinedPlayer.playerId
                                ),
                                type = GameNotificationType.PlayerJoined,
                                title = "New Gremlin",
                                message = "${joinedPlayer.handle.ifBlank { "A player" }} joined the lobby.",
                                displayMode = GameNotificationDisplayMode.Toast,
                                autoDismissMillis = 3_000L,
                                isDismissable = true
                            )
                        )
                    }
                }

            // Left players are looked up in the previous snapshot because they no longer appear in
            // the next one; mapNotNull drops any id without a record there.
            leftPlayerIds
                .mapNotNull { playerId -> previousPlayersById[playerId] }
                .forEach { leftPlayer ->
                    if (
                        shouldShowLobbyPresenceNotification(
                            kind = LobbyPresenceKindLeft,
                            playerId = leftPlayer.playerId
                        )
                    ) {
                        showNotification(
                            GameNotification(
                                id = lobbyPresenceNotificationKey(
                                    kind = LobbyPresenceKindLeft,
                                    playerId = leftPlayer.playerId
                                ),
                                type = GameNotificationType.PlayerLeft,
                                title = "Gremlin Escaped",
                                message = "${leftPlayer.handle.ifBlank { "A player" }} left the lobby.",
                                displayMode = GameNotificationDisplayMode.Toast,
                                autoDismissMillis = 3_000L,
                                isDismissable = true
                            )
                        )
                    }
                }

            // Replacing the known set after diffing means each join or leave is reported once.
            knownLobbyPresencePlayerIds.clear()
            knownLobbyPresencePlayerIds.addAll(nextPresencePlayerIds)
        }

        // A start is only detected against a previous snapshot that hasUsablePreviousSnapshot
        // accepts, so the initial snapshot does not count as a round start.
        if (
            hasPreviousSnapshot &&
            !isGameStartedSnapshot(previousSnapshot) &&
            isGameStartedSnapshot(nextSnapshot)
        ) {
            clearPlayerOutNotificationsForNewRound()

            // A fresh round should not be suppressed by an end-of-game,
            // pause, or resume notification from the previous round.
            shownSnapshotNotificationIds.remove(gameEndedNotificationKey())
            shownSnapshotNotificationIds.remove(gamePausedNotificationKey())
            shownSnapshotNotificationIds.remove(gameResumedNotificationKey())
            // The start key is recorded for this snapshot without showing a notification here.
            shownSnapshotNotificationIds.add(gameStartedNotificationKey(nextSnapshot))
        }

        if (!previousSnapshot.isPaused && nextSnapshot.isPaused) {
            // Clearing the resume key lets the next resume notify again.
            shownSnapshotNotificationIds.remove(gameResumedNotificationKey())

            // add returns false while the key is already present, so the pause modal shows once
            // until a resume or a new round removes the key.
            if (shownSnapshotNotificationIds.add(gamePausedNotificationKey())) {
                showNotification(
                    GameNotification(
                        id = gamePausedNotificationKey(),
                        type = GameNotificationType.SystemMessage,
                        title = "Chaos Paused",
                        message = "Freeze. The host touched the forbidden pause button.",
                        displayMode = GameNotificationDisplayMode.Modal,
                        autoDismissMillis = 3_500L,
                        isDismissable = true
                    )
                )
            }
        }

        // A resume is announced only if the game is also active.
        if (previousSnapshot.isPaused && !nextSnapshot.isPaused && nextSnapshot.isActive) {
            shownSnapshotNotificationIds.remove(gamePausedNotificationKey())

            if (shownSnapshotNotificationIds.add(gameResumedNotificationKey())) {
                showNotification(
                    GameNotification(
                        id = gameResumedNotificationKey(),
                        type = GameNotificationType.SystemMessage,
                        title = "Chaos Resumed",
                        message = "Chaos resumed. Continue making questionable choices.",
                        displayMode = GameNotificationDisplayMode.Modal,
                        autoDismissMillis = 3_000L,
                        isDismissable = true
                    )
                )
            }
        }

        // Notify once for each player who was alive in the previous snapshot and is out now.
        nextPlayersById.values.forEach { nextPlayer ->
            val previousPlayer = previousPlayersById[nextPlayer.playerId]
            // A player missing from the previous snapshot counts as not alive, so someone who
            // first appears already out is not reported.
            val wasAlive = previousPlayer?.isAlive == true

            // Any one of these marks the player out; the state strings are compared
            // case-insensitively.
            val isNowOut = !nextPlayer.isAlive ||
                    nextPlayer.playerState.equals("dead", ignoreCase = true) ||
                    nextPlayer.playerState.equals("out_of_bounds", ignoreCase = true)

            if (wasAlive && isNowOut) {
                // Status and start time are part of the id, so the same player going out in a
                // later round gets a distinct notification id.
                val notificationId =
                    "snapshot_player_out_${nextPlayer.playerId}_${nextSnapshot.status}_${nextSnapshot.startedAtMillis}"

                val playerOutRoundKey = snapshotNotificationRoundKey(nextSnapshot)

                // The guard is keyed by round, so a player can be reported out again in a later round.
                if (
                    markPlayerOutNotificationShown(
                        playerId = nextPlayer.playerId,
                        roundKey = playerOutRoundKey
                    )
                ) {
                    // The current player gets a modal with mode-specific text; everyone else gets
                    // a toast.
                    if (nextPlayer.playerId == currentPlayerId) {
                        showNotification(
                            GameNotification(
                                id = notificationId,
                                type = GameNotificationType.Died,
                                title = "Oops, You're Dead",
                                message = if (nextSnapshot.gameMode.equals("capture_the_flag", ignoreCase = true)) {
                                    "You got oops’d. Back to base before you resume being a problem."
                                } else if (isZombieExtractionSnapshot(nextSnapshot)) {
                                    "You got eaten. Please enjoy your new career as a warning sign."
                                } else {
                                    "You are out. Please enjoy your new career as scenery."
                                },
                                displayMode = GameNotificationDisplayMode.Modal,
                                autoDismissMillis = 6_500L,
                                isDismissable = true
                            )
                        )
                    } else {
                        showNotification(
                            GameNotification(
                                id = notificationId,
                                type = GameNotificationType.Died,
                                title = "Another One Oops’d",
                                message = if (isZombieExtractionSnapshot(nextSnapshot)) {
                                    "${nextPlayer.handle.ifBlank { "A survivor" }} got eaten."
                                } else {
                                    "${nextPlayer.handle.ifBlank { "A player" }} is now decorative."
                                },
                                displayMode = GameNotificationDisplayMode.Toast,
                                autoDismissMillis = 4_500L
                            )
                        )
                    }
                }
            }
        }

        // Three status spellings count as finished, compared case-insensitively.
        val previousFinished = previousSnapshot.status.equals("Finished", ignoreCase = true) ||
                previousSnapshot.status.equals("Ended", ignoreCase = true) ||
                previousSnapshot.status.equals("Complete", ignoreCase = true)

        val nextFinished = nextSnapshot.status.equals("Finished", ignoreCase = true) ||
                nextSnapshot.status.equals("Ended", ignoreCase = true) ||
                nextSnapshot.status.equals("Complete", ignoreCase = true)

        // Show the "Damage Report" modal once when the game moves into a finished state.
        if (!previousFinished && nextFinished) {
            val scoreReport = if (isZombieExtractionSnapshot(nextSnapshot)) {
                zombieExtractionFinishMessage(nextSnapshot)
            } else {
                // The winner is the highest score among teams with at least one player alive, and
                // maxByOrNull keeps the first team on a tie. Example: A scores 10 with 0 alive and
                // B scores 7 with 2 alive, so B wins. A blank team name falls back to the generic
                // text.
                val winningTeamName = nextSnapshot.teamScores
                    .filter { it.aliveCount > 0 }
                    .maxByOrNull { it.score }
                    ?.teamName
                    ?.takeIf { it.isNotBlank() }

                if (winningTeamName != null) {
                    "Round over. $winningTeamName survived the nonsense. Check the receipts."
                } else {
                    "Round over. Check the receipts."
                }
            }

            val endGameNotificationId = gameEndedNotificationKey()

            // This key is removed when a new round starts, so each round's end is reported once.
            if (shownSnapshotNotificationIds.add(endGameNotificationId)) {
                showNotification(
                    GameNotification(
                        id = endGameNotificationId,
                        type = GameNotificationType.GameEnded,
                        title = "Damage Report",
                        message = scoreReport,
                        displayMode = GameNotificationDisplayMode.Modal,
                        autoDismissMillis = 3_000L,
                        isDismissable = true
                    )
                )
            }
        }
    }

    fun updatePlayZoneBoundaryState(state: PlayZoneBoundaryState) {
        _locationUploadState.value = _locationUploadState.value.copy(
            boundaryState = state
        )
    }

}

/**
 * Used in presence notification keys and in the check that decides whether a presence notification
 * is shown.
 */
private const val LobbyPresenceKindJoined = "joined"
private const val LobbyPresenceKindLeft = "left"
