package com.galmelix.qrtaggame.game

import androidx.lifecycle.ViewModel
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import kotlinx.coroutines.flow.MutableStateFlow

class GameViewModel(private val repo: GameRepository = GameRepository()) : ViewModel() {

    private val _syncSettings = MutableStateFlow(GameSyncSettings())

    // Sends a SignalR wakeup for a submitted action. Join actions use the invite identity as
    // given; other actions use the active relay identity and are skipped for a local Android host.
    private suspend fun sendSignalRActionWakeupIfEnabled(
        serverId: String,
        gameId: String,
        playerId: String,
        actionId: String,
        actionType: String
    ) {
        // One settings snapshot is read so the enabled check and the send use the same values.
        val settings = _syncSettings.value
        // Any blank id or type, or wakeups switched off, skips the send; the skip log still
        // records the raw values.
        if (
            !settings.shouldUseSignalRActionWakeups ||
            serverId.isBlank() ||
            gameId.isBlank() ||
            playerId.isBlank() ||
            actionId.isBlank() ||
            actionType.isBlank()
        ) {
            AndroidFirestoreUsageLogger.info(
                "signalr_action_wakeup_skipped",
                "serverId=$serverId gameId=$gameId playerId=$playerId actionType=$actionType actionId=$actionId enabled=${settings.shouldUseSignalRActionWakeups}"
            )
            return
        }
        // The match is case-insensitive, so "JoinGame" also takes this path and is never resolved.
        val identity = if (actionType.equals("joinGame", ignoreCase = true)) {
            ActiveRelayIdentity(
                serverId = serverId.trim(),
                gameId = gameId.trim(),
                playerId = playerId.trim(),
                source = "join_invite"
            )
        } else {
            // A null resolution falls back to the trimmed requested ids, tagged "fallback".
            resolveActiveRelayIdentity(serverId, gameId, playerId)
                ?: ActiveRelayIdentity(
                    serverId = serverId.trim(),
                    gameId = gameId.trim(),
                    playerId = playerId.trim(),
                    source = "fallback"
                )
        }
        if (!actionType.equals("joinGame", ignoreCase = true)) {
            logRelayIdentityCorrectionIfNeeded(
                reason = "signalr_action_identity_resolved",
                requestedServerId = serverId,
                requestedGameId = gameId,
                requestedPlayerId = playerId,
                identity = identity
            )
            // Returning here sends nothing and writes no sent/failed entry.
            if (isLocalAndroidHostRelayIdentity(identity)) {
                AndroidFirestoreUsageLogger.info(
                    "signalr_action_local_android_host_skip_playerclient",
                    "serverId=${identity.serverId} gameId=${identity.gameId} playerId=${identity.playerId} actionType=$actionType actionId=$actionId identitySource=${identity.source}"
                )
                return
            }
        }
        // A false result is only logged as failed; it is not retried.
        val sent = repo.sendSignalRActionSubmittedWakeup(
            settings,
            identity.serverId,
            identity.gameId,
            identity.playerId,
            actionId,
            actionType
        )
        // Resolved and requested ids are both logged so a corrected identity shows up.
        AndroidFirestoreUsageLogger.info(
            if (sent) "signalr_action_wakeup_sent" else "signalr_action_wakeup_failed",
            "serverId=${identity.serverId} gameId=${identity.gameId} playerId=${identity.playerId} requestedServerId=$serverId requestedGameId=$gameId requestedPlayerId=$playerId actionType=$actionType actionId=$actionId identitySource=${identity.source}"
        )
    }

    companion object
}
