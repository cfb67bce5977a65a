/*
 * Drives the app's top-level screen flow in Jetpack Compose. AppNav collects the auth, game and
 * host view-model flows into state, shows the splash for 1300 ms and then the sign-in screen while
 * signed out. After that it runs effects that move the route between lobby, syncing, live play and
 * post-game based on the snapshot status, recent events and the local player's state, and it posts
 * a modal notice when the joined server goes offline or closes. AppNavContent receives the shared
 * route and the other values as State holders, composes one screen for the current route, and runs
 * the BLE tagging, location upload and feedback effects plus overlays ordered by zIndex. The
 * private action helpers at the end turn screen callbacks into GameViewModel or
 * AndroidHostViewModel calls and write the next route straight into the same MutableState, which
 * is why AppNav's effects re-read the route after each delay before changing it.
 */
package com.galmelix.qrtaggame.app

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.galmelix.qrtaggame.R
import com.galmelix.qrtaggame.game.GameSnapshot
import kotlinx.coroutines.delay
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.galmelix.qrtaggame.ui.gametheme.GameTheme
import java.util.Locale
import androidx.compose.foundation.layout.height
import com.galmelix.qrtaggame.game.GameNotification
import com.galmelix.qrtaggame.game.GameNotificationDisplayMode
import com.galmelix.qrtaggame.game.GameNotificationType
import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.galmelix.qrtaggame.auth.AuthViewModel
import com.galmelix.qrtaggame.bugreport.BugReportEventBuffer
import com.galmelix.qrtaggame.bugreport.BugReportSnapshot
import com.galmelix.qrtaggame.feedback.GameplayFeedbackProvider
import com.galmelix.qrtaggame.feedback.rememberGameplayFeedbackController
import com.galmelix.qrtaggame.feedback.rememberGameplayFeedbackSettingsState
import com.galmelix.qrtaggame.game.GameViewModel
import com.galmelix.qrtaggame.game.LocationPermissionPromptEffect
import com.galmelix.qrtaggame.host.AndroidHostViewModel
import com.galmelix.qrtaggame.copy.PlayerCopy
import com.galmelix.qrtaggame.localization.PlayerLanguage
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import com.galmelix.qrtaggame.logging.CrashContextReporter
import com.galmelix.qrtaggame.ui.gametheme.DisplayMode
import com.galmelix.qrtaggame.ui.gametheme.GameThemeDefaults
import com.galmelix.qrtaggame.ui.gametheme.GameThemeEntitlements
import com.galmelix.qrtaggame.ui.gametheme.forDisplayMode
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.pointerInput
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
import com.galmelix.qrtaggame.game.GameSyncSettings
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
import com.galmelix.qrtaggame.host.AndroidHostLobbyScreen
import com.galmelix.qrtaggame.host.AndroidHostSetupScreen
import com.galmelix.qrtaggame.host.AndroidHostInaccessibleIssueOverlay
import com.galmelix.qrtaggame.profile.ProfileScreen
import com.galmelix.qrtaggame.scan.GameInvite
import com.galmelix.qrtaggame.scan.QrScanScreen
import com.galmelix.qrtaggame.ui.gametheme.HauntedGhostPetOverlay
import com.galmelix.qrtaggame.ui.gametheme.HauntedGhostPetSharedState
import com.galmelix.qrtaggame.ui.gametheme.LocalHauntedGhostPetSharedState
import kotlin.ranges.coerceAtLeast
import kotlin.text.equals
import kotlin.text.isBlank
import com.galmelix.qrtaggame.game.GamePlayer
import com.galmelix.qrtaggame.game.ProximityTagTarget
import com.galmelix.qrtaggame.game.RadarReportTarget
import com.galmelix.qrtaggame.host.AndroidHostSetupConfig
import com.galmelix.qrtaggame.scan.parsePlayerTagInvite
import com.galmelix.qrtaggame.auth.AuthUiState

// This file holds one part of the app's navigation code: the splash screen,
// the route check for joined servers, the play-zone boundary check, the start-delay
// countdown, and the helper that builds the start-sync generation key.
private const val START_SYNC_ROUTE_FALLBACK_SECONDS = 10

/**
 * Full-screen near-black backdrop with the splash logo fitted to 78% of the width. AppNav shows it
 * for the first 1300 ms after launch, and AppNavContent also composes it if the route is ever set
 * back to Splash.
 */
@Composable
private fun AppSplashScreen() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF050505)),
        contentAlignment = Alignment.Center
    ) {
        // A null contentDescription marks the logo as decorative, so accessibility services skip
        // it.
        Image(
            painter = painterResource(id = R.drawable.splash_logo),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth(0.78f),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * True for the routes a player sees while attached to a joined game server. AppNav uses it to pick
 * the joined game's theme for the ghost pet and to post server-offline or server-closed notices
 * only on these routes. AppNavContent uses it to show the host remote controls. ConfirmJoin, the
 * scan-game screen and the host setup and host lobby routes are outside this set.
 */
private fun AppScreenRoute.isJoinedServerScreen(): Boolean {
    return this == AppScreenRoute.Lobby ||
        this == AppScreenRoute.PostGameLobby ||
        this == AppScreenRoute.SyncingPlayers ||
        this == AppScreenRoute.GameDashboard ||
        this == AppScreenRoute.ShowPlayerQr ||
        this == AppScreenRoute.ScanPlayerQr ||
        this == AppScreenRoute.Radar
}

/**
 * Decides whether the dashboard and radar location effects enforce the play-zone boundary. It
 * answers false while the game is inactive, while the gameplay start delay still runs, and during
 * the zombie extraction "release_delay" phase. Past those checks, every mode other than zombie tag
 * is enforced, and zombie tag is enforced only from its release time on. Example: zombie tag with
 * release at 1_000_000 and now at 999_000 gives false; at 1_000_000 or later it gives true.
 */
private fun shouldEnforcePlayZoneBoundary(gameSnapshot: GameSnapshot): Boolean {
    if (!gameSnapshot.isActive) return false

    // One clock read serves both the start-delay check and the zombie release check, so both
    // compare against the same instant.
    val now = System.currentTimeMillis()
    if (gameSnapshot.gameplayStartDelayEndsAtMillis > now) {
        return false
    }

    // A missing live state becomes "", which never equals "release_delay", so such games fall
    // through to the mode check below.
    val extractionPhase = gameSnapshot.zombieExtractionLiveState?.phase.orEmpty()
    if (extractionPhase.equals("release_delay", ignoreCase = true)) {
        return false
    }

    // Both the underscore and the spaced spelling of the mode count, compared without regard to
    // case.
    val isZombieGame = gameSnapshot.gameMode.equals("zombie_tag", ignoreCase = true) ||
        gameSnapshot.gameMode.equals("zombie tag", ignoreCase = true)
    if (!isZombieGame) return true

    // A release time of zero or less means no release is scheduled, so the boundary is enforced at
    // once.
    return gameSnapshot.zombieTagReleaseAtMillis <= 0L ||
        now >= gameSnapshot.zombieTagReleaseAtMillis
}

/**
 * Returns the whole seconds left until gameplayStartDelayEndsAtMillis, or 0 when the snapshot is
 * inactive or has no delay. The value comes from a remembered clock that a polling loop refreshes
 * while the delay runs, so any caller recomposes as the count drops.
 */
@Composable
private fun rememberGameplayStartDelayRemainingSeconds(snapshot: GameSnapshot): Int {
    val startDelayEndsAt = snapshot.gameplayStartDelayEndsAtMillis
    // Keyed on the end time, so a new delay starts from a fresh clock reading instead of one left
    // over from an earlier round.
    val nowMillis = remember(startDelayEndsAt) { mutableStateOf(System.currentTimeMillis()) }

    // Restarts whenever the end time or the status string changes. The loop writes the clock every
    // 250 ms, which is often enough for a whole-second display. It stops once the end time passes
    // or the snapshot it started with is inactive. The write after the loop lets the result reach
    // 0 even if the last tick landed just before the end.
    LaunchedEffect(startDelayEndsAt, snapshot.status) {
        while (snapshot.isActive && startDelayEndsAt > 0L && System.currentTimeMillis() < startDelayEndsAt) {
            nowMillis.value = System.currentTimeMillis()
            delay(250)
        }
        nowMillis.value = System.currentTimeMillis()
    }

    // Adding 999 before dividing rounds up, so a partial second still shows as a full one.
    // Example: 2_001 ms left gives (2_001 + 999) / 1_000 = 3, and 1 ms left gives 1. Only 0 ms or
    // less gives 0, and coerceAtLeast keeps a time past the end from going negative.
    return if (!snapshot.isActive || startDelayEndsAt <= 0L) {
        0
    } else {
        ((((startDelayEndsAt - nowMillis.value) + 999L) / 1000L).coerceAtLeast(0L)).toInt()
    }
}

/**
 * Builds the string that identifies one start-sync round. The SyncingPlayers route keys its
 * remembered clock, its fallback deadline and its effects on this string. A new key restarts the
 * local 10-second window and reloads sync, while an unchanged key keeps the running countdown.
 * Sources are tried in order: an explicit generation id, then the mode plus its round id, then the
 * started time, the release time and finally the status.
 */
private fun GameSnapshot.effectiveStartSyncGenerationKey(): String {
    // A non-blank explicit id is returned trimmed and wins over every derived key.
    val explicit = startSyncGenerationId.trim()
    if (explicit.isNotBlank()) return explicit

    // Normalizes the mode so spelling variants share one key. Example: " Zombie-Tag" becomes
    // "zombie_tag", and "ghost hunt" becomes "ghost_hunt".
    val normalizedMode = gameMode.trim().lowercase().replace('-', '_').replace(' ', '_')
    // Only these three modes carry round ids. Every other mode gets "" here and drops to the
    // time-based keys below.
    val roundId = when (normalizedMode) {
        "zombie_tag" -> zombieTagRoundId
        "ghost_hunt" -> ghostHuntRoundId
        "zombie_extraction" -> zombieExtractionRoundId
        else -> ""
    }.trim()

    // Example: mode "ghost_hunt" with round id "r7" gives "ghost_hunt|r7".
    if (roundId.isNotBlank()) {
        return "$normalizedMode|$roundId"
    }

    // Example: mode "capture_the_flag" with startedAtMillis 5_000 gives
    // "capture_the_flag|started_5000". With neither a started time nor a release time, the key
    // holds the lower-cased status, so in that case a status change alone starts a new sync round.
    return when {
        startedAtMillis > 0L -> "$normalizedMode|started_${startedAtMillis}"
        startSyncReleaseAtMillis > 0L -> "$normalizedMode|release_${startSyncReleaseAtMillis}"
        else -> "$normalizedMode|${status.trim().lowercase()}"
    }
}

// Full-screen overlay shown while players sync before gameplay unlocks.
@Composable
private fun GameplayStartSyncDelayOverlay(
    remainingSeconds: Int,
    gameMode: String,
    gameTheme: GameTheme
) {
    // Remembered per mode, so the tip is picked once from the clock at first composition and stays
    // put while the overlay is shown. It changes only when the mode changes or the overlay leaves
    // and re-enters composition.
    val tip = remember(gameMode) { gameplayStartSyncDelayTip(gameMode) }
    // Turns the mode into the title shown in capitals; unknown modes read "Round Start".
    val modeName = remember(gameMode) { gameplayStartSyncModeDisplayName(gameMode) }
    // The countdown and the bars are measured against START_SYNC_ROUTE_FALLBACK_SECONDS, which is
    // 10. The remaining time is clamped to 0..10, so a host release further away shows 10 until
    // the real count drops below that. Example: 14 seconds left shows 10, and -2 shows 0.
    val totalDelaySeconds = START_SYNC_ROUTE_FALLBACK_SECONDS.coerceAtLeast(1)
    val safeRemainingSeconds = remainingSeconds.coerceIn(0, totalDelaySeconds)
    // Each color below takes the daylight theme's own color when the theme is daylight and a fixed
    // dark-palette color otherwise, so on every dark theme the overlay has the same look.
    val usesDaylightTheme = gameTheme.isDaylight
    val gradientColors = if (usesDaylightTheme) {
        listOf(
            gameTheme.surfaceAlt,
            gameTheme.backgroundColor,
            Color(0xFFE3DED2)
        )
    } else {
        listOf(
            Color(0xFF05080D),
            Color(0xFF0D101A),
            Color(0xFF040506)
        )
    }
    val accentColor = if (usesDaylightTheme) gameTheme.primaryDarkColor else Color(0xFFFFD166)
    val labelColor = if (usesDaylightTheme) gameTheme.mutedTextColor else Color(0xFFBFF7FF)
    val inkColor = Color(if (usesDaylightTheme) 0xFF17191D else 0xFF050607)
    val outlineColor = if (usesDaylightTheme) gameTheme.borderColor else Color(0xFF141414)
    val dangerColor = if (usesDaylightTheme) gameTheme.dangerColor else Color(0xFFFF5C87)
    val infoColor = if (usesDaylightTheme) gameTheme.secondaryColor else Color(0xFF00D5FF)
    val paperCardBrush = if (usesDaylightTheme) {
        listOf(
            Color(0xFFFFFFFF),
            Color(0xFFFFFBEC),
            Color(0xFFF4E7B5),
            Color(0xFFE6CA74)
        )
    } else {
        listOf(
            Color(0xFFF4DE73),
            Color(0xFFD1A653),
            Color(0xFF7A552F),
            Color(0xFF251713)
        )
    }
    val paperShadowColor = if (usesDaylightTheme) gameTheme.primaryDarkColor.copy(alpha = 0.30f) else Color(0x55FFF1B8)
    val countdownRingBrush = if (usesDaylightTheme) {
        listOf(
            Color.White,
            Color(0xFFFFF5C9),
            gameTheme.warningColor.copy(alpha = 0.72f),
            gameTheme.primaryDarkColor
        )
    } else {
        listOf(
            Color(0xFFFFF2B1),
            Color(0xFFFFD166),
            Color(0xFF5B2B10)
        )
    }
    val countdownBubbleColor = if (usesDaylightTheme) gameTheme.surfaceColor else Color(0xF008090F)
    val countdownColor = if (usesDaylightTheme) gameTheme.primaryDarkColor else Color(0xFFFFD166)
    val secondsLabelColor = if (usesDaylightTheme) gameTheme.textColor else Color(0xFFEDE7D9)
    val syncBadgeColor = if (usesDaylightTheme) gameTheme.surfaceColor.copy(alpha = 0.98f) else Color(0xDD05070B)
    val syncBadgeOutlineColor = if (usesDaylightTheme) gameTheme.primaryDarkColor else Color(0xCCFFD166)
    val syncBadgeTextColor = if (usesDaylightTheme) gameTheme.primaryDarkColor else Color(0xFFFFD166)
    val headlineColor = gameTheme.textColor
    val modeBodyColor = if (usesDaylightTheme) gameTheme.mutedTextColor else Color(0xFFFFF1B8)
    val panelColor = if (usesDaylightTheme) gameTheme.surfaceColor.copy(alpha = 0.98f) else Color(0xCC08090F)
    val panelOutlineColor = if (usesDaylightTheme) gameTheme.borderColor else Color(0xAAFFD166)
    val noteColor = if (usesDaylightTheme) gameTheme.primaryDarkColor else Color(0xFFFFD166)
    val footerColor = if (usesDaylightTheme) gameTheme.mutedTextColor else Color(0xFFB9B6FF)
    // A 999.dp corner radius exceeds half of any badge height, so badgeShape always draws as a
    // pill.
    val cardShape = RoundedCornerShape(3.dp)
    val paperShape = RoundedCornerShape(1.dp)
    val badgeShape = RoundedCornerShape(999.dp)
    val panelShape = RoundedCornerShape(3.dp)
    val countdownShape = RoundedCornerShape(18.dp)

    // zIndex(4f) stacks this overlay above the screen content among the children of the
    // AppNavContent root Box. The bug report button (5) and the ghost pet (6) still draw above it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(gradientColors))
            .zIndex(4f)
            .padding(start = 16.dp, top = 66.dp, end = 16.dp, bottom = 18.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    "OOPS, YOU'RE ALMOST LIVE",
                    color = accentColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center
                )
                Text(
                    modeName.uppercase(Locale.ROOT),
                    color = gameTheme.textColor,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center
                )
                Text(
                    "Players, radar, roles, and objectives are locking in.",
                    color = labelColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
            }

            // The card is tilted by -0.8 degrees. The two colored boxes behind it are shifted a
            // few dp in opposite directions, so their edges peek out around the card like offset
            // print layers.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.96f)
                    .padding(start = 4.dp, top = 4.dp, end = 4.dp, bottom = 8.dp)
                    .rotate(-0.8f)
            ) {
                // matchParentSize takes the size the card measures to without adding to it, so
                // these backing boxes follow the card's height as its text wraps.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .offset(x = (-3).dp, y = 4.dp)
                        .background(dangerColor, cardShape)
                )
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .offset(x = 4.dp, y = (-3).dp)
                        .background(infoColor, cardShape)
                )
                // The card is built in three layers: an ink frame with a shadow, a paper gradient
                // inside 3.dp of padding, and a thin inner border drawn over the paper.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(12.dp, cardShape)
                        .background(inkColor, cardShape)
                        .border(BorderStroke(if (usesDaylightTheme) 2.dp else 1.dp, outlineColor), cardShape)
                        .padding(3.dp)
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                Brush.verticalGradient(paperCardBrush),
                                paperShape
                            )
                            .border(BorderStroke(1.dp, inkColor), paperShape)
                            .padding(3.dp)
                    ) {
                        Box(
                            modifier = Modifier
                                .matchParentSize()
                                .border(BorderStroke(1.dp, paperShadowColor), paperShape)
                        )
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 20.dp, vertical = 22.dp),
                            verticalArrangement = Arrangement.spacedBy(18.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(18.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The 124.dp tile paints the ring gradient, and its 6.dp padding
                                // leaves that gradient visible as a frame around the inner
                                // countdown bubble.
                                Box(
                                    modifier = Modifier
                                        .size(124.dp)
                                        .background(
                                            Brush.radialGradient(
                                                countdownRingBrush
                                            ),
                                            countdownShape
                                        )
                                        .border(BorderStroke(if (usesDaylightTheme) 3.dp else 2.dp, inkColor), countdownShape)
                                        .padding(6.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Column(
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .background(countdownBubbleColor, RoundedCornerShape(12.dp)),
                                        verticalArrangement = Arrangement.Center,
                                        horizontalAlignment = Alignment.CenterHorizontally
                                    ) {
                                        // The caller passes at least 1 and the value is clamped to
                                        // at most 10, so while this route is shown the bubble
                                        // reads 1 through 10 and never 0.
                                        Text(
                                            safeRemainingSeconds.toString(),
                                            color = countdownColor,
                                            fontSize = 48.sp,
                                            fontWeight = FontWeight.Black,
                                            textAlign = TextAlign.Center
                                        )
                                        Text(
                                            "SECONDS",
                                            color = secondsLabelColor,
                                            fontSize = 11.sp,
                                            fontWeight = FontWeight.Black,
                                            textAlign = TextAlign.Center
                                        )
                                    }
                                }
                                // weight(1f) gives the text column whatever width is left after
                                // the 124.dp tile and the 18.dp gap.
                                Column(
                                    modifier = Modifier.weight(1f),
                                    verticalArrangement = Arrangement.spacedBy(10.dp)
                                ) {
                                    Text(
                                        "SYNCING PLAYERS",
                                        modifier = Modifier
                                            .background(syncBadgeColor, badgeShape)
                                            .border(BorderStroke(if (usesDaylightTheme) 2.dp else 1.dp, syncBadgeOutlineColor), badgeShape)
                                            .padding(horizontal = 12.dp, vertical = 6.dp),
                                        color = syncBadgeTextColor,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Black,
                                        textAlign = TextAlign.Center
                                    )
                                    Text(
                                        "Loading the round before the chaos starts.",
                                        color = headlineColor,
                                        fontSize = 22.sp,
                                        fontWeight = FontWeight.Black,
                                        textAlign = TextAlign.Start
                                    )
                                    Text(
                                        "Keep your phone ready. Gameplay unlocks when the gate hits zero.",
                                        color = modeBodyColor,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        textAlign = TextAlign.Start
                                    )
                                    // One bar per second of the 10-second total, filling as the
                                    // remaining seconds drop.
                                    GameplayStartSyncPulseBars(
                                        safeRemainingSeconds,
                                        totalDelaySeconds,
                                        gameTheme
                                    )
                                }
                            }
                            // The tip panel sits below the countdown row, inside the same paper
                            // card.
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(panelColor, panelShape)
                                    .border(BorderStroke(if (usesDaylightTheme) 2.dp else 1.dp, panelOutlineColor), panelShape)
                                    .padding(horizontal = 16.dp, vertical = 14.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                                horizontalAlignment = Alignment.Start
                            ) {
                                Text(
                                    "SURVIVAL TIP",
                                    color = noteColor,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Black,
                                    textAlign = TextAlign.Start
                                )
                                Text(
                                    tip,
                                    color = headlineColor,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    textAlign = TextAlign.Start
                                )
                            }
                        }
                    }
                }
            }

            // Footer line below the tilted card, limited to 90% of the width.
            Text(
                "No buttons yet. No panic yet. Just vibes and GPS.",
                modifier = Modifier.fillMaxWidth(0.90f),
                color = footerColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Upper bound on how many bars GameplayStartSyncPulseBars draws, whatever total it is given.
 */
private val GAMEPLAY_START_SYNC_TOTAL_SECONDS = 12

/**
 * Draws one bar per second of the sync. Bars for elapsed seconds are filled, the bar for the
 * running second is taller and outlined in the warning color, and the rest stay empty. Example:
 * total 10 and remaining 7 give filledBars 3, so bars 0 to 2 are filled, bar 3 is current and bars
 * 4 to 9 are empty. At remaining 0 all ten bars are filled, and the current index 10 matches no
 * bar.
 */
@Composable
private fun GameplayStartSyncPulseBars(
        remainingSeconds: Int,
        totalSeconds: Int,
        gameTheme: GameTheme,
) {
    // Totals are clamped to 1..12, so a zero or negative total still draws one bar and a larger
    // total draws twelve.
    val safeTotal = totalSeconds.coerceIn(1, GAMEPLAY_START_SYNC_TOTAL_SECONDS)
    // Remaining is clamped into 0..safeTotal, so filledBars can neither go negative nor exceed the
    // bar count.
    val safeRemaining = remainingSeconds.coerceIn(0, safeTotal)
    val filledBars = (safeTotal - safeRemaining).coerceIn(0, safeTotal)
    val currentBarIndex = filledBars
    val accent =
            if (gameTheme.isDaylight) gameTheme.secondaryColor
            else Color(0xFF00E5FF)
    val positive =
            if (gameTheme.isDaylight) gameTheme.primaryColor
            else Color(0xFFFFD166)
    val background =
            if (gameTheme.isDaylight) gameTheme.borderColor.copy(alpha = 0.20f)
            else Color(0x35FFFFFF)
    val warning = if (gameTheme.isDaylight) gameTheme.dangerColor else Color(0xFFFF4FD8)
    val border =
            if (gameTheme.isDaylight) gameTheme.borderColor.copy(alpha = 0.28f)
            else Color(0x22FFFFFF)

    Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
    ) {
        repeat(safeTotal) { index ->
            val isFilled = index < filledBars
            // At most one bar is current: the one whose index equals filledBars, which is the
            // first bar not yet filled.
            val isCurrent = index == currentBarIndex && currentBarIndex < safeTotal
            Box(
                    modifier =
                            Modifier.weight(1f)
                                    .height(if (isCurrent) 10.dp else 8.dp)
                                    .background(
                                            when {
                                                isCurrent -> accent
                                                isFilled -> positive
                                                else -> background
                                            },
                                            RoundedCornerShape(999.dp),
                                    )
                                    .border(
                                            BorderStroke(1.dp, if (isCurrent) warning else border),
                                            RoundedCornerShape(999.dp),
                                    )
            )
        }
    }
}

/**
 * Gives the title shown in the sync overlay. Before matching, the mode is trimmed and lower-cased,
 * and hyphens and spaces become underscores. Example: "Capture-The-Flag" becomes
 * "capture_the_flag" and reads "Capture the Flag". Any mode that matches nothing, including "",
 * reads "Round Start".
 */
private fun gameplayStartSyncModeDisplayName(gameMode: String): String =
        when (gameMode.trim().lowercase().replace('-', '_').replace(' ', '_')) {
            "zombie_tag" -> "Zombie Tag"
            "ghost_hunt" -> "Ghost Hunt"
            "zombie_extraction" -> "Zombie Extraction"
            "team_elimination" -> "Team Elimination"
            "ctf", "capture_the_flag" -> "Capture the Flag"
            else -> "Round Start"
        }

/**
 * Picks one tip from the mode's own tips followed by the shared safetyTips list, indexed by whole
 * seconds of seedMillis. Matching here only trims and lower-cases the mode. The underscore and
 * joined spellings therefore select mode tips, while other spellings, such as those with spaces,
 * get the general objective tip.
 */
private fun gameplayStartSyncDelayTip(
        gameMode: String,
        seedMillis: Long = System.currentTimeMillis(),
): String {
    val normalizedMode = gameMode.trim().lowercase()
    val modeTips =
            when (normalizedMode) {
                "zombie_tag", "zombietag" -> listOf(
                        "If a survival crate appears somewhere unsafe or unreachable, tap it on the radar and send a report. The host can move it.",
                        "Crates can save a survivor. Risky crates are often worth fighting for.",
                        "Rot Masks hide your survivor dot from zombie radar for a short panic window. Move while the stink is working.",
                        "Decoy Meat drops a fake radar signal with your name. Break line of sight before trusting the bait.",
                        "Panic Shields block bites for a few precious seconds. Use one before the zombie hug gets personal.",
                        "Grab crates before the arena shrinks. A perfect item outside the safe area is just fancy zombie decor.",
                )
                "ghost_hunt", "ghosthunt" -> listOf(
                        "If a ghost gets stuck somewhere unreachable, tap it on the radar and send a report. Reports have a short cooldown to prevent spam.",
                        "Ghost traps need timing. Start trapping when you have space and a clean shot.",
                        "Group up when a ghost is close. Being alone is how ghosts get promoted.",
                        "A shield buys time, not victory. Move away while it is active.",
                        "Lure pulls the nearest ghost within 12 metres toward you. It takes 3 minutes to recharge, so save it for a stubborn ghost.",
                )
                "zombie_extraction", "zombieextraction" -> listOf(
                        "If a part, crate, or extraction point is unreachable, tap it on the radar and send a report. The host can move it.",
                        "Spread out when searching for parts. A team that covers more ground finishes faster.",
                        "Parts matter more than hero moves. Deliver what you carry before the horde catches up.",
                        "Supply crates can turn a doomed run around. Grab one when your pocket is empty.",
                        "Med Kits restore one heart instantly. Do not wait until the zombies are already chewing on your schedule.",
                        "Alarm Clocks pull nearby zombies toward the noise. Drop one away from the team to open a path.",
                        "Stun Beacons freeze nearby zombies in place. Use one when the horde is packed tight.",
                        "Shield Batteries protect only you. Pop one before the last sprint, not after you are cornered.",
                        "Repellent Flares push zombies away from the flare zone. They are great for clearing a messy extraction point.",
                        "If every supply crate gets collected, more can trickle back in after a short delay. Stay alive long enough to shop again.",
                )
                else -> listOf(
                        "If an objective is unreachable, tap its radar marker and send a report. Some reports need host approval and all reports have a cooldown.",
                )
            }
    // These fifteen tips are appended to every mode's list, so they can appear for any mode.
    val safetyTips =
            listOf(
                    "Watch the radar, not just your feet. Objectives and danger can sneak up from the edge.",
                    "Tap the green range button to cycle 50m, 100m, 150m, and 200m. Wider ranges show more area but pack contacts closer together.",
                    "Reports have a cooldown. Use them for real stuck or unsafe objectives, not shortcuts.",
                    "Stay inside the play zone. The game gives warnings, but the boundary is not your friend.",
                    "Move with purpose. Standing still can make you easier to find in some modes.",
                    "Spread out when searching. A team that covers more ground finds objectives faster.",
                    "Group up when danger is close. Being alone is how monsters get promoted.",
                    "Listen for alerts. Sounds and vibration can warn you before your eyes do.",
                    "Do not chase every dot. Some blips are bait, panic, or bad life choices with legs.",
                    "Check your cooldowns. Items, traps, and reports all matter more when timed well.",
                    "The host can fix bad spawns. Report stuck objectives instead of arguing with a bush.",
                    "Play fair, play loud, stay safe. The best win is one everyone survives in real life.",
                    "Look up before you sprint. A shortcut is not worth a real-world wipeout.",
                    "If the radar looks weird, slow down and think. Panic is rarely a power-up.",
                    "Tell your team what you see. Quiet players get eaten first in every good story.",
            )
    // Example: zombie tag has 6 mode tips, so the pool holds 21. A seed of 45_300 ms gives 45 % 21
    // = 3, which is the Decoy Meat tip. The pool always includes safetyTips, so its size is never
    // zero for the modulo.
    val pool = modeTips + safetyTips
    // The tip changes once per second of the seed.
    val index = ((seedMillis / 1_000L) % pool.size).toInt()
    return pool[index]
}

/**
 * The four routes of live play. AppNav sends these routes to PostGameLobby when a game finishes.
 * AppNavContent shows the pause overlay, the boundary overlay and the live host controls only
 * here. dismissNotificationAndLeave also leaves a cancelled game from these routes.
 */
private fun isLiveGameplayScreen(route: AppScreenRoute): Boolean =
        when (route) {
            AppScreenRoute.GameDashboard,
            AppScreenRoute.ShowPlayerQr,
            AppScreenRoute.ScanPlayerQr,
            AppScreenRoute.Radar -> true
            else -> false
        }

/**
 * Routes where the haunted ghost pet may appear: home, profile, shop, host setup, host lobby, and
 * the joined lobby, post-game and syncing screens. AppNav also requires an inactive, unpaused game
 * and no notification before enabling it.
 */
private fun AppScreenRoute.isHauntedGhostPetSafeScreen(): Boolean =
        when (this) {
            AppScreenRoute.Home,
            AppScreenRoute.Profile,
            AppScreenRoute.Shop,
            AppScreenRoute.AndroidHostSetup,
            AppScreenRoute.AndroidHostLobby,
            AppScreenRoute.Lobby,
            AppScreenRoute.PostGameLobby,
            AppScreenRoute.SyncingPlayers -> true
            else -> false
        }

/**
 * Hides the bug report button on the splash screen, on both QR scan screens and on the player QR
 * screen. Every other route allows it, subject to the further checks in AppNavContent.
 */
private fun AppScreenRoute.allowsBugReportButton(): Boolean =
        when (this) {
            AppScreenRoute.Splash,
            AppScreenRoute.ScanGameQr,
            AppScreenRoute.ScanPlayerQr,
            AppScreenRoute.ShowPlayerQr -> false
            else -> true
        }

/**
 * Case-insensitive match on four finished-status words. Any other value, including "", counts as
 * not finished.
 */
private fun GameSnapshotStatusIsFinished(status: String): Boolean =
        status.equals("Finished", ignoreCase = true) ||
                status.equals("Ended", ignoreCase = true) ||
                status.equals("Complete", ignoreCase = true) ||
                status.equals("Completed", ignoreCase = true)

/**
 * Case-insensitive match on five started-status words. AppNav ORs it with snapshot.isActive, so
 * either one is enough to treat gameplay as started.
 */
private fun GameSnapshotStatusIsStarted(status: String): Boolean =
        status.equals("Active", ignoreCase = true) ||
                status.equals("Started", ignoreCase = true) ||
                status.equals("Running", ignoreCase = true) ||
                status.equals("InProgress", ignoreCase = true) ||
                status.equals("Playing", ignoreCase = true)

/**
 * Event types that mark a game start. AppNav matches them only against events from the last two
 * minutes.
 */
private fun GameEventTypeStartsGame(type: String): Boolean =
        type.equals("game_started", ignoreCase = true) ||
                type.equals("start_game", ignoreCase = true) ||
                type.equals("round_started", ignoreCase = true)

/**
 * Event types that mark a game finish, used by AppNav's finish check on recent events.
 */
private fun GameEventTypeFinishesGame(type: String): Boolean =
        type.equals("game_finished", ignoreCase = true) ||
                type.equals("game_ended", ignoreCase = true) ||
                type.equals("end_game", ignoreCase = true)

/**
 * Needs both a cancel type and one of the close phrases in the message. Example: type
 * "server_cancelled" with message "Host closed the server" is true, while the same type with
 * message "Lobby expired" is false.
 */
private fun GameEventTypeClosesServer(type: String, message: String): Boolean =
        (type.equals("server_cancelled", ignoreCase = true) || type.equals("cancelled", ignoreCase = true)) &&
                (message.contains("closed the server", ignoreCase = true) ||
                        message.contains("return to admin", ignoreCase = true) ||
                        message.contains("server returned to admin", ignoreCase = true))

/**
 * Notification-side check for a hard server close. Besides the message phrases, it accepts an id
 * containing "hard_close". AppNav's close-notice effect adds that text to its key when it has seen
 * an explicit close event. dismissNotificationAndLeave relies on this check to always leave such a
 * game.
 */
private fun GameNotification.isHardServerCloseNotification(): Boolean {
    if (type != GameNotificationType.ServerCancelled) return false
    return id.contains("hard_close", ignoreCase = true) ||
            message.contains("closed the server", ignoreCase = true) ||
            message.contains("return to admin", ignoreCase = true) ||
            message.contains("server returned to admin", ignoreCase = true)
}

/**
 * Modal and toast notifications hold AppNav's automatic phase navigation. null, or any other
 * display mode, lets it go ahead.
 */
private fun GameNotification?.holdsAutomaticPhaseNavigation(): Boolean {
    if (this == null) return false
    return displayMode == GameNotificationDisplayMode.Modal ||
            displayMode == GameNotificationDisplayMode.Toast
}

/**
 * Root of the app's navigation. It turns the view-model flows into state, runs every
 * route-changing and context-logging effect, and then composes AppNavContent with the same
 * routeState. A route write from an action helper or from an effect here therefore recomposes
 * both. The splash and sign-in branches return early, so none of the later effects run until the
 * splash has ended and a user is signed in.
 */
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
    // Each collectAsState recomposes AppNav whenever its flow emits. The keyed effects below
    // restart only when one of their keys changes.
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
    // The settings are read here so that feedbackController is rebuilt from the current values.
    // ProfileScreen writes changed settings into this same state.
    val gameplayFeedbackSettingsState = rememberGameplayFeedbackSettingsState()
    val gameplayFeedbackSettings = gameplayFeedbackSettingsState.value
    val feedbackController = rememberGameplayFeedbackController(gameplayFeedbackSettings)
    // Holds the current route. AppNav reads and writes it through route, AppNavContent gets the
    // MutableState itself, and every action helper writes it directly, so all of them share one
    // route.
    val routeState = remember { mutableStateOf(AppScreenRoute.Splash) }
    var route by routeState
    var routeChanged by remember { mutableStateOf<AppScreenRoute?>(null) }
    var hauntedMascotAllowedState by remember { mutableStateOf(false) }
    val hauntedMascotStartedAtMillis by remember { mutableStateOf(System.currentTimeMillis()) }
    val locationUploadState by gameViewModel.locationUploadState.collectAsState()
    val proximityTaggingState by gameViewModel.proximityTaggingState.collectAsState()
    // Time of the last touch anywhere in the app. The pointer handler in AppNavContent writes it,
    // and the ghost pet reads it.
    val interactionState = remember { mutableStateOf(System.currentTimeMillis()) }
    // True asks ProfileScreen to focus on entitlements. Only the shop's upgrade path sets it; the
    // other ways into the profile, and its back button, clear it.
    val profileFocusState = remember { mutableStateOf(false) }
    // Invite scanned from a game QR, kept until the join is confirmed. Sign-out, leaving a game
    // and a server close clear it.
    val pendingInviteState = remember { mutableStateOf<GameInvite?>(null) }

    // Tags crash reports with the signed-in uid, or "" while signed out.
    LaunchedEffect(authState.user?.uid) { CrashContextReporter.setUserId(authState.user?.uid.orEmpty()) }
    val hostedSession = hostState.session
    // Keyed on the hosted server and game ids, so a different session runs it again. The window
    // flag is set only if the session is active when the effect starts. onDispose clears the flag
    // when the keys change or AppNav leaves composition.
    DisposableEffect(hostedSession?.serverId, hostedSession?.gameId) {
        // Keeps the hosting device awake while its session is running.
        val window = (context as? Activity)?.window
        // The cast yields null when the context is not an Activity, and then no window flag is
        // touched.
        if (hostState.session?.isActive == true && window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            onDispose { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        } else {
            onDispose {}
        }
    }
    AndroidHostForegroundServiceEffect(hostState.session)
    // True once the joined game has a non-blank server id.
    val hasJoinedServerInvite = activeGameState.invite?.serverId.isNullOrBlank().not()
    val activeInvite = activeGameState.invite
    // True when this device hosts the very game it has joined: a host session exists and its
    // server and game ids match the invite's, ignoring case. In that case the host session's theme
    // is used instead of the server's synced theme.
    val androidHostOwnsActiveInvite = hostedSession != null &&
            !activeInvite?.serverId.isNullOrBlank() &&
            hostedSession.serverId.equals(activeInvite?.serverId.orEmpty(), ignoreCase = true) &&
            hostedSession.gameId.equals(activeInvite?.gameId.orEmpty(), ignoreCase = true)
    // Falls back to the "default" theme id when no host session exists.
    val androidHostFeedbackTheme = GameThemeDefaults.get(hostedSession?.themeId ?: "default")
        .forDisplayMode(displayMode)
    // Theme for joined-game screens: the host session's theme, else the server's synced theme,
    // else the app theme passed in. The first two are adapted to the current display mode.
    val activeGameFeedbackTheme = when {
        androidHostOwnsActiveInvite -> androidHostFeedbackTheme
        hasJoinedServerInvite -> GameThemeDefaults.get(syncSettings.theme).forDisplayMode(displayMode)
        else -> gameTheme
    }
    val promptServerId = activeGameState.invite?.serverId
    val promptPlayerId = activeGameState.player?.playerId
    // The location permission prompt is offered only to a signed-in player who is past the splash,
    // has joined a server and has a player id.
    val locationPromptEnabled = authState.user != null &&
            route != AppScreenRoute.Splash &&
            hasJoinedServerInvite &&
            !promptPlayerId.isNullOrBlank()
    LocationPermissionPromptEffect(promptServerId, promptPlayerId, locationPromptEnabled)

    // On the first composition the route is Splash, so this branch shows the splash and returns
    // early. The effect waits 1300 ms and switches to Home, which ends this branch for good.
    // Nothing below, including the phase effects, is composed before then.
    if (route == AppScreenRoute.Splash) { LaunchedEffect(Unit) { delay(1300); route = AppScreenRoute.Home }; AppSplashScreen(); return }
    // While signed out, only the sign-in screen is composed, inside the same feedback provider as
    // the rest of the app. Every effect below waits until auth reports a user.
    if (authState.user == null) {
        GameplayFeedbackProvider(gameplayFeedbackSettings, feedbackController) {
            SignInScreen(gameTheme, authState, authViewModel)
        }
        return
    }

    val userId = authState.user?.uid.orEmpty()
    // Resets the saved default theme to the default theme when the saved one needs an entitlement
    // that GameThemeEntitlements reports as not owned. It waits until entitlements count as
    // loaded: compatibility data or at least one grant is present, or an error is set, and loading
    // is false. An error also counts as loaded, and ownership is then judged on whatever data the
    // state holds.
    androidx.compose.runtime.LaunchedEffect(
        userId,
        defaultThemeId,
        profileEntitlementsState.loading,
        profileEntitlementsState.data
    ) {
        val entitlementsReady = profileEntitlementsState.data.compatibility != null ||
                profileEntitlementsState.data.grants.isNotEmpty() ||
                profileEntitlementsState.error != null
        if (userId.isNotBlank() && entitlementsReady && !profileEntitlementsState.loading) {
            val savedDefaultTheme = GameThemeDefaults.get(defaultThemeId)
            if (savedDefaultTheme.requiresEntitlement && !GameThemeEntitlements.isThemeOwned(savedDefaultTheme, profileEntitlementsState)) {
                // If the caller stores the new id, this effect runs again with it as the key. The
                // default theme then passes the entitlement check without further changes.
                onDefaultThemeChange(GameThemeDefaults.default.id)
            }
        }
    }
    // The signed-in user owns the snapshot's server when both ids are non-blank and equal,
    // ignoring case. The same value becomes hostControlsEnabled in AppNavContent.
    val bugReportServerOwnerUserId = gameSnapshot.ownerUserId
    val bugReportIsSignedInOwner = userId.isNotBlank() &&
            bugReportServerOwnerUserId.isNotBlank() &&
            bugReportServerOwnerUserId.equals(userId, ignoreCase = true)

    // Refreshes the crash context from a new BugReportSnapshot whenever one of the listed keys
    // changes. Changes outside these keys, such as an edit inside a player entry that leaves the
    // player count the same, do not trigger a refresh. The recent-event list is left empty here,
    // while buildBugReportSnapshot fills it from the event buffer.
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
        // Uses the profile's display name, or the player's handle when the name is blank.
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

    // Runs once per route change. It logs the screen name, marks the QR state "scanning" on either
    // scan route and "idle" elsewhere, and records a screen_opened event in the bug-report buffer.
    androidx.compose.runtime.LaunchedEffect(route) {
        CrashContextReporter.setCurrentScreen(route.name)
        CrashContextReporter.setQrScanState(if (route == AppScreenRoute.ScanGameQr || route == AppScreenRoute.ScanPlayerQr) "scanning" else "idle")
        BugReportEventBuffer.record("screen_opened", route.name)
    }

    // Loads the profile whenever the signed-in user changes, skipping a blank id.
    androidx.compose.runtime.LaunchedEffect(userId) { if (userId.isNotBlank()) gameViewModel.loadUserProfile(userId) }
    // If the host setup route is shown while a host session is already active, moves on to the
    // host lobby. The setup screen's start callback does not touch the route, so this effect is
    // what leads from setup to the lobby.
    androidx.compose.runtime.LaunchedEffect(hostState.session?.serverId, route) {
        if (route == AppScreenRoute.AndroidHostSetup && hostState.session?.isActive == true) {
            route = AppScreenRoute.AndroidHostLobby
        }
    }
    // Once a player id appears while ConfirmJoin is shown, the join has gone through and the lobby
    // opens. The effect is keyed only on the player id, so it fires when the id changes, not on
    // later route changes.
    androidx.compose.runtime.LaunchedEffect(activeGameState.player?.playerId) {
        if (activeGameState.player != null && route == AppScreenRoute.ConfirmJoin) route = AppScreenRoute.Lobby
    }
    // Newest event by creation time, or null for an empty feed.
    val latestEvent = eventFeed.maxByOrNull { it.createdAtMillis }
    // Read during composition, so event ages are measured at this recomposition. No timer re-reads
    // the clock; it is read again only when something else recomposes AppNav.
    val nowMillis = System.currentTimeMillis()
    // Events from the last two minutes count as recent.
    val latestEvents = eventFeed.filter {
        it.createdAtMillis > 0L && nowMillis - it.createdAtMillis in 0..120_000L
    }
    // Age of the newest event. A missing or non-positive timestamp maps to Long.MAX_VALUE, and a
    // timestamp in the future gives a negative age. Neither falls in 0..120_000, so neither counts
    // as recent.
    val latestEventAgeMillis = latestEvent?.createdAtMillis
        ?.takeIf { it > 0L }
        ?.let { nowMillis - it }
        ?: Long.MAX_VALUE
    val latestEventIsRecent = latestEventAgeMillis in 0..120_000L
    // True only when the newest event is itself a recent start. An older start followed by any
    // other event gives false.
    val newestEventStartedGame = latestEventIsRecent &&
            GameEventTypeStartsGame(latestEvent?.type.orEmpty())
    // Latest start among recent events, or null when there is none. The finish below works the
    // same way.
    val latestGameStartedAtMillis = latestEvents
        .filter { GameEventTypeStartsGame(it.type) }
        .maxOfOrNull { it.createdAtMillis }
    val latestGameFinishedAtMillis = latestEvents
        .filter { GameEventTypeFinishesGame(it.type) }
        .maxOfOrNull { it.createdAtMillis }
    // A finish counts when three things hold: a recent finish exists, it is no older than the
    // latest recent start, and it is at most 1 s before the snapshot's start time. Example: with
    // the snapshot started at 100_000, a finish at 98_500 gives 99_500, which is below 100_000, so
    // it belongs to an earlier round and is ignored. A finish at 99_200 gives 100_200 and counts.
    val newestEventFinishedGame = latestGameFinishedAtMillis != null &&
            (latestGameStartedAtMillis == null || latestGameFinishedAtMillis >= latestGameStartedAtMillis) &&
            (gameSnapshot.startedAtMillis <= 0L || latestGameFinishedAtMillis + 1_000L >= gameSnapshot.startedAtMillis)
    // True when the newest event is recent and both its type and its message mark the server as
    // closed.
    val latestGameClosedHostedServer = latestEventIsRecent &&
            GameEventTypeClosesServer(latestEvent?.type.orEmpty(), latestEvent?.message.orEmpty())

    // Records each new newest event once in the bug-report buffer, keyed by its event id, with a
    // blank type logged as "unknown".
    androidx.compose.runtime.LaunchedEffect(latestEvent?.eventId) {
        latestEvent ?: return@LaunchedEffect
        BugReportEventBuffer.record(
            "game_event_${latestEvent.type.ifBlank { "unknown" }}",
            route.name,
            latestEvent.message
        )
    }
    // Phase navigation. Any key change cancels a pending run and starts a new one, so only the
    // latest state can change the route. Each run picks a target route from the snapshot, recent
    // events and the local player. It then waits 275 ms and switches only if the route is
    // unchanged and no modal or toast holds the change.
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
        // Captured before any delay, so the later check can tell whether the user or another
        // effect moved the route in the meantime.
        val routeBeforeDelay = route
        val snapshotFinished = GameSnapshotStatusIsFinished(gameSnapshot.status)
        // A finished game wins on a live screen. A finished status or a finish event sends the
        // player to PostGameLobby whatever their own state, and no other target is considered.
        if (isLiveGameplayScreen(routeBeforeDelay) && (snapshotFinished || newestEventFinishedGame)) {
            // A held change is not retried on a timer. It is tried again when the notification id
            // changes, because currentNotification?.id is one of the keys.
            if (currentNotification.holdsAutomaticPhaseNavigation()) return@LaunchedEffect
            delay(275)
            // route and currentNotification read their State on each access. After the delay they
            // give the current values, not the ones the run started with.
            if (route == routeBeforeDelay && !currentNotification.holdsAutomaticPhaseNavigation()) {
                route = AppScreenRoute.PostGameLobby
            }
            return@LaunchedEffect
        }
        // Without a player, or with a blank player id, none of the other transitions apply.
        val activePlayer = activeGameState.player ?: return@LaunchedEffect
        val activePlayerId = activePlayer.playerId
        if (activePlayerId.isBlank()) return@LaunchedEffect
        // The snapshot's entry for the local player replaces the joined state when present. It is
        // copied back into the view model and used for the checks below.
        val snapshotPlayer = gameSnapshot.players.firstOrNull { it.playerId == activePlayerId }
        if (snapshotPlayer != null) {
            gameViewModel.updateCurrentPlayerFromSnapshot(snapshotPlayer)
        }
        val currentPlayer = snapshotPlayer ?: activePlayer
        // The out-of-bounds state string is compared without regard to case.
        val outOfBounds = currentPlayer.playerState.equals("out_of_bounds", ignoreCase = true)
        val captureTheFlag = gameSnapshot.gameMode.equals("capture_the_flag", ignoreCase = true) ||
                gameSnapshot.gameMode.equals("capture the flag", ignoreCase = true)
        // Dead players stay in play in capture the flag.
        val eliminated = !currentPlayer.isAlive && !captureTheFlag
        // Either an active snapshot or a started status word is enough.
        val gameplayStarted = gameSnapshot.isActive || GameSnapshotStatusIsStarted(gameSnapshot.status)
        // Screens where the player waits for the next phase.
        val onWaitingRoute = routeBeforeDelay == AppScreenRoute.Lobby ||
                routeBeforeDelay == AppScreenRoute.PostGameLobby ||
                routeBeforeDelay == AppScreenRoute.SyncingPlayers
        // Targets are tried in order. First, from a waiting screen, a started game or a recent
        // start event leads to SyncingPlayers, if the player is in bounds and not eliminated and
        // the snapshot is neither finished nor waiting or cancelled. Second, from a live screen,
        // going out of bounds, elimination, a finished status, or an inactive game with a finish
        // event leads to PostGameLobby. Third, from a live, post-game or syncing screen, a ready
        // and unfinished snapshot leads back to Lobby. Example: in Lobby with status "Running", a
        // living player moves to SyncingPlayers.
        val targetRoute = when {
            onWaitingRoute && !outOfBounds && !eliminated && !snapshotFinished &&
                    !gameSnapshot.isWaitingOrCancelled && (gameplayStarted || newestEventStartedGame) ->
                AppScreenRoute.SyncingPlayers
            isLiveGameplayScreen(routeBeforeDelay) && (outOfBounds || eliminated || snapshotFinished ||
                    !gameSnapshot.isActive && newestEventFinishedGame) ->
                AppScreenRoute.PostGameLobby
            (isLiveGameplayScreen(routeBeforeDelay) || routeBeforeDelay == AppScreenRoute.PostGameLobby ||
                    routeBeforeDelay == AppScreenRoute.SyncingPlayers) && gameSnapshot.isReady && !snapshotFinished ->
                AppScreenRoute.Lobby
            else -> null
        }
        // Nothing to do when no target applies or the player is already on it.
        if (targetRoute == null || targetRoute == routeBeforeDelay) return@LaunchedEffect
        // Logged before the hold check, so the log also shows planned changes that a notification
        // then holds.
        AndroidFirestoreUsageLogger.info(
            "phase_navigation_route_change_planned",
            "from=${routeBeforeDelay.name} to=${targetRoute.name} status=${gameSnapshot.status} active=${gameSnapshot.isActive}" +
                    " ready=${gameSnapshot.isReady} mode=${gameSnapshot.gameMode} playerState=${currentPlayer.playerState}" +
                    " playerAlive=${currentPlayer.isAlive} startEvent=$newestEventStartedGame finishEvent=$newestEventFinishedGame" +
                    " eventType=${latestEvent?.type.orEmpty()} eventId=${latestEvent?.eventId.orEmpty()}"
        )
        // A pending notification holds every phase change except the move to syncing players.
        if (currentNotification.holdsAutomaticPhaseNavigation() && targetRoute != AppScreenRoute.SyncingPlayers) {
            AndroidFirestoreUsageLogger.info(
                "phase_navigation_route_change_held",
                "from=${routeBeforeDelay.name} to=${targetRoute.name} notification=${currentNotification?.type}"
            )
            return@LaunchedEffect
        }
        // The short wait lets bursts of state updates settle. If a key changes during the wait,
        // this run is cancelled and a new one decides with fresh values.
        delay(275)
        // The hold is checked again after the wait, because a notification may have appeared
        // during it. The move to SyncingPlayers is never held.
        val heldAfterDelay = currentNotification.holdsAutomaticPhaseNavigation() &&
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

    // Key of the last close notice posted, so the same notice is not posted again on every re-run.
    // It is cleared when the player shows up in the roster or when a new join request attaches.
    var lastLobbyCloseNoticeKey by remember { mutableStateOf("") }
    // Join-request key for which the close-notice tracking below was last reset.
    var lobbyCloseNoticeJoinRequestKey by remember { mutableStateOf("") }
    // Time the current join request attached, or 0 when there is none. AppNavContent receives this
    // state as handledNotificationState, and dismissNotificationAndLeave reads it for its 15 s
    // window.
    val lobbyCloseJoinRequestAttachedAtMillisState = remember { mutableStateOf(0L) }
    var lobbyCloseJoinRequestAttachedAtMillis by lobbyCloseJoinRequestAttachedAtMillisState
    // Whether the local player has been seen in the snapshot roster since the current join
    // request. It is passed on as notificationFlagState. Both here and on dismissal it separates a
    // player who was listed and then vanished from one whose roster has not shown them yet.
    val currentPlayerWasVisibleInLobbyRosterState = remember { mutableStateOf(false) }
    var currentPlayerWasVisibleInLobbyRoster by currentPlayerWasVisibleInLobbyRosterState

    // Changes whenever the server, game, player id or last join request id changes, so a rejoin
    // with a new request counts as a fresh join.
    val lobbyJoinRequestAttachmentKey = listOf(
        activeGameState.invite?.serverId.orEmpty(),
        activeGameState.invite?.gameId.orEmpty(),
        activeGameState.player?.playerId.orEmpty(),
        activeGameState.player?.lastJoinRequestId.orEmpty()
    ).joinToString("|")
    // Sorted before joining, so a reordered roster with the same players gives the same key and
    // does not restart the close-notice effect.
    val gameSnapshotPlayerIds = gameSnapshot.players.map { it.playerId }.sorted()
        .joinToString("|")

    // On each new attachment key with a player, stamps the attach time and resets the roster flag
    // and the last notice key. Without a player, it clears the tracking but keeps the last notice
    // key. The inner comparison skips the reset when the tracking already belongs to this key.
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
        // Close-notice effect. It posts one modal notice when the joined server goes offline or
        // closes, and checks again on every route, status, roster and event change.
        val currentPlayerId = activeGameState.player?.playerId
        // The player counts as listed only with a non-blank id that is present in the snapshot's
        // players.
        val currentPlayerIsInRoster = !currentPlayerId.isNullOrBlank() &&
                gameSnapshot.players.any { it.playerId == currentPlayerId }
        var playerRemovedAfterVisibility = ""
        // Once listed, the player is marked as seen in this lobby, and clearing the last key lets
        // a later close post a fresh notice.
        if (currentPlayerIsInRoster) {
            currentPlayerWasVisibleInLobbyRoster = true
            lastLobbyCloseNoticeKey = ""
        }
        // A join request attached in the last 15 seconds may not be in the roster yet.
        val lobbyJoinRequestRecentlyAttached = lobbyCloseJoinRequestAttachedAtMillis > 0L &&
                System.currentTimeMillis() - lobbyCloseJoinRequestAttachedAtMillis < 15_000
        val onLiveGameplayScreen = isLiveGameplayScreen(route)
        val explicitCloseEventActive = latestGameClosedHostedServer
        // The server counts as closed only while the snapshot is waiting or cancelled. Even then,
        // it also needs an explicit close event, a live screen, or a player who had been listed
        // and is now missing outside the 15 s grace after a join request. Example: a player who
        // joined 20 s ago, was listed and is now missing while the lobby waits gets a notice; at
        // 10 s they do not.
        val shouldNoticeClosedServer = gameSnapshot.isWaitingOrCancelled &&
                (explicitCloseEventActive || onLiveGameplayScreen ||
                        (!lobbyJoinRequestRecentlyAttached && !currentPlayerIsInRoster && currentPlayerWasVisibleInLobbyRoster))
        // Only on joined-server screens and with a player id. An offline server takes precedence
        // over a closed one when the type is chosen below.
        if (route.isJoinedServerScreen() && !currentPlayerId.isNullOrBlank() && (gameSnapshot.appearsOffline || shouldNoticeClosedServer)) {
            val closeType = if (gameSnapshot.appearsOffline) {
                GameNotificationType.ServerOffline
            } else {
                GameNotificationType.ServerCancelled
            }
            // The suffix carries the close event's id. That makes the notice unique per close
            // event and marks it for isHardServerCloseNotification when it is dismissed.
            if (explicitCloseEventActive) {
                playerRemovedAfterVisibility = "_hard_close_${latestEvent?.eventId.orEmpty()}"
            }
            // The key combines the type, status, connection status, join-request key and
            // hard-close suffix. A repeat with the same key is skipped, while a change in any part
            // posts a new notice.
            val noticeKey = "${closeType.name}_${gameSnapshot.status}_${gameSnapshot.connectionStatus}_${lobbyCloseNoticeJoinRequestKey}$playerRemovedAfterVisibility"
            if (lastLobbyCloseNoticeKey != noticeKey) {
                lastLobbyCloseNoticeKey = noticeKey
                // Posted as Modal, which also holds automatic phase navigation until the player
                // dismisses it.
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

    // Theme for the ghost pet: the host session's theme on the host lobby, the joined game's theme
    // on joined-server screens, and the app theme elsewhere.
    val screenTheme = when {
        route == AppScreenRoute.AndroidHostLobby -> androidHostFeedbackTheme
        route.isJoinedServerScreen() -> activeGameFeedbackTheme
        else -> gameTheme
    }
    // The mascot appears only on the routes that allow it, outside an active or paused game, and
    // while no notification is shown.
    val hauntedMascotAllowed = route.isHauntedGhostPetSafeScreen() &&
            !gameSnapshot.isActive &&
            !gameSnapshot.isPaused &&
            currentNotification == null
    // Animation clock for the ghost pet, handed on through HauntedGhostPetSharedState.
    var hauntedMascotAnimationFrameMillis by remember { mutableStateOf(System.currentTimeMillis()) }

    // Restarts when the permission or the route changes. While the mascot is allowed, the loop
    // below runs until the next restart. When it is not, the effect writes the clock once and
    // ends, so no frames tick.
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

    // The ghost pet drawn behind each AppScreen reads the mascot clock, the route and the last touch.
    val hauntedGhostPetSharedState = HauntedGhostPetSharedState(
        hauntedMascotAllowed, interactionState.value, route.name, hauntedMascotAnimationFrameMillis
    )
    // Wraps the content in the feedback provider and supplies the ghost pet state through
    // LocalHauntedGhostPetSharedState, so any screen below can read it without a parameter.
    GameplayFeedbackProvider(gameplayFeedbackSettings, feedbackController) {
        CompositionLocalProvider(LocalHauntedGhostPetSharedState provides hauntedGhostPetSharedState) {
            // Values are wrapped with rememberUpdatedState so that AppNavContent, and the
            // callbacks it creates, always read the latest one. The MutableStates passed as they
            // are stay shared with AppNav, so writes from either side are seen by both.
            // handledNotificationState is the join-request attach time, and notificationFlagState
            // is the roster-seen flag.
            AppNavContent(
                theme = gameTheme,
                authViewModel = authViewModel,
                routeState = routeState,
                gameViewModel = gameViewModel,
                joinState = rememberUpdatedState(joinState),
                activeGameState = rememberUpdatedState(activeGameState),
                syncSettingsState = rememberUpdatedState(syncSettings),
                gameEventsState = rememberUpdatedState(eventFeed),
                snapshotState = rememberUpdatedState(gameSnapshot),
                userProfileState = rememberUpdatedState(userProfile),
                profileSaveState = rememberUpdatedState(profileSaveState),
                profileShowcaseState = rememberUpdatedState(profileShowcaseState),
                entitlementsState = rememberUpdatedState(profileEntitlementsState),
                profileRedeemState = rememberUpdatedState(profileRedeemState),
                hostViewModel = androidHostViewModel,
                hostUiState = rememberUpdatedState(hostState),
                notificationState = rememberUpdatedState(currentNotification),
                language = playerLanguage,
                onLanguageSelected = onPlayerLanguageChange,
                selectedThemeId = defaultThemeId,
                onThemeSelected = onDefaultThemeChange,
                displayMode = displayMode,
                onDisplayModeSelected = onDisplayModeChange,
                uid = userId,
                context = context,
                hostControlsEnabled = bugReportIsSignedInOwner,
                ghostPetTheme = screenTheme,
                hostTheme = androidHostFeedbackTheme,
                gameTheme = activeGameFeedbackTheme,
                feedbackSettings = gameplayFeedbackSettings,
                feedbackSettingsState = gameplayFeedbackSettingsState,
                locationUploadState = rememberUpdatedState(locationUploadState),
                proximityTaggingState = rememberUpdatedState(proximityTaggingState),
                ghostPetEnabled = hauntedMascotAllowed,
                interactionState = interactionState,
                profileFocusState = profileFocusState,
                pendingInviteState = pendingInviteState,
                handledNotificationState = lobbyCloseJoinRequestAttachedAtMillisState,
                notificationFlagState = currentPlayerWasVisibleInLobbyRosterState
            )
        }
    }
}

// Root content of the app: the screen for the current route, the gameplay effects that run
// alongside it and the overlays drawn above it.
@Composable
internal fun AppNavContent(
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
    userProfileState: State<UserProfile>,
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
    handledNotificationState: MutableState<Long>,
    notificationFlagState: MutableState<Boolean>,
) {
    val modifier = Modifier.fillMaxSize()
    // The root Box holds the current screen and every overlay as children, so their zIndex values
    // set the drawing order.
    Box(
        // Every touch counts as player activity for the ghost pet overlay. The loop ends only when
        // this Box leaves composition, because the key Unit never changes.
        modifier.pointerInput(Unit, PointerInteractionHandler(interactionState)),
        contentAlignment = Alignment.TopStart
    ) {
        // Player read once for the tagging checks below.
        val player = activeGameUiState(activeGameState).player
        // These feedback effects run on every route and react to the current notification, team
        // scores, objective progress, boundary state and the capture-the-flag countdown.
        GameplayNotificationFeedbackEffect(notificationState.gameNotification())
        GameplayTeamScoreFeedbackEffect(gameSnapshot(snapshotState), activeGameUiState(activeGameState).player)
        GameplayObjectiveProgressFeedbackEffect(gameSnapshot(snapshotState), activeGameUiState(activeGameState).player)
        GameplayBoundaryWarningFeedbackEffect(locationUploadState.locationUploadState())
        GameplayCtfCountdownTickEffect(gameSnapshot(snapshotState))

        // Tagging must be allowed by both the sync settings and the snapshot.
        val allowTagging =
            syncSettingsState.gameSyncSettings().allowProximityTagging == true &&
                    gameSnapshot(snapshotState).allowProximityTagging == true

        // BLE tagging is considered only on the dashboard and radar routes.
        val taggingRoute =
            currentRoute(routeState) == AppScreenRoute.GameDashboard ||
                    currentRoute(routeState) == AppScreenRoute.Radar

        // A dead or missing player never takes part in BLE tagging.
        val taggingOn =
            taggingRoute &&
                    allowTagging &&
                    player != null &&
                    player.isAlive

        // Advertising and scanning also need an active snapshot, while enabled needs only the
        // route, the permission and a living player.
        val taggingActive =
            taggingOn && (gameSnapshot(snapshotState).isActive == true)

        // "" when no server has been joined.
        val serverId = activeGameUiState(activeGameState).invite?.serverId.orEmpty()
        val players = gameSnapshot(snapshotState).players

        // This runs on every route, outside the route switch, so the effect stays in composition
        // and is turned on and off through enabled instead of being torn down. scanEnabled
        // receives taggingActive, which already requires player.isAlive through taggingOn.
        BleProximityTaggingEffect(
            enabled = taggingOn,
            advertiseEnabled = taggingActive,
            scanEnabled = taggingActive,
            serverId = serverId,
            currentPlayer = player,
            players = players,
            onStateChanged = gameViewModel::onProximityTag
        )

        // Exactly one branch composes per route. Effects inside a branch leave composition, and
        // are cancelled, when the route changes.
        when (currentRoute(routeState)) {
            // Reached only if the route is set back to Splash later, because AppNav returns before
            // composing this content while the first splash runs.
            AppScreenRoute.Splash -> AppSplashScreen()
            AppScreenRoute.Home -> {
                val id = language.id
                // Switching language reloads the home data, the platform status in that language.
                LaunchedEffect(uid, id) {
                    with(HomeRefreshAction(uid, hostViewModel, language, gameViewModel)) { invoke() }
                }
                val profile = userProfileState.userProfile()
                val platformStatus = hostUiState.androidHostUiState().cloudCatalogue.platformStatus

                // Joining resets any earlier join state before the scanner opens. The shop forces
                // an entitlements load before switching, and hosting and signing out go through
                // their helpers below.
                HomeScreen(
                    theme = theme,
                    uid = uid,
                    userProfile = profile,
                    platformStatus = platformStatus,
                    onOpenProfile = {
                        openProfileAfterSave(gameViewModel, uid, profileFocusState, routeState)
                    },
                    onJoinGame = {
                        gameViewModel.resetJoinState()
                        setRoute(routeState, AppScreenRoute.ScanGameQr)
                    },
                    onHostGame = {
                        openHostSetup(hostViewModel, gameViewModel, uid, language, routeState)
                    },
                    onOpenShop = {
                        gameViewModel.loadProfileEntitlements(uid, force = true)
                        setRoute(routeState, AppScreenRoute.Shop)
                    },
                    onSignOut = {
                        signOutToHome(gameViewModel, authViewModel, pendingInviteState, routeState)
                    }
                )
            }

            // Forces an entitlements load on entry and whenever uid changes, while the refresh
            // button uses refreshProfileEntitlements instead. Buying opens the profile without the
            // entitlements focus. Upgrading opens it focused on entitlements, with a cleared
            // redeem form.
            AppScreenRoute.Shop -> {
                LaunchedEffect(uid) {
                    gameViewModel.loadProfileEntitlements(uid, force = true)
                }
                val entitlements = entitlementsState.profileEntitlementsUiState()
                ShopPlaceholderScreen(
                    theme = theme,
                    entitlements = entitlements,
                    onRefresh = { gameViewModel.refreshProfileEntitlements(uid) },
                    onBuyContent = {
                        openProfileFromMenu(gameViewModel, uid, profileFocusState, routeState)
                    },
                    onUpgradeHost = {
                        openProfileAndResetRedeem(gameViewModel, uid, profileFocusState, routeState)
                    },
                    onBack = { setRoute(routeState, AppScreenRoute.Home) }
                )
            }

            // Forces an entitlements load on entry. The sound and haptic toggles are saved to
            // preferences first and then copied into the settings state, which rebuilds the
            // feedback controller in AppNav.
            AppScreenRoute.Profile -> {
                LaunchedEffect(uid) {
                    gameViewModel.loadProfileEntitlements(uid, force = true)
                }
                val profile = userProfileState.userProfile()
                ProfileScreen(
                    theme = theme,
                    userProfile = profile,
                    saveUiState = profileSaveState.profileSaveUiState(),
                    showcaseUiState = profileShowcaseState.profileShowcaseUiState(),
                    entitlementsUiState = entitlementsState.profileEntitlementsUiState(),
                    redeemUiState = profileRedeemState.profileRedeemUiState(),
                    focusEntitlements = profileFocusState.value,
                    language = language,
                    onLanguageSelected = onLanguageSelected,
                    selectedThemeId = selectedThemeId,
                    onThemeSelected = onThemeSelected,
                    displayMode = displayMode,
                    onDisplayModeSelected = onDisplayModeSelected,
                    feedbackSettings = feedbackSettings,
                    onSoundEffectsChanged = { enabled ->
                        GameplayFeedbackPreferences.saveSoundEffects(context, enabled)
                        feedbackSettingsState.value = feedbackSettingsState.value.copy(soundEffectsEnabled = enabled)
                    },
                    onHapticsChanged = { enabled ->
                        GameplayFeedbackPreferences.saveHaptics(context, enabled)
                        feedbackSettingsState.value = feedbackSettingsState.value.copy(hapticsEnabled = enabled)
                    },
                    onBack = {
                        setFlag(profileFocusState, false)
                        setRoute(routeState, AppScreenRoute.Home)
                    },
                    onSaveProfile = { displayName, age ->
                        gameViewModel.saveUserProfile(uid, displayName, age)
                    },
                    onLoadShowcase = { gameViewModel.loadProfileShowcase(uid, force = true) },
                    onLoadEntitlements = { gameViewModel.refreshProfileEntitlements(uid) },
                    onRedeemCode = { code -> gameViewModel.redeemProfileCode(uid, code) },
                    onSignOut = {
                        signOutFromProfile(gameViewModel, authViewModel, pendingInviteState, routeState)
                    }
                )
            }

            // Starting the host passes the chosen config and the current profile to
            // startHostSession. Nothing here changes the route; AppNav's setup effect moves to the
            // host lobby once the session is active.
            AppScreenRoute.AndroidHostSetup -> {
                val profile = userProfileState.userProfile()
                val hostState = hostUiState.androidHostUiState()
                AndroidHostSetupScreen(
                    theme = theme,
                    uid = uid,
                    userProfile = profile,
                    hostPlatformState = hostState,
                    themeId = selectedThemeId,
                    onBack = { setRoute(routeState, AppScreenRoute.Home) },
                    onStartHost = { config ->
                        startHostSession(hostViewModel, uid, userProfileState, config)
                    }
                )
            }

            // Loads the host lobby for the session's server id, or "" when no session exists, and
            // loads it again when that id changes.
            AppScreenRoute.AndroidHostLobby -> {
                val hostServerId = hostUiState.androidHostUiState().session?.serverId.orEmpty()
                LaunchedEffect(hostServerId) {
                    gameViewModel.loadHostLobby(hostServerId)
                }
                val hostState = hostUiState.androidHostUiState()

                // Uses the host session's own theme. Starting the game attaches the host as a
                // player and opens SyncingPlayers. Stopping waits for the session to stop before
                // going home, while cancelling clears the session and goes home at once.
                AndroidHostLobbyScreen(
                    theme = hostTheme,
                    hostPlatformState = hostState,
                    onStartQrHost = hostViewModel::startHostSession,
                    onStartGame = { startAndroidHostedGame(hostViewModel, gameViewModel, routeState) },
                    onStopHost = { stopHost(hostViewModel, routeState) },
                    onCancel = {
                        hostViewModel.clearHostSession()
                        setRoute(routeState, AppScreenRoute.Home)
                    },
                    onConfigChanged = hostViewModel::onHostConfigChanged,
                    onLobbyAction = hostViewModel::onHostLobbyAction
                )
            }

            // A scanned invite is stored, and ConfirmJoin opens.
            AppScreenRoute.ScanGameQr -> {
                QrScanScreen(
                    gameTheme = theme,
                    onInviteScanned = { invite ->
                        showConfirmJoin(gameViewModel, pendingInviteState, routeState, invite)
                    },
                    onCancel = { setRoute(routeState, AppScreenRoute.Home) }
                )
            }

            // The invite may be null here, and then requestJoin does nothing. A join that goes
            // through is picked up by AppNav, which moves to Lobby when a player id appears.
            AppScreenRoute.ConfirmJoin -> {
                val pendingInvite = currentInvite(pendingInviteState)
                val profile = userProfileState.userProfile()
                val joinUiState = joinState.joinGameUiState()

                ConfirmJoinScreen(
                    gameTheme = theme,
                    invite = pendingInvite,
                    userId = uid,
                    savedProfile = profile,
                    joinState = joinUiState,
                    onBack = {
                        gameViewModel.resetJoinState()
                        setRoute(routeState, AppScreenRoute.Home)
                    },
                    onJoin = { displayName, avatarIndex ->
                        requestJoin(gameViewModel, uid, pendingInviteState, displayName, avatarIndex)
                    }
                )
            }

            // Loads lobby data for the joined server and player, and loads it again when either
            // changes.
            AppScreenRoute.Lobby -> {
                val gameServerId = activeGameUiState(activeGameState).invite?.serverId
                val playerId = activeGameUiState(activeGameState).player?.playerId
                LaunchedEffect(gameServerId, playerId) {
                    gameViewModel.loadLobby(gameServerId, playerId)
                }
                val activeGame = activeGameUiState(activeGameState)
                val snapshot = gameSnapshot(snapshotState)

                GameLobbyScreen(
                    gameTheme = gameTheme,
                    activeGameState = activeGame,
                    gameSnapshot = snapshot,
                    onLeaveServer = {
                        leaveLobby(
                            gameServerId,
                            playerId,
                            gameViewModel,
                            pendingInviteState,
                            routeState
                        )
                    }
                )
            }

            // Works like the lobby branch but loads post-game data and leaves with the post-game
            // origin label.
            AppScreenRoute.PostGameLobby -> {
                val gameServerId = activeGameUiState(activeGameState).invite?.serverId
                val playerId = activeGameUiState(activeGameState).player?.playerId
                LaunchedEffect(gameServerId, playerId) {
                    gameViewModel.loadPostGame(gameServerId, playerId)
                }
                val activeGame = activeGameUiState(activeGameState)
                val snapshot = gameSnapshot(snapshotState)

                PostGameLobbyScreen(
                    gameTheme = gameTheme,
                    activeGameState = activeGame,
                    gameSnapshot = snapshot,
                    onLeaveServer = {
                        leavePostGame(
                            gameServerId,
                            playerId,
                            gameViewModel,
                            pendingInviteState,
                            routeState
                        )
                    }
                )
            }

            // The start-sync gate. It counts down to the host's release time, or to a local
            // deadline 10 s after this sync generation was first seen. Meanwhile it uploads
            // location without boundary enforcement.
            AppScreenRoute.SyncingPlayers -> {
                val generationKey = gameSnapshot(snapshotState).effectiveStartSyncGenerationKey()
                val gameServerId = activeGameUiState(activeGameState).invite?.serverId
                val playerId = activeGameUiState(activeGameState).player?.playerId
                // Location is uploaded for joined players that are alive, and always in capture the flag.
                val canUploadLocation = activeGameUiState(activeGameState).player != null &&
                        (activeGameUiState(activeGameState).player?.isAlive != false ||
                                gameSnapshot(snapshotState).gameMode.equals(
                                    "capture_the_flag",
                                    ignoreCase = true
                                ) ||
                                gameSnapshot(snapshotState).gameMode.equals(
                                    "capture the flag",
                                    ignoreCase = true
                                ))
                // Remembered per generation key, so recompositions keep the same local deadline
                // while a new generation starts a fresh 10 s window. Example: a generation first
                // seen at 50_000 gets a fallback release at 60_000.
                val syncStartedAtMillis = remember(generationKey) { System.currentTimeMillis() }
                val localReleaseAtMillis = remember(generationKey) { syncStartedAtMillis + 10_000L }
                val syncNowState = remember(generationKey) { mutableStateOf(syncStartedAtMillis) }

                // Reloads sync data for each generation, and when the server or player changes.
                LaunchedEffect(
                    gameServerId,
                    playerId,
                    generationKey
                ) { gameViewModel.loadSync(gameServerId, playerId) }
                val syncSettings = syncSettingsState.gameSyncSettings()
                val uploadEnabled = gameSnapshot(snapshotState).isActive == true && canUploadLocation
                val playZone = gameSnapshot(snapshotState).playZone
                // Boundary enforcement is off during the sync, and a violation does nothing.
                // Locations still upload once the game is active and the player may upload.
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
                    onLocation = { latitude, longitude, accuracyMeters, speedMetersPerSecond ->
                        uploadLocation(
                            gameViewModel,
                            activeGameState,
                            latitude,
                            longitude,
                            accuracyMeters,
                            speedMetersPerSecond
                        )
                    }
                )

                val status = gameSnapshot(snapshotState).status
                val gameMode = gameSnapshot(snapshotState).gameMode
                // Runs again on each change of generation, status or mode.
                LaunchedEffect(generationKey, status, gameMode) {
                    logSyncGateOpened(generationKey, localReleaseAtMillis, snapshotState)
                }

                // Example: with no release time in the snapshot, this is the local 60_000 from
                // above; a host release at 61_500 wins over it.
                val releaseAtMillis = effectiveStartSyncReleaseAtMillis(
                    snapshot = gameSnapshot(snapshotState),
                    localFallbackEndsAtMillis = localReleaseAtMillis
                )
                val releaseStatus = gameSnapshot(snapshotState).status
                // Re-runs the release gate whenever the computed release time, the snapshot status or
                // the generation changes. A status change alone triggers it again even when the
                // release time is unchanged.
                LaunchedEffect(
                    releaseAtMillis,
                    releaseStatus,
                    generationKey
                ) { releaseSyncGate(releaseAtMillis, generationKey, gameViewModel, snapshotState, syncNowState, routeState) }
                // Seconds left, rounded up. Example: release at 60_000 and syncNowState at 57_400
                // give (2_600 + 999) / 1_000 = 3. At or past the release time the count is 0.
                val secondsRemaining = if (releaseAtMillis > storedMillis(syncNowState)) {
                    ((releaseAtMillis - storedMillis(syncNowState) + 999L) / 1_000L)
                        .coerceAtLeast(
                            0L
                        )
                        .toInt()
                } else {
                    0
                }
                // Unlike the overlay below, this effect gets the unclamped count, which can reach
                // 0, together with the generation key.
                GameplayStartSyncCountdownTickEffect(
                    remainingSeconds = secondsRemaining,
                    syncGenerationKey = generationKey,
                    active = gameSnapshot(snapshotState).isActive
                )
                // Receives at least 1, so the overlay never shows 0 while this route is shown.
                GameplayStartSyncDelayOverlay(
                    remainingSeconds = secondsRemaining.coerceAtLeast(1),
                    gameMode = gameSnapshot(snapshotState).gameMode,
                    gameTheme = gameTheme
                )
            }

            // Live dashboard. It loads dashboard data, uploads location with the play-zone rule
            // from shouldEnforcePlayZoneBoundary, and composes the screen for the game mode.
            AppScreenRoute.GameDashboard -> {
                val gameServerId = activeGameUiState(activeGameState).invite?.serverId
                val playerId = activeGameUiState(activeGameState).player?.playerId
                LaunchedEffect(gameServerId, playerId) { gameViewModel.loadDashboard(gameServerId, playerId) }
                // Same rule as on the sync route: a living player, or any joined player in capture
                // the flag.
                val canUploadLocation = activeGameUiState(activeGameState).player != null &&
                        (activeGameUiState(activeGameState).player?.isAlive != false ||
                                gameSnapshot(snapshotState).gameMode.equals(
                                    "capture_the_flag",
                                    ignoreCase = true
                                ) ||
                                gameSnapshot(snapshotState).gameMode.equals(
                                    "capture the flag",
                                    ignoreCase = true
                                ))
                val uploadPlayerId = activeGameUiState(activeGameState).player?.playerId
                val syncSettings = syncSettingsState.gameSyncSettings()
                val uploadEnabled = gameSnapshot(snapshotState).isActive == true && canUploadLocation
                val shouldEnforce = shouldEnforcePlayZoneBoundary(gameSnapshot(snapshotState))
                val playZone = gameSnapshot(snapshotState).playZone
                // A boundary violation reports the player out of bounds and sends them to
                // PostGameLobby at once, without waiting for AppNav's phase effect.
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
                        reportOutOfBounds(gameViewModel, activeGameState, routeState)
                    },
                    onLocation = { latitude, longitude, accuracyMeters, speedMetersPerSecond ->
                        uploadLocationOnRefresh(
                            gameViewModel,
                            activeGameState,
                            latitude,
                            longitude,
                            accuracyMeters,
                            speedMetersPerSecond
                        )
                    }
                )
                val activeGame = activeGameUiState(activeGameState)
                val snapshot = gameSnapshot(snapshotState)

                // Mode names are lower-cased with Locale.ROOT and matched in both spaced and
                // underscore forms. Any other mode uses the generic GameDashboardScreen.
                when (gameSnapshot(snapshotState).gameMode.lowercase(Locale.ROOT)) {
                    "zombie extraction", "zombie_extraction" -> {
                        // Zombie extraction gets supply item use and objective reports only, with
                        // no player tagging callbacks.
                        ZombieExtractionGameScreen(
                            gameTheme = gameTheme,
                            activeGameState = activeGame,
                            syncSettings = syncSettings,
                            gameSnapshot = snapshot,
                            locationUploadState = locationUploadState.locationUploadState(),
                            onUseSupplyItem = { scannedPlayerId, latitude, longitude, accuracyMeters ->
                                useZombieSupplyItemAction(
                                    gameViewModel,
                                    activeGameState,
                                    scannedPlayerId,
                                    latitude,
                                    longitude,
                                    accuracyMeters
                                )
                            },
                            onReportInaccessibleObjective = { target, latitude, longitude, accuracyMeters ->
                                reportRadarTargetInaccessibleAction(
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
                        // In capture the flag, a scanned player QR goes through
                        // handleScannedPlayerTagAction, which blocks dead players and same-team
                        // tags. Leaving the game goes home at once.
                        CaptureTheFlagGameScreen(
                            gameTheme = gameTheme,
                            activeGameState = activeGame,
                            syncSettings = syncSettings,
                            gameSnapshot = snapshot,
                            locationUploadState = locationUploadState.locationUploadState(),
                            proximityTaggingState = proximityTaggingState.proximityTaggingUiState(),
                            onProximityTagCompleted = { target ->
                                requestProximityTagAction(
                                    gameViewModel,
                                    activeGameState,
                                    target
                                )
                            },
                            onCaptureFlagObjective = { scannedCode, latitude, longitude, accuracyMeters, count ->
                                captureFlagObjectiveAction(
                                    gameViewModel,
                                    activeGameState,
                                    scannedCode,
                                    latitude,
                                    longitude,
                                    accuracyMeters,
                                    count
                                )
                            },
                            onWarmupReady = { markCtfWarmupReadyAction(gameViewModel, activeGameState) },
                            onScanPlayerQrRaw = { scannedPlayerId ->
                                handleScannedPlayerTagAction(
                                    gameViewModel,
                                    activeGameState,
                                    snapshotState,
                                    scannedPlayerId
                                )
                            },
                            onOpenRadar = { setRoute(routeState, AppScreenRoute.Radar) },
                            onLeaveGame = {
                                gameViewModel.leaveActiveGame()
                                setRoute(routeState, AppScreenRoute.Home)
                            }
                        )
                    }

                    "zombie tag", "zombie_tag" -> {
                        // Zombie tag bites arrive either through BLE proximity or a scanned QR.
                        // The QR path sends the bite with no alive or team check here.
                        ZombieTagGameScreen(
                            gameTheme = gameTheme,
                            activeGameState = activeGame,
                            syncSettings = syncSettings,
                            gameSnapshot = snapshot,
                            locationUploadState = locationUploadState.locationUploadState(),
                            proximityTaggingState = proximityTaggingState.proximityTaggingUiState(),
                            onProximityBiteCompleted = { target ->
                                requestBiteFromProximity(
                                    gameViewModel,
                                    activeGameState,
                                    target
                                )
                            },
                            onScanPlayerQrRaw = { scannedPlayerId ->
                                handleBiteQrScan(
                                    gameViewModel,
                                    activeGameState,
                                    scannedPlayerId
                                )
                            },
                            onUseSurvivorItem = { scannedCode, latitude, longitude, accuracyMeters ->
                                useZombieItem(
                                    gameViewModel,
                                    activeGameState,
                                    scannedCode,
                                    latitude,
                                    longitude,
                                    accuracyMeters
                                )
                            },
                            onReportInaccessibleCrate = { target, latitude, longitude, accuracyMeters ->
                                reportInaccessibleCrate(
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
                        // Team elimination sends scanned QRs through handleTagQrScan, which blocks
                        // dead players and friendly fire.
                        TeamEliminationGameScreen(
                            gameTheme = gameTheme,
                            activeGameState = activeGame,
                            syncSettings = syncSettings,
                            gameSnapshot = snapshot,
                            locationUploadState = locationUploadState.locationUploadState(),
                            proximityTaggingState = proximityTaggingState.proximityTaggingUiState(),
                            onProximityTagCompleted = { target ->
                                requestTagFromProximity(
                                    gameViewModel,
                                    activeGameState,
                                    target
                                )
                            },
                            onScanPlayerQrRaw = { scannedPlayerId ->
                                handleTagQrScan(
                                    gameViewModel,
                                    activeGameState,
                                    snapshotState,
                                    scannedPlayerId
                                )
                            }
                        )
                    }

                    "ghost hunt", "ghost_hunt" -> {
                        // Each ghost hunt callback passes its arguments, in order, to the matching
                        // action helper.
                        GhostHuntGameScreen(
                            gameTheme = gameTheme,
                            activeGameState = activeGame,
                            syncSettings = syncSettings,
                            gameSnapshot = snapshot,
                            locationUploadState = locationUploadState.locationUploadState(),
                            onTrapChargeStarted = { scannedCode, latitude, longitude, accuracyMeters, signalLevel, bearing, distanceMeters ->
                                startGhostTrapChargeAction(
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
                            onTrapChargeCancelled = { scannedCode, latitude, longitude, accuracyMeters, signalLevel, bearing, distanceMeters ->
                                cancelGhostTrapChargeAction(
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
                            onReportInaccessibleGhost = { target, latitude, longitude, accuracyMeters ->
                                reportGhostTargetInaccessibleAction(
                                    gameViewModel,
                                    activeGameState,
                                    target,
                                    latitude,
                                    longitude,
                                    accuracyMeters
                                )
                            },
                            onLureGhost = { scannedCode, latitude, longitude, accuracyMeters, bearing, distanceMeters ->
                                lureGhostAction(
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
                            onTrapGhost = { scannedCode, latitude, longitude, accuracyMeters, signalLevel, bearing, distanceMeters ->
                                trapGhostAction(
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
                        // The generic dashboard shows the event feed. Opening the player scanner
                        // goes through openPlayerQrScannerAction, which keeps known-dead players
                        // out.
                        GameDashboardScreen(
                            gameTheme = gameTheme,
                            activeGameState = activeGame,
                            syncSettings = syncSettings,
                            gameEvents = gameEventsState.gameEventItems(),
                            gameSnapshot = snapshot,
                            locationUploadState = locationUploadState.locationUploadState(),
                            proximityTaggingState = proximityTaggingState.proximityTaggingUiState(),
                            onProximityTagCompleted = { target ->
                                requestProximityTagRetryAction(
                                    gameViewModel,
                                    activeGameState,
                                    target
                                )
                            },
                            onShowPlayerQr = { setRoute(routeState, AppScreenRoute.ShowPlayerQr) },
                            onOpenRadar = { setRoute(routeState, AppScreenRoute.Radar) },
                            onScanPlayerQr = {
                                openPlayerQrScannerAction(gameViewModel, activeGameState, routeState)
                            },
                            onLeaveGame = {
                                gameViewModel.leaveActiveGame()
                                setRoute(routeState, AppScreenRoute.Home)
                            }
                        )
                    }
                }
            }

            // Only raw QR values are handled here, and the scanned-invite callback does nothing.
            // Every outcome of handleDashboardPlayerTagScanAction returns to the dashboard.
            AppScreenRoute.ScanPlayerQr -> {
                val gameServerId = activeGameUiState(activeGameState).invite?.serverId
                val playerId = activeGameUiState(activeGameState).player?.playerId
                LaunchedEffect(gameServerId, playerId) { gameViewModel.loadScanPlayer(gameServerId, playerId) }
                QrScanScreen(
                    gameTheme = gameTheme,
                    onInviteScanned = { },
                    title = playerStringResource(PlayerCopy.Qr.scanPlayerTitle),
                    onRawQrScanned = { scannedPlayerId ->
                        handleDashboardPlayerTagScanAction(
                            gameViewModel,
                            activeGameState,
                            routeState,
                            snapshotState,
                            scannedPlayerId
                        )
                    },
                    onCancel = { setRoute(routeState, AppScreenRoute.GameDashboard) }
                )
            }

            // Loads data for the player QR display per server and player. Back returns to the
            // dashboard.
            AppScreenRoute.ShowPlayerQr -> {
                val gameServerId = activeGameUiState(activeGameState).invite?.serverId
                val playerId = activeGameUiState(activeGameState).player?.playerId
                LaunchedEffect(gameServerId, playerId) { gameViewModel.loadShowPlayer(gameServerId, playerId) }
                val activeGame = activeGameUiState(activeGameState)
                ShowPlayerQrScreen(
                    gameTheme = gameTheme,
                    activeGameState = activeGame,
                    onBack = { setRoute(routeState, AppScreenRoute.GameDashboard) }
                )
            }

            // Radar uses the same location rules as the dashboard. A boundary violation goes
            // through reportOutOfBoundsExpiredAction, which also reports the player and moves to
            // PostGameLobby.
            AppScreenRoute.Radar -> {
                val gameServerId = activeGameUiState(activeGameState).invite?.serverId
                val canUploadLocation = activeGameUiState(activeGameState).player != null &&
                        (activeGameUiState(activeGameState).player?.isAlive != false ||
                                gameSnapshot(snapshotState).gameMode.equals(
                                    "capture_the_flag",
                                    ignoreCase = true
                                ) ||
                                gameSnapshot(snapshotState).gameMode.equals(
                                    "capture the flag",
                                    ignoreCase = true
                                ))
                val playerId = activeGameUiState(activeGameState).player?.playerId
                val syncSettings = syncSettingsState.gameSyncSettings()
                val uploadEnabled = gameSnapshot(snapshotState).isActive == true && canUploadLocation
                val shouldEnforce = shouldEnforcePlayZoneBoundary(gameSnapshot(snapshotState))
                val playZone = gameSnapshot(snapshotState).playZone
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
                        reportOutOfBoundsExpiredAction(gameViewModel, activeGameState, routeState)
                    },
                    onLocation = { latitude, longitude, accuracyMeters, speedMetersPerSecond ->
                        uploadLocationAction(
                            gameViewModel,
                            activeGameState,
                            latitude,
                            longitude,
                            accuracyMeters,
                            speedMetersPerSecond
                        )
                    }
                )
                val activeGame = activeGameUiState(activeGameState)
                val snapshot = gameSnapshot(snapshotState)
                val radarSettings = syncSettingsState.gameSyncSettings()

                RadarScreen(
                    gameTheme = gameTheme,
                    activeGameState = activeGame,
                    gameSnapshot = snapshot,
                    syncSettings = radarSettings,
                    proximityTaggingState = proximityTaggingState.proximityTaggingUiState(),
                    onProximityTagCompleted = { target ->
                        requestProximityTagFromBleAction(
                            gameViewModel,
                            activeGameState,
                            target
                        )
                    },
                    onBack = { setRoute(routeState, AppScreenRoute.GameDashboard) }
                )
            }
        }

        // The pause overlay covers only live screens, and only while the snapshot is paused.
        if (isLiveGameplayScreen(currentRoute(routeState)) && (gameSnapshot(snapshotState).isPaused == true)) {
            GamePausedOverlay(gameTheme)
        }

        val status = gameSnapshot(snapshotState).status
        val zombieExtractionRoundId = gameSnapshot(snapshotState).zombieExtractionRoundId
        // Forwards the status to the view model on each status change, and again when the
        // extraction round id changes.
        LaunchedEffect(status, zombieExtractionRoundId) {
            gameViewModel.onStatus(status)
        }

        // Host controls appear only for the server's signed-in owner, and only on joined-server
        // screens.
        val hostControlsVisible =
            hostControlsEnabled && currentRoute(routeState).isJoinedServerScreen()
        if (hostControlsVisible) {
            val hostServerId = activeGameUiState(activeGameState).invite?.serverId.orEmpty()
            val gameId = activeGameUiState(activeGameState).invite?.gameId.orEmpty()
            // Start is offered when the snapshot is ready, on the lobby or post-game route.
            val canStart = gameSnapshot(snapshotState).isReady == true &&
                    (currentRoute(routeState) == AppScreenRoute.Lobby ||
                            currentRoute(routeState) == AppScreenRoute.PostGameLobby)
            val snapshot = gameSnapshot(snapshotState)
            // Pause, resume and stop are offered on live screens while the game is active or
            // paused.
            val canControlLive = isLiveGameplayScreen(currentRoute(routeState)) &&
                    (gameSnapshot(snapshotState).isActive == true || gameSnapshot(snapshotState).isPaused == true)
            // Rematch and stop are offered in the post-game lobby once the game has finished.
            val canLeaveGame = currentRoute(routeState) == AppScreenRoute.PostGameLobby &&
                    GameSnapshotStatusIsFinished(gameSnapshot(snapshotState).status)
            // Only the first pending inaccessible-objective report is shown at a time.
            val prompt: HostInaccessibleReportPrompt? =
                activeGameUiState(activeGameState).pendingHostInaccessibleReports.firstOrNull()
            val invite = activeGameUiState(activeGameState).invite
            val route = currentRoute(routeState)
            val session = hostUiState.androidHostUiState().session
            // Only the host's own lobby offers cancelling it from the host controls.
            val sameLobby = route == AppScreenRoute.Lobby &&
                    session?.serverId?.equals(hostServerId, ignoreCase = true) == true &&
                    session?.gameId?.equals(gameId, ignoreCase = true) == true
            // In the host's own lobby, cancelling stops the host session, then leaves the game and
            // goes home. Elsewhere null is passed as onCancelLobby.
            val onJoinGame: (() -> Unit)? = if (sameLobby) {
                {
                    stopHostSessionAndLeave(
                        hostViewModel,
                        gameViewModel,
                        pendingInviteState,
                        routeState
                    )
                }
            } else {
                null
            }

            // Stop becomes rematch when tapped in the post-game lobby, as
            // stopOrRematchHostControlAction decides at tap time.
            com.galmelix.qrtaggame.game.HostRemoteControls(
                gameTheme = gameTheme,
                gameSnapshot = snapshot,
                showStart = canStart,
                showPauseResumeStop = canControlLive,
                showRematchStop = canLeaveGame,
                onStart = {
                    startHostControlAction(gameViewModel, hostServerId, gameId, uid, activeGameState)
                },
                onPause = {
                    pauseHostControlAction(gameViewModel, hostServerId, gameId, uid, activeGameState)
                },
                onResume = {
                    resumeHostControlAction(gameViewModel, hostServerId, gameId, uid, activeGameState)
                },
                onStop = {
                    stopOrRematchHostControlAction(gameViewModel, hostServerId, gameId, uid, activeGameState, routeState)
                },
                pendingInaccessibleReport = prompt,
                onAcceptInaccessibleReport = { scannedPlayerId ->
                    acceptInaccessibleReportAction(
                        gameViewModel,
                        hostServerId,
                        gameId,
                        uid,
                        activeGameState,
                        scannedPlayerId
                    )
                },
                onDeclineInaccessibleReport = { scannedPlayerId ->
                    requestHostControlForReport(
                        gameViewModel,
                        hostServerId,
                        gameId,
                        uid,
                        activeGameState,
                        scannedPlayerId
                    )
                },
                joinInvite = invite,
                onCancelLobby = onJoinGame,
            )
            // Host-side inaccessible objective issues get their own overlay, with dismissal and
            // actions handled by the host view model.
            val pendingInaccessibleObjectiveIssues: List<AndroidHostInaccessibleObjectiveIssue> =
                hostUiState.androidHostUiState().pendingInaccessibleObjectiveIssues
            AndroidHostInaccessibleIssueOverlay(
                theme = gameTheme,
                pendingInaccessibleObjectiveIssues = pendingInaccessibleObjectiveIssues,
                onIssueDismissed = hostViewModel::onIssueDismissed,
                onIssueAction = hostViewModel::onIssueAction
            )
        }

        val bugReportingEnabled = hostUiState.androidHostUiState().cloudCatalogue
            .platformStatus.bugReportingEnabled
        // The bug report button needs a signed-in uid, bug reporting enabled in the platform
        // status, a route that allows it and no notification on screen.
        val bugReportVisible = !uid.isBlank() && bugReportingEnabled &&
                currentRoute(routeState).allowsBugReportButton() &&
                notificationState.gameNotification() == null
        // The snapshot is built only when the provider is called, so the report reflects that
        // moment.
        BugReportButtonOverlay(
            gameTheme = gameTheme,
            enabled = bugReportVisible,
            snapshotProvider = {
                buildBugReportSnapshot(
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

        // Dismissing a notification may also leave the game; dismissNotificationAndLeave decides.
        val notification = notificationState.gameNotification()
        com.galmelix.qrtaggame.ui.components.NotificationOverlay(
            theme = gameTheme,
            notification = notification,
            onDismiss = {
                dismissNotificationAndLeave(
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

        // The ghost pet draws above every other layer at zIndex 6 and reads the last touch time.
        HauntedGhostPetOverlay(
            gameTheme = ghostPetTheme,
            enabled = ghostPetEnabled,
            lastInteractionMillis = storedMillis(interactionState),
            modifier = Modifier.fillMaxSize().zIndex(6.0f),
            behindContentLayer = false
        )

        // The boundary overlay shows on live screens only, from the latest boundary state.
        if (isLiveGameplayScreen(currentRoute(routeState))) {
            com.galmelix.qrtaggame.game.PlayZoneBoundaryOverlay(
                gameTheme = gameTheme,
                boundaryState = locationUploadState.locationUploadState().boundaryState
            )
        }
    }
}

// Callbacks that run when the user acts on a screen, such as joining, leaving,
// tagging, reporting, or signing out.
private fun openProfileAfterSave(
    gameModel: GameViewModel,
    userId: String,
    profileSheetVisibleState: MutableState<Boolean>,
    screenRouteState: MutableState<AppScreenRoute>
) {
    // Opens the profile without the entitlements focus, clears the save and redeem forms, and
    // force-reloads the showcase and entitlements before navigating.
    setFlag(profileSheetVisibleState, false)
    gameModel.resetProfileSaveState()
    gameModel.resetProfileRedeemState()
    gameModel.loadProfileShowcase(userId, true)
    gameModel.loadProfileEntitlements(userId, true)
    navigate(screenRouteState, AppScreenRoute.Profile)
}

/**
 * Prepares a fresh host setup, leaves any joined game, loads the host tier for the player's
 * language, then opens host setup.
 */
private fun openHostSetup(
    hostModel: AndroidHostViewModel,
    gameModel: GameViewModel,
    userId: String,
    language: PlayerLanguage,
    screenRouteState: MutableState<AppScreenRoute>
) {
    hostModel.prepareFreshHostSetup()
    gameModel.leaveActiveGame()
    hostModel.loadTier(userId, language.id)
    navigate(screenRouteState, AppScreenRoute.AndroidHostSetup)
}

/**
 * Clears the invite, leaves the game and sets Home before signing out, so the next sign-in lands
 * on the home screen. AppNav shows sign-in as soon as auth reports no user.
 */
private fun signOutToHome(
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

/**
 * Opens the profile without the entitlements focus, keeps any save or redeem state, and
 * force-reloads the showcase and entitlements.
 */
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

/**
 * Opens the profile focused on entitlements, with a cleared redeem form.
 */
private fun openProfileAndResetRedeem(
    gameModel: GameViewModel,
    userId: String,
    profileSheetVisibleState: MutableState<Boolean>,
    screenRouteState: MutableState<AppScreenRoute>
) {
    setFlag(profileSheetVisibleState, true)
    gameModel.resetProfileRedeemState()
    gameModel.loadProfileShowcase(userId, true)
    gameModel.loadProfileEntitlements(userId, true)
    navigate(screenRouteState, AppScreenRoute.Profile)
}

/**
 * Same steps, in the same order, as signOutToHome.
 */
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

/**
 * Passes the profile's current name and avatar fields together with the setup config, each read
 * from the state at call time.
 */
private fun startHostSession(
    hostModel: AndroidHostViewModel,
    userId: String,
    profileState: State<UserProfile>,
    setupConfig: AndroidHostSetupConfig
) {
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

/**
 * Starts the hosted game. The callback receives the started session and the host's player, builds
 * an invite and a GamePlayer from them, attaches the player and opens SyncingPlayers. Nothing
 * happens until the host view model calls back.
 */
private fun startAndroidHostedGame(
    hostModel: AndroidHostViewModel,
    gameModel: GameViewModel,
    screenRouteState: MutableState<AppScreenRoute>
) {
    hostModel.startAndroidHostedGame { startedSession, hostPlayer ->
        val invite = GameInvite(
            serverId = startedSession.serverId,
            gameId = startedSession.gameId,
            joinCode = startedSession.joinCode
        )
        // The handle falls back from the host player's name to the session's host name, then to
        // "Android Host". Ghost hunt and zombie extraction get no team, and zombie tag keeps the
        // host's team even when blank. Other modes give a blank team "red" and "Red Team".
        // Example: capture the flag with a blank team gives "red".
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

/**
 * Goes home only once the host session has stopped and the callback runs.
 */
private fun stopHost(
    hostModel: AndroidHostViewModel,
    screenRouteState: MutableState<AppScreenRoute>
) {
    hostModel.stopHostSession {
        navigate(screenRouteState, AppScreenRoute.Home)
    }
}

/**
 * Stores the scanned invite and clears any earlier join state before showing the confirm screen.
 */
private fun showConfirmJoin(
    gameModel: GameViewModel,
    inviteState: MutableState<GameInvite?>,
    screenRouteState: MutableState<AppScreenRoute>,
    parsedInvite: GameInvite
) {
    setInvite(inviteState, parsedInvite)
    gameModel.resetJoinState()
    navigate(screenRouteState, AppScreenRoute.ConfirmJoin)
}

/**
 * Does nothing when no invite is pending.
 */
private fun requestJoin(
    gameModel: GameViewModel,
    userId: String,
    inviteState: MutableState<GameInvite?>,
    displayName: String,
    avatarIndex: Int
) {
    currentInvite(inviteState)?.let { invite ->
        gameModel.requestJoinGame(invite, userId, displayName, avatarIndex)
    }
}

/**
 * With both ids non-blank, it asks the server to let the player leave and goes home in the
 * callback. Otherwise it leaves locally and goes home at once. The origin label tells the lobby
 * button apart from the post-game one.
 */
private fun leaveLobby(
    serverId: String?,
    gameId: String?,
    gameModel: GameViewModel,
    inviteState: MutableState<GameInvite?>,
    screenRouteState: MutableState<AppScreenRoute>
) {
    if (!serverId.isNullOrBlank() && !gameId.isNullOrBlank()) {
        gameModel.leaveServer(serverId, gameId, leaveOrigin = "lobby_leave_button_confirmed") {
            setInvite(inviteState, null)
            navigate(screenRouteState, AppScreenRoute.Home)
        }
    } else {
        gameModel.leaveActiveGame()
        setInvite(inviteState, null)
        navigate(screenRouteState, AppScreenRoute.Home)
    }
}

/**
 * Same steps as leaveLobby, with the post-game origin label.
 */
private fun leavePostGame(
    serverId: String?,
    gameId: String?,
    gameModel: GameViewModel,
    inviteState: MutableState<GameInvite?>,
    screenRouteState: MutableState<AppScreenRoute>
) {
    if (!serverId.isNullOrBlank() && !gameId.isNullOrBlank()) {
        gameModel.leaveServer(serverId, gameId, leaveOrigin = "postgame_leave_button_confirmed") {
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

/**
 * Uploads only when both the server and player ids are non-blank; otherwise the location is
 * dropped.
 */
private fun uploadLocation(
    gameModel: GameViewModel,
    gameState: State<ActiveGameUiState>,
    latitude: Double,
    longitude: Double,
    accuracy: Double?,
    speedMetersPerSecond: Double?
) {
    val serverId = activeGameStateOf(gameState).invite?.serverId
    val playerId = activeGameStateOf(gameState).player?.playerId
    if (!serverId.isNullOrBlank() && !playerId.isNullOrBlank()) {
        gameModel.uploadLocationAction(serverId, playerId, latitude, longitude, accuracy, speedMetersPerSecond)
    }
}

/**
 * Reports only when both ids are present, but always moves to PostGameLobby.
 */
private fun reportOutOfBounds(
    gameModel: GameViewModel,
    gameState: State<ActiveGameUiState>,
    screenRouteState: MutableState<AppScreenRoute>
) {
    val serverId = activeGameStateOf(gameState).invite?.serverId
    val playerId = activeGameStateOf(gameState).player?.playerId
    if (!serverId.isNullOrBlank() && !playerId.isNullOrBlank()) {
        gameModel.reportOutOfBoundsExpired(serverId, playerId)
    }
    navigate(screenRouteState, AppScreenRoute.PostGameLobby)
}

/**
 * Same checks as uploadLocation.
 */
private fun uploadLocationOnRefresh(
    gameModel: GameViewModel,
    gameState: State<ActiveGameUiState>,
    latitude: Double,
    longitude: Double,
    accuracy: Double?,
    speedMetersPerSecond: Double?
) {
    val serverId = activeGameStateOf(gameState).invite?.serverId
    val playerId = activeGameStateOf(gameState).player?.playerId
    if (!serverId.isNullOrBlank() && !playerId.isNullOrBlank()) {
        gameModel.uploadLocationAction(serverId, playerId, latitude, longitude, accuracy, speedMetersPerSecond)
    }
}

/**
 * BLE proximity tag with a 3 s hold, skipped without a server id or a player.
 */
private fun requestTagFromProximity(
    gameModel: GameViewModel,
    gameState: State<ActiveGameUiState>,
    target: ProximityTagTarget
) {
    val serverId = activeGameStateOf(gameState).invite?.serverId.orEmpty()
    val attackerPlayer = activeGameStateOf(gameState).player
    if (serverId.isNotBlank() && attackerPlayer != null) {
        gameModel.requestTagPlayer(
            serverId = serverId,
            sourcePlayerId = attackerPlayer.playerId,
            targetPlayerId = target.playerId,
            tagMethod = "ble_proximity",
            heldSeconds = 3
        )
    }
}

/**
 * Ignores values that do not parse as a player tag. A dead attacker gets a modal and no request is
 * sent. The server id comes from the QR, else from the joined invite. A target on the same
 * non-blank team gets a 2.5 s toast instead of a tag, while a target missing from the snapshot is
 * still sent.
 */
private fun handleTagQrScan(
    gameModel: GameViewModel,
    gameState: State<ActiveGameUiState>,
    gameSnapshotState: State<GameSnapshot>,
    rawValue: String
) {
    val invite = parsePlayerTagInvite(rawValue) ?: return
    val attackerPlayer = activeGameStateOf(gameState).player ?: return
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
    val serverId = invite.serverId.ifBlank { activeGameStateOf(gameState).invite?.serverId.orEmpty() }
    if (serverId.isBlank()) return
    val targetPlayer = snapshotOf(gameSnapshotState).players.firstOrNull {
        it.playerId.equals(invite.targetPlayerId, ignoreCase = true)
    }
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
        sourcePlayerId = attackerPlayer.playerId,
        targetPlayerId = invite.targetPlayerId
    )
}

/**
 * Same as the proximity tag, but sent as a bite.
 */
private fun requestBiteFromProximity(
    gameModel: GameViewModel,
    gameState: State<ActiveGameUiState>,
    target: ProximityTagTarget
) {
    val serverId = activeGameStateOf(gameState).invite?.serverId.orEmpty()
    val attackerPlayer = activeGameStateOf(gameState).player
    if (serverId.isNotBlank() && attackerPlayer != null) {
        gameModel.requestTagPlayer(
            serverId = serverId,
            sourcePlayerId = attackerPlayer.playerId,
            targetPlayerId = target.playerId,
            tagMethod = "ble_proximity_bite",
            heldSeconds = 3
        )
    }
}

/**
 * Sends a QR bite with no alive or team check.
 */
private fun handleBiteQrScan(
    gameModel: GameViewModel,
    gameState: State<ActiveGameUiState>,
    rawValue: String
) {
    val invite = parsePlayerTagInvite(rawValue) ?: return
    val attackerPlayer = activeGameStateOf(gameState).player ?: return
    val serverId = invite.serverId.ifBlank { activeGameStateOf(gameState).invite?.serverId.orEmpty() }
    if (serverId.isBlank()) return
    gameModel.requestTagPlayer(
        serverId = serverId,
        sourcePlayerId = attackerPlayer.playerId,
        targetPlayerId = invite.targetPlayerId,
        tagMethod = "qr_bite"
    )
}

/**
 * Missing ids are sent as "".
 */
private fun useZombieItem(
    gameModel: GameViewModel,
    gameState: State<ActiveGameUiState>,
    itemType: String,
    latitude: Double,
    longitude: Double,
    accuracyMeters: Double?
) {
    val serverId = activeGameStateOf(gameState).invite?.serverId.orEmpty()
    val playerId = activeGameStateOf(gameState).player?.playerId.orEmpty()
    gameModel.useZombieTagItem(serverId, playerId, itemType, latitude, longitude, accuracyMeters)
}

/**
 * Reports a zombie tag crate with a fixed reason and a held value of 0.
 */
private fun reportInaccessibleCrate(
    gameModel: GameViewModel,
    gameState: State<ActiveGameUiState>,
    target: RadarReportTarget,
    latitude: Double?,
    longitude: Double?,
    accuracyMeters: Double?
) {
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

// Action handlers that forward player, objective and host-control requests to the game
// view model.
private fun useZombieSupplyItemAction(
    model: GameViewModel,
    uiState: State<ActiveGameUiState>,
    itemType: String,
    latitude: Double,
    longitude: Double,
    accuracyMeters: Double?
) {
    // Missing ids are sent as "".
    val invite = activeGameUiState(uiState).invite
    val player = activeGameUiState(uiState).player
    model.useZombieSupplyItem(
        serverId = invite?.serverId ?: "",
        playerId = player?.playerId ?: "",
        itemType = itemType,
        latitude = latitude,
        longitude = longitude,
        accuracyMeters = accuracyMeters
    )
}

/**
 * Sends reason "inaccessible" with a held value of 3, unlike the crate and ghost reports, which
 * send 0.
 */
private fun reportRadarTargetInaccessibleAction(
    model: GameViewModel,
    uiState: State<ActiveGameUiState>,
    target: RadarReportTarget,
    latitude: Double?,
    longitude: Double?,
    accuracyMeters: Double?
) {
    val invite = activeGameUiState(uiState).invite
    val player = activeGameUiState(uiState).player
    model.reportInaccessibleObjective(
        serverId = invite?.serverId ?: "",
        playerId = player?.playerId ?: "",
        objectiveId = target.objectiveId,
        objectiveType = target.objectiveType,
        objectiveLabel = target.objectiveLabel,
        reason = "inaccessible",
        latitude = latitude,
        longitude = longitude,
        accuracyMeters = accuracyMeters,
        targetLatitude = target.latitude,
        targetLongitude = target.longitude,
        heldSeconds = 3
    )
}

/**
 * chargeSeconds is sent as heldSeconds, and the objective coordinates go in as the target.
 */
private fun startGhostTrapChargeAction(
    model: GameViewModel,
    uiState: State<ActiveGameUiState>,
    objectiveId: String,
    latitude: Double,
    longitude: Double,
    accuracyMeters: Double?,
    chargeSeconds: Int,
    objectiveLatitude: Double,
    objectiveLongitude: Double
) {
    val invite = activeGameUiState(uiState).invite
    val player = activeGameUiState(uiState).player
    model.startGhostTrapCharge(
        serverId = invite?.serverId ?: "",
        playerId = player?.playerId ?: "",
        objectiveId = objectiveId,
        latitude = latitude,
        longitude = longitude,
        accuracyMeters = accuracyMeters,
        heldSeconds = chargeSeconds,
        targetLatitude = objectiveLatitude,
        targetLongitude = objectiveLongitude
    )
}

/**
 * Same fields as starting a charge, sent as a cancel.
 */
private fun cancelGhostTrapChargeAction(
    model: GameViewModel,
    uiState: State<ActiveGameUiState>,
    objectiveId: String,
    latitude: Double,
    longitude: Double,
    accuracyMeters: Double?,
    chargeSeconds: Int,
    objectiveLatitude: Double,
    objectiveLongitude: Double
) {
    val invite = activeGameUiState(uiState).invite
    val player = activeGameUiState(uiState).player
    model.cancelGhostTrapCharge(
        serverId = invite?.serverId ?: "",
        playerId = player?.playerId ?: "",
        objectiveId = objectiveId,
        latitude = latitude,
        longitude = longitude,
        accuracyMeters = accuracyMeters,
        heldSeconds = chargeSeconds,
        targetLatitude = objectiveLatitude,
        targetLongitude = objectiveLongitude
    )
}

/**
 * Ghost reports use reason "ghost_inaccessible" and a held value of 0.
 */
private fun reportGhostTargetInaccessibleAction(
    model: GameViewModel,
    uiState: State<ActiveGameUiState>,
    target: RadarReportTarget,
    latitude: Double?,
    longitude: Double?,
    accuracyMeters: Double?
) {
    val invite = activeGameUiState(uiState).invite
    val player = activeGameUiState(uiState).player
    model.reportInaccessibleObjective(
        serverId = invite?.serverId ?: "",
        playerId = player?.playerId ?: "",
        objectiveId = target.objectiveId,
        objectiveType = target.objectiveType,
        objectiveLabel = target.objectiveLabel,
        reason = "ghost_inaccessible",
        latitude = latitude,
        longitude = longitude,
        accuracyMeters = accuracyMeters,
        targetLatitude = target.latitude,
        targetLongitude = target.longitude,
        heldSeconds = 0
    )
}

/**
 * Sends the player's and the objective's positions, with no held time.
 */
private fun lureGhostAction(
    model: GameViewModel,
    uiState: State<ActiveGameUiState>,
    objectiveId: String,
    latitude: Double,
    longitude: Double,
    accuracyMeters: Double?,
    objectiveLatitude: Double,
    objectiveLongitude: Double
) {
    val invite = activeGameUiState(uiState).invite
    val player = activeGameUiState(uiState).player
    model.lureGhost(
        serverId = invite?.serverId ?: "",
        playerId = player?.playerId ?: "",
        objectiveId = objectiveId,
        latitude = latitude,
        longitude = longitude,
        accuracyMeters = accuracyMeters,
        targetLatitude = objectiveLatitude,
        targetLongitude = objectiveLongitude
    )
}

/**
 * Same fields as starting a trap charge, sent as the trap itself.
 */
private fun trapGhostAction(
    model: GameViewModel,
    uiState: State<ActiveGameUiState>,
    objectiveId: String,
    latitude: Double,
    longitude: Double,
    accuracyMeters: Double?,
    chargeSeconds: Int,
    objectiveLatitude: Double,
    objectiveLongitude: Double
) {
    val invite = activeGameUiState(uiState).invite
    val player = activeGameUiState(uiState).player
    model.trapGhost(
        serverId = invite?.serverId ?: "",
        playerId = player?.playerId ?: "",
        objectiveId = objectiveId,
        latitude = latitude,
        longitude = longitude,
        accuracyMeters = accuracyMeters,
        heldSeconds = chargeSeconds,
        targetLatitude = objectiveLatitude,
        targetLongitude = objectiveLongitude
    )
}

/**
 * BLE tag with 3 as the fifth argument, skipped without a server id or a player.
 */
private fun requestProximityTagAction(
    model: GameViewModel,
    uiState: State<ActiveGameUiState>,
    target: ProximityTagTarget
) {
    val invite = activeGameUiState(uiState).invite
    val serverId = invite?.serverId ?: ""
    val player = activeGameUiState(uiState).player
    if (serverId.isNotBlank() && player != null) {
        model.requestTagPlayer(
            serverId = serverId,
            sourcePlayerId = player.playerId,
            targetPlayerId = target.playerId,
            tagMethod = "ble_proximity",
            3
        )
    }
}

/**
 * Missing ids are sent as "", and the charge time goes in as heldSeconds.
 */
private fun captureFlagObjectiveAction(
    model: GameViewModel,
    uiState: State<ActiveGameUiState>,
    objectiveId: String,
    latitude: Double,
    longitude: Double,
    accuracyMeters: Double?,
    chargeSeconds: Int
) {
    val invite = activeGameUiState(uiState).invite
    val player = activeGameUiState(uiState).player
    model.captureFlagObjective(
        serverId = invite?.serverId ?: "",
        playerId = player?.playerId ?: "",
        objectiveId = objectiveId,
        latitude = latitude,
        longitude = longitude,
        accuracyMeters = accuracyMeters,
        heldSeconds = chargeSeconds
    )
}

/**
 * Missing ids are sent as "".
 */
private fun markCtfWarmupReadyAction(
    model: GameViewModel,
    uiState: State<ActiveGameUiState>
) {
    val invite = activeGameUiState(uiState).invite
    val player = activeGameUiState(uiState).player
    model.markCtfWarmupReady(
        serverId = invite?.serverId ?: "",
        playerId = player?.playerId ?: ""
    )
}

/**
 * Capture the flag tag scan. A dead player gets a modal, and a target on the same team gets a
 * toast. A target missing from the snapshot has a null team, which never matches, so that tag is
 * sent.
 */
private fun handleScannedPlayerTagAction(
    model: GameViewModel,
    uiState: State<ActiveGameUiState>,
    snapshot: State<GameSnapshot>,
    rawValue: String
) {
    val invite = parsePlayerTagInvite(rawValue) ?: return
    val player = activeGameUiState(uiState).player ?: return
    if (!player.isAlive) {
        model.showNotification(
            GameNotification(
                type = GameNotificationType.Died,
                title = "Oops, You're Dead",
                message = "Back to base first. Then you may resume being a problem.",
                displayMode = GameNotificationDisplayMode.Modal
            )
        )
        return
    }
    val serverId = invite.serverId.ifBlank { activeGameUiState(uiState).invite?.serverId.orEmpty() }
    if (serverId.isBlank()) return
    val target = gameSnapshot(snapshot).players.firstOrNull {
        it.playerId.equals(invite.targetPlayerId, ignoreCase = true)
    }
    if (!target?.teamId.isNullOrBlank() && !player.teamId.isNullOrBlank() && target?.teamId.equals(player.teamId, ignoreCase = true)) {
        model.showNotification(
            GameNotification(
                type = GameNotificationType.SystemMessage,
                title = "Tag Didn't Count",
                message = "Friendly fire does not count in Capture the Flag.",
                autoDismissMillis = 2500L,
                displayMode = GameNotificationDisplayMode.Toast
            )
        )
        return
    }
    model.requestTagPlayer(
        serverId = serverId,
        sourcePlayerId = player.playerId,
        targetPlayerId = invite.targetPlayerId
    )
}

/**
 * Same checks and arguments as requestProximityTagAction.
 */
private fun requestProximityTagRetryAction(
    model: GameViewModel,
    uiState: State<ActiveGameUiState>,
    target: ProximityTagTarget
) {
    val invite = activeGameUiState(uiState).invite
    val serverId = invite?.serverId ?: ""
    val player = activeGameUiState(uiState).player
    if (serverId.isNotBlank() && player != null) {
        model.requestTagPlayer(
            serverId = serverId,
            sourcePlayerId = player.playerId,
            targetPlayerId = target.playerId,
            tagMethod = "ble_proximity",
            3
        )
    }
}

/**
 * Only a known dead player is stopped. With no player at all, the scanner still opens.
 */
private fun openPlayerQrScannerAction(
    model: GameViewModel,
    uiState: State<ActiveGameUiState>,
    routeState: MutableState<AppScreenRoute>
) {
    val player = activeGameUiState(uiState).player
    if (player != null && !player.isAlive) {
        model.showNotification(
            GameNotification(
                type = GameNotificationType.Died,
                title = "Oops, You're Dead",
                message = "You are out. Dead people do not get to slap QR codes.",
                displayMode = GameNotificationDisplayMode.Modal
            )
        )
    } else {
        setRoute(routeState, AppScreenRoute.ScanPlayerQr)
    }
}

/**
 * Every path, including each failure, returns to the dashboard. A dead player's message differs in
 * capture the flag, which is matched only in its underscore spelling here.
 */
private fun handleDashboardPlayerTagScanAction(
    model: GameViewModel,
    uiState: State<ActiveGameUiState>,
    routeState: MutableState<AppScreenRoute>,
    snapshot: State<GameSnapshot>,
    rawValue: String
) {
    val invite = parsePlayerTagInvite(rawValue)
    val player = activeGameUiState(uiState).player
    if (invite == null) {
        setRoute(routeState, AppScreenRoute.GameDashboard)
        return
    }

    if (player == null) {
        setRoute(routeState, AppScreenRoute.GameDashboard)
        return
    }

    if (!player.isAlive) {
        model.showNotification(
            GameNotification(
                type = GameNotificationType.Died,
                title = "Oops, You're Dead",
                message = if (gameSnapshot(snapshot).gameMode.equals("capture_the_flag", ignoreCase = true)) {
                    "Back to base first. Then you may resume being a problem."
                } else {
                    "You are out. Dead people do not get to slap QR codes."
                },
                displayMode = GameNotificationDisplayMode.Modal
            )
        )
        setRoute(routeState, AppScreenRoute.GameDashboard)
        return
    }

    val serverId = invite.serverId.ifBlank { activeGameUiState(uiState).invite?.serverId.orEmpty() }
    if (serverId.isBlank()) {
        setRoute(routeState, AppScreenRoute.GameDashboard)
        return
    }

    model.requestTagPlayer(
        serverId = serverId,
        sourcePlayerId = player.playerId,
        targetPlayerId = invite.targetPlayerId
    )
    setRoute(routeState, AppScreenRoute.GameDashboard)
}

/**
 * Reports only when both ids are present, but always moves to PostGameLobby.
 */
private fun reportOutOfBoundsExpiredAction(
    model: GameViewModel,
    uiState: State<ActiveGameUiState>,
    routeState: MutableState<AppScreenRoute>
) {
    val serverId = activeGameUiState(uiState).invite?.serverId
    val playerId = activeGameUiState(uiState).player?.playerId
    if (!serverId.isNullOrBlank() && !playerId.isNullOrBlank()) {
        model.reportOutOfBoundsExpired(serverId, playerId)
    }
    setRoute(routeState, AppScreenRoute.PostGameLobby)
}

/**
 * Uploads only when both ids are present.
 */
private fun uploadLocationAction(
    model: GameViewModel,
    uiState: State<ActiveGameUiState>,
    latitude: Double,
    longitude: Double,
    accuracyMeters: Double?,
    speedMetersPerSecond: Double?
) {
    val serverId = activeGameUiState(uiState).invite?.serverId
    val playerId = activeGameUiState(uiState).player?.playerId
    if (!serverId.isNullOrBlank() && !playerId.isNullOrBlank()) {
        model.uploadLocationAction(
            serverId = serverId,
            playerId = playerId,
            latitude = latitude,
            longitude = longitude,
            accuracyMeters = accuracyMeters,
            speedMetersPerSecond = speedMetersPerSecond
        )
    }
}

/**
 * Same checks and arguments as requestProximityTagAction.
 */
private fun requestProximityTagFromBleAction(
    model: GameViewModel,
    uiState: State<ActiveGameUiState>,
    target: ProximityTagTarget
) {
    val invite = activeGameUiState(uiState).invite
    val serverId = invite?.serverId ?: ""
    val player = activeGameUiState(uiState).player
    if (serverId.isNotBlank() && player != null) {
        model.requestTagPlayer(
            serverId = serverId,
            sourcePlayerId = player.playerId,
            targetPlayerId = target.playerId,
            tagMethod = "ble_proximity",
            3
        )
    }
}

/**
 * The relay player id is the active player's id, or the signed-in uid when there is none, and the
 * uid is always sent as the requester. Example: with no active player and uid "u1", the relay is
 * "u1".
 */
private fun startHostControlAction(
    model: GameViewModel,
    gameServerId: String,
    gameId: String,
    fallbackPlayerId: String,
    uiState: State<ActiveGameUiState>
) {
    val requesterPlayerId = activeGameUiState(uiState).player?.playerId.orEmpty()
    model.requestHostControl(
        serverId = gameServerId,
        gameId = gameId,
        relayPlayerId = requesterPlayerId.ifBlank { fallbackPlayerId },
        requesterUserId = fallbackPlayerId,
        command = "start",
        reportId = ""
    )
}

/**
 * Same ids as start, with the pause command.
 */
private fun pauseHostControlAction(
    model: GameViewModel,
    gameServerId: String,
    gameId: String,
    fallbackPlayerId: String,
    uiState: State<ActiveGameUiState>
) {
    val requesterPlayerId = activeGameUiState(uiState).player?.playerId.orEmpty()
    model.requestHostControl(
        serverId = gameServerId,
        gameId = gameId,
        relayPlayerId = requesterPlayerId.ifBlank { fallbackPlayerId },
        requesterUserId = fallbackPlayerId,
        command = "pause",
        reportId = ""
    )
}

/**
 * Same ids as start, with the resume command.
 */
private fun resumeHostControlAction(
    model: GameViewModel,
    gameServerId: String,
    gameId: String,
    fallbackPlayerId: String,
    uiState: State<ActiveGameUiState>
) {
    val requesterPlayerId = activeGameUiState(uiState).player?.playerId.orEmpty()
    model.requestHostControl(
        serverId = gameServerId,
        gameId = gameId,
        relayPlayerId = requesterPlayerId.ifBlank { fallbackPlayerId },
        requesterUserId = fallbackPlayerId,
        command = "resume",
        reportId = ""
    )
}

/**
 * The command is chosen from the route at tap time: "rematch" in the post-game lobby, "stop"
 * elsewhere.
 */
private fun stopOrRematchHostControlAction(
    model: GameViewModel,
    gameServerId: String,
    gameId: String,
    fallbackPlayerId: String,
    uiState: State<ActiveGameUiState>,
    routeState: MutableState<AppScreenRoute>
) {
    val requesterPlayerId = activeGameUiState(uiState).player?.playerId.orEmpty()
    model.requestHostControl(
        serverId = gameServerId,
        gameId = gameId,
        relayPlayerId = requesterPlayerId.ifBlank { fallbackPlayerId },
        requesterUserId = fallbackPlayerId,
        command = if (currentRoute(routeState) == AppScreenRoute.PostGameLobby) "rematch" else "stop",
        reportId = ""
    )
}

/**
 * Accepts the report whose id the controls pass in.
 */
private fun acceptInaccessibleReportAction(
    model: GameViewModel,
    gameServerId: String,
    gameId: String,
    fallbackPlayerId: String,
    uiState: State<ActiveGameUiState>,
    reportId: String
) {
    val requesterPlayerId = activeGameUiState(uiState).player?.playerId.orEmpty()
    model.requestHostControl(
        serverId = gameServerId,
        gameId = gameId,
        relayPlayerId = requesterPlayerId.ifBlank { fallbackPlayerId },
        requesterUserId = fallbackPlayerId,
        command = "accept_inaccessible_report",
        reportId = reportId
    )
}

/**
 * Sends the decline_inaccessible_report command with its arguments in order. The fourth argument
 * is the active player's id, or gameSessionId when that id is blank.
 */
private fun requestHostControlForReport(
    gameViewModel: GameViewModel,
    baseUrl: String,
    apiKey: String,
    gameSessionId: String,
    activeGameUiState: State<ActiveGameUiState>,
    reason: String
) {
    val activeState = activeGameUiState.value
    gameViewModel.requestHostControl(
        baseUrl,
        apiKey,
        gameSessionId,
        activeState.player?.playerId.orEmpty().ifBlank { gameSessionId },
        "decline_inaccessible_report",
        reason
    )
}

/**
 * Everything runs in the stop callback, so the game is left and home opened only after the host
 * session has stopped.
 */
private fun stopHostSessionAndLeave(
    hostViewModel: AndroidHostViewModel,
    gameViewModel: GameViewModel,
    activeInvite: MutableState<GameInvite?>,
    currentScreen: MutableState<AppScreenRoute>
) {
    hostViewModel.stopHostSession {
        gameViewModel.leaveActiveGame()
        setInvite(activeInvite, null)
        currentScreen.setScreen(AppScreenRoute.Home)
    }
}

/**
 * Collects the current values of every state into one report, so it reflects the moment it is
 * built. androidHostSessionActive is true whenever a host session exists.
 */
private fun buildBugReportSnapshot(
    userId: String,
    isHostUser: Boolean,
    userProfileState: State<UserProfile>,
    activeGameUiState: State<ActiveGameUiState>,
    currentScreen: MutableState<AppScreenRoute>,
    gameSnapshotState: State<GameSnapshot>,
    syncSettingsState: State<GameSyncSettings>,
    locationUploadState: State<LocationUploadState>,
    hostUiState: State<AndroidHostUiState>
): BugReportSnapshot = BugReportSnapshot(
    userId = userId,
    displayName = userProfileState.value.displayName.ifBlank {
        activeGameUiState.value.player?.handle.orEmpty()
    },
    currentScreen = currentScreen.currentScreen().name,
    activeGameState = activeGameUiState.value,
    gameSnapshot = gameSnapshotState.value,
    syncSettings = syncSettingsState.value,
    locationUploadState = locationUploadState.value,
    isHostUser = isHostUser,
    androidHostSessionActive = hostUiState.value.session != null,
    recentEvents = BugReportEventBuffer.snapshot()
)

/**
 * Dismisses the notification first, then decides whether to leave. Only server-offline and
 * server-cancelled notices can leave: offline always does, and cancelled only under the rules
 * below. AppNav passes the join-request attach time as activeGameStartedAtMillis and the
 * roster-seen flag as startSyncPending. Example: a cancel in the lobby 20 s after joining, for a
 * player who was listed and no longer is, leaves the game; the same cancel at 10 s stays.
 */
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
    val notification = gameNotificationState.value
    gameViewModel.dismissCurrentNotification()
    val isServerCancelled = notification?.type == GameNotificationType.ServerCancelled
    val isServerOffline = notification?.type == GameNotificationType.ServerOffline
    if (isServerCancelled || isServerOffline) {
        val localPlayerId = activeGameUiState.value.player?.playerId.orEmpty()
        val localPlayerInSnapshot = localPlayerId.isNotBlank() &&
            gameSnapshotState.value.players.any { it.playerId == localPlayerId }
        val withinRecentStartSession = activeGameStartedAtMillis.startedAtMillis() > 0L &&
            System.currentTimeMillis() - activeGameStartedAtMillis.startedAtMillis() < 15_000L
        val isHardClosure = notification?.isHardServerCloseNotification() ?: false
        // A cancelled game is left on a hard close, during live gameplay, or when a start sync
        // is still pending outside the recent start window and the local player is not listed.
        val shouldLeaveAfterCancel = isServerCancelled && (
            isHardClosure ||
                isLiveGameplayScreen(currentScreen.currentScreen()) ||
                (!withinRecentStartSession && startSyncPending.isSyncPending() && !localPlayerInSnapshot)
            )
        // Leaving clears the invite, leaves the game and goes home, in that order.
        if (isServerOffline || shouldLeaveAfterCancel) {
            setInvite(activeInvite, null)
            gameViewModel.leaveActiveGame()
            currentScreen.setScreen(AppScreenRoute.Home)
        }
    }
}

/**
 * These one-line helpers read or write a State's value. A read during composition subscribes the
 * caller to changes, while a read inside a callback or an effect gets the value at that moment.
 */
private fun State<AuthUiState>.authUiState(): AuthUiState = value

private fun State<JoinGameUiState>.joinGameUiState(): JoinGameUiState = value

private fun activeGameUiState(state: State<ActiveGameUiState>): ActiveGameUiState = state.value

private fun State<GameSyncSettings>.gameSyncSettings(): GameSyncSettings = value

private fun State<List<GameEventItem>>.gameEventItems(): List<GameEventItem> = value

internal fun gameSnapshot(state: State<GameSnapshot>): GameSnapshot = state.value

private fun State<UserProfile>.userProfile(): UserProfile = value

private fun State<ProfileSaveUiState>.profileSaveUiState(): ProfileSaveUiState = value

private fun State<ProfileShowcaseUiState>.profileShowcaseUiState(): ProfileShowcaseUiState = value

private fun State<ProfileEntitlementsUiState>.profileEntitlementsUiState(): ProfileEntitlementsUiState = value

private fun State<ProfileRedeemUiState>.profileRedeemUiState(): ProfileRedeemUiState = value

private fun State<GameNotification?>.gameNotification(): GameNotification? = value

private fun State<AndroidHostUiState>.androidHostUiState(): AndroidHostUiState = value

/**
 * setScreen is internal, so other files in the module can set the route as well.
 */
internal fun MutableState<AppScreenRoute>.setScreen(value: AppScreenRoute) { this.value = value }

private fun setInvite(state: MutableState<GameInvite?>, value: GameInvite?) { state.value = value }

private fun State<LocationUploadState>.locationUploadState(): LocationUploadState = value

private fun State<ProximityTaggingUiState>.proximityTaggingUiState(): ProximityTaggingUiState = value

private fun MutableState<String>.setDraftText(value: String) { this.value = value }

private fun MutableState<String>.setDraftValue(value: String) { this.value = value }

// The host's release time wins, so every player leaves the sync at the same moment; the local
// fallback applies only while the snapshot carries none.
private fun effectiveStartSyncReleaseAtMillis(snapshot: GameSnapshot, localFallbackEndsAtMillis: Long): Long {
    // Example: a release of 0 gives the fallback, and 61_500 wins over a 60_000 fallback even
    // though it is later.
    return snapshot.startSyncReleaseAtMillis.takeIf { it > 0L } ?: localFallbackEndsAtMillis
}

private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun navigate(state: MutableState<AppScreenRoute>, route: AppScreenRoute) { state.value = route }

private fun setRoute(state: MutableState<AppScreenRoute>, route: AppScreenRoute) { state.value = route }

private fun currentRoute(state: MutableState<AppScreenRoute>): AppScreenRoute = state.value

private fun MutableState<AppScreenRoute>.currentScreen(): AppScreenRoute = value

private fun currentInvite(state: MutableState<GameInvite?>): GameInvite? = state.value

private fun profileOf(state: State<UserProfile>): UserProfile = state.value

private fun activeGameStateOf(state: State<ActiveGameUiState>): ActiveGameUiState = state.value

private fun snapshotOf(state: State<GameSnapshot>): GameSnapshot = state.value

/**
 * These read any MutableState of that type. dismissNotificationAndLeave calls them on the
 * join-request time and the roster-seen flag.
 */
private fun MutableState<Long>.startedAtMillis(): Long = value

private fun MutableState<Boolean>.isSyncPending(): Boolean = value
