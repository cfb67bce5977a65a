/*
 * Renders the ghost hunt gameplay screen and runs the local trap, lure, shield and report flows on
 * top of host snapshots. GhostHuntGameScreen finds the current round's ghosts, the nearest one and
 * its distance from stabilized locations. It keeps a set of remembered states (trap animation,
 * trap charge, locked target, cooldown and flash deadlines, a UI clock) that several
 * LaunchedEffect timers tick and reset. A press on the trap card starts a charge and reports it
 * through onTrapChargeStarted, and a full hold submits through onTrapGhost. Early release, a
 * shield, round sync, ghost damage or a rejecting host message cancels the attempt and starts a
 * five-second lockout; the private helpers below change those shared states in place, so callers
 * pass them in a fixed order.
 */
package com.galmelix.qrtaggame.game

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.galmelix.qrtaggame.R
import com.galmelix.qrtaggame.copy.PlayerCopy
import com.galmelix.qrtaggame.feedback.GameplayHaptic
import com.galmelix.qrtaggame.feedback.GameplayShieldFeedbackEffect
import com.galmelix.qrtaggame.feedback.GameplaySoundCue
import com.galmelix.qrtaggame.feedback.GameplayTrapLoopFeedbackEffect
import com.galmelix.qrtaggame.feedback.LocalGameplayFeedbackController
import com.galmelix.qrtaggame.feedback.LocalGameplayFeedbackSettings
import com.galmelix.qrtaggame.feedback.playGameplayFeedback
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.ui.components.AnimatedGifAssetView
import com.galmelix.qrtaggame.ui.components.AppScreen
import com.galmelix.qrtaggame.ui.components.GifFirstFrameAssetView
import com.galmelix.qrtaggame.ui.gametheme.GameTheme
import com.galmelix.qrtaggame.ui.gametheme.HauntedVisualMode
import com.galmelix.qrtaggame.ui.oyd.OydBadge
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Passed to the trap overlay as holdSeconds, where it only feeds the default for holdMillis; the
 * screen also passes GHOST_TRAP_ANIMATION_MILLIS, so the real hold length comes from that value
 * instead.
 */
private const val GHOST_TRAP_REPORTED_HOLD_SECONDS = 3
/**
 * Largest distance in meters from the nearest ghost at which the lure can be used; unlike the trap
 * radius it does not depend on the ghost's own radiusMeters.
 */
private const val GHOST_LURE_RANGE_METERS = 12.0
/**
 * Lure cooldown of 3 × 60 × 1000 = 180,000 ms, set by submitGhostLocation on each lure; the lure
 * badge shows the remaining time as m:ss, starting at 3:00.
 */
private const val GHOST_LURE_COOLDOWN_MILLIS = 3 * 60 * 1000L
/**
 * Hold length for the trap button in milliseconds; GhostTrapButton rounds it up to whole seconds,
 * so 2,200 ms is sent to the host as a 3-second hold. startTrapCharge writes the same 2,200 ms as
 * a literal into new animations and charges, so that literal must change along with this value.
 */
private const val GHOST_TRAP_ANIMATION_MILLIS = 2_200L
/**
 * How long the completion banner stays up after a finished trap; startTrapPostAttemptCooldown
 * writes now plus this value into the flash deadline only when its last argument is true.
 */
private const val GHOST_TRAP_COMPLETION_FLASH_MILLIS = 420L
/**
 * Lockout after any attempt ends, whether finished, released, fizzled or cancelled: trap controls
 * stay hidden until now + 5,000 ms, tracked in trapAttemptCooldownUntilMillis.
 */
private const val GHOST_TRAP_POST_ATTEMPT_COOLDOWN_MILLIS = 5_000L

/**
 * Whole seconds when the value divides evenly, else one decimal in US format so the separator is a
 * dot: 3000 gives "3s", 2200 gives "2.2s".
 */
private fun formatGhostTrapHoldDuration(milliseconds: Long): String =
    if (milliseconds % 1000L == 0L) {
        "${milliseconds / 1000L}s"
    } else {
        String.format(Locale.US, "%.1fs", milliseconds / 1000.0)
    }

/**
 * Entry composable for a ghost hunt round; only onTrapGhost is required and the other callbacks
 * default to no-ops. Each seven-argument trap callback gets ghost id, trap latitude, trap
 * longitude, trap accuracy, hold seconds, ghost latitude and ghost longitude in that order, as the
 * helpers below build them; onLureGhost gets the same values without hold seconds.
 */
@Composable
fun GhostHuntGameScreen(
    gameTheme: GameTheme,
    activeGameState: ActiveGameUiState,
    syncSettings: GameSyncSettings,
    gameSnapshot: GameSnapshot,
    locationUploadState: LocationUploadState,
    onTrapChargeStarted: (String, Double, Double, Double?, Int, Double, Double) -> Unit = { _, _, _, _, _, _, _ -> },
    onTrapChargeCancelled: (String, Double, Double, Double?, Int, Double, Double) -> Unit = { _, _, _, _, _, _, _ -> },
    onReportInaccessibleGhost: (RadarReportTarget, Double?, Double?, Double?) -> Unit = { _, _, _, _ -> },
    onLureGhost: (String, Double, Double, Double?, Double, Double) -> Unit = { _, _, _, _, _, _ -> },
    onTrapGhost: (String, Double, Double, Double?, Int, Double, Double) -> Unit
) {
    val context = LocalContext.current
    val player = activeGameState.player
    // Latest compass heading in degrees, null until CompassHeadingEffect reports one; RadarView
    // receives it as heading.
    val compassHeadingDegrees = remember { mutableStateOf<Float?>(null) }
    CompassHeadingEffect(true) { headingDegrees ->
        compassHeadingDegrees.value = headingDegrees
    }
    // Own position built from the location upload state, handed to rememberStableGameplayLocations
    // as the local self location next to the snapshot's locations.
    val selfLocation = buildLocalSelfLocationFromUpload(
        player = player,
        locationUploadState = locationUploadState
    )
    // Supplies the location list, the newest update time and usingHeldSelfLocation, which the GPS
    // labels below check before accuracy.
    val stableGameLocations = rememberStableGameplayLocations(
        snapshotLocations = gameSnapshot.locations,
        localSelfLocation = selfLocation,
        selfPlayerId = player?.playerId,
        maxLocationAgeSeconds = syncSettings.maxLocationAgeSeconds
    )
    val gameLocations = stableGameLocations.locations
    // The stableKey joins mode, status and ghost hunt round id with '|', so a change in any one of
    // the three gives a new key.
    val stableGhostObjectives = rememberStableGameplayObjectives(
        snapshotObjectives = gameSnapshot.objectives,
        gameMode = gameSnapshot.gameMode,
        gameActive = gameSnapshot.isActive,
        stableKey = "${gameSnapshot.gameMode}|${gameSnapshot.status}|${gameSnapshot.ghostHuntRoundId}"
    )
    val gameObjectives = stableGhostObjectives.objectives
    val newestLocationUpdateMillis = stableGameLocations.newestLocationUpdateMillis
    // Last-ping label: the newest location update as a clock time such as 4:07:32 PM in the device
    // locale, or "Waiting" while no update has arrived (value 0).
    val nextGhostHuntUpdateLabel = if (newestLocationUpdateMillis > 0L) {
        SimpleDateFormat("h:mm:ss a", Locale.getDefault()).format(Date(newestLocationUpdateMillis))
    } else {
        "Waiting"
    }
    // Radar ping progress from 0 to 1, read by RadarView as pingProgress.
    val ghostHuntUpdatePulseProgress = remember { Animatable(0f) }
    // Each new newest-update time snaps the ping back to 0 and animates it to 1 over 700 ms, so
    // every fresh location batch gives one sweep; a value of 0 skips the animation.
    LaunchedEffect(newestLocationUpdateMillis) {
        if (newestLocationUpdateMillis > 0L) {
            ghostHuntUpdatePulseProgress.snapTo(0f)
            ghostHuntUpdatePulseProgress.animateTo(
                targetValue = 1f,
                animationSpec = tween(durationMillis = 700)
            )
        }
    }

    // Own entry in the stable location list; null when the player is unknown or has no location
    // there, which turns off trapping, luring and distance readouts.
    val selfVisibleLocation = gameLocations.firstOrNull { it.playerId == player?.playerId }
    val serverRoundId = gameSnapshot.ghostHuntRoundId
    // Ghost pressed on the radar; keyed on player and round, so a new round or player starts with
    // no selection.
    val tappedGhostObjectiveId = remember(player?.playerId, serverRoundId) { mutableStateOf<String?>(null) }
    // Ghosts whose round id matches the server round, compared without case; a blank server round
    // id gives none, which makes the filter below keep every objective.
    val currentRoundGhostObjectives = if (!serverRoundId.isBlank()) {
        gameObjectives.filter { objective ->
            objective.isGhost &&
                objective.ghostRoundId.equals(serverRoundId, ignoreCase = true)
        }
    } else {
        emptyList()
    }
    // Once the current round has ghosts, ghosts left over from older rounds are hidden.
    val roundGameObjectives = if (currentRoundGhostObjectives.isNotEmpty()) {
        // Non-ghost objectives always stay. With round r2 and ghosts from r1 and r2, only the r2
        // ghosts remain; if no r2 ghost has arrived yet, the else branch keeps the r1 ghosts.
        gameObjectives.filter { objective ->
            !(objective.isGhost &&
                !objective.ghostRoundId.equals(serverRoundId, ignoreCase = true))
        }
    } else {
        gameObjectives
    }

    // Active ghosts of the round: the set used by the radar, the nearest-ghost search and the
    // locked-target check.
    val allVisibleGhostObjectives = roundGameObjectives
        .filter { objective -> objective.isGhost && objective.active }
    val allRoundGhostObjectives = roundGameObjectives
        .filter { objective -> objective.isGhost }
    // Inactive ghosts count as defeated; the count badge shows defeated/total, so 2 inactive of 5
    // ghosts gives "2/5".
    val defeatedGhostCount = allRoundGhostObjectives.count { objective -> !objective.active }
    val totalRoundGhostCount = allRoundGhostObjectives.size
    val currentPlayerHearts = player?.ghostHuntHearts ?: 0
    // At least the current hearts and at least 1, so the heart row never shows fewer slots than
    // filled hearts; max 0 with hearts 0 gives one empty slot.
    val currentPlayerMaxHearts = maxOf(player?.ghostHuntMaxHearts ?: 0, currentPlayerHearts, 1)
    // Shield end in epoch ms; 0 for a blank or unparsable field, which leaves the shield inactive
    // because 0 is never after now.
    val invulnerableUntilMillis = parseGhostHuntUtcMillis(player?.ghostHuntInvulnerableUntilUtc.orEmpty())
    // Clock used only for the shield countdown, reset when the player, round or shield end
    // changes.
    var shieldNowMillis by remember(player?.playerId, serverRoundId, invulnerableUntilMillis) {
        mutableStateOf(System.currentTimeMillis())
    }
    LaunchedEffect(invulnerableUntilMillis, gameSnapshot.isActive, player?.isAlive) {
        // Ticks every 250 ms while the shield runs, the game is active and the player is not known
        // dead (a null isAlive counts as alive). The final write after the loop moves the clock
        // past the end so shieldActive turns false.
        while (gameSnapshot.isActive && (player?.isAlive != false) && invulnerableUntilMillis > System.currentTimeMillis()) {
            shieldNowMillis = System.currentTimeMillis()
            kotlinx.coroutines.delay(250)
        }
        shieldNowMillis = System.currentTimeMillis()
    }
    val shieldRemainingMillis = max(invulnerableUntilMillis - shieldNowMillis, 0L)
    val shieldActive = shieldRemainingMillis > 0L &&
        gameSnapshot.isActive &&
        (player?.isAlive != false)
    // Rounded up so the badge never shows 0 while time remains: 1,500 ms left gives 2 s, 1 ms
    // gives 1 s.
    val shieldRemainingSeconds = ((shieldRemainingMillis + 999L) / 1000L).toInt()
    val trapLockedMessage = "Shield active. Traps unlock in ${shieldRemainingSeconds}s."
    // Host time before which traps stay locked at round start; 0 means no delay.
    val gameplayStartDelayEndsAtMillis = gameSnapshot.gameplayStartDelayEndsAtMillis
    var gameplayStartDelayNowMillis by remember(serverRoundId, gameplayStartDelayEndsAtMillis) {
        mutableStateOf(System.currentTimeMillis())
    }
    // Same 250 ms ticker as the shield, restarted when the round, status or delay end changes; it
    // stops once the delay has passed or the game is inactive.
    LaunchedEffect(serverRoundId, gameSnapshot.status, gameplayStartDelayEndsAtMillis) {
        while (
            gameSnapshot.isActive &&
            gameplayStartDelayEndsAtMillis > 0L &&
            System.currentTimeMillis() < gameplayStartDelayEndsAtMillis
        ) {
            gameplayStartDelayNowMillis = System.currentTimeMillis()
            kotlinx.coroutines.delay(250)
        }
        gameplayStartDelayNowMillis = System.currentTimeMillis()
    }
    // Remaining start delay rounded up to seconds, 0 when the game is inactive or no delay is set;
    // 4,200 ms left gives 5, the number shown in the "Round syncing" hint and cancel message.
    val gameplayStartDelayRemainingSeconds =
        if (gameSnapshot.isActive && gameplayStartDelayEndsAtMillis > 0L) {
            val remainingMillis = (
                gameplayStartDelayEndsAtMillis - gameplayStartDelayNowMillis
                ).coerceAtLeast(0L)
            ((remainingMillis + 999L) / 1000L).toInt()
        } else {
            0
        }
    val gameplayStartDelayActive = gameplayStartDelayRemainingSeconds > 0
    // The key ties shield feedback to this player and round, so a new round gives a new key.
    GameplayShieldFeedbackEffect(
        shieldActive,
        "ghost_${player?.playerId.orEmpty()}_${gameSnapshot.ghostHuntRoundId}"
    )

    // Trap lockout deadline in epoch ms, written by startTrapPostAttemptCooldown; 0 means no
    // lockout.
    val trapAttemptCooldownUntilMillis = remember(player?.playerId, gameSnapshot.ghostHuntRoundId) {
        mutableStateOf(0L)
    }
    // Completion banner deadline; only completeGhostTrapHold moves it forward, to now + 420 ms.
    val trapCompletionFlashUntilMillis = remember(player?.playerId, gameSnapshot.ghostHuntRoundId) {
        mutableStateOf(0L)
    }
    // Clock for the cooldown and flash checks below, advanced by the ticker effect and set to now
    // whenever a helper starts a lockout.
    val trapUiNowMillis = remember(player?.playerId, gameSnapshot.ghostHuntRoundId) {
        mutableStateOf(System.currentTimeMillis())
    }
    // Restarts whenever either deadline changes; it ticks every 80 ms only while a lockout or
    // flash is pending and exits once both have passed, the game ends or the player is dead.
    LaunchedEffect(
        trapAttemptCooldownUntilMillis.value,
        trapCompletionFlashUntilMillis.value,
        gameSnapshot.isActive,
        player?.isAlive
    ) {
        while (gameSnapshot.isActive) {
            if (player?.isAlive == false) {
                break
            }
            val nowMillis = System.currentTimeMillis()
            val coolingDown = trapAttemptCooldownUntilMillis.value > nowMillis
            val flashing = trapCompletionFlashUntilMillis.value > nowMillis
            trapUiNowMillis.value = nowMillis
            if (!coolingDown && !flashing) {
                break
            }
            kotlinx.coroutines.delay(80)
        }
        trapUiNowMillis.value = System.currentTimeMillis()
    }
    // Both compare against the ticking clock rather than System time, so they flip only when the
    // ticker writes a time past the deadline.
    val trapCoolingDown = trapAttemptCooldownUntilMillis.value > trapUiNowMillis.value
    val trapCompletionFlashVisible = trapCompletionFlashUntilMillis.value > trapUiNowMillis.value
    // Current trap animation; its startedAtMillis identifies an attempt for the completion dedupe,
    // the fizzle timer and the GIF playback key.
    val trapAnimation = remember { mutableStateOf<GhostTrapAnimationState?>(null) }
    // Pending charge with the coordinates captured at press time; set only when startTrapCharge
    // had both a location and a target.
    val activeTrapCharge = remember(player?.playerId, gameSnapshot.ghostHuntRoundId) {
        mutableStateOf<GhostTrapChargeState?>(null)
    }
    // Ghost chosen at press time; it stays the target for the whole hold even if another ghost
    // becomes nearer.
    val lockedTrapTarget = remember(player?.playerId, gameSnapshot.ghostHuntRoundId) {
        mutableStateOf<GameObjective?>(null)
    }
    // Hint text shown in the status card; cleared 1.8 s after each change by the effect below.
    val trapFailureMessage = remember { mutableStateOf("") }
    // Charge fill from 0 to 1, written by the charge effect and drawn by the trap button.
    val trapAnimationProgress = remember { mutableStateOf(0f) }
    // Set when ghost damage interrupts a hold; releaseTrap reads it and sends no cancel while it
    // is true. It drops after 3.2 s.
    val trapInterruptedByGhostAttack = remember { mutableStateOf(false) }
    // Key of the trap button's pointerInput; each increment restarts the gesture handler and drops
    // a press in progress.
    var trapAttackCancelToken by remember { mutableStateOf(0L) }
    // Start time of the last submitted attempt, 0 after a cancel or a new press;
    // completeGhostTrapHold returns when the same start time comes again, so the charge effect and
    // the button's timeout cannot both submit one hold.
    val trapCompletionSubmittedAtMillis = remember(player?.playerId, gameSnapshot.ghostHuntRoundId) {
        mutableStateOf(0L)
    }
    // Hearts and damage seen on the previous pass of the damage effect, compared with the new
    // values to spot a hit.
    var lastObservedGhostHearts by remember(player?.playerId, gameSnapshot.ghostHuntRoundId) {
        mutableStateOf(currentPlayerHearts)
    }
    var lastObservedGhostDamage by remember(player?.playerId, gameSnapshot.ghostHuntRoundId) {
        mutableStateOf(player?.ghostDamageTakenThisGame ?: 0)
    }

    // Lure cooldown end in epoch ms, set by submitGhostLocation; 0 means the lure is not cooling
    // down.
    val ghostLureCooldownEndsAtMillis = remember(player?.playerId, gameSnapshot.ghostHuntRoundId) {
        mutableStateOf(0L)
    }
    val ghostLureNowMillis = remember(player?.playerId, gameSnapshot.ghostHuntRoundId) {
        mutableStateOf(System.currentTimeMillis())
    }
    // Ticks every 500 ms until the lure cooldown passes; keyed on the end time, so a new lure
    // restarts it.
    LaunchedEffect(ghostLureCooldownEndsAtMillis.value, gameSnapshot.isActive) {
        while (
            gameSnapshot.isActive &&
            ghostLureCooldownEndsAtMillis.value > System.currentTimeMillis()
        ) {
            ghostLureNowMillis.value = System.currentTimeMillis()
            kotlinx.coroutines.delay(500)
        }
        ghostLureNowMillis.value = System.currentTimeMillis()
    }
    // Rounded up to whole seconds and never negative: 90,400 ms left gives 91, an end time of 0
    // gives 0.
    val ghostLureCooldownRemainingSeconds = max(
        (ghostLureCooldownEndsAtMillis.value - ghostLureNowMillis.value + 999L) / 1000L,
        0L
    )

    // Nearest active ghost paired with its distance, or null without an own location or ghosts;
    // the distance is computed again for the winner rather than kept from minByOrNull.
    val nearestGhost = selfVisibleLocation?.let { playerLocation ->
        allVisibleGhostObjectives.minByOrNull { objective ->
            ghostHuntDistanceMeters(
                fromLatitude = playerLocation.latitude,
                fromLongitude = playerLocation.longitude,
                toLatitude = objective.latitude,
                toLongitude = objective.longitude
            )
        }?.let { objective ->
            objective to ghostHuntDistanceMeters(
                fromLatitude = playerLocation.latitude,
                fromLongitude = playerLocation.longitude,
                toLatitude = objective.latitude,
                toLongitude = objective.longitude
            )
        }
    }
    val nearestGhostDistanceMeters = nearestGhost?.second
    val closestGhostObjective = nearestGhost?.first
    // True when no target is locked; otherwise true only while the locked ghost is still among the
    // active ghosts, matched by id without case.
    val lockedTrapTargetStillActive = lockedTrapTarget.value?.objectiveId?.let { lockedObjectiveId ->
        allVisibleGhostObjectives.any { objective ->
            objective.objectiveId.equals(lockedObjectiveId, ignoreCase = true)
        }
    } ?: true
    // A running charge, or a trap animation with a locked target, keeps the locked target in place.
    val trapInProgress = activeTrapCharge.value != null ||
        (trapAnimation.value != null && lockedTrapTarget.value != null)
    // During a hold the locked target is used even if it went inactive; otherwise a still-active
    // locked target wins, else the nearest ghost.
    val activeTrapTarget = if (trapInProgress) {
        lockedTrapTarget.value
    } else {
        lockedTrapTarget.value?.takeIf { lockedTrapTargetStillActive } ?: closestGhostObjective
    }
    // Trap radius from the nearest ghost, 5 m when missing or not positive; a radius of 0.0 gives
    // 5.0, a radius of 3.0 stays 3.0.
    val trapTargetRadiusMeters = closestGhostObjective?.radiusMeters
        ?.takeIf { radiusMeters -> radiusMeters > 0.0 }
        ?: 5.0
    // Every check must pass to offer the trap: a nearest ghost within radius, an own location, not
    // known dead, game active, no start delay, no shield and no lockout.
    val withinTrapRange = closestGhostObjective != null &&
        nearestGhostDistanceMeters != null &&
        nearestGhostDistanceMeters <= trapTargetRadiusMeters &&
        selfVisibleLocation != null &&
        !(player?.isAlive == false) &&
        gameSnapshot.isActive &&
        !gameplayStartDelayActive &&
        !shieldActive &&
        !trapCoolingDown
    // Once a hold is running only game state, start delay and shield are rechecked, so stepping
    // out of range or the lockout starting does not hide the controls mid-hold.
    val trapControlsWithinTrapRange = if (trapInProgress) {
        gameSnapshot.isActive &&
            !gameplayStartDelayActive &&
            !shieldActive
    } else {
        withinTrapRange
    }
    // The lure uses the fixed 12 m range; a ghost 10 m away with a 5 m radius can be lured but not
    // trapped.
    val withinLureRange = nearestGhostDistanceMeters != null &&
        nearestGhostDistanceMeters <= GHOST_LURE_RANGE_METERS
    val lureTargetGhost = closestGhostObjective?.takeIf { withinLureRange }
    // Same gates as the trap except the shield and trap lockout, plus the lure cooldown at zero.
    val canUseLure = withinLureRange &&
        ghostLureCooldownRemainingSeconds <= 0L &&
        closestGhostObjective != null &&
        selfVisibleLocation != null &&
        gameSnapshot.isActive &&
        !gameplayStartDelayActive &&
        !(player?.isAlive == false)
    // 9 m matches the second vibration tier and turns on the close warning and its pulsing scale.
    val ghostVeryClose = nearestGhostDistanceMeters != null &&
        nearestGhostDistanceMeters <= 9.0

    // A start delay that appears mid-hold drops the attempt locally without reporting a cancel to
    // the host.
    LaunchedEffect(gameplayStartDelayActive) {
        if (gameplayStartDelayActive) {
            cancelActiveTrapForHostResult(
                trapAnimation,
                activeTrapCharge,
                trapAnimationProgress,
                lockedTrapTarget,
                trapCompletionSubmittedAtMillis,
                trapUiNowMillis,
                trapAttemptCooldownUntilMillis,
                trapCompletionFlashUntilMillis,
                trapFailureMessage,
                "Round syncing. Traps unlock in ${gameplayStartDelayRemainingSeconds}s."
            )
        }
    }
    // Unlike the start delay, a shield reports the cancel through onTrapChargeCancelled.
    LaunchedEffect(shieldActive, invulnerableUntilMillis) {
        if (shieldActive) {
            cancelActiveTrapForShield(
                activeTrapTarget,
                closestGhostObjective,
                trapLockedMessage,
                onTrapChargeCancelled,
                selfVisibleLocation,
                locationUploadState,
                trapAnimation,
                activeTrapCharge,
                lockedTrapTarget,
                trapAnimationProgress,
                trapCompletionSubmittedAtMillis,
                trapUiNowMillis,
                trapAttemptCooldownUntilMillis,
                trapCompletionFlashUntilMillis,
                trapFailureMessage
            )
        }
    }
    // Distance vibration runs only while the game is active, past the start delay and the player
    // is not known dead.
    GhostHuntProximityPulseEffect(
        context,
        gameSnapshot.isActive && !gameplayStartDelayActive && (player?.isAlive != false),
        nearestGhostDistanceMeters,
        trapTargetRadiusMeters
    )
    // Advances the charge progress and completes the hold once the charge duration has passed.
    LaunchedEffect(activeTrapCharge.value?.startedAtMillis) {
        // The effect restarts whenever a charge with a new start time appears; a cleared charge
        // resets progress unless a charge-less animation is still showing.
        val trapCharge = activeTrapCharge.value
        if (trapCharge == null) {
            if (trapAnimation.value == null) {
                trapAnimationProgress.value = 0f
            }
            return@LaunchedEffect
        }
        // Keeps the division below away from a zero or negative duration.
        val chargeDurationMillis = trapCharge.durationMillis.coerceAtLeast(1L)
        val chargeEndsAtMillis = trapCharge.startedAtMillis + chargeDurationMillis
        while (true) {
            val currentCharge = activeTrapCharge.value
            // Stops when the charge is cleared or replaced, so a cancel or a new press ends this
            // loop without submitting.
            if (currentCharge == null || currentCharge.startedAtMillis != trapCharge.startedAtMillis) {
                return@LaunchedEffect
            }
            val remainingMillis = chargeEndsAtMillis - System.currentTimeMillis()
            // Progress grows linearly: with 2,200 ms total and 1,100 ms left it is 0.5; clamping
            // keeps late ticks at 1 and early ones at 0.
            trapAnimationProgress.value =
                (1f - remainingMillis.toFloat() / chargeDurationMillis).coerceIn(0f, 1f)
            if (remainingMillis > 0L) {
                // A 50 ms step gives about 44 progress updates over a 2.2 s charge.
                kotlinx.coroutines.delay(50)
                continue
            }
            trapAnimationProgress.value = 1f
            // Passes the charge's start time, so completeGhostTrapHold does nothing if another
            // attempt is current or this one was already submitted by the button.
            completeGhostTrapHold(
                selfVisibleLocation,
                activeTrapTarget,
                closestGhostObjective,
                onTrapGhost,
                locationUploadState,
                activeTrapCharge,
                trapAnimation,
                trapCompletionSubmittedAtMillis,
                lockedTrapTarget,
                trapUiNowMillis,
                trapAttemptCooldownUntilMillis,
                trapCompletionFlashUntilMillis,
                trapAnimationProgress,
                trapCharge.startedAtMillis
            )
            return@LaunchedEffect
        }
    }
    // When the game stops, a showing trap is cleared with no report, message or lockout.
    LaunchedEffect(gameSnapshot.isActive) {
        if (trapAnimation.value != null && !gameSnapshot.isActive) {
            trapAnimation.value = null
            activeTrapCharge.value = null
            trapAnimationProgress.value = 0f
            lockedTrapTarget.value = null
        }
    }
    // A new player or round resets every trap tracker and the heart and damage baselines, so
    // values from the last round do not count as a hit.
    LaunchedEffect(player?.playerId, gameSnapshot.ghostHuntRoundId) {
        lastObservedGhostHearts = currentPlayerHearts
        lastObservedGhostDamage = player?.ghostDamageTakenThisGame ?: 0
        trapInterruptedByGhostAttack.value = false
        trapAttackCancelToken = 0L
        trapAttemptCooldownUntilMillis.value = 0L
        trapCompletionFlashUntilMillis.value = 0L
        trapUiNowMillis.value = System.currentTimeMillis()
        trapCompletionSubmittedAtMillis.value = 0L
        activeTrapCharge.value = null
        lockedTrapTarget.value = null
    }
    LaunchedEffect(currentPlayerHearts, player?.ghostDamageTakenThisGame, player?.isAlive) {
        val ghostDamageTaken = player?.ghostDamageTakenThisGame ?: 0
        val tookGhostDamage = ghostDamageTaken > lastObservedGhostDamage
        val lostHeart = currentPlayerHearts < lastObservedGhostHearts
        // Counts as a knockout only on the step from having hearts to dead, so a player already at
        // 0 hearts does not trigger again.
        val knockedOut = player != null && !player.isAlive && lastObservedGhostHearts > 0
        // A hit during a hold interrupts it: the hold gesture is cancelled, and its release sends
        // no cancel of its own.
        if (
            (trapAnimation.value != null || trapAnimationProgress.value > 0f) &&
            (tookGhostDamage || lostHeart || knockedOut)
        ) {
            trapInterruptedByGhostAttack.value = true
            trapAttackCancelToken += 1
            cancelActiveTrapForHostResult(
                trapAnimation,
                activeTrapCharge,
                trapAnimationProgress,
                lockedTrapTarget,
                trapCompletionSubmittedAtMillis,
                trapUiNowMillis,
                trapAttemptCooldownUntilMillis,
                trapCompletionFlashUntilMillis,
                trapFailureMessage,
                "Trap interrupted."
            )
        }
        // Baselines update on every pass, hit or not, so each change is compared with the value
        // just before it.
        lastObservedGhostHearts = currentPlayerHearts
        lastObservedGhostDamage = ghostDamageTaken
    }
    // After 3.2 s the flag drops, and later releases report a cancel again.
    LaunchedEffect(trapInterruptedByGhostAttack.value) {
        if (trapInterruptedByGhostAttack.value) {
            kotlinx.coroutines.delay(3200)
            trapInterruptedByGhostAttack.value = false
        }
    }
    // Each new non-blank message restarts the 1.8 s timer; setting it to an empty string ends the
    // effect.
    LaunchedEffect(trapFailureMessage.value) {
        if (!trapFailureMessage.value.isBlank()) {
            kotlinx.coroutines.delay(1800)
            trapFailureMessage.value = ""
        }
    }
    // Host results that reject or interrupt a trap end the local trap attempt.
    LaunchedEffect(activeGameState.message) {
        // Null counts as empty; matching uses lowercase substrings, so "Ghost BROKE FREE!" matches
        // "broke free". The effect keys on the message, so the same text arriving again does not
        // fire twice.
        val resultMessage = activeGameState.message ?: ""
        val normalizedResultMessage = resultMessage.lowercase(Locale.US)
        if (
            normalizedResultMessage.contains("breaking free") ||
            normalizedResultMessage.contains("broke free") ||
            normalizedResultMessage.contains("shield blocked") ||
            normalizedResultMessage.contains("shielded") ||
            normalizedResultMessage.contains("already trapped") ||
            normalizedResultMessage.contains("already bagged") ||
            normalizedResultMessage.contains("round syncing") ||
            normalizedResultMessage.contains("trap did not count")
        ) {
            // The host text itself becomes the hint, so the player sees why the trap ended.
            cancelActiveTrapForHostResult(
                trapAnimation,
                activeTrapCharge,
                trapAnimationProgress,
                lockedTrapTarget,
                trapCompletionSubmittedAtMillis,
                trapUiNowMillis,
                trapAttemptCooldownUntilMillis,
                trapCompletionFlashUntilMillis,
                trapFailureMessage,
                resultMessage.ifBlank { "Trap interrupted." }
            )
        }
    }
    // The trap overlay and the ready badge need range, a target, no lockout unless a hold is
    // running, and no completion banner.
    val showTrapControls = trapControlsWithinTrapRange &&
        activeTrapTarget != null &&
        (!trapCoolingDown || trapInProgress) &&
        !trapCompletionFlashVisible

    // While a ghost is within 9 m the warning scale pulses between 1 and 1.05 every 420 ms;
    // otherwise it settles to 1 in 180 ms.
    val ghostCloseAlertScale = animateFloatAsState(
        targetValue = if (ghostVeryClose) 1.05f else 1f,
        animationSpec = if (ghostVeryClose) {
            infiniteRepeatable(
                animation = tween(durationMillis = 420),
                repeatMode = RepeatMode.Reverse
            )
        } else {
            tween(durationMillis = 180)
        },
        label = "ghostCloseAlertScale"
    )
    // Same pattern for the lure badge: 1 to 1.04 every 850 ms while the lure can be used.
    val ghostLureReadyScale = animateFloatAsState(
        targetValue = if (canUseLure) 1.04f else 1f,
        animationSpec = if (canUseLure) {
            infiniteRepeatable(
                animation = tween(durationMillis = 850),
                repeatMode = RepeatMode.Reverse
            )
        } else {
            tween(durationMillis = 180)
        },
        label = "ghostLureReadyPulse"
    )
    val playerAccuracy = selfVisibleLocation?.accuracyMeters
    // A held own location overrides accuracy; otherwise 8 m gives ✓, 25 m gives ~, 40 m gives !
    // and no accuracy gives ?.
    val gpsSignalLabel = when {
        stableGameLocations.usingHeldSelfLocation -> "GPS ↻"
        playerAccuracy == null -> "GPS ?"
        playerAccuracy <= 10.0 -> "GPS ✓"
        playerAccuracy <= 30.0 -> "GPS ~"
        else -> "GPS !"
    }
    // Words paired with the symbols above; the status card colors the GPS badge with the info
    // color only for "Good".
    val gpsStatusLabel = when {
        stableGameLocations.usingHeldSelfLocation -> "Held"
        playerAccuracy == null -> "Unknown"
        playerAccuracy <= 10.0 -> "Good"
        playerAccuracy <= 30.0 -> "Weak"
        else -> "Poor"
    }
    // Fallback ghost name for blank type names, also the ghost type startTrapCharge shows when it
    // has no target.
    val attackedByGhostLabel = com.galmelix.qrtaggame.localization.playerStringResource(
        com.galmelix.qrtaggame.copy.PlayerCopy.GhostHunt.unknownName
    )
    // Hint shown when a hold is released early or a charge-less animation expires.
    val trapFizzledMessage = com.galmelix.qrtaggame.localization.playerStringResource(com.galmelix.qrtaggame.copy.PlayerCopy.GhostHunt.trapFizzled)

    // A trap animation that ends without a charge fizzles and starts the post-attempt cooldown.
    LaunchedEffect(trapAnimation.value?.startedAtMillis, activeTrapCharge.value?.startedAtMillis) {
        // Only animations started without a charge get here, that is when startTrapCharge had no
        // location or target; with a charge, the charge effect owns completion.
        val animation = trapAnimation.value ?: return@LaunchedEffect
        if (activeTrapCharge.value != null) {
            return@LaunchedEffect
        }
        // Waits the animation's duration plus 350 ms, then rechecks that the same animation is
        // still showing and no charge appeared, so a newer attempt is not cleared.
        kotlinx.coroutines.delay(animation.durationMillis + 350L)
        val currentAnimation = trapAnimation.value
        if (
            currentAnimation != null &&
            currentAnimation.startedAtMillis == animation.startedAtMillis &&
            activeTrapCharge.value == null
        ) {
            trapAnimation.value = null
            trapAnimationProgress.value = 0f
            lockedTrapTarget.value = null
            startTrapPostAttemptCooldown(
                trapUiNowMillis,
                trapAttemptCooldownUntilMillis,
                trapCompletionFlashUntilMillis,
                false
            )
            trapFailureMessage.value = trapFizzledMessage
        }
    }

    // Screen layers: the gameplay card, the nameplate, the completion banner at z 160 and the trap
    // overlay at z 140.
    Box(modifier = Modifier.fillMaxSize()) {
        AppScreen(gameTheme, HauntedVisualMode.Gameplay) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // Hearts use the max computed above, so the box always has at least one slot.
                GhostHuntTopStatBoxes(gameTheme, currentPlayerHearts, currentPlayerMaxHearts, gameSnapshot)
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(5.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = gameTheme.surfaceColor.copy(alpha = 0.88f),
                        contentColor = gameTheme.textColor
                    ),
                    border = BorderStroke(3.dp, gameTheme.primaryColor.copy(alpha = 0.86f))
                ) {
                    // The three false arguments before the ping label turn off the freeze,
                    // held-location and held-objective hints in the card.
                    GhostHuntStatusCardContent(
                        gameTheme,
                        player,
                        gameLocations,
                        allVisibleGhostObjectives,
                        gameSnapshot,
                        ghostHuntUpdatePulseProgress,
                        tappedGhostObjectiveId,
                        gpsSignalLabel,
                        gpsStatusLabel,
                        defeatedGhostCount,
                        totalRoundGhostCount,
                        shieldActive,
                        shieldRemainingSeconds,
                        canUseLure,
                        ghostLureCooldownRemainingSeconds,
                        selfVisibleLocation,
                        lureTargetGhost,
                        locationUploadState,
                        ghostLureCooldownEndsAtMillis,
                        ghostLureNowMillis,
                        onLureGhost,
                        compassHeadingDegrees,
                        ghostLureReadyScale,
                        activeGameState,
                        syncSettings,
                        onReportInaccessibleGhost,
                        gameplayStartDelayActive,
                        gameplayStartDelayRemainingSeconds,
                        trapLockedMessage,
                        ghostVeryClose,
                        showTrapControls,
                        trapCoolingDown,
                        trapCompletionFlashVisible,
                        closestGhostObjective,
                        attackedByGhostLabel,
                        false,
                        false,
                        false,
                        nextGhostHuntUpdateLabel,
                        ghostCloseAlertScale,
                        trapFailureMessage
                    )
                }
            }
        }
        // Placed at the top end of the outer box, drawn over the card.
        GameplayNameStickerNameplate(player, Modifier.align(Alignment.TopEnd))
        // While the banner shows, showTrapControls is false, so the trap overlay below stays
        // hidden for the 420 ms flash.
        if (trapCompletionFlashVisible) {
            GhostTrapCompletionFlashOverlay(gameTheme)
        }
        if (showTrapControls && activeTrapTarget != null) {
            // The help text carries the target's type name and the hold time, "2.2s" for 2,200 ms.
            val holdToTrapLabel = playerStringResource(PlayerCopy.GhostHunt.holdToTrap)
            val trapTargetHelp = playerStringResource(
                PlayerCopy.GhostHunt.targetHelp,
                activeTrapTarget.ghostTypeName,
                formatGhostTrapHoldDuration(GHOST_TRAP_ANIMATION_MILLIS)
            )
            // Callbacks in order: a press starts a charge, an early release calls releaseTrap, a
            // system-cancelled gesture expires a charge-less animation, the hold-completed hook is
            // empty and the final completion submits.
            GhostTrapControlOverlay(
                gameTheme,
                holdToTrapLabel,
                trapTargetHelp,
                true,
                true,
                GHOST_TRAP_REPORTED_HOLD_SECONDS,
                GHOST_TRAP_ANIMATION_MILLIS,
                trapAnimationProgress.value,
                trapAnimation.value != null,
                trapAnimation.value?.startedAtMillis,
                trapAttackCancelToken,
                { trapInput: Int ->
                    startTrapCharge(
                        activeTrapTarget,
                        closestGhostObjective,
                        attackedByGhostLabel,
                        selfVisibleLocation,
                        locationUploadState,
                        onTrapChargeStarted,
                        trapInterruptedByGhostAttack,
                        trapFailureMessage,
                        trapCompletionSubmittedAtMillis,
                        lockedTrapTarget,
                        trapAnimation,
                        activeTrapCharge,
                        trapInput
                    )
                },
                {
                    // releaseTrap sends the cancel through onTrapChargeCancelled unless a ghost
                    // attack just interrupted the hold.
                    releaseTrap(
                        activeTrapTarget,
                        closestGhostObjective,
                        selfVisibleLocation,
                        locationUploadState,
                        onTrapChargeCancelled,
                        trapFizzledMessage,
                        trapInterruptedByGhostAttack,
                        activeTrapCharge,
                        trapAnimation,
                        lockedTrapTarget,
                        trapAnimationProgress,
                        trapUiNowMillis,
                        trapAttemptCooldownUntilMillis,
                        trapCompletionFlashUntilMillis,
                        trapFailureMessage
                    )
                },
                {
                    // For a gesture cancelled by the system; does nothing while a charge exists,
                    // leaving the charge effect to finish it.
                    expireTrapAnimation(
                        trapFizzledMessage,
                        activeTrapCharge,
                        trapAnimation,
                        trapAnimationProgress,
                        lockedTrapTarget,
                        trapUiNowMillis,
                        trapAttemptCooldownUntilMillis,
                        trapCompletionFlashUntilMillis,
                        trapFailureMessage
                    )
                },
                {},
                {
                    // Charge start, else animation start; if both are null, completeGhostTrapHold
                    // returns at once.
                    val trapStartedAtMillis = activeTrapCharge.value?.startedAtMillis
                        ?: trapAnimation.value?.startedAtMillis
                    // Can run alongside the charge effect's own completion; the shared start-time
                    // dedupe lets only the first one submit.
                    completeGhostTrapHold(
                        selfVisibleLocation,
                        activeTrapTarget,
                        closestGhostObjective,
                        onTrapGhost,
                        locationUploadState,
                        activeTrapCharge,
                        trapAnimation,
                        trapCompletionSubmittedAtMillis,
                        lockedTrapTarget,
                        trapUiNowMillis,
                        trapAttemptCooldownUntilMillis,
                        trapCompletionFlashUntilMillis,
                        trapAnimationProgress,
                        trapStartedAtMillis
                    )
                }
            )
        }
    }
}

/*
 * State readers and writers used by the ghost trap flow, plus the helpers that
 * cancel or complete a trap hold and start the post-attempt cooldown.
 */

private fun readRadarDistance(state: MutableState<Float?>): Float? = state.value
/**
 * Each of these helpers only reads or assigns the state's value; the name says which value a
 * caller means, but nothing checks that.
 */
private fun readRadarReportTarget(state: MutableState<RadarReportTarget>): RadarReportTarget = state.value
private fun readHoldStartMillis(state: MutableState<Long>): Long = state.value
private fun writeHoldStartMillis(state: MutableState<Long>, value: Long) { state.value = value }
private fun readTrapStartMillis(state: MutableState<Long>): Long = state.value
private fun writeTrapStartMillis(state: MutableState<Long>, value: Long) { state.value = value }
private fun readCooldownEndMillis(state: MutableState<Long>): Long = state.value
private fun writeCooldownEndMillis(state: MutableState<Long>, value: Long) { state.value = value }
private fun readShieldUntilMillis(state: MutableState<Long>): Long = state.value
private fun writeShieldUntilMillis(state: MutableState<Long>, value: Long) { state.value = value }
private fun readLastAttemptMillis(state: MutableState<Long>): Long = state.value
private fun writeLastAttemptMillis(state: MutableState<Long>, value: Long) { state.value = value }

// Blocks new attempts for 5 seconds; a finished attempt also gets a short shield window.
private fun startTrapPostAttemptCooldown(
    lastAttempt: MutableState<Long>,
    cooldownEnd: MutableState<Long>,
    shieldUntil: MutableState<Long>,
    extendShield: Boolean
) {
    // The screen's callers pass the trap UI clock, the trap lockout deadline and the completion
    // flash deadline as the three states. With now at 10,000, the clock becomes 10,000, the
    // lockout 15,000 and, when extendShield is true, the flash 10,420.
    val now = System.currentTimeMillis()
    writeLastAttemptMillis(lastAttempt, now)
    writeCooldownEndMillis(cooldownEnd, GHOST_TRAP_POST_ATTEMPT_COOLDOWN_MILLIS + now)
    if (extendShield) {
        writeShieldUntilMillis(shieldUntil, now + GHOST_TRAP_COMPLETION_FLASH_MILLIS)
    }
}
private fun readTrapAnimation(state: MutableState<GhostTrapAnimationState?>): GhostTrapAnimationState? = state.value
private fun readTrapCharge(state: MutableState<GhostTrapChargeState?>): GhostTrapChargeState? = state.value
private fun readObjective(state: MutableState<GameObjective?>): GameObjective? = state.value
private fun readStatusMessage(state: MutableState<String?>): String? = state.value
private fun readTrapHoldProgress(state: MutableState<Float>): Float = state.value
private fun writeTrapHoldProgress(state: MutableState<Float>, value: Float) { state.value = value }
private fun readShieldActive(state: MutableState<Boolean>): Boolean = state.value
private fun writeShieldActive(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readAttemptStartMillis(state: MutableState<Long>): Long = state.value
private fun writeAttemptStartMillis(state: MutableState<Long>, value: Long) { state.value = value }
private fun readCompletedStartMillis(state: MutableState<Long>): Long = state.value
private fun writeCompletedStartMillis(state: MutableState<Long>, value: Long) { state.value = value }
private fun readHitCount(state: MutableState<Int>): Int = state.value
private fun writeHitCount(state: MutableState<Int>, value: Int) { state.value = value }
private fun readMissCount(state: MutableState<Int>): Int = state.value
private fun writeMissCount(state: MutableState<Int>, value: Int) { state.value = value }
private fun readLastSightingMillis(state: MutableState<Long>): Long = state.value
private fun writeLastSightingMillis(state: MutableState<Long>, value: Long) { state.value = value }
private fun readSightingCooldownMillis(state: MutableState<Long>): Long = state.value
private fun writeSightingCooldownMillis(state: MutableState<Long>, value: Long) { state.value = value }

/**
 * Ends a running trap when the shield starts: clears all trap state, starts the 5 s lockout
 * without a flash, shows cancelMessage and reports a cancel. A charge is reported with its
 * press-time coordinates; without one it uses the locked, held or fallback ghost and the latest
 * position, and with no location or no target nothing is sent.
 */
private fun cancelActiveTrapForShield(
    heldObjective: GameObjective?,
    fallbackObjective: GameObjective?,
    cancelMessage: String,
    onTrapCancelled: (String, Double, Double, Double?, Int, Double, Double) -> Unit,
    currentLocation: GamePlayerLocation?,
    reportState: LocationUploadState,
    trapAnimation: MutableState<GhostTrapAnimationState?>,
    trapCharge: MutableState<GhostTrapChargeState?>,
    trapTargetObjective: MutableState<GameObjective?>,
    trapHoldProgress: MutableState<Float>,
    lastCompletedTrapStartedAtMillis: MutableState<Long>,
    lastGhostAttemptAtMillis: MutableState<Long>,
    ghostCooldownEndsAtMillis: MutableState<Long>,
    trapShieldUntilAtMillis: MutableState<Long>,
    trapMessage: MutableState<String>
) {
    // With no animation and no charge showing, a shield changes nothing here.
    if (trapAnimation.value != null || trapCharge.value != null) {
        val charge = trapCharge.value
        // The Int given to the callback is the hold seconds of the charge or animation, else 3.
        val cancelReason = (charge?.holdSeconds ?: trapAnimation.value?.holdSeconds ?: 3)
        val target = trapTargetObjective.value ?: heldObjective ?: fallbackObjective
        trapAnimation.value = null
        trapCharge.value = null
        writeTrapHoldProgress(trapHoldProgress, 0f)
        trapTargetObjective.value = null
        // Resets the completion dedupe marker, so the next attempt is not compared with this one.
        lastCompletedTrapStartedAtMillis.value = 0L
        startTrapPostAttemptCooldown(lastGhostAttemptAtMillis, ghostCooldownEndsAtMillis, trapShieldUntilAtMillis, extendShield = false)
        trapMessage.value = cancelMessage
        when {
            charge != null -> {
                onTrapCancelled(
                    charge.ghostId,
                    charge.trapLatitude,
                    charge.trapLongitude,
                    charge.trapAccuracyMeters,
                    cancelReason,
                    charge.ghostLatitude,
                    charge.ghostLongitude
                )
            }
            currentLocation != null && target != null -> {
                // Each coordinate prefers the last uploaded value and falls back to the visible
                // location on its own, so latitude and longitude can come from different sources
                // when only one was uploaded.
                val latitude = reportState.lastLatitude ?: currentLocation.latitude
                val longitude = reportState.lastLongitude ?: currentLocation.longitude
                val accuracyMeters = reportState.lastAccuracyMeters ?: currentLocation.accuracyMeters
                onTrapCancelled(
                    target.objectiveId,
                    latitude,
                    longitude,
                    accuracyMeters,
                    cancelReason,
                    target.latitude,
                    target.longitude
                )
            }
        }
    }
}

/**
 * Drops a running trap locally without reporting to the host and shows cancelledMessage; used for
 * the start delay, ghost damage and rejecting host messages. Does nothing when neither an
 * animation nor a charge is set.
 */
private fun cancelActiveTrapForHostResult(
    trapAnimation: MutableState<GhostTrapAnimationState?>,
    trapCharge: MutableState<GhostTrapChargeState?>,
    trapHoldProgress: MutableState<Float>,
    trapTargetObjective: MutableState<GameObjective?>,
    lastCompletedTrapStartedAtMillis: MutableState<Long>,
    lastGhostAttemptAtMillis: MutableState<Long>,
    ghostCooldownEndsAtMillis: MutableState<Long>,
    trapShieldUntilAtMillis: MutableState<Long>,
    trapMessage: MutableState<String>,
    cancelledMessage: String
) {
    if (trapAnimation.value != null || trapCharge.value != null) {
        trapAnimation.value = null
        trapCharge.value = null
        writeTrapHoldProgress(trapHoldProgress, 0f)
        trapTargetObjective.value = null
        lastCompletedTrapStartedAtMillis.value = 0L
        startTrapPostAttemptCooldown(lastGhostAttemptAtMillis, ghostCooldownEndsAtMillis, trapShieldUntilAtMillis, extendShield = false)
        trapMessage.value = cancelledMessage
    }
}

/**
 * Submits a finished hold once. It takes the start time from the charge or animation, returns if
 * focusStartedAtMillis names another attempt or this start was already submitted, then records the
 * start, starts the lockout with the 420 ms completion flash and clears trap state before calling
 * onResolveTrap.
 */
private fun completeGhostTrapHold(
    currentLocation: GamePlayerLocation?,
    heldObjective: GameObjective?,
    fallbackObjective: GameObjective?,
    onResolveTrap: (String, Double, Double, Double?, Int, Double, Double) -> Unit,
    reportState: LocationUploadState,
    trapCharge: MutableState<GhostTrapChargeState?>,
    trapAnimation: MutableState<GhostTrapAnimationState?>,
    lastCompletedTrapStartedAtMillis: MutableState<Long>,
    trapTargetObjective: MutableState<GameObjective?>,
    lastGhostAttemptAtMillis: MutableState<Long>,
    ghostCooldownEndsAtMillis: MutableState<Long>,
    trapShieldUntilAtMillis: MutableState<Long>,
    trapHoldProgress: MutableState<Float>,
    focusStartedAtMillis: Long? = null
) {
    val startedAtMillis = trapCharge.value?.startedAtMillis ?: trapAnimation.value?.startedAtMillis ?: return
    if (focusStartedAtMillis != null && startedAtMillis != focusStartedAtMillis) return
    // The charge effect and the button's timeout can both arrive for the same hold; the second one
    // stops here.
    if (lastCompletedTrapStartedAtMillis.value == startedAtMillis) return

    lastCompletedTrapStartedAtMillis.value = startedAtMillis
    val target = trapTargetObjective.value ?: heldObjective ?: fallbackObjective
    // Kept before the charge state is cleared, so its press-time coordinates can still be sent.
    val chargedAttempt = trapCharge.value

    startTrapPostAttemptCooldown(lastGhostAttemptAtMillis, ghostCooldownEndsAtMillis, trapShieldUntilAtMillis, extendShield = true)
    trapAnimation.value = null
    trapCharge.value = null
    writeTrapHoldProgress(trapHoldProgress, 0f)
    trapTargetObjective.value = null

    when {
        // A charge resolves with the ghost and trap positions stored at press time and its own
        // hold seconds.
        chargedAttempt != null -> {
            onResolveTrap(
                chargedAttempt.ghostId,
                chargedAttempt.trapLatitude,
                chargedAttempt.trapLongitude,
                chargedAttempt.trapAccuracyMeters,
                chargedAttempt.holdSeconds,
                chargedAttempt.ghostLatitude,
                chargedAttempt.ghostLongitude
            )
        }
        // Without a charge, a missing location or target sends nothing, though the lockout and
        // flash have already started.
        currentLocation == null -> Unit
        target == null -> Unit
        else -> {
            val latitude = reportState.lastLatitude ?: currentLocation.latitude
            val longitude = reportState.lastLongitude ?: currentLocation.longitude
            val accuracyMeters = reportState.lastAccuracyMeters ?: currentLocation.accuracyMeters
            onResolveTrap(
                target.objectiveId,
                latitude,
                longitude,
                accuracyMeters,
                3,
                target.latitude,
                target.longitude
            )
        }
    }
}

/**
 * Sends a lure at the given ghost from the latest uploaded position, falling back to the visible
 * location, after starting the 3-minute lure cooldown. With no location or ghost it returns before
 * touching the cooldown. The screen passes the lure cooldown end and the lure clock, and the new
 * end restarts the lure ticker effect.
 */
private fun submitGhostLocation(
    location: GamePlayerLocation?,
    objective: GameObjective?,
    uploadState: LocationUploadState,
    capture: (String, Double, Double, Double?, Double, Double) -> Unit,
    cooldownMsState: MutableState<Long>,
    lastAttemptMsState: MutableState<Long>
) {
    if (location == null || objective == null) return
    val latitude = uploadState.lastLatitude ?: location.latitude
    val longitude = uploadState.lastLongitude ?: location.longitude
    val accuracyMeters = uploadState.lastAccuracyMeters ?: location.accuracyMeters
    cooldownMsState.longValue = System.currentTimeMillis() + GHOST_LURE_COOLDOWN_MILLIS
    lastAttemptMsState.longValue = System.currentTimeMillis()
    capture(
        objective.objectiveId,
        latitude,
        longitude,
        accuracyMeters,
        objective.latitude,
        objective.longitude
    )
}

/**
 * Lets the lure helper write a Long state as longValue; reads and writes go straight to value.
 */
private var MutableState<Long>.longValue: Long
    get() = this.value
    set(value) {
        this.value = value
    }

/**
 * Sends an out-of-reach report for the pressed radar target with the visible location's
 * coordinates, all null without a location, then clears the target, which closes the report
 * dialog.
 */
private fun reportRadarResult(
    reportRadarPing: (RadarReportTarget, Double?, Double?, Double?) -> Unit,
    radar: RadarReportTarget,
    location: GamePlayerLocation?,
    radarReportTargetState: MutableState<RadarReportTarget?>
) {
    reportRadarPing(
        radar,
        location?.latitude,
        location?.longitude,
        location?.accuracyMeters
    )
    radarReportTargetState.value = null
}

/**
 * Starts an attempt on press: clears the interrupt flag, hint and completion marker, locks the
 * given or fallback target and always shows the animation. With both a location and a target it
 * also stores a charge with press-time coordinates and reports it through captureTrap; otherwise
 * no charge is set and the screen's fizzle timer later ends the animation.
 */
private fun startTrapCharge(
    objective: GameObjective?,
    fallbackObjective: GameObjective?,
    fallbackGhostType: String,
    location: GamePlayerLocation?,
    uploadState: LocationUploadState,
    captureTrap: (String, Double, Double, Double?, Int, Double, Double) -> Unit,
    attemptInProgressState: MutableState<Boolean>,
    messageState: MutableState<String>,
    holdStartMsState: MutableState<Long>,
    objectiveState: MutableState<GameObjective?>,
    trapAnimationState: MutableState<GhostTrapAnimationState?>,
    trapChargeState: MutableState<GhostTrapChargeState?>,
    requiredSeconds: Int
) {
    // In the screen these are the ghost-attack flag, the hint and the completion marker; zeroing
    // the marker lets this new attempt complete.
    attemptInProgressState.value = false
    messageState.value = ""
    holdStartMsState.value = 0L

    val chargedObjective = objective ?: fallbackObjective
    objectiveState.value = chargedObjective

    // The charge animation is shown before the capture request is sent.
    val displayedGhostType = chargedObjective?.ghostTypeName ?: fallbackGhostType
    // Built anew on each press from ghost type, hold seconds and 2,200 ms, replacing any animation
    // already showing.
    trapAnimationState.value = GhostTrapAnimationState(
        displayedGhostType,
        requiredSeconds,
        2200L
    )

    if (location != null && chargedObjective != null) {
        val latitude = uploadState.lastLatitude ?: location.latitude
        val longitude = uploadState.lastLongitude ?: location.longitude
        val accuracyMeters = uploadState.lastAccuracyMeters ?: location.accuracyMeters
        // These stored coordinates are the ones later sent on completion or cancel, so moving
        // during the hold does not change them.
        trapChargeState.value = GhostTrapChargeState(
            chargedObjective.objectiveId,
            latitude,
            longitude,
            accuracyMeters,
            requiredSeconds,
            chargedObjective.latitude,
            chargedObjective.longitude,
            2200L
        )

        // Reports the charge start with the same values stored in the charge.
        captureTrap(
            chargedObjective.objectiveId,
            latitude,
            longitude,
            accuracyMeters,
            requiredSeconds,
            chargedObjective.latitude,
            chargedObjective.longitude
        )
    } else {
        // Without location or target any earlier charge is cleared, so it cannot be completed for
        // this press.
        trapChargeState.value = null
    }
}

/**
 * Handles an early release: reads the interrupt flag and the hold seconds (charge, else animation,
 * else 3), clears all trap state and starts the 5 s lockout. Unless a ghost attack just
 * interrupted the hold, it reports a cancel through captureTrap, which the screen wires to
 * onTrapChargeCancelled, and shows the fizzle message.
 */
private fun releaseTrap(
    objective: GameObjective?,
    fallbackObjective: GameObjective?,
    location: GamePlayerLocation?,
    uploadState: LocationUploadState,
    captureTrap: (String, Double, Double, Double?, Int, Double, Double) -> Unit,
    releaseMessage: String,
    attemptInProgressState: MutableState<Boolean>,
    trapChargeState: MutableState<GhostTrapChargeState?>,
    trapAnimationState: MutableState<GhostTrapAnimationState?>,
    objectiveState: MutableState<GameObjective?>,
    selectedObjectiveProgressState: MutableState<Float>,
    cooldownMsState: MutableState<Long>,
    lastAttemptMsState: MutableState<Long>,
    holdStartMsState: MutableState<Long>,
    messageState: MutableState<String>
) {
    val wasLockedOnMonster = isAttemptInProgress(attemptInProgressState)
    val trapCharge = trapChargeState.value
    val requiredSeconds = trapCharge?.holdSeconds
        ?: trapAnimationState.value?.holdSeconds
        ?: 3
    // Target for a report without a charge: locked target, then the given one, then the fallback.
    val releaseObjective = objectiveState.value ?: objective ?: fallbackObjective

    // Releasing the trap always clears the animation and starts the post-attempt cooldown.
    trapAnimationState.value = null
    trapChargeState.value = null
    selectedObjectiveProgressState.value = 0f
    objectiveState.value = null
    startTrapPostAttemptCooldown(
        cooldownMsState,
        lastAttemptMsState,
        holdStartMsState,
        false
    )

    // After an attack interrupt no cancel is sent and the hint from cancelActiveTrapForHostResult
    // stays in place of the fizzle message.
    if (!wasLockedOnMonster) {
        if (trapCharge != null) {
            captureTrap(
                trapCharge.ghostId,
                trapCharge.trapLatitude,
                trapCharge.trapLongitude,
                trapCharge.trapAccuracyMeters,
                requiredSeconds,
                trapCharge.ghostLatitude,
                trapCharge.ghostLongitude
            )
        } else if (location != null && releaseObjective != null) {
            val latitude = uploadState.lastLatitude ?: location.latitude
            val longitude = uploadState.lastLongitude ?: location.longitude
            val accuracyMeters = uploadState.lastAccuracyMeters ?: location.accuracyMeters
            captureTrap(
                releaseObjective.objectiveId,
                latitude,
                longitude,
                accuracyMeters,
                requiredSeconds,
                releaseObjective.latitude,
                releaseObjective.longitude
            )
        }
        // Shown even when neither a charge nor a location and target allowed a report.
        messageState.value = releaseMessage
    }
}

// Clears a trap animation that has no charge behind it and starts the cooldown.
private fun expireTrapAnimation(
    serverMessage: String,
    trapChargeState: MutableState<GhostTrapChargeState?>,
    trapAnimationState: MutableState<GhostTrapAnimationState?>,
    selectedObjectiveProgressState: MutableState<Float>,
    objectiveState: MutableState<GameObjective?>,
    cooldownMsState: MutableState<Long>,
    lastAttemptMsState: MutableState<Long>,
    holdStartMsState: MutableState<Long>,
    messageState: MutableState<String>
) {
    // With a charge present, the charge effect finishes or cancels it, so a system cancel leaves
    // it running.
    if (trapChargeState.value != null) return
    // Same local clear as a release, with nothing reported to the host.
    if (trapAnimationState.value != null) {
        trapAnimationState.value = null
        selectedObjectiveProgressState.value = 0f
        objectiveState.value = null
        startTrapPostAttemptCooldown(
            cooldownMsState,
            lastAttemptMsState,
            holdStartMsState,
            false
        )
        messageState.value = serverMessage
    }
}

// Animated ghost-trap modal that shows the deployed trap, the catching status and the hold timer.
@Composable
private fun GhostTrapAnimationModal(
    visible: Boolean,
    gameTheme: GameTheme,
    ghostName: String,
    progress: Float,
    holdSeconds: Int,
    trapAnimationPlaybackKey: Long?
) {
    // Fades in over 120 ms and out over 160 ms as visible changes.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(animationSpec = tween(120)),
        exit = fadeOut(animationSpec = tween(160))
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.48f))
                .padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(30.dp),
                colors = CardDefaults.cardColors(
                    containerColor = Color.Transparent,
                    contentColor = gameTheme.textColor
                ),
                border = BorderStroke(
                    width = 2.dp,
                    brush = Brush.linearGradient(
                        listOf(
                            gameTheme.warningColor.copy(alpha = 0.95f),
                            Color.White.copy(alpha = 0.28f),
                            gameTheme.primaryColor.copy(alpha = 0.85f)
                        )
                    )
                )
            ) {
                Column(
                    modifier = Modifier
                        .background(
                            brush = Brush.linearGradient(
                                listOf(
                                    gameTheme.primaryDarkColor.copy(alpha = 0.98f),
                                    gameTheme.surfaceColor.copy(alpha = 0.96f),
                                    Color.Black.copy(alpha = 0.88f)
                                )
                            ),
                            shape = RoundedCornerShape(30.dp)
                        )
                        .padding(18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    Text(
                        text = playerStringResource(PlayerCopy.GhostHunt.trapDeployed),
                        style = MaterialTheme.typography.titleLarge,
                        color = gameTheme.warningColor,
                        textAlign = TextAlign.Center
                    )

                    // Same GIF asset as the trap chamber; playKey is passed straight through.
                    AnimatedGifAssetView(
                        assetPath = "animations/ghost_trap.gif",
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(260.dp),
                        playKey = trapAnimationPlaybackKey
                    )

                    // A blank ghost name shows the hold-steady line instead of the catching line.
                    Text(
                        text = if (ghostName.isBlank()) {
                            playerStringResource(PlayerCopy.GhostHunt.holdSteady)
                        } else {
                            playerStringResource(PlayerCopy.GhostHunt.catchingName, ghostName)
                        },
                        style = MaterialTheme.typography.titleMedium,
                        color = gameTheme.textColor,
                        textAlign = TextAlign.Center
                    )
                    // The lambda form of progress is rebuilt only when progress changes.
                    val animatedProgress = remember(progress) { { progress.coerceIn(0f, 1f) } }
                    LinearProgressIndicator(
                        progress = animatedProgress,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(10.dp),
                        color = gameTheme.warningColor,
                        trackColor = gameTheme.borderColor.copy(alpha = 0.4f)
                    )
                    // Shows at least 1 second, even for 0 or negative input.
                    Text(
                        text = playerStringResource(R.string.copy_ghost_hold_for_seconds, holdSeconds.coerceAtLeast(1)),
                        style = MaterialTheme.typography.bodySmall,
                        color = gameTheme.mutedTextColor,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}

// Top row of stat boxes: hearts (two thirds of the width) and timer side by side.
@Composable
private fun GhostHuntTopStatBoxes(
    gameTheme: GameTheme,
    hearts: Int,
    maxHearts: Int,
    gameSnapshot: GameSnapshot
) {
    // Fixed 108 dp row; weights 2 and 1 split the width left after the 12 dp gap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(108.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        GhostHuntHeartsBox(
            gameTheme,
            hearts,
            maxHearts,
            modifier = Modifier
                .weight(2f)
                .fillMaxHeight()
        )

        GhostHuntTimerBox(
            gameTheme,
            gameSnapshot,
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
        )
    }
}

// Heart row box: shows how many hearts are filled out of the maximum, on a tilted card
// drawn over a tinted, oppositely tilted backdrop.
@Composable
private fun GhostHuntHeartsBox(
    theme: GameTheme,
    hearts: Int,
    maxHearts: Int,
    modifier: Modifier = Modifier,
) {
    // Between 1 and 5 slots: maxHearts 7 with 6 hearts shows 5 slots all filled; maxHearts 3 with
    // 1 heart shows one filled and two empty.
    val visibleHearts = maxHearts.coerceIn(1, 5)
    val filledHearts = hearts.coerceIn(0, visibleHearts)
    // The font shrinks only for 4 or 5 slots.
    val heartFontSize = when (visibleHearts) {
        1 -> 34.sp
        2 -> 34.sp
        3 -> 34.sp
        4 -> 31.sp
        else -> 27.sp
    }
    val shape = RoundedCornerShape(3.dp)

    Box(modifier = modifier) {
        // Backdrop tilted +1.6° and shifted down-right; the card above tilts −1.1° and is inset
        // the other way.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 6.dp, top = 6.dp)
                .graphicsLayer { rotationZ = 1.6f }
                .background(
                    color = theme.dangerColor.copy(alpha = 0.24f),
                    shape = shape,
                ),
        )
        Card(
            modifier = Modifier
                .fillMaxSize()
                .padding(end = 6.dp, bottom = 6.dp)
                .graphicsLayer { rotationZ = -1.1f },
            shape = shape,
            colors = CardDefaults.cardColors(
                containerColor = theme.surfaceColor.copy(alpha = 0.94f),
                contentColor = theme.textColor,
            ),
            border = BorderStroke(4.dp, Color(0xFF050505).copy(alpha = 0.96f)),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = playerStringResource(PlayerCopy.GhostHunt.health),
                    color = theme.mutedTextColor,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelLarge,
                )
                Row(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Filled hearts come first, left to right, then faded outline hearts.
                    repeat(visibleHearts) { index ->
                        Text(
                            text = if (index < filledHearts) "♥" else "♡",
                            modifier = Modifier.weight(1f),
                            color = if (index < filledHearts) {
                                theme.dangerColor
                            } else {
                                theme.dangerColor.copy(alpha = 0.42f)
                            },
                            fontSize = heartFontSize,
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}

// Timer box composable: draws the time-left text inside a tinted, bordered card
// laid over a slightly rotated shadow box.
@Composable
private fun GhostHuntTimerBox(
    theme: GameTheme,
    snapshot: GameSnapshot,
    modifier: Modifier = Modifier
) {
    // Time-left text comes from rememberGameTimeLeftText for the snapshot.
    val timerLabel = rememberGameTimeLeftText(snapshot)
    val shape = RoundedCornerShape(3.dp)
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // Unlike the hearts box, both layers here tilt the same way, 1.4° and 1°.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 6.dp, top = 6.dp)
                .graphicsLayer(rotationZ = 1.4f)
                .background(theme.warningColor.copy(alpha = 0.24f), shape)
        )
        Card(
            modifier = Modifier
                .fillMaxSize()
                .padding(end = 6.dp, bottom = 6.dp)
                .graphicsLayer(rotationZ = 1f),
            shape = shape,
            colors = CardDefaults.cardColors(
                containerColor = theme.surfaceColor.copy(alpha = 0.94f),
                contentColor = theme.textColor
            ),
            border = BorderStroke(4.dp, Color(0xFF050505).copy(alpha = 0.96f))
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 8.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = playerStringResource(PlayerCopy.GhostHunt.time),
                    color = theme.mutedTextColor,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelLarge
                )
                Text(
                    text = timerLabel,
                    color = theme.warningColor,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    style = MaterialTheme.typography.headlineSmall
                )
            }
        }
    }
}

/**
 * Lure button over a tilted backdrop, scaled by pulseScale; clicks work only when ready. While
 * cooling down it shows the time as m:ss, otherwise "◉ LURE" in the ready or gray tint.
 */
@Composable
private fun GhostLureMiniBadge(
    theme: GameTheme,
    ready: Boolean,
    coolingDown: Boolean,
    remainingSeconds: Long,
    pulseScale: Float,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(3.dp)
    // Primary color when ready, else half-transparent text color; the disabled colors use the same
    // tint, so the label keeps it when disabled.
    val tint = if (ready) theme.primaryColor else theme.textColor.copy(alpha = 0.50f)

    Box(modifier = modifier.scale(pulseScale), contentAlignment = Alignment.TopStart) {
        // Tilted accent block behind the button
        Box(
            modifier = Modifier
                .matchParentSize()
                .padding(start = 4.dp, top = 4.dp)
                .graphicsLayer(rotationZ = 2f)
                .background(tint.copy(alpha = if (ready) 0.82f else 0.34f), shape)
        )
        Button(
            onClick = onClick,
            modifier = Modifier
                .graphicsLayer(rotationZ = -1.6f)
                .height(32.dp),
            enabled = ready,
            shape = shape,
            colors = ButtonDefaults.buttonColors(
                containerColor = theme.surfaceColor.copy(alpha = 0.97f),
                contentColor = tint,
                disabledContainerColor = theme.surfaceColor.copy(alpha = 0.94f),
                disabledContentColor = tint
            ),
            border = BorderStroke(3.dp, Color(0xFF050505).copy(alpha = 0.96f)),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
        ) {
            Text(
                text = if (coolingDown) {
                    // Integer minutes and two-digit seconds: 125 gives 2:05, 180 gives 3:00.
                    val minutes = remainingSeconds / 60
                    val secs = remainingSeconds % 60
                    "◉ ${minutes}:${secs.toString().padStart(2, '0')}"
                } else {
                    "◉ LURE"
                },
                color = tint,
                fontSize = 9.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1
            )
        }
    }
}

/**
 * Ghost count badge: the text, such as "2/5", after a ghost emoji on a tilted surface over a
 * primary-colored backdrop.
 */
@Composable
private fun GhostCountMiniBadge(
    theme: GameTheme,
    ghostsText: String,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(3.dp)
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Tilted accent block behind the badge
        Box(
            modifier = Modifier
                .matchParentSize()
                .padding(start = 5.dp, top = 5.dp)
                .graphicsLayer(rotationZ = 1.8f)
                .background(theme.primaryColor.copy(alpha = 0.82f), shape)
        )
        Surface(
            modifier = Modifier
                .graphicsLayer(rotationZ = -1.5f),
            shape = shape,
            color = theme.surfaceColor.copy(alpha = 0.97f),
            contentColor = theme.textColor,
            border = BorderStroke(3.dp, Color(0xFF050505).copy(alpha = 0.96f))
        ) {
            Text(
                text = "👻 $ghostsText",
                modifier = Modifier.padding(horizontal = 13.dp, vertical = 8.dp),
                color = theme.primaryColor,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}

// Warning card shown when a ghost is close by.
@Composable
private fun GhostCloseWarning(
    theme: GameTheme,
    ghostName: String,
    modifier: Modifier = Modifier
) {
    // The ghost name is filled into copy_ghost_close_warning; the padding is added after the
    // caller's modifiers.
    Card(
        colors = CardDefaults.cardColors(
            containerColor = theme.dangerColor.copy(alpha = 0.92f),
            contentColor = theme.textColor
        ),
        shape = RoundedCornerShape(4.dp),
        border = BorderStroke(4.dp, Color(0xFF050505).copy(alpha = 0.94f)),
        modifier = modifier.padding(horizontal = 22.dp, vertical = 4.dp)
    ) {
        Text(
            text = playerStringResource(R.string.copy_ghost_close_warning, ghostName),
            color = theme.textColor,
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 9.dp)
        )
    }
}

// Hint card drawn as a slightly tilted surface over an offset, counter-tilted backdrop.
@Composable
private fun GhostHuntHintCard(
    theme: GameTheme,
    text: String,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(3.dp)

    Box(
        contentAlignment = Alignment.TopStart,
        modifier = modifier.fillMaxWidth()
    ) {
        // matchParentSize makes the backdrop follow the text surface's measured size.
        Box(
            modifier = Modifier
                .matchParentSize()
                .padding(start = 5.dp, top = 5.dp)
                .graphicsLayer(rotationZ = 1.5f)
                .background(
                    theme.warningColor.copy(alpha = 0.74f),
                    shape
                )
        )
        Surface(
            shape = shape,
            color = theme.surfaceColor.copy(alpha = 0.94f),
            contentColor = theme.textColor,
            border = BorderStroke(3.dp, Color(0xFF050505).copy(alpha = 0.96f)),
            modifier = Modifier.graphicsLayer(rotationZ = -1.2f)
        ) {
            Text(
                text = text,
                color = theme.textColor,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp)
            )
        }
    }
}

// Dims the screen while visible and hosts the trap button; the button only
// accepts input when it is both enabled and visible.
@Composable
private fun GhostTrapControlOverlay(
    theme: GameTheme,
    label: String,
    helpText: String,
    enabled: Boolean,
    visible: Boolean,
    holdSeconds: Int,
    holdMillis: Long = holdSeconds.coerceAtLeast(1) * 1000L,
    progress: Float,
    isCharging: Boolean,
    trapAnimationPlaybackKey: Long?,
    externalCancelToken: Long,
    onHoldStarted: (Int) -> Unit,
    onHoldCancelled: () -> Unit,
    onHoldSystemCancelled: () -> Unit,
    onHoldCompleted: () -> Unit,
    onCompleted: () -> Unit
) {
    // Hidden, the box is transparent at z 0; visible, it darkens to 88% black at z 140, below the
    // completion banner's 160.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = if (visible) 0.88f else 0f))
            .padding(horizontal = 18.dp)
            .zIndex(if (visible) 140f else 0f),
        contentAlignment = Alignment.Center
    ) {
        GhostTrapButton(
            theme = theme,
            label = label,
            helpText = helpText,
            enabled = enabled && visible,
            visible = visible,
            holdSeconds = holdSeconds,
            holdMillis = holdMillis,
            progress = progress,
            isCharging = isCharging,
            trapAnimationPlaybackKey = trapAnimationPlaybackKey,
            externalCancelToken = externalCancelToken,
            modifier = Modifier.fillMaxWidth(0.96f),
            onHoldStarted = onHoldStarted,
            onHoldCancelled = onHoldCancelled,
            onHoldSystemCancelled = onHoldSystemCancelled,
            onHoldCompleted = onHoldCompleted,
            onCompleted = onCompleted
        )
    }
}

// Bordered banner drawn above the trap overlay once a trap is finished.
@Composable
private fun GhostTrapCompletionFlashOverlay(theme: GameTheme) {
    val shape = RoundedCornerShape(28.dp)

    // Draws only the centered banner; the rest of the box has no background.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 28.dp)
            .zIndex(160f),
        contentAlignment = Alignment.Center
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.82f),
            shape = shape,
            color = Color.White.copy(alpha = 0.90f),
            contentColor = Color.Black,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = BorderStroke(
                width = 3.dp,
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.White,
                        theme.warningColor,
                        theme.primaryColor
                    )
                )
            )
        ) {
            Column(
                modifier = Modifier
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                Color.White.copy(alpha = 0.95f),
                                theme.primaryColor.copy(alpha = 0.18f),
                                theme.warningColor.copy(alpha = 0.18f)
                            )
                        )
                    )
                    .padding(horizontal = 20.dp, vertical = 18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // Fixed English texts, not player string resources.
                Text(
                    text = "TRAP COMPLETE",
                    color = Color.Black,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Black
                )

                Spacer(modifier = Modifier.height(8.dp))

                Text(
                    text = "Nice! Keep hunting.",
                    color = theme.primaryColor,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold
                )

                Spacer(modifier = Modifier.height(4.dp))

                Text(
                    text = "Next ghost is moving...",
                    color = Color.Black.copy(alpha = 0.72f),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

/**
 * Hold-to-charge trap card: the hold gesture, charge feedback, trap animation and labels.
 */
@Composable
private fun GhostTrapButton(
    theme: GameTheme,
    label: String,
    helpText: String,
    enabled: Boolean,
    visible: Boolean,
    holdSeconds: Int,
    holdMillis: Long = holdSeconds.coerceAtLeast(1) * 1000L,
    progress: Float,
    isCharging: Boolean,
    trapAnimationPlaybackKey: Long?,
    externalCancelToken: Long,
    modifier: Modifier = Modifier,
    onHoldStarted: (Int) -> Unit,
    onHoldCancelled: () -> Unit,
    onHoldSystemCancelled: () -> Unit,
    onHoldCompleted: () -> Unit,
    onCompleted: () -> Unit
) {
    // True only while a finger is down in the current press handler.
    var pressed by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val feedbackSettings = LocalGameplayFeedbackSettings.current
    val feedbackController = LocalGameplayFeedbackController.current
    // Hold of at least 250 ms; seconds round up, so 2,200 ms gives 3, which onHoldStarted passes
    // on as the charge's hold seconds.
    val actualHoldMillis = holdMillis.coerceAtLeast(250L)
    val actualHoldSeconds = ((actualHoldMillis + 999L) / 1000L).toInt().coerceAtLeast(1)
    val visibleProgress = progress.coerceIn(0f, 1f)
    // Charging look while pressed or while the screen reports a trap animation.
    val activeCharge = pressed || isCharging
    // Vibration and the loop sound run only while enabled and charging; vibration also needs
    // haptics turned on.
    GhostTrapChargeVibrationEffect(context, enabled && activeCharge && feedbackSettings.hapticsEnabled, visibleProgress)
    GameplayTrapLoopFeedbackEffect(enabled && activeCharge)
    Card(
        modifier = modifier
            .height(430.dp)
            .alpha(if (visible) 1f else 0f)
            .then(
                if (enabled && visible) {
                    // The handler restarts when any key changes; externalCancelToken is the
                    // screen's ghost-attack counter, so an increment cancels a running press.
                    Modifier.pointerInput(enabled, actualHoldMillis, label, externalCancelToken) {
                        detectTapGestures(
                            onPress = {
                                if (!enabled) return@detectTapGestures
                                pressed = true
                                onHoldStarted(actualHoldSeconds)
                                playGameplayFeedback(feedbackController, GameplaySoundCue.CountdownTick, GameplayHaptic.Click, feedbackSettings)
                                // null: the hold lasted the full duration; true: released early; false: gesture cancelled
                                val released = withTimeoutOrNull(actualHoldMillis) { tryAwaitRelease() }
                                pressed = false
                                when (released) {
                                    // The timeout passed with the finger still down: success
                                    // feedback, then both completion callbacks; the screen's
                                    // onCompleted submits the trap.
                                    null -> {
                                        playGameplayFeedback(feedbackController, GameplaySoundCue.ObjectiveComplete, GameplayHaptic.Success, feedbackSettings)
                                        onHoldCompleted()
                                        onCompleted()
                                    }
                                    // Released before the timeout: onHoldCancelled, which the
                                    // screen maps to releaseTrap.
                                    true -> {
                                        playGameplayFeedback(feedbackController, GameplaySoundCue.WarningPulse, GameplayHaptic.Reject, feedbackSettings)
                                        onHoldCancelled()
                                    }
                                    // Gesture cancelled, for example consumed elsewhere:
                                    // onHoldSystemCancelled, which the screen maps to
                                    // expireTrapAnimation.
                                    false -> {
                                        playGameplayFeedback(feedbackController, GameplaySoundCue.WarningPulse, GameplayHaptic.Reject, feedbackSettings)
                                        onHoldSystemCancelled()
                                    }
                                }
                            },
                        )
                    }
                } else {
                    // No pointer input when disabled or hidden, so presses do nothing.
                    Modifier
                }
            ),
        colors = CardDefaults.cardColors(
            containerColor = Color.Black,
            contentColor = theme.textColor,
        ),
        shape = RoundedCornerShape(34.dp),
        border = BorderStroke(
            width = 2.dp,
            brush = Brush.linearGradient(
                listOf(
                    theme.warningColor.copy(alpha = if (activeCharge) 1f else 0.92f),
                    Color.White.copy(alpha = if (activeCharge) 0.70f else 0.30f),
                    theme.primaryColor.copy(alpha = if (activeCharge) 1f else 0.84f),
                    theme.dangerColor.copy(alpha = if (activeCharge) 0.95f else 0.42f),
                )
            ),
        )
    ) {
        // The third gradient stop turns danger-colored while charging.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.linearGradient(
                        listOf(
                            Color.Black,
                            theme.primaryDarkColor,
                            if (activeCharge) theme.dangerColor.copy(alpha = 0.82f) else theme.primaryDarkColor,
                            Color.Black,
                        )
                    ),
                    shape = RoundedCornerShape(34.dp)
                )
                .padding(horizontal = 16.dp, vertical = 14.dp)
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(9.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Plays the GIF while charging, else shows its first frame with a ready label.
                GhostTrapAnimationChamber(
                    theme = theme,
                    visible = activeCharge,
                    playbackKey = trapAnimationPlaybackKey,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(250.dp),
                )
                Text(
                    text = if (activeCharge) {
                        playerStringResource(PlayerCopy.GhostHunt.trapCharging)
                    } else {
                        "⚡ $label ⚡"
                    },
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.titleLarge,
                    color = if (enabled) theme.warningColor else theme.mutedTextColor,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
                Text(
                    text = if (activeCharge) {
                        playerStringResource(PlayerCopy.GhostHunt.chargingHelp)
                    } else {
                        helpText
                    },
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    color = if (enabled) theme.textColor else theme.mutedTextColor,
                    maxLines = 2,
                )
                // Empty bar when not charging, whatever progress holds.
                LinearProgressIndicator(
                    progress = { if (activeCharge) visibleProgress else 0f },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(12.dp),
                    color = theme.warningColor,
                    trackColor = theme.borderColor.copy(alpha = 0.44f),
                )
                // Percent is truncated: progress 0.456 shows 45.
                Text(
                    text = if (activeCharge) {
                        playerStringResource(
                            PlayerCopy.GhostHunt.progressContained,
                            (visibleProgress * 100).toInt().coerceIn(0, 100),
                        )
                    } else {
                        playerStringResource(PlayerCopy.GhostHunt.readyHelp)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                    color = theme.mutedTextColor,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Reads a Boolean state; releaseTrap uses it on the screen's ghost-attack flag.
 */
private fun isAttemptInProgress(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Assigns a Boolean state's value.
 */
private fun setGhostTrapButtonChecked(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Trap GIF panel: animated with playbackKey while visible, otherwise the first frame with a ready
 * pill at the bottom; the border turns warning-colored while visible.
 */
@Composable
private fun GhostTrapAnimationChamber(
    theme: GameTheme,
    visible: Boolean,
    playbackKey: Long?,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(24.dp),
        color = Color.Black,
        contentColor = theme.textColor,
        border = BorderStroke(
            width = 1.dp,
            color = if (visible) theme.warningColor.copy(alpha = 0.92f) else theme.borderColor.copy(alpha = 0.48f)
        )
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.linearGradient(
                        listOf(
                            Color.Black,
                            theme.primaryDarkColor,
                            Color.Black
                        )
                    )
                )
                .padding(8.dp),
            contentAlignment = Alignment.Center
        ) {
            if (visible) {
                AnimatedGifAssetView(
                    "animations/ghost_trap.gif",
                    Modifier.fillMaxSize(),
                    playbackKey,
                    true,
                    true
                )
            } else {
                GifFirstFrameAssetView(
                    assetPath = "animations/ghost_trap.gif",
                    modifier = Modifier.fillMaxSize()
                )
            }
            if (!visible) {
                Surface(
                    modifier = Modifier.align(Alignment.BottomCenter),
                    shape = RoundedCornerShape(999.dp),
                    color = Color.Black,
                    contentColor = theme.warningColor,
                    border = BorderStroke(1.dp, theme.warningColor.copy(alpha = 0.45f))
                ) {
                    Text(
                        text = playerStringResource(PlayerCopy.GhostHunt.trapReady),
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
                        color = theme.warningColor.copy(alpha = 0.9f),
                        style = MaterialTheme.typography.labelSmall,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}

/**
 * Vibrates in repeating pulses while enabled, each pulse shaped by the latest charge progress.
 */
@Composable
private fun GhostTrapChargeVibrationEffect(
    context: Context,
    enabled: Boolean,
    progress: Float
) {
    // rememberUpdatedState lets the loop read new progress without restarting, since the effect
    // keys only on enabled.
    val currentProgress by rememberUpdatedState(progress.coerceIn(0f, 1f))

    // Pulses get longer, stronger and closer together as the charge fills.
    LaunchedEffect(enabled) {
        if (!enabled) return@LaunchedEffect
        while (true) {
            // At progress 0 a pulse is 30 ms at amplitude 92 every 185 ms; at 0.5 it is 51 ms,
            // 161, every 139 ms; at 1 it is 72 ms, 230, every 93 ms. For progress between 0 and 1
            // the clamps never bind.
            val fillProgress = currentProgress.coerceIn(0f, 1f)
            val pulseDuration = ((42f * fillProgress).roundToInt() + 30L)
                .coerceIn(30L, 72L)
            val pulseAmplitude = ((138f * fillProgress).roundToInt() + 92)
                .coerceIn(80, 245)
            val nextTick = (185L - (92f * fillProgress).roundToInt())
                .coerceIn(88L, 185L)
            pulseGhostHuntVibration(context, pulseDuration, pulseAmplitude)
            delay(nextTick)
        }
    }
}

/**
 * Repeats a vibration pulse chosen by distance to the nearest ghost while enabled and haptics are
 * on. The effect keys on the pulse's three fields, so crossing into another tier restarts the loop
 * with the new pulse, and leaving all tiers stops it.
 */
@Composable
private fun GhostHuntProximityPulseEffect(
    context: Context,
    enabled: Boolean,
    distanceMeters: Double?,
    trapRangeMeters: Double
) {
    val feedbackSettings = LocalGameplayFeedbackSettings.current
    val pulse = ghostPulseForDistance(distanceMeters, trapRangeMeters)

    LaunchedEffect(enabled, feedbackSettings.hapticsEnabled, pulse?.intervalMillis, pulse?.durationMillis, pulse?.amplitude) {
        if (!enabled || !feedbackSettings.hapticsEnabled || pulse == null) return@LaunchedEffect
        while (true) {
            pulseGhostHuntVibration(
                context = context,
                durationMillis = pulse.durationMillis,
                amplitude = pulse.amplitude
            )
            delay(pulse.intervalMillis)
        }
    }
}

/**
 * Four tiers checked nearest first; the first covers the trap radius but at least 1 m. With a 5 m
 * radius, 4 m falls in tier one, 7 m in tier two, 12 m in tier three, 25 m in tier four, and 31 m
 * or no distance gives null. A radius above 9 m makes tier one cover tier two as well.
 */
private fun ghostPulseForDistance(distanceMeters: Double?, trapRangeMeters: Double): GhostPulse? {
    if (distanceMeters == null) return null
    return when {
        distanceMeters <= trapRangeMeters.coerceAtLeast(1.0) -> GhostPulse(260, 70, 225)
        distanceMeters <= 9.0 -> GhostPulse(520, 55, 170)
        distanceMeters <= 16.0 -> GhostPulse(950, 42, 115)
        distanceMeters <= 30.0 -> GhostPulse(1700, 32, 70)
        else -> null
    }
}

/**
 * Parses a trimmed ISO-8601 instant into epoch ms; blank or unparsable input gives 0.
 */
private fun parseGhostHuntUtcMillis(raw: String): Long {
    if (raw.isBlank()) return 0L
    return runCatching { Instant.parse(raw.trim()).toEpochMilli() }.getOrDefault(0L)
}

/**
 * Filled hearts, then empty ones, over 1 to 5 slots: 2 of 3 gives ♥♥♡, and hearts above the max
 * are capped.
 */
private fun ghostHeartText(hearts: Int, maxHearts: Int): String {
    val max = maxHearts.coerceIn(1, 5)
    val filled = hearts.coerceIn(0, max)
    return buildString {
        repeat(filled) { append("\u2665") }
        repeat(max - filled) { append("\u2661") }
    }
}

/**
 * Under 10 m with one decimal, 4.26 gives "4.3m"; 10 m to under 1 km truncated, 250.9 gives
 * "250m"; 1 km and up in km, 1500 gives "1.5km". The format uses the default locale, so the
 * decimal mark may be a comma.
 */
private fun formatGhostDistance(distanceMeters: Double?): String {
    if (distanceMeters == null) return "No signal"
    return when {
        distanceMeters < 10.0 -> "${"%.1f".format(distanceMeters)}m"
        distanceMeters >= 1000.0 -> "${"%.1f".format(distanceMeters / 1000.0)}km"
        else -> "${distanceMeters.toInt()}m"
    }
}

// Flat-earth approximation, good enough over the short ranges used in play.
private fun ghostHuntDistanceMeters(
    fromLatitude: Double,
    fromLongitude: Double,
    toLatitude: Double,
    toLongitude: Double
): Double {
    // 111,320 m per degree; 0.0001° of latitude is about 11.1 m.
    val latMeters = (toLatitude - fromLatitude) * 111_320.0
    // Longitude degrees shrink with the cosine of the start latitude: at 60°, 0.0001° is about 5.6
    // m.
    val lngMeters = (toLongitude - fromLongitude) * 111_320.0 * cos(Math.toRadians(fromLatitude))
    return sqrt((latMeters * latMeters) + (lngMeters * lngMeters))
}

/**
 * The ghost hunt status card: the ghost count, the lure, the shield and GPS badges, the radar of
 * the ghosts around the own location, the pressed (else nearest) ghost and the last ping, the
 * close warning, the trap state and the hints. A press on a ghost on the radar selects it and asks
 * whether to report it to the host as out of reach.
 */
@Composable
private fun ColumnScope.GhostHuntStatusCardContent(
    gameTheme: GameTheme,
    player: GamePlayer?,
    gameLocations: List<GamePlayerLocation>,
    allVisibleGhostObjectives: List<GameObjective>,
    gameSnapshot: GameSnapshot,
    ghostHuntUpdatePulseProgress: Animatable<Float, AnimationVector1D>,
    tappedGhostObjectiveId: MutableState<String?>,
    gpsSignalLabel: String,
    gpsStatusLabel: String,
    defeatedGhostCount: Int,
    totalRoundGhostCount: Int,
    shieldActive: Boolean,
    shieldRemainingSeconds: Int,
    canUseLure: Boolean,
    ghostLureCooldownRemainingSeconds: Long,
    selfVisibleLocation: GamePlayerLocation?,
    lureTargetGhost: GameObjective?,
    locationUploadState: LocationUploadState,
    ghostLureCooldownEndsAtMillis: MutableState<Long>,
    ghostLureNowMillis: MutableState<Long>,
    onLureGhost: (String, Double, Double, Double?, Double, Double) -> Unit,
    compassHeadingDegrees: MutableState<Float?>,
    ghostLureReadyScale: State<Float>,
    activeGameState: ActiveGameUiState,
    syncSettings: GameSyncSettings,
    onReportInaccessibleGhost: (RadarReportTarget, Double?, Double?, Double?) -> Unit,
    gameplayStartDelayActive: Boolean,
    gameplayStartDelayRemainingSeconds: Int,
    trapLockedMessage: String,
    ghostVeryClose: Boolean,
    showTrapControls: Boolean,
    trapCoolingDown: Boolean,
    trapCompletionFlashVisible: Boolean,
    closestGhostObjective: GameObjective?,
    unknownGhostLabel: String,
    showFreezeHint: Boolean,
    usingHeldSelfLocation: Boolean,
    usingHeldGhostObjectives: Boolean,
    nextGhostHuntUpdateLabel: String,
    ghostCloseAlertScale: State<Float>,
    trapFailureMessage: MutableState<String>
) {
    // A pressed ghost wins only while it is still active; otherwise the nearest ghost is shown.
    val selectedGhost = allVisibleGhostObjectives.firstOrNull { it.objectiveId == tappedGhostObjectiveId.value }
        ?: closestGhostObjective
    // Blank or missing type names use the fallback label.
    val selectedGhostName = selectedGhost?.ghostTypeName?.ifBlank { unknownGhostLabel } ?: unknownGhostLabel
    // Null without an own location, which formats as "No signal".
    val selectedGhostDistance = selectedGhost?.let { ghost ->
        selfVisibleLocation?.let { self -> ghostHuntDistanceMeters(self.latitude, self.longitude, ghost.latitude, ghost.longitude) }
    }
    // Ghost whose report dialog is open; null closes the dialog.
    val reportTarget = remember { mutableStateOf<RadarReportTarget?>(null) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            GhostCountMiniBadge(gameTheme, "$defeatedGhostCount/$totalRoundGhostCount")
            // The click lures lureTargetGhost, the nearest ghost only when within 12 m; the button
            // is disabled unless canUseLure.
            GhostLureMiniBadge(
                theme = gameTheme,
                ready = canUseLure,
                coolingDown = ghostLureCooldownRemainingSeconds > 0L,
                remainingSeconds = ghostLureCooldownRemainingSeconds,
                pulseScale = ghostLureReadyScale.value,
                onClick = {
                    submitGhostLocation(
                        selfVisibleLocation,
                        lureTargetGhost,
                        locationUploadState,
                        onLureGhost,
                        ghostLureCooldownEndsAtMillis,
                        ghostLureNowMillis
                    )
                }
            )
            Spacer(modifier = Modifier.weight(1f))
            if (shieldActive) {
                // Shows the rounded-up shield seconds left.
                OydBadge("\uD83D\uDEE1 ${shieldRemainingSeconds}s", gameTheme, accentColor = gameTheme.safe)
            }
            OydBadge(
                "$gpsSignalLabel $gpsStatusLabel",
                gameTheme,
                accentColor = if (gpsStatusLabel == "Good") gameTheme.info else gameTheme.warningColor
            )
        }

        // Radar fixed at a 50 m shown radius, with tagging off and ghost reports on; a held ghost
        // sets both the selection and the report dialog target.
        RadarView(
            gameTheme = gameTheme,
            myPlayerId = player?.playerId,
            myTeamId = player?.teamId,
            playerLocations = gameLocations,
            objectives = allVisibleGhostObjectives,
            teamColorsById = gameSnapshot.teamColorMap(),
            displayedRadiusMeters = 50.0,
            playZone = gameSnapshot.playZone,
            heading = compassHeadingDegrees.value,
            pingProgress = ghostHuntUpdatePulseProgress.value,
            proximityTagTarget = null,
            enableProximityTagging = false,
            proximityTagHoldSeconds = 0,
            onProximityTagCompleted = {},
            onReportObjectiveHeld = { target ->
                tappedGhostObjectiveId.value = target.objectiveId
                reportTarget.value = target
            },
            allowGhostInaccessibleReports = true
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Selected ghost name and distance, or the no-signal text when no ghost is selected.
            Text(
                text = if (selectedGhost == null) {
                    playerStringResource(PlayerCopy.GhostHunt.noSignal)
                } else {
                    "👻 $selectedGhostName • ${formatGhostDistance(selectedGhostDistance)}"
                },
                modifier = Modifier.weight(1f),
                color = gameTheme.textColor,
                fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.titleSmall
            )
            // Ready badge while the trap can be used; deployed badge during the flash or lockout;
            // nothing otherwise.
            when {
                showTrapControls -> OydBadge(playerStringResource(PlayerCopy.GhostHunt.trapReady), gameTheme, accentColor = gameTheme.safe)
                trapCompletionFlashVisible || trapCoolingDown ->
                    OydBadge(playerStringResource(PlayerCopy.GhostHunt.trapDeployed), gameTheme, accentColor = gameTheme.warningColor)
            }
        }
        Text(
            text = playerStringResource(R.string.copy_ghost_last_ping, nextGhostHuntUpdateLabel),
            color = gameTheme.mutedTextColor,
            style = MaterialTheme.typography.bodySmall
        )

        if (ghostVeryClose) {
            // Names the nearest ghost, not the pressed one, in uppercase.
            GhostCloseWarning(
                gameTheme,
                (closestGhostObjective?.ghostTypeName?.ifBlank { unknownGhostLabel } ?: unknownGhostLabel).uppercase(Locale.US),
                Modifier
                    .fillMaxWidth()
                    .scale(ghostCloseAlertScale.value)
            )
        }
        // Hints stack in this order; each shows only while its condition holds.
        if (gameplayStartDelayActive) {
            // Same text as the start-delay cancel message in the screen.
            GhostHuntHintCard(gameTheme, "Round syncing. Traps unlock in ${gameplayStartDelayRemainingSeconds}s.")
        }
        if (shieldActive) GhostHuntHintCard(gameTheme, trapLockedMessage)
        if (trapFailureMessage.value.isNotBlank()) GhostHuntHintCard(gameTheme, trapFailureMessage.value)
        if (showFreezeHint) GhostHuntHintCard(gameTheme, playerStringResource(PlayerCopy.GhostHunt.freezeHint))
        if (usingHeldSelfLocation) GhostHuntHintCard(gameTheme, playerStringResource(PlayerCopy.GhostHunt.gpsWeakHint))
        if (usingHeldGhostObjectives) GhostHuntHintCard(gameTheme, playerStringResource(PlayerCopy.GhostHunt.signalWeakHint))
    }

    // The report dialog shows while a pressed ghost is set; Cancel and Send both clear it.
    reportTarget.value?.let { target ->
        val reportCooldownNowMillis = remember(target.objectiveId) { mutableStateOf(System.currentTimeMillis()) }
        // The cooldown scope is the server, game and player, as the zombie tag crate report uses.
        val reportCooldownKey = listOf(
            activeGameState.invite?.serverId.orEmpty(),
            activeGameState.invite?.gameId.orEmpty(),
            player?.playerId.orEmpty()
        ).map { value -> value.trim() }.joinToString(separator = "|")
        // A stored cooldown applies only when its key matches this server, game and player;
        // otherwise no cooldown is assumed.
        val reportCooldownUntilMillis = if (activeGameState.inaccessibleReportCooldownKey == reportCooldownKey) {
            activeGameState.inaccessibleReportCooldownUntilMillis
        } else {
            0L
        }
        // Clamped at 0 once the stored end has passed.
        val cooldownRemainingMillis = (reportCooldownUntilMillis - reportCooldownNowMillis.value).coerceAtLeast(0L)
        LaunchedEffect(target.objectiveId, reportCooldownUntilMillis) {
            // reportCooldownTicker gets the cooldown end and the clock state; it restarts for a
            // new target or end time.
            reportCooldownTicker(reportCooldownUntilMillis, reportCooldownNowMillis)
        }
        // Tapping outside the dialog also clears the target.
        AlertDialog(
            onDismissRequest = { reportTarget.value = null },
            title = { Text("Report unreachable ghost?") },
            text = {
                Text(
                    "Ask the host to move ${target.objectiveLabel.ifBlank { unknownGhostLabel }} because players cannot safely reach it. " +
                        "You can send one report every ${inaccessibleObjectiveReportCooldownDurationText(syncSettings.gameDurationMinutes)}." +
                        if (cooldownRemainingMillis > 0L) {
                            " Cooldown active: ${inaccessibleObjectiveReportCooldownRemainingClockText(cooldownRemainingMillis)} left."
                        } else {
                            ""
                        }
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { reportRadarResult(onReportInaccessibleGhost, target, selfVisibleLocation, reportTarget) },
                    enabled = cooldownRemainingMillis <= 0L
                ) {
                    // Send stays disabled and labeled "Wait" until the cooldown ends.
                    Text(if (cooldownRemainingMillis > 0L) "Wait" else "Send")
                }
            },
            dismissButton = {
                TextButton(onClick = { reportTarget.value = null }) {
                    Text("Cancel")
                }
            }
        )
    }
}
