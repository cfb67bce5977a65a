package com.galmelix.qrtaggame.app

import android.content.Context
import android.util.Log
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import com.galmelix.qrtaggame.auth.AuthViewModel
import com.galmelix.qrtaggame.bugreport.BugReportButtonOverlay
import com.galmelix.qrtaggame.feedback.GameplayBoundaryWarningFeedbackEffect
import com.galmelix.qrtaggame.feedback.GameplayCtfCountdownTickEffect
import com.galmelix.qrtaggame.feedback.GameplayNotificationFeedbackEffect
import com.galmelix.qrtaggame.feedback.GameplayObjectiveProgressFeedbackEffect
import com.galmelix.qrtaggame.feedback.GameplayStartSyncCountdownTickEffect
import com.galmelix.qrtaggame.feedback.GameplayTeamScoreFeedbackEffect
import com.galmelix.qrtaggame.feedback.GameplayFeedbackPreferences
import com.galmelix.qrtaggame.feedback.GameplayFeedbackSettings
import com.galmelix.qrtaggame.game.ActiveGameUiState
import com.galmelix.qrtaggame.game.CaptureTheFlagGameScreen
import com.galmelix.qrtaggame.game.GameDashboardScreen
import com.galmelix.qrtaggame.game.GameEventItem
import com.galmelix.qrtaggame.game.GameLobbyScreen
import com.galmelix.qrtaggame.game.GameNotification
import com.galmelix.qrtaggame.game.GameSnapshot
import com.galmelix.qrtaggame.game.GameSyncSettings
import com.galmelix.qrtaggame.game.GameViewModel
import com.galmelix.qrtaggame.game.GhostHuntGameScreen
import com.galmelix.qrtaggame.game.HostInaccessibleReportPrompt
import com.galmelix.qrtaggame.game.GamePausedOverlay
import com.galmelix.qrtaggame.game.JoinGameUiState
import com.galmelix.qrtaggame.game.LocationUploadEffect
import com.galmelix.qrtaggame.game.LocationUploadState
import com.galmelix.qrtaggame.game.PostGameLobbyScreen
import com.galmelix.qrtaggame.game.ProfileEntitlementsUiState
import com.galmelix.qrtaggame.game.ProfileRedeemUiState
import com.galmelix.qrtaggame.game.ProfileSaveUiState
import com.galmelix.qrtaggame.game.ProfileShowcaseUiState
import com.galmelix.qrtaggame.game.ProximityTaggingUiState
import com.galmelix.qrtaggame.game.BleProximityTaggingEffect
import com.galmelix.qrtaggame.game.RadarScreen
import com.galmelix.qrtaggame.game.ShowPlayerQrScreen
import com.galmelix.qrtaggame.game.TeamEliminationGameScreen
import com.galmelix.qrtaggame.game.UserProfile
import com.galmelix.qrtaggame.game.ZombieExtractionGameScreen
import com.galmelix.qrtaggame.game.ZombieTagGameScreen
import com.galmelix.qrtaggame.home.HomeScreen
import com.galmelix.qrtaggame.host.AndroidHostInaccessibleObjectiveIssue
import com.galmelix.qrtaggame.host.AndroidHostUiState
import com.galmelix.qrtaggame.host.AndroidHostViewModel
import com.galmelix.qrtaggame.host.AndroidHostLobbyScreen
import com.galmelix.qrtaggame.host.AndroidHostSetupScreen
import com.galmelix.qrtaggame.host.AndroidHostInaccessibleIssueOverlay
import com.galmelix.qrtaggame.localization.PlayerLanguage
import com.galmelix.qrtaggame.profile.ProfileScreen
import com.galmelix.qrtaggame.scan.GameInvite
import com.galmelix.qrtaggame.scan.QrScanScreen
import com.galmelix.qrtaggame.ui.gametheme.DisplayMode
import com.galmelix.qrtaggame.ui.gametheme.GameTheme
import com.galmelix.qrtaggame.ui.gametheme.HauntedGhostPetOverlay
import java.util.Locale
import kotlin.ranges.coerceAtLeast
import kotlin.text.equals
import kotlin.text.isBlank

// Root content of the app: the screen for the current route, the gameplay effects that run
// alongside it and the overlays drawn above it.
@Composable
internal fun appNavContent(
    interactionState: MutableState<Long>,
    gameViewModel: GameViewModel,
    uid: String,
    language: PlayerLanguage,
    hostViewModel: AndroidHostViewModel,
    theme: GameTheme,
    authViewModel: AuthViewModel,
    onLanguageSelected: (PlayerLanguage) -> Unit,
    selectedThemeId: String,
    onThemeSelected: (String) -> Unit,
    displayMode: DisplayMode,
    onDisplayModeSelected: (DisplayMode) -> Unit,
    feedbackSettings: GameplayFeedbackSettings,
    context: Context,
    feedbackSettingsState: MutableState<GameplayFeedbackSettings>,
    userProfileState: State<UserProfile?>,
    hostTheme: GameTheme,
    gameTheme: GameTheme,
    activeGameState: State<ActiveGameUiState>,
    snapshotState: State<GameSnapshot>,
    hostControlsEnabled: Boolean,
    syncSettingsState: State<GameSyncSettings>,
    locationUploadState: State<LocationUploadState>,
    hostUiState: State<AndroidHostUiState>,
    notificationState: State<GameNotification?>,
    ghostPetTheme: GameTheme,
    ghostPetEnabled: Boolean,
    routeState: MutableState<AppScreenRoute>,
    profileFocusState: MutableState<Boolean>,
    pendingInviteState: MutableState<GameInvite?>,
    entitlementsState: State<ProfileEntitlementsUiState>,
    profileSaveState: State<ProfileSaveUiState>,
    profileShowcaseState: State<ProfileShowcaseUiState>,
    profileRedeemState: State<ProfileRedeemUiState>,
    joinState: State<JoinGameUiState>,
    proximityTaggingState: State<ProximityTaggingUiState>,
    gameEventsState: State<List<GameEventItem>>,
    handledNotificationState: MutableState<GameNotification?>,
    notificationFlagState: MutableState<Boolean?>,
) {
    val modifier = Modifier.fillMaxSize()
    Box(
        modifier.pointerInput(Unit) {
            // Every touch counts as player activity for the ghost pet overlay.
            awaitPointerEventScope {
                while (true) {
                    // The Initial pass sees each event before any child does, and nothing here
                    // consumes it, so buttons and scanners underneath still receive the same
                    // touch. The loop ends only when this Box leaves composition, because the key
                    // Unit never changes.
                    awaitPointerEvent(PointerEventPass.Initial)
                    interactionState.value = System.currentTimeMillis()
                }
            }
        },
        contentAlignment = Alignment.TopStart
    ) {
        val player = appNavLambda2(activeGameState).player
        // These feedback effects sit outside the route switch, so sound and haptic feedback keeps
        // running whatever screen is shown.
        GameplayNotificationFeedbackEffect(appNavLambda11(notificationState))
        GameplayTeamScoreFeedbackEffect(appNavLambda5(snapshotState), appNavLambda2(activeGameState).player)
        GameplayObjectiveProgressFeedbackEffect(appNavLambda5(snapshotState), appNavLambda2(activeGameState).player)
        GameplayBoundaryWarningFeedbackEffect(appNavLambda25(locationUploadState))
        GameplayCtfCountdownTickEffect(appNavLambda5(snapshotState))

        // Both the sync settings and the snapshot must say true. A null in either one counts as
        // off.
        val allowTagging =
            appNavLambda3(syncSettingsState).allowProximityTagging == true &&
                    appNavLambda5(snapshotState).allowProximityTagging == true

        // Only the dashboard and the radar run proximity tagging. Opening the player QR screens
        // turns it off.
        val taggingRoute =
            appNavLambda14(routeState) == AppScreenRoute.GameDashboard ||
                    appNavLambda14(routeState) == AppScreenRoute.Radar

        val taggingOn =
            taggingRoute &&
                    allowTagging &&
                    player != null &&
                    player.isAlive

        // taggingOn keeps the effect enabled while the game is paused or not yet active.
        // taggingActive also requires the snapshot's isActive to be exactly true.
        val taggingActive =
            taggingOn && (appNavLambda5(snapshotState).isActive == true)

        val serverId = appNavLambda2(activeGameState).invite?.serverId.orEmpty()
        val players = appNavLambda5(snapshotState).players

        // This runs on every route, outside the route switch, so the effect stays in composition
        // and is turned on and off through enabled instead of being torn down. currentPlayerAlive
        // receives taggingActive, which already requires player.isAlive through taggingOn.
        BleProximityTaggingEffect(
            enabled = taggingOn,
            isGameActive = taggingActive,
            currentPlayerAlive = taggingActive,
            serverId = serverId,
            currentPlayer = player,
            players = players,
            onProximityTag = gameViewModel::onProximityTag
        )

        when (appNavLambda14(routeState)) {
            AppScreenRoute.Splash -> AppSplashScreen()
            AppScreenRoute.Home -> {
                val id = language.id
                // The language id is a key even though loadHome takes only uid, so switching
                // language reloads the home data.
                LaunchedEffect(uid, id) {
                    gameViewModel.loadHome(uid)
                }
                val profile = appNavLambda6(userProfileState)
                val platformStatus = appNavLambda12(hostUiState).cloudCatalogue.platformStatus

                HomeScreen(
                    theme = theme,
                    uid = uid,
                    userProfile = profile,
                    platformStatus = platformStatus,
                    onOpenProfile = {
                        appNavLambda67_0_1_2_0(gameViewModel, uid, profileFocusState, routeState)
                    },
                    onJoinGame = {
                        gameViewModel.resetJoinState()
                        appNavLambda15(routeState, AppScreenRoute.ScanGameQr)
                    },
                    onHostGame = {
                        appNavLambda67_0_1_4_0(hostViewModel, gameViewModel, uid, language, routeState)
                    },
                    onOpenShop = {
                        gameViewModel.loadProfileEntitlements(uid, force = true)
                        appNavLambda15(routeState, AppScreenRoute.Shop)
                    },
                    onSignOut = {
                        appNavLambda67_0_1_6_0(gameViewModel, authViewModel, pendingInviteState, routeState)
                    }
                )
            }

            AppScreenRoute.Shop -> {
                // Forces a fresh entitlement load each time the shop is entered or the user
                // changes. onOpenShop on Home also forces one just before routing here, so
                // entering from Home requests it twice.
                LaunchedEffect(uid) {
                    gameViewModel.loadProfileEntitlements(uid, force = true)
                }
                val entitlements = appNavLambda9(entitlementsState)
                ShopPlaceholderScreen(
                    theme = theme,
                    entitlements = entitlements,
                    onRefresh = { gameViewModel.refreshProfileEntitlements(uid) },
                    onBuyContent = {
                        appNavLambda67_0_1_9_0(gameViewModel, uid, profileFocusState, routeState)
                    },
                    onUpgradeHost = {
                        appNavLambda67_0_1_10_0(gameViewModel, uid, profileFocusState, routeState)
                    },
                    onBack = { appNavLambda15(routeState, AppScreenRoute.Home) }
                )
            }

            AppScreenRoute.Profile -> {
                // Same forced entitlement reload as the shop, run on each entry to the profile.
                LaunchedEffect(uid) {
                    gameViewModel.loadProfileEntitlements(uid, force = true)
                }
                val profile = appNavLambda6(userProfileState)
                ProfileScreen(
                    theme = theme,
                    userProfile = profile,
                    saveUiState = appNavLambda7(profileSaveState),
                    showcaseUiState = appNavLambda8(profileShowcaseState),
                    entitlementsUiState = appNavLambda9(entitlementsState),
                    redeemUiState = appNavLambda10(profileRedeemState),
                    focusEntitlements = appNavLambda20(profileFocusState),
                    language = language,
                    onLanguageSelected = onLanguageSelected,
                    selectedThemeId = selectedThemeId,
                    onThemeSelected = onThemeSelected,
                    displayMode = displayMode,
                    onDisplayModeSelected = onDisplayModeSelected,
                    feedbackSettings = feedbackSettings,
                    onSoundEffectsChanged = { enabled ->
                        GameplayFeedbackPreferences.saveSoundEffects(context, enabled)
                        feedbackSettingsState.value = feedbackSettingsState.value.copy(soundEffects = enabled)
                    },
                    onHapticsChanged = { enabled ->
                        GameplayFeedbackPreferences.saveHaptics(context, enabled)
                        feedbackSettingsState.value = feedbackSettingsState.value.copy(haptics = enabled)
                    },
                    onBack = {
                        appNavLambda21(profileFocusState, false)
                        appNavLambda15(routeState, AppScreenRoute.Home)
                    },
                    onSaveProfile = { displayName, age ->
                        gameViewModel.saveUserProfile(uid, displayName, age)
                    },
                    onLoadShowcase = { gameViewModel.loadProfileShowcase(uid, force = true) },
                    onLoadEntitlements = { gameViewModel.refreshProfileEntitlements(uid) },
                    onRedeemCode = { code -> gameViewModel.redeemProfileCode(uid, code) },
                    onSignOut = {
                        appNavLambda67_0_1_20_0(gameViewModel, authViewModel, pendingInviteState, routeState)
                    }
                )
            }

            AppScreenRoute.AndroidHostSetup -> {
                val profile = appNavLambda6(userProfileState)
                val hostState = appNavLambda12(hostUiState)
                AndroidHostSetupScreen(
                    theme = theme,
                    uid = uid,
                    userProfile = profile,
                    hostPlatformState = hostState,
                    themeId = selectedThemeId,
                    onBack = { appNavLambda15(routeState, AppScreenRoute.Home) },
                    onStartHost = { config ->
                        appNavLambda67_0_1_22_0(hostViewModel, uid, userProfileState, config)
                    }
                )
            }

            AppScreenRoute.AndroidHostLobby -> {
                val hostServerId = appNavLambda12(hostUiState).session?.serverId.orEmpty()
                // An empty server id is passed when no host session exists. The lobby reloads
                // whenever the session's server id changes.
                LaunchedEffect(hostServerId) {
                    gameViewModel.loadHostLobby(hostServerId)
                }
                val hostState = appNavLambda12(hostUiState)

                AndroidHostLobbyScreen(
                    theme = hostTheme,
                    hostPlatformState = hostState,
                    onStartQrHost = hostViewModel::startHostSession,
                    onContinueNfc = { appNavLambda67_0_1_25_0(hostViewModel, gameViewModel, routeState) },
                    onContinueBle = { appNavLambda67_0_1_26_0(hostViewModel, routeState) },
                    onCancel = {
                        hostViewModel.clearHostSession()
                        appNavLambda15(routeState, AppScreenRoute.Home)
                    },
                    onConfigChanged = hostViewModel::onHostConfigChanged,
                    onLobbyAction = hostViewModel::onHostLobbyAction
                )
            }

            AppScreenRoute.ScanGameQr -> {
                QrScanScreen(
                    theme = theme,
                    onGameDetected = { invite ->
                        appNavLambda67_0_1_30_0(gameViewModel, pendingInviteState, routeState, invite)
                    },
                    onBack = { appNavLambda15(routeState, AppScreenRoute.Home) }
                )
            }

            AppScreenRoute.ConfirmJoin -> {
                val pendingInvite = appNavLambda17(pendingInviteState)
                val profile = appNavLambda6(userProfileState)
                val joinUiState = appNavLambda1(joinState)

                ConfirmJoinScreen(
                    theme = theme,
                    invite = pendingInvite,
                    uid = uid,
                    userProfile = profile,
                    joinState = joinUiState,
                    onBackToSearch = {
                        gameViewModel.resetJoinState()
                        appNavLambda15(routeState, AppScreenRoute.Home)
                    },
                    onConfirmJoin = { teamPreference, role ->
                        appNavLambda67_0_1_33_0(gameViewModel, uid, pendingInviteState, teamPreference, role)
                    }
                )
            }

            AppScreenRoute.Lobby -> {
                val gameServerId = appNavLambda2(activeGameState).invite?.serverId
                val playerId = appNavLambda2(activeGameState).player?.playerId
                // The lobby load reruns whenever either id changes. Both ids may be null and are
                // passed through unchanged.
                LaunchedEffect(gameServerId, playerId) {
                    gameViewModel.loadLobby(gameServerId, playerId)
                }
                val activeGame = appNavLambda2(activeGameState)
                val snapshot = appNavLambda5(snapshotState)

                GameLobbyScreen(
                    theme = gameTheme,
                    activeGameState = activeGame,
                    gameSnapshot = snapshot,
                    onLeaveGame = {
                        appNavLambda67_0_1_35_0(
                            gameServerId,
                            playerId,
                            gameViewModel,
                            pendingInviteState,
                            routeState
                        )
                    }
                )
            }

            AppScreenRoute.PostGameLobby -> {
                val gameServerId = appNavLambda2(activeGameState).invite?.serverId
                val playerId = appNavLambda2(activeGameState).player?.playerId
                LaunchedEffect(gameServerId, playerId) {
                    gameViewModel.loadPostGame(gameServerId, playerId)
                }
                val activeGame = appNavLambda2(activeGameState)
                val snapshot = appNavLambda5(snapshotState)

                PostGameLobbyScreen(
                    theme = gameTheme,
                    activeGameState = activeGame,
                    gameSnapshot = snapshot,
                    onLeaveGame = {
                        appNavLambda67_0_1_37_0(
                            gameServerId,
                            playerId,
                            gameViewModel,
                            pendingInviteState,
                            routeState
                        )
                    }
                )
            }

            AppScreenRoute.SyncingPlayers -> {
                val generationKey = effectiveStartSyncGenerationKey(snapshot = appNavLambda5(snapshotState))
                val gameServerId = appNavLambda2(activeGameState).invite?.serverId
                val playerId = appNavLambda2(activeGameState).player?.playerId
                // Location is uploaded for joined players that are alive, and always in capture the flag.
                val canUploadLocation = appNavLambda2(activeGameState).player != null &&
                        (appNavLambda2(activeGameState).player?.isAlive != false ||
                                appNavLambda5(snapshotState).gameMode.equals(
                                    "capture_the_flag",
                                    ignoreCase = true
                                ))
                // The sync clock restarts for each new start-sync generation and holds steady
                // across recompositions within one. Keying on generationKey is what makes a later
                // sync of the same game count down afresh.
                val syncStartedAtMillis = remember(generationKey) { System.currentTimeMillis() }
                // Local release point, ten seconds after this generation's sync began. It is
                // handed to effectiveStartSyncReleaseAtMillis together with the snapshot, and the
                // result of that call, not this value, drives the countdown and the release.
                val localReleaseAtMillis = remember(generationKey) { syncStartedAtMillis + 10_000L }
                val syncNowState = remember(generationKey) { mutableStateOf(syncStartedAtMillis) }

                LaunchedEffect(
                    gameServerId,
                    playerId,
                    generationKey
                ) { gameViewModel.loadSync(gameServerId, playerId) }
                val syncSettings = appNavLambda3(syncSettingsState)
                // Uploads also need the snapshot to be active, and a null isActive counts as
                // inactive. The capture-the-flag check above ignores case but not separators, so
                // only the underscored spelling lets a dead player keep uploading.
                val uploadEnabled = appNavLambda5(snapshotState).isActive == true && canUploadLocation
                val playZone = appNavLambda5(snapshotState).playZone
                // During start sync the play zone is never enforced, and boundary violations are
                // dropped. Enforcement begins only on the dashboard and the radar, through
                // shouldEnforcePlayZoneBoundary.
                LocationUploadEffect(
                    serverId = gameServerId,
                    playerId = playerId,
                    settings = syncSettings,
                    enabled = uploadEnabled,
                    aliveOnly = canUploadLocation,
                    enforcePlayZone = false,
                    playZone = playZone,
                    onStateChanged = gameViewModel::updateLocationUploadState,
                    onBoundaryViolation = {},
                    onLocation = { latitude, longitude, accuracyMeters, heading ->
                        appNavLambda67_0_1_46_0(
                            gameViewModel,
                            activeGameState,
                            latitude,
                            longitude,
                            accuracyMeters,
                            heading
                        )
                    }
                )

                val status = appNavLambda5(snapshotState).status
                val gameMode = appNavLambda5(snapshotState).gameMode
                // Logs once for each change of generation, status or mode, reading the snapshot as
                // it stands when the effect starts.
                LaunchedEffect(generationKey, status, gameMode) {
                    Log.d(
                        "AppNav",
                        "Start sync $generationKey: status=$status mode=$gameMode releaseAt=" +
                                effectiveStartSyncReleaseAtMillis(appNavLambda5(snapshotState), localReleaseAtMillis)
                    )
                }

                val releaseAtMillis = effectiveStartSyncReleaseAtMillis(
                    snapshot = appNavLambda5(snapshotState),
                    nowMillis = localReleaseAtMillis
                )
                val releaseStatus = appNavLambda5(snapshotState).status
                // Re-runs onSyncRelease whenever the computed release time, the snapshot status or
                // the generation changes. A status change alone triggers it again even when the
                // release time is unchanged.
                LaunchedEffect(
                    releaseAtMillis,
                    releaseStatus,
                    generationKey
                ) { gameViewModel.onSyncRelease(releaseAtMillis) }
                // Whole seconds are rounded up, so the countdown shows 1 until the release moment
                // has passed rather than reaching 0 a second early. With 9,001 ms left, (9,001 +
                // 999) / 1,000 = 10; with 9,000 ms left it is 9; at or past release the else
                // branch yields 0.
                val secondsRemaining = if (releaseAtMillis > appNavLambda67_0_1_41(syncNowState)) {
                    ((releaseAtMillis - appNavLambda67_0_1_41(syncNowState) + 999L) / 1_000L)
                        .coerceAtLeast(
                            0L
                        )
                        .toInt()
                } else {
                    0
                }
                GameplayStartSyncCountdownTickEffect(
                    secondsRemaining = secondsRemaining,
                    generationKey = generationKey,
                    enabled = appNavLambda5(snapshotState).isActive
                )
                // The overlay never shows 0. The tick effect above still receives the true value,
                // which reaches 0 once the release time has passed.
                GameplayStartSyncDelayOverlay(
                    secondsRemaining = secondsRemaining.coerceAtLeast(1),
                    gameMode = appNavLambda5(snapshotState).gameMode,
                    theme = gameTheme
                )
            }

            AppScreenRoute.GameDashboard -> {
                val gameServerId = appNavLambda2(activeGameState).invite?.serverId
                val playerId = appNavLambda2(activeGameState).player?.playerId
                LaunchedEffect(gameServerId, playerId) { gameViewModel.loadDashboard(gameServerId, playerId) }
                val canUploadLocation = appNavLambda2(activeGameState).player != null &&
                        (appNavLambda2(activeGameState).player?.isAlive != false ||
                                appNavLambda5(snapshotState).gameMode.equals(
                                    "capture_the_flag",
                                    ignoreCase = true
                                ))
                val uploadPlayerId = appNavLambda2(activeGameState).player?.playerId
                val syncSettings = appNavLambda3(syncSettingsState)
                val uploadEnabled = appNavLambda5(snapshotState).isActive == true && canUploadLocation
                val shouldEnforce = shouldEnforcePlayZoneBoundary(appNavLambda5(snapshotState))
                val playZone = appNavLambda5(snapshotState).playZone
                LocationUploadEffect(
                    serverId = gameServerId,
                    playerId = uploadPlayerId,
                    settings = syncSettings,
                    enabled = uploadEnabled,
                    aliveOnly = canUploadLocation,
                    enforcePlayZone = shouldEnforce,
                    playZone = playZone,
                    onStateChanged = gameViewModel::updateLocationUploadState,
                    onBoundaryViolation = {
                        appNavLambda67_0_1_51_0(gameViewModel, activeGameState, routeState)
                    },
                    onLocation = { latitude, longitude, accuracyMeters, heading ->
                        appNavLambda67_0_1_52_0(
                            gameViewModel,
                            activeGameState,
                            latitude,
                            longitude,
                            accuracyMeters,
                            heading
                        )
                    }
                )
                val activeGame = appNavLambda2(activeGameState)
                val snapshot = appNavLambda5(snapshotState)

                // Locale.ROOT keeps the lowercasing independent of the device language, so a
                // locale with different case rules cannot break the match. Each mode accepts both
                // its spaced and its underscored spelling. Any other value falls back to the
                // generic GameDashboardScreen.
                when (appNavLambda5(snapshotState).gameMode.lowercase(Locale.ROOT)) {
                    "zombie extraction", "zombie_extraction" -> {
                        ZombieExtractionGameScreen(
                            theme = gameTheme,
                            activeGameState = activeGame,
                            gameSettings = syncSettings,
                            gameSnapshot = snapshot,
                            locationUpload = appNavLambda25(locationUploadState),
                            onReportPlayer = { scannedPlayerId, latitude, longitude, accuracyMeters ->
                                appNavLambda67_0_1_59_0(
                                    gameViewModel,
                                    activeGameState,
                                    scannedPlayerId,
                                    latitude,
                                    longitude,
                                    accuracyMeters
                                )
                            },
                            onReportZombie = { target, latitude, longitude, accuracyMeters ->
                                appNavLambda67_0_1_60_0(
                                    gameViewModel,
                                    activeGameState,
                                    target,
                                    latitude,
                                    longitude,
                                    accuracyMeters
                                )
                            }
                        )
                    }

                    "capture_the_flag", "capture the flag" -> {
                        CaptureTheFlagGameScreen(
                            theme = gameTheme,
                            activeGameState = activeGame,
                            gameSettings = syncSettings,
                            gameSnapshot = snapshot,
                            locationUpload = appNavLambda25(locationUploadState),
                            proximityTagging = appNavLambda26(proximityTaggingState),
                            onReportTaggedPlayer = { target ->
                                appNavLambda67_0_1_66_0(
                                    gameViewModel,
                                    activeGameState,
                                    target
                                )
                            },
                            onScanObjective = { scannedCode, latitude, longitude, accuracyMeters, count ->
                                appNavLambda67_0_1_67_0(
                                    gameViewModel,
                                    activeGameState,
                                    scannedCode,
                                    latitude,
                                    longitude,
                                    accuracyMeters,
                                    count
                                )
                            },
                            onScanPlayerQr = { appNavLambda67_0_1_68_0(gameViewModel, activeGameState) },
                            onReportScannedPlayer = { scannedPlayerId ->
                                appNavLambda67_0_1_69_0(
                                    gameViewModel,
                                    activeGameState,
                                    snapshotState,
                                    scannedPlayerId
                                )
                            },
                            onShowPlayerQr = { appNavLambda15(routeState, AppScreenRoute.ShowPlayerQr) },
                            onOpenRadar = { appNavLambda15(routeState, AppScreenRoute.Radar) },
                            onLeaveGame = {
                                gameViewModel.leaveActiveGame()
                                appNavLambda15(routeState, AppScreenRoute.Home)
                            }
                        )
                    }

                    "zombie tag", "zombie_tag" -> {
                        ZombieTagGameScreen(
                            theme = gameTheme,
                            activeGameState = activeGame,
                            gameSettings = syncSettings,
                            gameSnapshot = snapshot,
                            locationUpload = appNavLambda25(locationUploadState),
                            proximityTagging = appNavLambda26(proximityTaggingState),
                            onReportTaggedPlayer = { target ->
                                appNavLambda67_0_1_55_0(
                                    gameViewModel,
                                    activeGameState,
                                    target
                                )
                            },
                            onReportScannedPlayer = { scannedPlayerId ->
                                appNavLambda67_0_1_56_0(
                                    gameViewModel,
                                    activeGameState,
                                    scannedPlayerId
                                )
                            },
                            onScanObjective = { scannedCode, latitude, longitude, accuracyMeters ->
                                appNavLambda67_0_1_57_0(
                                    gameViewModel,
                                    activeGameState,
                                    scannedCode,
                                    latitude,
                                    longitude,
                                    accuracyMeters
                                )
                            },
                            onRadarReport = { target, latitude, longitude, accuracyMeters ->
                                appNavLambda67_0_1_58_0(
                                    gameViewModel,
                                    activeGameState,
                                    target,
                                    latitude,
                                    longitude,
                                    accuracyMeters
                                )
                            }
                        )
                    }

                    "team elimination", "team_elimination" -> {
                        TeamEliminationGameScreen(
                            theme = gameTheme,
                            activeGameState = activeGame,
                            gameSettings = syncSettings,
                            gameSnapshot = snapshot,
                            locationUpload = appNavLambda25(locationUploadState),
                            proximityTagging = appNavLambda26(proximityTaggingState),
                            onReportEliminatedPlayer = { target ->
                                appNavLambda67_0_1_53_0(
                                    gameViewModel,
                                    activeGameState,
                                    target
                                )
                            },
                            onReportScannedPlayer = { scannedPlayerId ->
                                appNavLambda67_0_1_54_0(
                                    gameViewModel,
                                    activeGameState,
                                    snapshotState,
                                    scannedPlayerId
                                )
                            }
                        )
                    }

                    "ghost hunt", "ghost_hunt" -> {
                        GhostHuntGameScreen(
                            theme = gameTheme,
                            activeGameState = activeGame,
                            gameSettings = syncSettings,
                            gameSnapshot = snapshot,
                            locationUpload = appNavLambda25(locationUploadState),
                            onReportHauntedPlayer = { scannedCode, latitude, longitude, accuracyMeters, signalLevel, bearing, distanceMeters ->
                                appNavLambda67_0_1_61_0(
                                    gameViewModel,
                                    activeGameState,
                                    scannedCode,
                                    latitude,
                                    longitude,
                                    accuracyMeters,
                                    signalLevel,
                                    bearing,
                                    distanceMeters
                                )
                            },
                            onScanGhost = { scannedCode, latitude, longitude, accuracyMeters, signalLevel, bearing, distanceMeters ->
                                appNavLambda67_0_1_62_0(
                                    gameViewModel,
                                    activeGameState,
                                    scannedCode,
                                    latitude,
                                    longitude,
                                    accuracyMeters,
                                    signalLevel,
                                    bearing,
                                    distanceMeters
                                )
                            },
                            onRadarReport = { target, latitude, longitude, accuracyMeters ->
                                appNavLambda67_0_1_63_0(
                                    gameViewModel,
                                    activeGameState,
                                    target,
                                    latitude,
                                    longitude,
                                    accuracyMeters
                                )
                            },
                            onPlaceObjective = { scannedCode, latitude, longitude, accuracyMeters, bearing, distanceMeters ->
                                appNavLambda67_0_1_64_0(
                                    gameViewModel,
                                    activeGameState,
                                    scannedCode,
                                    latitude,
                                    longitude,
                                    accuracyMeters,
                                    bearing,
                                    distanceMeters
                                )
                            },
                            onCollectObjective = { scannedCode, latitude, longitude, accuracyMeters, signalLevel, bearing, distanceMeters ->
                                appNavLambda67_0_1_65_0(
                                    gameViewModel,
                                    activeGameState,
                                    scannedCode,
                                    latitude,
                                    longitude,
                                    accuracyMeters,
                                    signalLevel,
                                    bearing,
                                    distanceMeters
                                )
                            }
                        )
                    }

                    else -> {
                        GameDashboardScreen(
                            theme = gameTheme,
                            activeGameState = activeGame,
                            gameSettings = syncSettings,
                            radarPlayers = appNavLambda4(gameEventsState),
                            gameSnapshot = snapshot,
                            locationUpload = appNavLambda25(locationUploadState),
                            proximityTagging = appNavLambda26(proximityTaggingState),
                            onReportTaggedPlayer = { target ->
                                appNavLambda67_0_1_73_0(
                                    gameViewModel,
                                    activeGameState,
                                    target
                                )
                            },
                            onShowPlayerQr = { appNavLambda15(routeState, AppScreenRoute.ShowPlayerQr) },
                            onOpenRadar = { appNavLambda15(routeState, AppScreenRoute.Radar) },
                            onScanPlayerQr = {
                                appNavLambda67_0_1_76_0(gameViewModel, activeGameState, routeState)
                            },
                            onLeaveGame = {
                                gameViewModel.leaveActiveGame()
                                appNavLambda15(routeState, AppScreenRoute.Home)
                            }
                        )
                    }
                }
            }

            AppScreenRoute.ScanPlayerQr -> {
                val gameServerId = appNavLambda2(activeGameState).invite?.serverId
                val playerId = appNavLambda2(activeGameState).player?.playerId
                LaunchedEffect(gameServerId, playerId) { gameViewModel.loadScanPlayer(gameServerId, playerId) }
                // Scanning a game invite here does nothing; only player codes are handled. Back
                // returns to the dashboard.
                QrScanScreen(
                    theme = gameTheme,
                    onGameDetected = { },
                    onPlayerQrScanned = { scannedPlayerId ->
                        appNavLambda67_0_1_80_0(
                            gameViewModel,
                            activeGameState,
                            routeState,
                            snapshotState,
                            scannedPlayerId
                        )
                    },
                    onBack = { appNavLambda15(routeState, AppScreenRoute.GameDashboard) }
                )
            }

            AppScreenRoute.ShowPlayerQr -> {
                val gameServerId = appNavLambda2(activeGameState).invite?.serverId
                val playerId = appNavLambda2(activeGameState).player?.playerId
                LaunchedEffect(gameServerId, playerId) { gameViewModel.loadShowPlayer(gameServerId, playerId) }
                val activeGame = appNavLambda2(activeGameState)
                ShowPlayerQrScreen(
                    theme = gameTheme,
                    activeGameState = activeGame,
                    onBack = { appNavLambda15(routeState, AppScreenRoute.GameDashboard) }
                )
            }

            AppScreenRoute.Radar -> {
                val gameServerId = appNavLambda2(activeGameState).invite?.serverId
                val canUploadLocation = appNavLambda2(activeGameState).player != null &&
                        (appNavLambda2(activeGameState).player?.isAlive != false ||
                                appNavLambda5(snapshotState).gameMode.equals(
                                    "capture_the_flag",
                                    ignoreCase = true
                                ))
                val playerId = appNavLambda2(activeGameState).player?.playerId
                val syncSettings = appNavLambda3(syncSettingsState)
                val uploadEnabled = appNavLambda5(snapshotState).isActive == true && canUploadLocation
                val shouldEnforce = shouldEnforcePlayZoneBoundary(appNavLambda5(snapshotState))
                val playZone = appNavLambda5(snapshotState).playZone
                LocationUploadEffect(
                    serverId = gameServerId,
                    playerId = playerId,
                    settings = syncSettings,
                    enabled = uploadEnabled,
                    aliveOnly = canUploadLocation,
                    enforcePlayZone = shouldEnforce,
                    playZone = playZone,
                    onStateChanged = gameViewModel::updateLocationUploadState,
                    onBoundaryViolation = {
                        appNavLambda67_0_1_85_0(gameViewModel, activeGameState, routeState)
                    },
                    onLocation = { latitude, longitude, accuracyMeters, heading ->
                        appNavLambda67_0_1_86_0(
                            gameViewModel,
                            activeGameState,
                            latitude,
                            longitude,
                            accuracyMeters,
                            heading
                        )
                    }
                )
                val activeGame = appNavLambda2(activeGameState)
                val snapshot = appNavLambda5(snapshotState)
                val radarSettings = appNavLambda3(syncSettingsState)

                RadarScreen(
                    theme = gameTheme,
                    activeGameState = activeGame,
                    gameSnapshot = snapshot,
                    gameSettings = radarSettings,
                    proximityTagging = appNavLambda26(proximityTaggingState),
                    onReportTaggedPlayer = { target ->
                        appNavLambda67_0_1_87_0(
                            gameViewModel,
                            activeGameState,
                            target
                        )
                    },
                    onBack = { appNavLambda15(routeState, AppScreenRoute.GameDashboard) }
                )
            }
        }

        // Drawn after the route content so that it covers it. It is shown only on live gameplay
        // screens, and only when isPaused is exactly true.
        if (isLiveGameplayScreen(appNavLambda14(routeState)) && (appNavLambda5(snapshotState).isPaused == true)) {
            GamePausedOverlay(gameTheme)
        }

        val status = appNavLambda5(snapshotState).status
        val zombieExtractionRoundId = appNavLambda5(snapshotState).zombieExtractionRoundId
        // The round id is a key, so onStatus runs again when a new zombie extraction round starts,
        // even if the status itself has not changed.
        LaunchedEffect(status, zombieExtractionRoundId) {
            gameViewModel.onStatus(status)
        }

        // Host overlays appear only when host controls are enabled and the current route is a
        // joined-server screen. The inaccessible-objective overlay below shares this same
        // condition.
        val hostControlsVisible =
            hostControlsEnabled && isJoinedServerScreen(appNavLambda14(routeState))
        if (hostControlsVisible) {
            val hostServerId = appNavLambda2(activeGameState).invite?.serverId.orEmpty()
            val gameId = appNavLambda2(activeGameState).invite?.gameId.orEmpty()
            // Starting is offered only from the lobby or the post-game lobby, and only when the
            // snapshot's isReady is exactly true.
            val canStart = appNavLambda5(snapshotState).isReady == true &&
                    (appNavLambda14(routeState) == AppScreenRoute.Lobby ||
                            appNavLambda14(routeState) == AppScreenRoute.PostGameLobby)
            val snapshot = appNavLambda5(snapshotState)
            // Live controls need a live gameplay screen and a game that is either running or
            // paused, so resume stays reachable while the game is paused.
            val canControlLive = isLiveGameplayScreen(appNavLambda14(routeState)) &&
                    (appNavLambda5(snapshotState).isActive == true || appNavLambda5(snapshotState).isPaused == true)
            // Leaving from the host controls is offered only in the post-game lobby, once the
            // snapshot status counts as finished.
            val canLeaveGame = appNavLambda14(routeState) == AppScreenRoute.PostGameLobby &&
                    GameSnapshotStatusIsFinished(appNavLambda5(snapshotState).status)
            // Only the first pending report in the list is offered at a time.
            val prompt: HostInaccessibleReportPrompt? =
                appNavLambda2(activeGameState).pendingHostInaccessibleReports.firstOrNull()
            val invite = appNavLambda2(activeGameState).invite
            val route = appNavLambda14(routeState)
            val session = appNavLambda12(hostUiState).session
            // Only the host's own lobby offers joining the game from the host controls.
            val sameLobby = route == AppScreenRoute.Lobby &&
                    session?.serverId?.equals(hostServerId, ignoreCase = true) == true &&
                    session?.gameId?.equals(gameId, ignoreCase = true) == true
            // Null unless the host is standing in the lobby of the very session it is running.
            // serverId and gameId are compared ignoring case, and a missing session never matches.
            val onJoinGame: (() -> Unit)? = if (sameLobby) {
                {
                    appNavLambda67_0_1_96_0(
                        hostViewModel,
                        gameViewModel,
                        pendingInviteState,
                        routeState
                    )
                }
            } else {
                null
            }

            // Every callback captures hostServerId and gameId as they were in this composition.
            // Both are empty strings when there is no invite.
            com.galmelix.qrtaggame.game.HostRemoteControls(
                theme = gameTheme,
                gameSnapshot = snapshot,
                canStart = canStart,
                canControlLive = canControlLive,
                canLeaveGame = canLeaveGame,
                onStart = {
                    appNavLambda67_0_1_90_0(gameViewModel, hostServerId, gameId, uid, activeGameState)
                },
                onStop = {
                    appNavLambda67_0_1_91_0(gameViewModel, hostServerId, gameId, uid, activeGameState)
                },
                onPause = {
                    appNavLambda67_0_1_92_0(gameViewModel, hostServerId, gameId, uid, activeGameState)
                },
                onResume = {
                    appNavLambda67_0_1_93_0(gameViewModel, hostServerId, gameId, uid, activeGameState, routeState)
                },
                inaccessibleReportPrompt = prompt,
                onReportPlayer = { scannedPlayerId ->
                    appNavLambda67_0_1_94_0(
                        gameViewModel,
                        hostServerId,
                        gameId,
                        uid,
                        activeGameState,
                        scannedPlayerId
                    )
                },
                onReportZombie = { scannedPlayerId ->
                    appNavLambda67_0_1_95_0(
                        gameViewModel,
                        hostServerId,
                        gameId,
                        uid,
                        activeGameState,
                        scannedPlayerId
                    )
                },
                gameInvite = invite,
                onJoinGame = onJoinGame,
            )
            // Objective issues come from the host platform state, not from the joined game's
            // snapshot.
            val pendingInaccessibleObjectiveIssues: List<AndroidHostInaccessibleObjectiveIssue> =
                appNavLambda12(hostUiState).pendingInaccessibleObjectiveIssues
            AndroidHostInaccessibleIssueOverlay(
                theme = gameTheme,
                pendingInaccessibleObjectiveIssues = pendingInaccessibleObjectiveIssues,
                onIssueDismissed = hostViewModel::onIssueDismissed,
                onIssueAction = hostViewModel::onIssueAction
            )
        }

        val bugReportingEnabled = appNavLambda12(hostUiState).cloudCatalogue
            .platformStatus.bugReportingEnabled
        // Requires a non-blank uid, and the button stays hidden while a notification is up. At
        // zIndex 5 it would otherwise sit above the notification overlay, which keeps the default
        // zIndex of 0 even though it is placed later.
        val bugReportVisible = !uid.isBlank() && bugReportingEnabled &&
                allowsBugReportButton(appNavLambda14(routeState)) &&
                appNavLambda11(notificationState) == null
        BugReportButtonOverlay(
            theme = gameTheme,
            visible = bugReportVisible,
            snapshotProvider = {
                appNavLambda67_0_1_99_0(
                    uid,
                    hostControlsEnabled,
                    userProfileState,
                    activeGameState,
                    routeState,
                    snapshotState,
                    syncSettingsState,
                    locationUploadState,
                    hostUiState
                )
            },
            modifier = Modifier.fillMaxSize().zIndex(5.0f)
        )

        val notification = appNavLambda11(notificationState)
        com.galmelix.qrtaggame.ui.components.NotificationOverlay(
            theme = gameTheme,
            notification = notification,
            onDismiss = {
                appNavLambda67_0_1_100_0(
                    gameViewModel,
                    notificationState,
                    activeGameState,
                    snapshotState,
                    handledNotificationState,
                    routeState,
                    notificationFlagState,
                    pendingInviteState
                )
            }
        )

        // zIndex 6 puts the ghost pet above every other child of this Box, including the bug
        // report button. Its idle timer reads the touch time that the pointer loop above records.
        HauntedGhostPetOverlay(
            theme = ghostPetTheme,
            enabled = ghostPetEnabled,
            lastInteractionAtMillis = appNavLambda23(interactionState),
            modifier = Modifier.fillMaxSize().zIndex(6.0f),
            showHauntedFilter = false
        )

        // This is placed last among the children with the default zIndex. The boundary warning
        // therefore draws over the route content, the paused overlay, the host controls and the
        // notification, but under the bug report button and the ghost pet.
        if (isLiveGameplayScreen(appNavLambda14(routeState))) {
            com.galmelix.qrtaggame.game.PlayZoneBoundaryOverlay(
                theme = gameTheme,
                state = appNavLambda25(locationUploadState).boundaryState
            )
        }
    }
}
