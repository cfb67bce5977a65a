package com.galmelix.qrtaggame.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.galmelix.qrtaggame.auth.AuthViewModel
import com.galmelix.qrtaggame.game.GameNotification
import com.galmelix.qrtaggame.game.GameNotificationDisplayMode
import com.galmelix.qrtaggame.game.GameNotificationType
import com.galmelix.qrtaggame.game.GamePlayer
import com.galmelix.qrtaggame.game.GameViewModel
import com.galmelix.qrtaggame.game.ProximityTagTarget
import com.galmelix.qrtaggame.game.RadarReportTarget
import com.galmelix.qrtaggame.host.AndroidHostSetupConfig
import com.galmelix.qrtaggame.host.AndroidHostViewModel
import com.galmelix.qrtaggame.localization.PlayerLanguage
import com.galmelix.qrtaggame.scan.GameInvite
import com.galmelix.qrtaggame.scan.parsePlayerTagInvite

// Callbacks that run when the user acts on a screen, such as joining, leaving,
// tagging, reporting, or signing out.
private fun openProfileAfterSave(
    gameModel: GameViewModel,
    userId: String,
    profileSheetVisibleState: MutableState<Boolean>,
    screenRouteState: MutableState<AppScreenRoute>
) {
    // The save and redeem states are reset and the sheet hidden before the profile data is
    // reloaded with the flag set to true.
    setFlag(profileSheetVisibleState, false)
    gameModel.resetProfileSaveState()
    gameModel.resetProfileRedeemState()
    gameModel.loadProfileShowcase(userId, true)
    gameModel.loadProfileEntitlements(userId, true)
    navigate(screenRouteState, AppScreenRoute.Profile)
}

private fun openHostSetup(
    hostModel: AndroidHostViewModel,
    gameModel: GameViewModel,
    userId: String,
    language: PlayerLanguage,
    screenRouteState: MutableState<AppScreenRoute>
) {
    // The host setup is reset before any active game is left and the tier is loaded for the
    // player's language.
    hostModel.prepareFreshHostSetup()
    gameModel.leaveActiveGame()
    hostModel.loadTier(userId, language.id)
    navigate(screenRouteState, AppScreenRoute.AndroidHostSetup)
}

private fun signOutToHome(
    gameModel: GameViewModel,
    authModel: AuthViewModel,
    inviteState: MutableState<GameInvite?>,
    screenRouteState: MutableState<AppScreenRoute>
) {
    // The invite is cleared and the game left before Home is shown; signOut runs last.
    setInvite(inviteState, null)
    gameModel.leaveActiveGame()
    navigate(screenRouteState, AppScreenRoute.Home)
    authModel.signOut()
}

private fun openProfileFromMenu(
    gameModel: GameViewModel,
    userId: String,
    profileSheetVisibleState: MutableState<Boolean>,
    screenRouteState: MutableState<AppScreenRoute>
) {
    setFlag(profileSheetVisibleState, false)
    gameModel.loadProfileShowcase(userId, true)
    gameModel.loadProfileEntitlements(userId, true)
    navigate(screenRouteState, AppScreenRoute.Profile)
}

private fun openProfileAndResetRedeem(
    gameModel: GameViewModel,
    userId: String,
    profileSheetVisibleState: MutableState<Boolean>,
    screenRouteState: MutableState<AppScreenRoute>
) {
    // Unlike the other profile openers, this one shows the profile sheet rather than hiding it.
    setFlag(profileSheetVisibleState, true)
    gameModel.resetProfileRedeemState()
    gameModel.loadProfileShowcase(userId, true)
    gameModel.loadProfileEntitlements(userId, true)
    navigate(screenRouteState, AppScreenRoute.Profile)
}

private fun signOutFromProfile(
    gameModel: GameViewModel,
    authModel: AuthViewModel,
    inviteState: MutableState<GameInvite?>,
    screenRouteState: MutableState<AppScreenRoute>
) {
    setInvite(inviteState, null)
    gameModel.leaveActiveGame()
    navigate(screenRouteState, AppScreenRoute.Home)
    authModel.signOut()
}

private fun startHostSession(
    hostModel: AndroidHostViewModel,
    userId: String,
    profileState: State<UserProfile>,
    setupConfig: AndroidHostSetupConfig
) {
    // Each profile field reads the current state value separately.
    hostModel.createHostSession(
        userId = userId,
        displayName = profileOf(profileState).displayName,
        avatarType = profileOf(profileState).avatarType,
        avatarPackId = profileOf(profileState).avatarPackId,
        avatarPackUrl = profileOf(profileState).avatarPackUrl,
        avatarIndex = profileOf(profileState).avatarIndex,
        setupConfig = setupConfig
    )
}

private fun startAndroidHostedGame(
    hostModel: AndroidHostViewModel,
    gameModel: GameViewModel,
    screenRouteState: MutableState<AppScreenRoute>
) {
    // The callback builds an invite from the started session and attaches the host as a player, so
    // the host's device joins its own game like any other player before the route moves to
    // SyncingPlayers.
    hostModel.startAndroidHostedGame { startedSession, hostPlayer ->
        val invite = GameInvite(
            serverId = startedSession.serverId,
            gameId = startedSession.gameId,
            joinCode = startedSession.joinCode
        )
        gameModel.attachAndroidHostedPlayer(
            invite = invite,
            player = GamePlayer(
                playerId = hostPlayer.playerId,
                serverId = startedSession.serverId,
                gameId = startedSession.gameId,
                gameStatus = startedSession.status,
                lobbyGenerationUnixMillis = startedSession.lobbyGenerationUnixMillis,
                lastJoinRequestId = hostPlayer.lastJoinRequestId,
                handle = hostPlayer.displayName.ifBlank { startedSession.hostDisplayName.ifBlank { "Android Host" } },
                teamId = when {
                    // Ghost hunt and zombie extraction give the host no team (empty id and name).
                    // Zombie tag keeps the host's team id even when blank. Every other mode falls
                    // back to "red" when blank. Modes are matched case-insensitively.
                    startedSession.gameMode.equals("ghost_hunt", ignoreCase = true) -> ""
                    startedSession.gameMode.equals("zombie_extraction", ignoreCase = true) -> ""
                    startedSession.gameMode.equals("zombie_tag", ignoreCase = true) -> hostPlayer.teamId
                    else -> hostPlayer.teamId.ifBlank { "red" }
                },
                teamName = when {
                    startedSession.gameMode.equals("ghost_hunt", ignoreCase = true) -> ""
                    startedSession.gameMode.equals("zombie_extraction", ignoreCase = true) -> ""
                    startedSession.gameMode.equals("zombie_tag", ignoreCase = true) -> hostPlayer.teamName
                    else -> hostPlayer.teamName.ifBlank { "Red Team" }
                },
                teamColorHex = hostPlayer.teamColorHex,
                avatarType = hostPlayer.avatarType,
                avatarPackId = hostPlayer.avatarPackId,
                avatarPackUrl = hostPlayer.avatarPackUrl,
                avatarIndex = hostPlayer.avatarIndex,
                score = hostPlayer.score,
                isAlive = hostPlayer.isAlive,
                playerState = hostPlayer.playerState,
                ctfCarryingFlagObjectiveId = hostPlayer.ctfCarryingFlagObjectiveId,
                ctfCarryingFlagTeamId = hostPlayer.ctfCarryingFlagTeamId,
                ctfCarryingFlagTeamName = hostPlayer.ctfCarryingFlagTeamName
            )
        )
        navigate(screenRouteState, AppScreenRoute.SyncingPlayers)
    }
}

private fun stopHost(
    hostModel: AndroidHostViewModel,
    screenRouteState: MutableState<AppScreenRoute>
) {
    // Home is shown only when stopHostSession invokes its callback.
    hostModel.stopHostSession {
        navigate(screenRouteState, AppScreenRoute.Home)
    }
}

private fun showConfirmJoin(
    gameModel: GameViewModel,
    inviteState: MutableState<GameInvite?>,
    screenRouteState: MutableState<AppScreenRoute>,
    parsedInvite: GameInvite
) {
    // The invite is stored and the join state reset before ConfirmJoin is shown, so the screen
    // starts without a previous join result.
    setInvite(inviteState, parsedInvite)
    gameModel.resetJoinState()
    navigate(screenRouteState, AppScreenRoute.ConfirmJoin)
}

private fun requestJoin(
    gameModel: GameViewModel,
    userId: String,
    inviteState: MutableState<GameInvite?>,
    displayName: String,
    avatarIndex: Int
) {
    // Without a stored invite, no join request is made.
    currentInvite(inviteState)?.let { invite ->
        gameModel.requestJoinGame(invite, userId, displayName, avatarIndex)
    }
}

private fun leaveLobby(
    serverId: String?,
    gameId: String?,
    gameModel: GameViewModel,
    inviteState: MutableState<GameInvite?>,
    screenRouteState: MutableState<AppScreenRoute>
) {
    // With both ids, the invite is cleared and Home is shown only inside the leaveServer callback.
    // Without them, the game is left locally and Home is shown at once.
    if (!serverId.isNullOrBlank() && !gameId.isNullOrBlank()) {
        gameModel.leaveServer(serverId, gameId, reason = "lobby_leave_button_confirmed") {
            setInvite(inviteState, null)
            navigate(screenRouteState, AppScreenRoute.Home)
        }
    } else {
        gameModel.leaveActiveGame()
        setInvite(inviteState, null)
        navigate(screenRouteState, AppScreenRoute.Home)
    }
}

private fun leavePostGame(
    serverId: String?,
    gameId: String?,
    gameModel: GameViewModel,
    inviteState: MutableState<GameInvite?>,
    screenRouteState: MutableState<AppScreenRoute>
) {
    // Same rule as leaving the lobby; only the reason string sent to the server differs.
    if (!serverId.isNullOrBlank() && !gameId.isNullOrBlank()) {
        gameModel.leaveServer(serverId, gameId, reason = "postgame_leave_button_confirmed") {
            setInvite(inviteState, null)
            navigate(screenRouteState, AppScreenRoute.Home)
        }
    } else {
        gameModel.leaveActiveGame()
        setInvite(inviteState, null)
        navigate(screenRouteState, AppScreenRoute.Home)
    }
}

private fun storedMillis(state: MutableState<Long>): Long = state.value

fun setStoredMillis(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun uploadLocation(
    gameModel: GameViewModel,
    gameState: State<ActiveGameUiState>,
    latitude: Double,
    longitude: Double,
    accuracy: Double?,
    altitude: Double?
) {
    val serverId = activeGameStateOf(gameState).invite?.serverId
    val playerId = activeGameStateOf(gameState).player?.playerId
    // The upload is skipped when either the server id or the player id is null or blank.
    if (!serverId.isNullOrBlank() && !playerId.isNullOrBlank()) {
        gameModel.uploadLocationAction(serverId, playerId, latitude, longitude, accuracy, altitude)
    }
}

private fun reportOutOfBounds(
    gameModel: GameViewModel,
    gameState: State<ActiveGameUiState>,
    screenRouteState: MutableState<AppScreenRoute>
) {
    val serverId = activeGameStateOf(gameState).invite?.serverId
    val playerId = activeGameStateOf(gameState).player?.playerId
    // The report is sent only with both ids, but the route moves to PostGameLobby either way.
    if (!serverId.isNullOrBlank() && !playerId.isNullOrBlank()) {
        gameModel.reportOutOfBoundsExpired(serverId, playerId)
    }
    navigate(screenRouteState, AppScreenRoute.PostGameLobby)
}

private fun uploadLocationOnRefresh(
    gameModel: GameViewModel,
    gameState: State<ActiveGameUiState>,
    latitude: Double,
    longitude: Double,
    accuracy: Double?,
    altitude: Double?
) {
    val serverId = activeGameStateOf(gameState).invite?.serverId
    val playerId = activeGameStateOf(gameState).player?.playerId
    if (!serverId.isNullOrBlank() && !playerId.isNullOrBlank()) {
        gameModel.uploadLocationAction(serverId, playerId, latitude, longitude, accuracy, altitude)
    }
}

private fun requestTagFromProximity(
    gameModel: GameViewModel,
    gameState: State<ActiveGameUiState>,
    target: ProximityTagTarget
) {
    val serverId = activeGameStateOf(gameState).invite?.serverId.orEmpty()
    val attackerPlayer = activeGameStateOf(gameState).player
    // A proximity tag needs a server id and a current player. The verification method and strength
    // are fixed values.
    if (serverId.isNotBlank() && attackerPlayer != null) {
        gameModel.requestTagPlayer(
            serverId = serverId,
            attackerPlayerId = attackerPlayer.playerId,
            targetPlayerId = target.playerId,
            verificationMethod = "ble_proximity",
            proximityStrength = 3
        )
    }
}

private fun handleTagQrScan(
    gameModel: GameViewModel,
    gameState: State<ActiveGameUiState>,
    gameSnapshotState: State<GameSnapshot>,
    rawValue: String
) {
    // An unparseable code or no current player ends the scan silently, with no notification.
    val invite = parsePlayerTagInvite(rawValue) ?: return
    val attackerPlayer = activeGameStateOf(gameState).player ?: return
    // A dead attacker gets a modal notice and no tag request is sent.
    if (!attackerPlayer.isAlive) {
        gameModel.showNotification(
            GameNotification(
                type = GameNotificationType.Died,
                title = "Oops, You're Dead",
                message = "You are out. Dead people do not get to slap QR codes.",
                displayMode = GameNotificationDisplayMode.Modal
            )
        )
        return
    }
    // A server id in the scanned code wins; otherwise the active game's server is used. With
    // neither, the scan is dropped.
    val serverId = invite.serverId.ifBlank { activeGameStateOf(gameState).invite?.serverId.orEmpty() }
    if (serverId.isBlank()) return
    val targetPlayer = snapshotOf(gameSnapshotState).players.firstOrNull {
        it.playerId.equals(invite.targetPlayerId, ignoreCase = true)
    }
    // Friendly fire is blocked only when the target is in the snapshot and both players have
    // non-blank team ids that match ignoring case. An unknown target or a team-less mode still
    // sends the tag request.
    if (targetPlayer != null &&
        attackerPlayer.teamId.isNotBlank() &&
        targetPlayer.teamId.isNotBlank() &&
        attackerPlayer.teamId.equals(targetPlayer.teamId, ignoreCase = true)
    ) {
        gameModel.showNotification(
            GameNotification(
                type = GameNotificationType.SystemMessage,
                title = "Tag Didn't Count",
                message = "Friendly fire does not count in Team Elimination.",
                displayMode = GameNotificationDisplayMode.Toast,
                autoDismissMillis = 2500L
            )
        )
        return
    }
    gameModel.requestTagPlayer(
        serverId = serverId,
        attackerPlayerId = attackerPlayer.playerId,
        targetPlayerId = invite.targetPlayerId
    )
}

private fun requestBiteFromProximity(
    gameModel: GameViewModel,
    gameState: State<ActiveGameUiState>,
    target: ProximityTagTarget
) {
    val serverId = activeGameStateOf(gameState).invite?.serverId.orEmpty()
    val attackerPlayer = activeGameStateOf(gameState).player
    // Same as a proximity tag except for the verification method string.
    if (serverId.isNotBlank() && attackerPlayer != null) {
        gameModel.requestTagPlayer(
            serverId = serverId,
            attackerPlayerId = attackerPlayer.playerId,
            targetPlayerId = target.playerId,
            verificationMethod = "ble_proximity_bite",
            proximityStrength = 3
        )
    }
}

private fun handleBiteQrScan(
    gameModel: GameViewModel,
    gameState: State<ActiveGameUiState>,
    rawValue: String
) {
    val invite = parsePlayerTagInvite(rawValue) ?: return
    val attackerPlayer = activeGameStateOf(gameState).player ?: return
    // Bite scans use the same server id fallback, but send without the alive or team checks that
    // tag scans apply.
    val serverId = invite.serverId.ifBlank { activeGameStateOf(gameState).invite?.serverId.orEmpty() }
    if (serverId.isBlank()) return
    gameModel.requestTagPlayer(
        serverId = serverId,
        attackerPlayerId = attackerPlayer.playerId,
        targetPlayerId = invite.targetPlayerId,
        verificationMethod = "qr_bite"
    )
}

private fun useZombieItem(
    gameModel: GameViewModel,
    gameState: State<ActiveGameUiState>,
    itemType: String,
    latitude: Double,
    longitude: Double,
    accuracyMeters: Double?
) {
    // No guard here: missing ids are passed on as empty strings.
    val serverId = activeGameStateOf(gameState).invite?.serverId.orEmpty()
    val playerId = activeGameStateOf(gameState).player?.playerId.orEmpty()
    gameModel.useZombieTagItem(serverId, playerId, itemType, latitude, longitude, accuracyMeters)
}

private fun reportInaccessibleCrate(
    gameModel: GameViewModel,
    gameState: State<ActiveGameUiState>,
    target: RadarReportTarget,
    latitude: Double?,
    longitude: Double?,
    accuracyMeters: Double?
) {
    // Missing ids are passed on as empty strings. The crate's own coordinates follow the
    // reporter's position.
    val serverId = activeGameStateOf(gameState).invite?.serverId.orEmpty()
    val playerId = activeGameStateOf(gameState).player?.playerId.orEmpty()
    gameModel.reportInaccessibleObjective(
        serverId,
        playerId,
        target.objectiveId,
        target.objectiveType,
        target.objectiveLabel,
        "zombie_tag_crate_inaccessible",
        latitude,
        longitude,
        accuracyMeters,
        target.latitude,
        target.longitude,
        0
    )
}
