package com.galmelix.qrtaggame.game

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow

class GameViewModel : ViewModel() {
    private val _activeGameState = MutableStateFlow(ActiveGameUiState())

    /**
     * Latest snapshot, or null until one arrives. The game-end branch reads it to build the finish
     * message.
     */
    private val _gameSnapshot = MutableStateFlow<GameSnapshot?>(null)

    /**
     * Keys of notifications already shown. The pause, resume and game-end branches use it so each
     * shows at most once until its key is removed.
     */
    private val shownSnapshotNotificationIds = mutableSetOf<String>()

    /**
     * Maps one server event to the notification to show, or null to show nothing. A null result is
     * also used for types that only have side effects or are deliberately silent.
     */
    private fun notificationFromEvent(event: GameEventItem): GameNotification? {
        // Stale cancel events are dropped before any other handling, so they cannot trigger the
        // cancel modal.
        if (isStaleServerCancelEvent(event)) return null
        // Type matching below is case-insensitive. Both `when` blocks compare against lowercase
        // literals only.
        val eventType = event.type.lowercase()
        val me = _activeGameState.value.player?.playerId.orEmpty()
        // The local player's own lobby join/leave events are not announced back to them.
        if (event.playerId.isNotBlank() && event.playerId == me && isLobbyPresenceEventType(eventType)) {
            return null
        }
        // Events without a server message get a canned text for their type.
        val message = event.message.ifBlank {
            // Types not listed here resolve to an empty string. Pause and resume supply their own
            // default text further down. A system event without a message keeps the empty text.
            when (eventType) {
                "tag_player", "tagged" -> "You got tagged. The title warned you."
                "player_tagged" -> "Someone just got turned into a cautionary tale."
                "join_game", "joined", "player_joined", "player_joined_lobby", "rejoined", "player_rejoined", "player_rejoined_lobby" ->
                    "${event.playerHandle.ifBlank { "A player" }} entered the chaos."
                "leave_game", "left", "player_left", "player_left_lobby" ->
                    "${event.playerHandle.ifBlank { "A player" }} escaped the lobby."
                "ghost_captured", "ghost_trapped" -> "Ghost bagged. Probably complaining."
                "ghost_escape", "trap_broken_attack", "ghost_escaped", "ghost_trap_broken" -> "The ghost broke free and attacked."
                "objective_claimed", "objective_capture", "objective_captured" -> "Objective claimed. Very official."
                "start_game", "game_started", "round_started" -> "The chaos has started. Try to look busy."
                "end_game", "game_ended", "game_finished" -> "The round is over. Check the receipts."
                "eliminated", "died", "player_eliminated", "player_died" -> "You are out. Please enjoy your new career as scenery."
                "cancelled", "server_cancelled" -> "The host cancelled the lobby. Everyone pretend this was planned."
                "flag_taken" -> "Flag heist in progress!"
                "flag_captured" -> "Flag crime successful!"
                "flag_returned" -> "Flag crawled home."
                "ghost_attack" -> if (isGhostTrapBreakFreeEvent(eventType, event.message)) {
                    "The ghost broke free and attacked."
                } else {
                    "A ghost got too close. Rude."
                }
                "ghost_hunt_started" -> "The ghost hunt has started. Try not to be interesting."
                "player_respawned" -> "Someone respawned. Suspicious."
                "achievement_earned", "achievement_unlocked", "achievement" -> "Trophy unlocked. Brag responsibly."
                "offline", "server_offline" -> "The server fell over. You’ll be sent home before it gets weird."
                else -> ""
            }
        }

        // The first `when` only settles the text. This one decides whether to show anything, and
        // how. Some types that get canned text here still return null, such as round start,
        // achievements and the ghost hunt start.
        return when (eventType) {
            "tag_player", "tagged" -> {
                // Target falls back from targetPlayerId to the actor's playerId, then to the local
                // player. For example, a "tagged" event with both ids blank resolves to me and
                // shows the modal death notice.
                val targetPlayerId = event.targetPlayerId.ifBlank { event.playerId }.ifBlank { me }
                // A false result suppresses the notice entirely. The "eliminated" paths use the
                // same check, and round start clears it.
                if (!markPlayerOutNotificationShown(targetPlayerId)) return null
                // This comparison ignores case, unlike the plain `==` checks used by the other
                // branches.
                if (targetPlayerId.equals(me, ignoreCase = true)) {
                    GameNotification(
                        id = event.eventId,
                        type = GameNotificationType.Tagged,
                        title = "Oops, You're Dead",
                        message = message.ifBlank { "You got tagged. The title warned you." },
                        displayMode = GameNotificationDisplayMode.Modal,
                        autoDismissMillis = 6_500L,
                        concernsCurrentPlayer = true
                    )
                } else {
                    val targetName = event.targetHandle.ifBlank { "A player" }
                    val taggerName = event.playerHandle.ifBlank { "Someone" }
                    val toastMessage = when {
                        // Tagger and target names are only composed when the server named the
                        // target explicitly. Otherwise the resolved message is used.
                        event.targetPlayerId.isNotBlank() ->
                            "$taggerName tagged $targetName. The chaos accepts this offering."
                        else -> message.ifBlank { "$targetName got tagged." }
                    }
                    GameNotification(
                        id = event.eventId,
                        type = GameNotificationType.Tagged,
                        title = "Another One Oops’d",
                        message = toastMessage,
                        displayMode = GameNotificationDisplayMode.Toast,
                        autoDismissMillis = 4_500L
                    )
                }
            }
            "join_game", "joined", "player_joined", "player_joined_lobby", "rejoined", "player_rejoined", "player_rejoined_lobby" -> {
                // Identity falls back from playerId to handle to eventId. The resulting key feeds
                // both the show check and the notification id, so repeated presence events are
                // judged per player rather than per event.
                val stablePlayerId = event.playerId.ifBlank { event.playerHandle.ifBlank { event.eventId } }
                if (!shouldShowLobbyPresenceNotification("joined", stablePlayerId, event.eventId)) return null
                GameNotification(
                    id = lobbyPresenceNotificationKey("joined", stablePlayerId, event.eventId),
                    type = GameNotificationType.PlayerJoined,
                    title = "New Gremlin",
                    message = message,
                    displayMode = GameNotificationDisplayMode.Toast,
                    autoDismissMillis = 3_000L,
                    concernsCurrentPlayer = true
                )
            }
            "leave_game", "left", "player_left", "player_left_lobby" -> {
                val stablePlayerId = event.playerId.ifBlank { event.playerHandle.ifBlank { event.eventId } }
                if (!shouldShowLobbyPresenceNotification("left", stablePlayerId, event.eventId)) return null
                GameNotification(
                    id = lobbyPresenceNotificationKey("left", stablePlayerId, event.eventId),
                    type = GameNotificationType.PlayerLeft,
                    title = "Gremlin Escaped",
                    message = message,
                    displayMode = GameNotificationDisplayMode.Toast,
                    autoDismissMillis = 3_000L,
                    concernsCurrentPlayer = true
                )
            }
            "system", "system_message" -> GameNotification(
                id = event.eventId,
                type = GameNotificationType.SystemMessage,
                title = "Goblin Bulletin",
                message = message,
                displayMode = GameNotificationDisplayMode.Toast,
                autoDismissMillis = 2_000L
            )
            "start_game", "game_started", "round_started" -> {
                // A new round resets the per-player "out" tracking. The start itself produces no
                // notification, so its canned text is never shown.
                clearPlayerOutNotificationsForNewRound()
                null
            }
            "player_tagged" -> {
                val targetName = event.targetHandle.ifBlank { "a player" }
                val actorName = event.playerHandle.ifBlank { "A player" }
                GameNotification(
                    id = event.eventId,
                    type = GameNotificationType.Tagged,
                    title = when {
                        // The local player being the target is checked before being the actor in
                        // the title. The message checks them in the opposite order.
                        event.targetPlayerId == me -> "Oops, You're Dead"
                        event.playerId == me -> "Tag Scored"
                        else -> "Someone Got Oops’d"
                    },
                    message = when {
                        event.playerId == me -> "You tagged $targetName. Villain behavior. Approved."
                        event.targetPlayerId == me -> "$actorName tagged you. The title warned you."
                        event.targetHandle.isNotBlank() -> "$actorName tagged $targetName. The chaos accepts this offering."
                        else -> message
                    },
                    displayMode = if (event.targetPlayerId == me) {
                        GameNotificationDisplayMode.Modal
                    } else {
                        GameNotificationDisplayMode.Toast
                    },
                    autoDismissMillis = 4_500L
                )
            }
            "objective_captured", "objective_capture", "objective_claimed" -> GameNotification(
                id = event.eventId,
                type = GameNotificationType.ObjectiveClaimed,
                title = "Objective Nabbed",
                message = message,
                displayMode = GameNotificationDisplayMode.Toast,
                autoDismissMillis = 4_500L
            )
            "ghost_captured", "ghost_trapped" -> {
                // The success check sees the resolved message. For a blank server message, that is
                // the canned "Ghost bagged" text.
                if (!isSuccessfulGhostCaptureEvent(eventType, message)) {
                    null
                } else {
                    GameNotification(
                        id = event.eventId,
                        type = GameNotificationType.ObjectiveClaimed,
                        title = "Spook Bagged",
                        message = message,
                    displayMode = GameNotificationDisplayMode.Toast,
                    autoDismissMillis = 3_500L
                    )
                }
            }
            "ghost_escape", "trap_broken_attack", "ghost_escaped", "ghost_trap_broken" -> {
                // The local player gets a brief 1.9 s modal. Others get a 3 s toast.
                GameNotification(
                    id = event.eventId,
                    type = GameNotificationType.Tagged,
                    title = if (event.playerId == me) "Jump Scare!" else "Spook Got Loose",
                    message = message,
                    displayMode = if (event.playerId == me) {
                        GameNotificationDisplayMode.Modal
                    } else {
                        GameNotificationDisplayMode.Toast
                    },
                    autoDismissMillis = if (event.playerId == me) 1_900L else 3_000L,
                    concernsCurrentPlayer = event.playerId == me
                )
            }
            "ghost_attack" -> {
                // This check uses the resolved message, while the canned-text step above checked
                // the raw event.message. The break-free result matches the ghost_escape branch
                // exactly.
                if (isGhostTrapBreakFreeEvent(eventType, message)) {
                    GameNotification(
                        id = event.eventId,
                        type = GameNotificationType.Tagged,
                        title = if (event.playerId == me) "Jump Scare!" else "Spook Got Loose",
                        message = message,
                        displayMode = if (event.playerId == me) {
                            GameNotificationDisplayMode.Modal
                        } else {
                            GameNotificationDisplayMode.Toast
                        },
                        autoDismissMillis = if (event.playerId == me) 1_900L else 3_000L,
                        concernsCurrentPlayer = event.playerId == me
                    )
                } else {
                // A plain close call uses the "Spook Too Close" title and a shorter 2.5 s toast
                // for others.
                GameNotification(
                    id = event.eventId,
                    type = GameNotificationType.Tagged,
                    title = if (event.playerId == me) "Jump Scare!" else "Spook Too Close",
                    message = message,
                    displayMode = if (event.playerId == me) {
                        GameNotificationDisplayMode.Modal
                    } else {
                        GameNotificationDisplayMode.Toast
                    },
                    autoDismissMillis = if (event.playerId == me) 1_900L else 2_500L,
                    concernsCurrentPlayer = event.playerId == me
                )
                }
            }
            "eliminated", "died", "player_died" -> {
                // These types are always shown as the local player's death: a modal,
                // concernsCurrentPlayer = true, whatever playerId holds. A blank playerId falls
                // back to me only for the "out" check.
                val targetPlayerId = event.playerId.ifBlank { me }
                if (!markPlayerOutNotificationShown(targetPlayerId)) return null
                GameNotification(
                    id = event.eventId,
                    type = GameNotificationType.Died,
                    title = "Oops, You're Dead",
                    message = message,
                    displayMode = GameNotificationDisplayMode.Modal,
                    autoDismissMillis = 6_500L,
                    concernsCurrentPlayer = true
                )
            }
            "player_eliminated" -> {
                // Unlike "eliminated", a blank playerId is passed to the check as it is, with no
                // fallback to me.
                if (!markPlayerOutNotificationShown(event.playerId)) return null
                if (event.playerId == me) {
                    GameNotification(
                        id = event.eventId,
                        type = GameNotificationType.Died,
                        title = "Oops, You're Dead",
                        message = message,
                        displayMode = GameNotificationDisplayMode.Modal,
                        autoDismissMillis = 6_500L,
                        concernsCurrentPlayer = true
                    )
                } else {
                    val eliminated = event.playerHandle.ifBlank { "A player" }
                    val tagger = event.taggedByHandle.ifBlank { "" }
                    GameNotification(
                        id = event.eventId,
                        type = GameNotificationType.Died,
                        title = "Another One Oops’d",
                        message = if (tagger.isNotBlank()) {
                            "$tagger turned $eliminated into a cautionary tale."
                        } else {
                            // Without a tagger handle, the server or canned message is used
                            // instead of the composed line.
                            message
                        },
                        displayMode = GameNotificationDisplayMode.Toast,
                        autoDismissMillis = 4_500L
                    )
                }
            }
            "flag_taken" -> {
                GameNotification(
                    id = event.eventId,
                    type = GameNotificationType.SystemMessage,
                    title = "Flag Heist",
                    message = message,
                    displayMode = GameNotificationDisplayMode.Toast,
                    autoDismissMillis = 3_500L
                )
            }
            "flag_returned" -> GameNotification(
                id = event.eventId,
                type = GameNotificationType.SystemMessage,
                title = "Flag Crawled Home",
                message = message,
                displayMode = GameNotificationDisplayMode.Toast,
                autoDismissMillis = 3_500L
            )
            "flag_captured" -> {
                GameNotification(
                    id = event.eventId,
                    type = GameNotificationType.ObjectiveClaimed,
                    title = "Flag Crime Successful",
                    message = message,
                    displayMode = GameNotificationDisplayMode.Toast,
                    autoDismissMillis = 4_500L,
                    concernsCurrentPlayer = true
                )
            }
            "achievement_earned" -> null
            "achievement_unlocked" -> null
            "achievement" -> null
            "player_respawned" -> {
                // The local player's own respawn ignores the server message and always shows the
                // fixed text.
                if (event.playerId == me) {
                    GameNotification(
                        id = event.eventId,
                        type = GameNotificationType.SystemMessage,
                        title = "You’re Back, Somehow",
                        message = "You’re back, somehow. Try to make it look intentional.",
                        displayMode = GameNotificationDisplayMode.Modal,
                        autoDismissMillis = 3_000L,
                        concernsCurrentPlayer = true
                    )
                } else {
                    GameNotification(
                        id = event.eventId,
                        type = GameNotificationType.SystemMessage,
                        title = "Someone Respawned",
                        message = message,
                        displayMode = GameNotificationDisplayMode.Toast,
                        autoDismissMillis = 3_500L
                    )
                }
            }
            "ghost_hunt_started" -> null
            "pause_game", "game_paused" -> {
                // Pause and resume keys exclude each other. Clearing the opposite key lets the
                // next resume show. The add fails for a repeat, so a sequence pause, pause,
                // resume, pause shows pause, resume, pause.
                shownSnapshotNotificationIds.remove(gameResumedNotificationKey())
                if (!shownSnapshotNotificationIds.add(gamePausedNotificationKey())) return null
                // The id is the fixed pause key rather than the event id, so every pause
                // notification shares one identity.
                GameNotification(
                    id = gamePausedNotificationKey(),
                    type = GameNotificationType.SystemMessage,
                    title = "Chaos Paused",
                    message = message.ifBlank { "Freeze. The host touched the forbidden pause button." },
                    displayMode = GameNotificationDisplayMode.Modal,
                    autoDismissMillis = 3_500L,
                    concernsCurrentPlayer = true
                )
            }
            "resume_game", "unpause_game", "game_resumed" -> {
                shownSnapshotNotificationIds.remove(gamePausedNotificationKey())
                if (!shownSnapshotNotificationIds.add(gameResumedNotificationKey())) return null
                GameNotification(
                    id = gameResumedNotificationKey(),
                    type = GameNotificationType.SystemMessage,
                    title = "Chaos Resumed",
                    message = message.ifBlank { "Chaos resumed. Continue making questionable choices." },
                    displayMode = GameNotificationDisplayMode.Modal,
                    autoDismissMillis = 3_000L,
                    concernsCurrentPlayer = true
                )
            }
            "game_finished", "game_ended", "end_game" -> {
                // Only the first end event shows, as long as the key is still recorded. Later ones
                // return null.
                if (!shownSnapshotNotificationIds.add(gameEndedNotificationKey())) return null
                val snapshot = _gameSnapshot.value
                val finishMessage = when {
                    // Zombie extraction rounds replace the server message with a summary built
                    // from the latest snapshot. That snapshot may be null.
                    isZombieExtractionSnapshot(snapshot) -> zombieExtractionFinishMessage(snapshot)
                    else -> message
                }
                GameNotification(
                    id = gameEndedNotificationKey(),
                    type = GameNotificationType.GameEnded,
                    title = "Damage Report",
                    message = finishMessage,
                    displayMode = GameNotificationDisplayMode.Modal,
                    autoDismissMillis = 3_000L,
                    concernsCurrentPlayer = true
                )
            }
            "cancelled", "server_cancelled" -> {
                // No autoDismissMs is passed for cancel or offline, so the constructor default
                // applies to these modals.
                GameNotification(
                    id = event.eventId,
                    type = GameNotificationType.ServerCancelled,
                    title = "Host Pulled the Plug",
                    message = message,
                    displayMode = GameNotificationDisplayMode.Modal
                )
            }
            "offline", "server_offline" -> {
                GameNotification(
                    id = event.eventId,
                    type = GameNotificationType.ServerOffline,
                    title = "Server Fell Over",
                    message = message,
                    displayMode = GameNotificationDisplayMode.Modal
                )
            }
            else -> null
        }
    }

}
