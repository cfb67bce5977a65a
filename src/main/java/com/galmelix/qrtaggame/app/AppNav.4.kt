package com.galmelix.qrtaggame.app

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay

import com.galmelix.qrtaggame.auth.AuthViewModel
import com.galmelix.qrtaggame.bugreport.BugReportEventBuffer
import com.galmelix.qrtaggame.bugreport.BugReportSnapshot
import com.galmelix.qrtaggame.feedback.GameplayFeedbackProvider
import com.galmelix.qrtaggame.feedback.rememberGameplayFeedbackController
import com.galmelix.qrtaggame.feedback.rememberGameplayFeedbackSettingsState
import com.galmelix.qrtaggame.game.GameNotification
import com.galmelix.qrtaggame.game.GameNotificationDisplayMode
import com.galmelix.qrtaggame.game.GameNotificationType
import com.galmelix.qrtaggame.game.GameViewModel
import com.galmelix.qrtaggame.game.LocationPermissionPromptEffect
import com.galmelix.qrtaggame.host.AndroidHostViewModel
import com.galmelix.qrtaggame.localization.PlayerLanguage
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import com.galmelix.qrtaggame.logging.CrashContextReporter
import com.galmelix.qrtaggame.ui.gametheme.DisplayMode
import com.galmelix.qrtaggame.ui.gametheme.GameTheme
import com.galmelix.qrtaggame.ui.gametheme.GameThemeDefaults
import com.galmelix.qrtaggame.ui.gametheme.GameThemeEntitlements
import com.galmelix.qrtaggame.ui.gametheme.forDisplayMode

@Composable
fun AppNav(
    gameTheme: GameTheme,
    authViewModel: AuthViewModel,
    gameViewModel: GameViewModel,
    androidHostViewModel: AndroidHostViewModel,
    playerLanguage: PlayerLanguage,
    onPlayerLanguageChange: (PlayerLanguage) -> Unit,
    defaultThemeId: String,
    onDefaultThemeChange: (String) -> Unit,
    displayMode: DisplayMode,
    onDisplayModeChange: (DisplayMode) -> Unit
) {
    val authState by authViewModel.state.collectAsState()
    val joinState by gameViewModel.joinState.collectAsState()
    val activeGameState by gameViewModel.activeGameState.collectAsState()
    val syncSettings by gameViewModel.syncSettings.collectAsState()
    val eventFeed by gameViewModel.eventFeed.collectAsState()
    val gameSnapshot by gameViewModel.gameSnapshot.collectAsState()
    val userProfile by gameViewModel.userProfile.collectAsState()
    val profileSaveState by gameViewModel.profileSaveState.collectAsState()
    val profileShowcaseState by gameViewModel.profileShowcaseState.collectAsState()
    val profileEntitlementsState by gameViewModel.profileEntitlementsState.collectAsState()
    val profileRedeemState by gameViewModel.profileRedeemState.collectAsState()
    val currentNotification by gameViewModel.currentNotification.collectAsState()
    val hostState by androidHostViewModel.state.collectAsState()
    val context = LocalContext.current
    val gameplayFeedbackSettingsState = rememberGameplayFeedbackSettingsState()
    val gameplayFeedbackSettings = gameplayFeedbackSettingsState.value
    val feedbackController = rememberGameplayFeedbackController(gameplayFeedbackSettings)
    var route by remember { mutableStateOf(AppScreenRoute.Splash) }
    var routeChanged by remember { mutableStateOf<AppScreenRoute?>(null) }
    var hauntedMascotAllowedState by remember { mutableStateOf(false) }
    // Captured once, at first composition, and never updated afterwards.
    val hauntedMascotStartedAtMillis by remember { mutableStateOf(System.currentTimeMillis()) }
    val locationUploadState by gameViewModel.locationUploadState.collectAsState()
    val proximityTaggingState by gameViewModel.proximityTaggingState.collectAsState()

    LaunchedEffect(authState.user?.uid) { CrashContextReporter.setUserId(authState.user?.uid.orEmpty()) }
    val hostedSession = hostState.session
    // Keyed on the session ids, so the flag is cleared whenever those ids change or this leaves
    // composition.
    DisposableEffect(hostedSession?.serverId, hostedSession?.gameId) {
        // Keeps the hosting device awake while its session is running.
        val window = (context as? Activity)?.window
        if (hostState.session?.isActive() == true && window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            onDispose { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        } else {
            onDispose {}
        }
    }
    val hasJoinedServerInvite = activeGameState.invite?.serverId.isNullOrBlank().not()
    val activeInvite = activeGameState.invite
    // Ids are compared ignoring case, and a blank invite server id never matches a hosted session.
    val androidHostOwnsActiveInvite = hostedSession != null &&
            !activeInvite?.serverId.isNullOrBlank() &&
            hostedSession.serverId.equals(activeInvite?.serverId.orEmpty(), ignoreCase = true) &&
            hostedSession.gameId.equals(activeInvite?.gameId.orEmpty(), ignoreCase = true)
    // Falls back to the "default" theme id when no session is hosted.
    val androidHostFeedbackTheme = GameThemeDefaults.get(hostedSession?.themeId ?: "default")
        .forDisplayMode(displayMode)
    // A hosted session that owns the invite takes priority over the synced theme, which takes
    // priority over the app theme.
    val activeGameFeedbackTheme = when {
        androidHostOwnsActiveInvite -> androidHostFeedbackTheme
        hasJoinedServerInvite -> GameThemeDefaults.get(syncSettings.theme).forDisplayMode(displayMode)
        else -> gameTheme
    }
    val promptServerId = activeGameState.invite?.serverId
    val promptPlayerId = activeGameState.player?.playerId
    // The location prompt waits until after the splash and needs a signed-in user with a joined
    // invite and a player id.
    val locationPromptEnabled = authState.user != null &&
            route != AppScreenRoute.Splash &&
            hasJoinedServerInvite &&
            !promptPlayerId.isNullOrBlank()
    LocationPermissionPromptEffect(promptServerId, promptPlayerId, locationPromptEnabled)

    // Nothing below this line composes until the splash delay moves the route to Home, including
    // every effect. The route state lives above the return, so it survives.
    if (route == AppScreenRoute.Splash) { LaunchedEffect(Unit) { delay(1300); route = AppScreenRoute.Home }; AppSplashScreen(); return }
    // Signed-out users get only the sign-in screen. userId is never blank past this point unless
    // uid itself is blank.
    if (authState.user == null) {
        GameplayFeedbackProvider(gameplayFeedbackSettings, feedbackController) {
            SignInScreen(gameTheme, authState, authViewModel)
        }
        return
    }

    val userId = authState.user?.uid.orEmpty()
    androidx.compose.runtime.LaunchedEffect(
        userId,
        defaultThemeId,
        profileEntitlementsState.loading,
        profileEntitlementsState.data
    ) {
        // Waits until entitlements have settled (data present or an error), so the saved theme is
        // not reset while the data is still empty during loading.
        val entitlementsReady = profileEntitlementsState.data.compatibility != null ||
                profileEntitlementsState.data.grants.isNotEmpty() ||
                profileEntitlementsState.error != null
        if (userId.isNotBlank() && entitlementsReady && !profileEntitlementsState.loading) {
            val savedDefaultTheme = GameThemeDefaults.get(defaultThemeId)
            if (savedDefaultTheme.requiresEntitlement && !GameThemeEntitlements.isThemeOwned(savedDefaultTheme, profileEntitlementsState)) {
                onDefaultThemeChange(GameThemeDefaults.default.id)
            }
        }
    }
    val bugReportServerOwnerUserId = gameSnapshot.ownerUserId
    // Owner ids are compared ignoring case, and a blank on either side never counts as the owner.
    val bugReportIsSignedInOwner = userId.isNotBlank() &&
            bugReportServerOwnerUserId.isNotBlank() &&
            bugReportServerOwnerUserId.equals(userId, ignoreCase = true)

    // Crash context is refreshed only when one of these keys changes, not on every recomposition.
    androidx.compose.runtime.LaunchedEffect(
        userId,
        route,
        gameSnapshot.gameMode,
        gameSnapshot.status,
        gameSnapshot.ownerUserId,
        gameSnapshot.connectionStatus,
        gameSnapshot.players.size,
        gameSnapshot.objectives.size,
        gameSnapshot.locations.size,
        activeGameState.player?.playerId,
        activeGameState.player?.playerState,
        activeGameState.player?.teamId,
        hostState.session?.serverId,
        syncSettings.isSignalREnabled,
        syncSettings.realtimeTransportMode,
        locationUploadState.hasPermission,
        locationUploadState.lastAccuracyMeters,
        locationUploadState.boundaryState
    ) {
        // A blank profile display name falls back to the player handle, then to an empty string.
        val accountName = userProfile.displayName
            .takeIf { it.isNotBlank() }
            ?: activeGameState.player?.handle.orEmpty()
        CrashContextReporter.updateFromBugReportSnapshot(
            BugReportSnapshot(
                userId,
                accountName,
                route.name,
                activeGameState,
                gameSnapshot,
                syncSettings,
                locationUploadState,
                bugReportIsSignedInOwner,
                hostState.session != null,
                emptyList()
            ),
            context.packageName
        )
    }

    androidx.compose.runtime.LaunchedEffect(route) {
        CrashContextReporter.setCurrentScreen(route.name)
        // Both QR scan routes report "scanning"; every other route reports "idle".
        CrashContextReporter.setQrScanState(if (route == AppScreenRoute.ScanGameQr || route == AppScreenRoute.ScanPlayerQr) "scanning" else "idle")
        BugReportEventBuffer.record("screen_opened", route.name)
    }

    androidx.compose.runtime.LaunchedEffect(userId) { if (userId.isNotBlank()) gameViewModel.loadUserProfile(userId) }
    androidx.compose.runtime.LaunchedEffect(hostState.session?.serverId, route) {
        // An already active hosted session skips host setup and goes straight to the host lobby.
        if (route == AppScreenRoute.AndroidHostSetup && hostState.session?.isActive() == true) {
            route = AppScreenRoute.AndroidHostLobby
        }
    }
    androidx.compose.runtime.LaunchedEffect(activeGameState.player?.playerId) {
        // Moves from join confirmation to the lobby once a player id appears.
        if (activeGameState.player != null && route == AppScreenRoute.ConfirmJoin) route = AppScreenRoute.Lobby
    }
    val latestEvent = eventFeed.maxByOrNull { it.createdAtMillis }
    val nowMillis = System.currentTimeMillis()
    // Events from the last two minutes count as recent.
    val latestEvents = eventFeed.filter {
        // Age must fall in 0..120_000 ms, so unset (0) timestamps and timestamps in the future are
        // excluded. An event created 30_000 ms ago counts.
        it.createdAtMillis > 0L && nowMillis - it.createdAtMillis in 0..120_000L
    }
    // A missing or non-positive timestamp maps to Long.MAX_VALUE, which is never recent.
    val latestEventAgeMillis = latestEvent?.createdAtMillis
        ?.takeIf { it > 0L }
        ?.let { nowMillis - it }
        ?: Long.MAX_VALUE
    val latestEventIsRecent = latestEventAgeMillis in 0..120_000L
    val newestEventStartedGame = latestEventIsRecent &&
            GameEventTypeStartsGame(latestEvent?.type.orEmpty())
    val latestGameStartedAtMillis = latestEvents
        .filter { GameEventTypeStartsGame(it.type) }
        .maxOfOrNull { it.createdAtMillis }
    val latestGameFinishedAtMillis = latestEvents
        .filter { GameEventTypeFinishesGame(it.type) }
        .maxOfOrNull { it.createdAtMillis }
    // A finish only counts if it is no older than the latest start in the two-minute window. It
    // may also be at most 1 second before the snapshot's start. For example, with startedAtMillis
    // = 10_000, a finish at 9_500 counts (10_500 >= 10_000) but one at 8_000 does not.
    val newestEventFinishedGame = latestGameFinishedAtMillis != null &&
            (latestGameStartedAtMillis == null || latestGameFinishedAtMillis >= latestGameStartedAtMillis) &&
            (gameSnapshot.startedAtMillis <= 0L || latestGameFinishedAtMillis + 1_000L >= gameSnapshot.startedAtMillis)
    val latestGameClosedHostedServer = latestEventIsRecent &&
            GameEventTypeClosesServer(latestEvent?.type.orEmpty(), latestEvent?.message.orEmpty())

    androidx.compose.runtime.LaunchedEffect(latestEvent?.eventId) {
        // Nothing is recorded for an empty event feed.
        latestEvent ?: return@LaunchedEffect
        BugReportEventBuffer.record(
            "game_event_${latestEvent.type.ifBlank { "unknown" }}",
            route.name,
            latestEvent.message
        )
    }
    // Drives automatic phase navigation. The route is captured before each 275 ms delay and
    // checked again after it, so a route the user picks during the pause wins. A change to any key
    // cancels the pending delay and starts a fresh pass.
    androidx.compose.runtime.LaunchedEffect(
        route,
        gameSnapshot.status,
        gameSnapshot.isActive,
        gameSnapshot.isReady,
        gameSnapshot.gameMode,
        gameSnapshot.players,
        currentNotification?.id,
        latestEvent?.eventId,
        newestEventStartedGame,
        newestEventFinishedGame,
        latestGameClosedHostedServer,
        activeGameState.player?.playerId,
        activeGameState.player?.playerState,
        activeGameState.player?.isAlive
    ) {
        val routeBeforeDelay = route
        val snapshotFinished = GameSnapshotStatusIsFinished(gameSnapshot.status)
        // A finished game on a live screen goes to the post-game lobby before any player checks,
        // so this path runs even with no active player.
        if (isLiveGameplayScreen(routeBeforeDelay) && (snapshotFinished || newestEventFinishedGame)) {
            // While a notification holds navigation, nothing is scheduled. Because
            // currentNotification?.id is a key, the effect runs again once the notification
            // changes or clears.
            if (holdsAutomaticPhaseNavigation(currentNotification)) return@LaunchedEffect
            delay(275)
            if (route == routeBeforeDelay && !holdsAutomaticPhaseNavigation(currentNotification)) {
                route = AppScreenRoute.PostGameLobby
            }
            return@LaunchedEffect
        }
        val activePlayer = activeGameState.player ?: return@LaunchedEffect
        val activePlayerId = activePlayer.playerId
        if (activePlayerId.isBlank()) return@LaunchedEffect
        // The snapshot copy of the player is preferred over the locally stored one and is pushed
        // into the view model.
        val snapshotPlayer = gameSnapshot.players.firstOrNull { it.playerId == activePlayerId }
        if (snapshotPlayer != null) {
            gameViewModel.updateCurrentPlayerFromSnapshot(snapshotPlayer)
        }
        val currentPlayer = snapshotPlayer ?: activePlayer
        // Player state and game mode are matched ignoring case, and both spellings of capture the
        // flag are accepted.
        val outOfBounds = currentPlayer.playerState.equals("out_of_bounds", ignoreCase = true)
        val captureTheFlag = gameSnapshot.gameMode.equals("capture_the_flag", ignoreCase = true) ||
                gameSnapshot.gameMode.equals("capture the flag", ignoreCase = true)
        // Dead players stay in play in capture the flag.
        val eliminated = !currentPlayer.isAlive && !captureTheFlag
        val gameplayStarted = gameSnapshot.isActive || GameSnapshotStatusIsStarted(gameSnapshot.status)
        val onWaitingRoute = routeBeforeDelay == AppScreenRoute.Lobby ||
                routeBeforeDelay == AppScreenRoute.PostGameLobby ||
                routeBeforeDelay == AppScreenRoute.SyncingPlayers
        val targetRoute = when {
            // The first matching branch wins. Syncing players is only reached from a waiting
            // route, and only when the player is neither out of bounds nor eliminated.
            onWaitingRoute && !outOfBounds && !eliminated && !snapshotFinished &&
                    !gameSnapshot.isWaitingOrCancelled() && (gameplayStarted || newestEventStartedGame) ->
                AppScreenRoute.SyncingPlayers
            isLiveGameplayScreen(routeBeforeDelay) && (outOfBounds || eliminated || snapshotFinished ||
                    !gameSnapshot.isActive && newestEventFinishedGame) ->
                AppScreenRoute.PostGameLobby
            (isLiveGameplayScreen(routeBeforeDelay) || routeBeforeDelay == AppScreenRoute.PostGameLobby ||
                    routeBeforeDelay == AppScreenRoute.SyncingPlayers) && gameSnapshot.isReady && !snapshotFinished ->
                AppScreenRoute.Lobby
            else -> null
        }
        // No work and no logging happens when nothing needs to change.
        if (targetRoute == null || targetRoute == routeBeforeDelay) return@LaunchedEffect
        AndroidFirestoreUsageLogger.info(
            "phase_navigation_route_change_planned",
            "from=${routeBeforeDelay.name} to=${targetRoute.name} status=${gameSnapshot.status} active=${gameSnapshot.isActive}" +
                    " ready=${gameSnapshot.isReady} mode=${gameSnapshot.gameMode} playerState=${currentPlayer.playerState}" +
                    " playerAlive=${currentPlayer.isAlive} startEvent=$newestEventStartedGame finishEvent=$newestEventFinishedGame" +
                    " eventType=${latestEvent?.type.orEmpty()} eventId=${latestEvent?.eventId.orEmpty()}"
        )
        // A pending notification holds every phase change except the move to syncing players.
        if (holdsAutomaticPhaseNavigation(currentNotification) && targetRoute != AppScreenRoute.SyncingPlayers) {
            AndroidFirestoreUsageLogger.info(
                "phase_navigation_route_change_held",
                "from=${routeBeforeDelay.name} to=${targetRoute.name} notification=${currentNotification?.type}"
            )
            return@LaunchedEffect
        }
        // The hold is checked again after the delay, because a notification can arrive while
        // waiting.
        delay(275)
        val heldAfterDelay = holdsAutomaticPhaseNavigation(currentNotification) &&
                targetRoute != AppScreenRoute.SyncingPlayers
        if (route == routeBeforeDelay && !heldAfterDelay) {
            route = targetRoute
            AndroidFirestoreUsageLogger.info(
                "phase_navigation_route_changed",
                "from=${routeBeforeDelay.name} to=${targetRoute.name} status=${gameSnapshot.status}" +
                        " active=${gameSnapshot.isActive} ready=${gameSnapshot.isReady} mode=${gameSnapshot.gameMode}"
            )
        } else {
            AndroidFirestoreUsageLogger.info(
                "phase_navigation_route_change_skipped_after_delay",
                "from=${routeBeforeDelay.name} to=${targetRoute.name} current=${route.name} notification=${currentNotification?.type}"
            )
        }
    }

    var lastLobbyCloseNoticeKey by remember { mutableStateOf("") }
    var lobbyCloseNoticeJoinRequestKey by remember { mutableStateOf("") }
    var lobbyCloseJoinRequestAttachedAtMillis by remember { mutableStateOf(0L) }
    var currentPlayerWasVisibleInLobbyRoster by remember { mutableStateOf(false) }

    // The parts are joined with "|", so a change to any of the four ids gives a new key.
    val lobbyJoinRequestAttachmentKey = listOf(
        activeGameState.invite?.serverId.orEmpty(),
        activeGameState.invite?.gameId.orEmpty(),
        activeGameState.player?.playerId.orEmpty(),
        activeGameState.player?.lastJoinRequestId.orEmpty()
    ).joinToString("|")
    // Sorted so that a reordered roster with the same players does not restart the close-notice
    // effect.
    val gameSnapshotPlayerIds = gameSnapshot.players.map { it.playerId }.sorted()
        .joinToString("|")

    // A new server, game, player or join request restarts roster tracking and allows a fresh close
    // notice. With no player id, tracking resets but the last notice key is kept.
    androidx.compose.runtime.LaunchedEffect(lobbyJoinRequestAttachmentKey) {
        if (!activeGameState.player?.playerId.isNullOrBlank()) {
            if (lobbyCloseNoticeJoinRequestKey != lobbyJoinRequestAttachmentKey) {
                lobbyCloseNoticeJoinRequestKey = lobbyJoinRequestAttachmentKey
                lobbyCloseJoinRequestAttachedAtMillis = System.currentTimeMillis()
                currentPlayerWasVisibleInLobbyRoster = false
                lastLobbyCloseNoticeKey = ""
            }
        } else {
            lobbyCloseNoticeJoinRequestKey = ""
            lobbyCloseJoinRequestAttachedAtMillis = 0L
            currentPlayerWasVisibleInLobbyRoster = false
        }
    }

    androidx.compose.runtime.LaunchedEffect(
        route,
        gameSnapshot.status,
        gameSnapshot.connectionStatus,
        gameSnapshotPlayerIds,
        activeGameState.player?.playerId,
        latestEvent?.eventId,
        latestGameClosedHostedServer
    ) {
        val currentPlayerId = activeGameState.player?.playerId
        val currentPlayerIsInRoster = !currentPlayerId.isNullOrBlank() &&
                gameSnapshot.players.any { it.playerId == currentPlayerId }
        var playerRemovedAfterVisibility = ""
        // Seeing the player in the roster clears the last notice key, so a later removal can
        // notify again.
        if (currentPlayerIsInRoster) {
            currentPlayerWasVisibleInLobbyRoster = true
            lastLobbyCloseNoticeKey = ""
        }
        // A join request attached in the last 15 seconds may not be in the roster yet.
        val lobbyJoinRequestRecentlyAttached = lobbyCloseJoinRequestAttachedAtMillis > 0L &&
                System.currentTimeMillis() - lobbyCloseJoinRequestAttachedAtMillis < 15_000
        val onLiveGameplayScreen = isLiveGameplayScreen(route)
        val explicitCloseEventActive = latestGameClosedHostedServer
        // A waiting or cancelled lobby counts as closed in three cases: an explicit close event,
        // being on a live screen, or the player dropping out of a roster they were already seen
        // in. The last case does not apply while a join request is still recent.
        val shouldNoticeClosedServer = gameSnapshot.isWaitingOrCancelled() &&
                (explicitCloseEventActive || onLiveGameplayScreen ||
                        (!lobbyJoinRequestRecentlyAttached && !currentPlayerIsInRoster && currentPlayerWasVisibleInLobbyRoster))
        if (isJoinedServerScreen(route) && !currentPlayerId.isNullOrBlank() && (gameSnapshot.appearsOffline || shouldNoticeClosedServer)) {
            val closeType = if (gameSnapshot.appearsOffline) {
                GameNotificationType.ServerOffline
            } else {
                GameNotificationType.ServerCancelled
            }
            if (explicitCloseEventActive) {
                playerRemovedAfterVisibility = "_hard_close_${latestEvent?.eventId.orEmpty()}"
            }
            // The notice key dedupes close notices, so one status, connection state and join
            // request shows one modal. A hard close appends the event id, so each explicit close
            // event notifies separately.
            val noticeKey = "${closeType.name}_${gameSnapshot.status}_${gameSnapshot.connectionStatus}_${lobbyCloseNoticeJoinRequestKey}$playerRemovedAfterVisibility"
            if (lastLobbyCloseNoticeKey != noticeKey) {
                lastLobbyCloseNoticeKey = noticeKey
                gameViewModel.showNotification(
                    GameNotification(
                        noticeKey,
                        closeType,
                        if (closeType == GameNotificationType.ServerOffline) "Server Fell Over" else "Host Pulled the Plug",
                        when {
                            closeType == GameNotificationType.ServerOffline -> "The server fell over. You’ll be sent home before it gets weird."
                            explicitCloseEventActive -> "The host stopped the game and closed the server. Everyone pretend this was planned."
                            onLiveGameplayScreen -> "The host stopped the game. Everyone pretend this was planned."
                            else -> "The host cancelled the lobby. Everyone pretend this was planned."
                        },
                        GameNotificationDisplayMode.Modal
                    )
                )
            }
        }
    }

    val screenTheme = when {
        route == AppScreenRoute.AndroidHostLobby -> androidHostFeedbackTheme
        isJoinedServerScreen(route) -> activeGameFeedbackTheme
        else -> gameTheme
    }
    // The mascot is hidden during an active or paused game and whenever a notification is showing.
    val hauntedMascotAllowed = isHauntedGhostPetSafeScreen(route) &&
            !gameSnapshot.isActive &&
            !gameSnapshot.isPaused &&
            currentNotification == null
    var hauntedMascotAnimationFrameMillis by remember { mutableStateOf(System.currentTimeMillis()) }

    // The loop runs until the mascot is no longer allowed or the route changes. Either one cancels
    // it at the delay and restarts the effect.
    androidx.compose.runtime.LaunchedEffect(hauntedMascotAllowed, route) {
        if (!hauntedMascotAllowed) {
            hauntedMascotAnimationFrameMillis = System.currentTimeMillis()
            return@LaunchedEffect
        }
        // Ticks about once per 16 ms frame while the mascot may be shown.
        while (true) {
            hauntedMascotAnimationFrameMillis = System.currentTimeMillis()
            delay(16)
        }
    }

    GameplayFeedbackProvider(gameplayFeedbackSettings, feedbackController) {
        AppNavContent(
            theme = gameTheme,
            authViewModel = authViewModel,
            route = route,
            onRouteChange = { route = it },
            gameViewModel = gameViewModel,
            joinState = joinState,
            activeGameState = activeGameState,
            syncSettings = syncSettings,
            eventFeed = eventFeed,
            gameSnapshot = gameSnapshot,
            userProfile = userProfile,
            profileSaveState = profileSaveState,
            profileShowcaseState = profileShowcaseState,
            profileEntitlementsState = profileEntitlementsState,
            profileRedeemState = profileRedeemState,
            androidHostViewModel = androidHostViewModel,
            hostState = hostState,
            currentNotification = currentNotification,
            playerLanguage = playerLanguage,
            onPlayerLanguageChange = onPlayerLanguageChange,
            defaultThemeId = defaultThemeId,
            onDefaultThemeChange = onDefaultThemeChange,
            displayMode = displayMode,
            onDisplayModeChange = onDisplayModeChange,
            userId = userId,
            context = context,
            isHostUser = bugReportIsSignedInOwner,
            screenTheme = screenTheme,
            androidHostTheme = androidHostFeedbackTheme,
            activeGameTheme = activeGameFeedbackTheme,
            feedbackSettings = gameplayFeedbackSettings,
            onFeedbackSettingsChange = { gameplayFeedbackSettingsState.value = it },
            locationUploadState = locationUploadState,
            proximityTaggingState = proximityTaggingState,
            routeChanged = routeChanged,
            onRouteChangedChange = { routeChanged = it },
            hauntedMascotAllowedState = hauntedMascotAllowedState,
            onHauntedMascotAllowedStateChange = { hauntedMascotAllowedState = it },
            hauntedMascotAllowed = hauntedMascotAllowed,
            hauntedMascotStartedAtMillis = hauntedMascotStartedAtMillis,
            hauntedMascotAnimationFrameMillis = hauntedMascotAnimationFrameMillis,
            lobbyCloseJoinRequestAttachedAtMillis = lobbyCloseJoinRequestAttachedAtMillis,
            currentPlayerWasVisibleInLobbyRoster = currentPlayerWasVisibleInLobbyRoster
        )
    }
}
