package com.galmelix.qrtaggame.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.galmelix.qrtaggame.auth.AuthUiState
import com.galmelix.qrtaggame.bugreport.BugReportEventBuffer
import com.galmelix.qrtaggame.bugreport.BugReportSnapshot
import com.galmelix.qrtaggame.game.ActiveGameUiState
import com.galmelix.qrtaggame.game.GameEventItem
import com.galmelix.qrtaggame.game.GameNotification
import com.galmelix.qrtaggame.game.GameNotificationType
import com.galmelix.qrtaggame.game.GameSnapshot
import com.galmelix.qrtaggame.game.GameSyncSettings
import com.galmelix.qrtaggame.game.GameViewModel
import com.galmelix.qrtaggame.game.JoinGameUiState
import com.galmelix.qrtaggame.game.LocationUploadState
import com.galmelix.qrtaggame.game.ProfileEntitlementsUiState
import com.galmelix.qrtaggame.game.ProfileRedeemUiState
import com.galmelix.qrtaggame.game.ProfileSaveUiState
import com.galmelix.qrtaggame.game.ProfileShowcaseUiState
import com.galmelix.qrtaggame.game.ProximityTaggingUiState
import com.galmelix.qrtaggame.game.UserProfile
import com.galmelix.qrtaggame.host.AndroidHostUiState
import com.galmelix.qrtaggame.host.AndroidHostViewModel
import com.galmelix.qrtaggame.scan.GameInvite

private fun requestHostControlForReport(
    gameViewModel: GameViewModel,
    baseUrl: String,
    apiKey: String,
    gameSessionId: String,
    activeGameUiState: State<ActiveGameUiState>,
    reason: String
) {
    val activeState = activeGameUiState.value
    // The player id falls back to the session id when no player is set or its id is blank, so the
    // request always carries a non-blank identifier if the session id is non-blank.
    gameViewModel.requestHostControl(
        baseUrl,
        apiKey,
        gameSessionId,
        activeState.player?.playerId.orEmpty().ifBlank { gameSessionId },
        "decline_inaccessible_report",
        reason
    )
}

private fun stopHostSessionAndLeave(
    hostViewModel: AndroidHostViewModel,
    gameViewModel: GameViewModel,
    activeInvite: MutableState<GameInvite?>,
    currentScreen: MutableState<AppScreenRoute>
) {
    // Leaving the game, clearing the invite and returning Home run only in the stop callback, so
    // the screen changes only after the host session has been stopped.
    hostViewModel.stopHostSession {
        gameViewModel.leaveActiveGame()
        activeInvite.setInvite(null)
        currentScreen.setScreen(AppScreenRoute.Home)
    }
}

/**
 * Collects the current values of every state into one report, so it reflects the moment it is
 * built. isHost is true whenever a host session exists.
 */
private fun buildBugReportSnapshot(
    baseUrl: String,
    isOnline: Boolean,
    userProfileState: State<UserProfile>,
    activeGameUiState: State<ActiveGameUiState>,
    currentScreen: MutableState<AppScreenRoute>,
    gameSnapshotState: State<GameSnapshot>,
    syncSettingsState: State<GameSyncSettings>,
    locationUploadState: State<LocationUploadState>,
    hostUiState: State<AndroidHostUiState>
): BugReportSnapshot = BugReportSnapshot(
    baseUrl = baseUrl,
    displayName = userProfileState.value.displayName.ifBlank {
        // Uses the in-game handle when the profile name is blank, and an empty name when there is
        // no player.
        activeGameUiState.value.player?.handle.orEmpty()
    },
    currentScreen = currentScreen.currentScreen().name,
    activeGame = activeGameUiState.value,
    gameSnapshot = gameSnapshotState.value,
    syncSettings = syncSettingsState.value,
    locationUpload = locationUploadState.value,
    isOnline = isOnline,
    isHost = hostUiState.value.session != null,
    recentEvents = BugReportEventBuffer.snapshot()
)

private fun dismissNotificationAndLeave(
    gameViewModel: GameViewModel,
    gameNotificationState: State<GameNotification?>,
    activeGameUiState: State<ActiveGameUiState>,
    gameSnapshotState: State<GameSnapshot>,
    activeGameStartedAtMillis: MutableState<Long>,
    currentScreen: MutableState<AppScreenRoute>,
    startSyncPending: MutableState<Boolean>,
    activeInvite: MutableState<GameInvite?>
) {
    // The notification is read before dismissing it because the leave decision below depends on
    // its type.
    val notification = gameNotificationState.value
    gameViewModel.dismissCurrentNotification()
    val isServerCancelled = notification?.type == GameNotificationType.ServerCancelled
    val isServerOffline = notification?.type == GameNotificationType.ServerOffline
    if (isServerCancelled || isServerOffline) {
        // A blank local id never counts as present in the snapshot.
        val localPlayerId = activeGameUiState.value.player?.playerId.orEmpty()
        val localPlayerInSnapshot = localPlayerId.isNotBlank() &&
            gameSnapshotState.value.players.any { it.playerId == localPlayerId }
        // A start time of 0 means no start was recorded, so the window never applies. Example: a
        // start 10_000 ms ago is inside the 15_000 ms window, and one 20_000 ms ago is not.
        val withinRecentStartSession = activeGameStartedAtMillis.startedAtMillis() > 0L &&
            System.currentTimeMillis() - activeGameStartedAtMillis.startedAtMillis() < 15_000L
        // With no notification, this is not a hard close.
        val isHardClosure = notification?.let(::isHardServerCloseNotification) ?: false
        // A cancelled game is left on a hard close, during live gameplay, or when a start sync
        // is still pending outside the recent start window and the local player is not listed.
        val shouldLeaveAfterCancel = isServerCancelled && (
            isHardClosure ||
                currentScreen.currentScreen().isLiveGameplayScreen() ||
                (!withinRecentStartSession && startSyncPending.isSyncPending() && !localPlayerInSnapshot)
            )
        // An offline notification always leaves the game, whatever the screen or sync state.
        if (isServerOffline || shouldLeaveAfterCancel) {
            activeInvite.setInvite(null)
            gameViewModel.leaveActiveGame()
            currentScreen.setScreen(AppScreenRoute.Home)
        }
    }
}

private fun State<AuthUiState>.authUiState(): AuthUiState = value

private fun State<JoinGameUiState>.joinGameUiState(): JoinGameUiState = value

private fun State<ActiveGameUiState>.activeGameUiState(): ActiveGameUiState = value

private fun State<GameSyncSettings>.gameSyncSettings(): GameSyncSettings = value

private fun State<List<GameEventItem>>.gameEventItems(): List<GameEventItem> = value

internal fun State<GameSnapshot>.gameSnapshot(): GameSnapshot = value

private fun State<UserProfile>.userProfile(): UserProfile = value

private fun State<ProfileSaveUiState>.profileSaveUiState(): ProfileSaveUiState = value

private fun State<ProfileShowcaseUiState>.profileShowcaseUiState(): ProfileShowcaseUiState = value

private fun State<ProfileEntitlementsUiState>.profileEntitlementsUiState(): ProfileEntitlementsUiState = value

private fun State<ProfileRedeemUiState>.profileRedeemUiState(): ProfileRedeemUiState = value

private fun State<GameNotification?>.gameNotification(): GameNotification? = value

private fun State<AndroidHostUiState>.androidHostUiState(): AndroidHostUiState = value

internal fun MutableState<AppScreenRoute>.setScreen(value: AppScreenRoute) = setValue(value)

private fun MutableState<GameInvite?>.setInvite(value: GameInvite?) = setValue(value)

private fun State<LocationUploadState>.locationUploadState(): LocationUploadState = value

private fun State<ProximityTaggingUiState>.proximityTaggingUiState(): ProximityTaggingUiState = value

private fun MutableState<String>.setDraftText(value: String) = setValue(value)

private fun MutableState<String>.setDraftValue(value: String) = setValue(value)

private fun GameSnapshot.effectiveStartSyncReleaseAtMillis(localFallbackEndsAtMillis: Long): Long {
    return localFallbackEndsAtMillis
}
