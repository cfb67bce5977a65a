package com.galmelix.qrtaggame.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.galmelix.qrtaggame.copy.PlayerCopy
import com.galmelix.qrtaggame.feedback.GameplayShieldFeedbackEffect
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.ui.components.AppScreen
import com.galmelix.qrtaggame.ui.gametheme.GameTheme
import com.galmelix.qrtaggame.ui.gametheme.HauntedVisualMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max

private const val GHOST_TRAP_REPORTED_HOLD_SECONDS = 3
private const val GHOST_LURE_RANGE_METERS = 12.0
/**
 * This is 3 minutes, which is 180,000 ms.
 */
private const val GHOST_LURE_COOLDOWN_MILLIS = 3 * 60 * 1000L
private const val GHOST_TRAP_ANIMATION_MILLIS = 2_200L
private const val GHOST_TRAP_COMPLETION_FLASH_MILLIS = 420L
private const val GHOST_TRAP_POST_ATTEMPT_COOLDOWN_MILLIS = 5_000L

/**
 * Whole seconds print without a decimal, while other values get one decimal place. For example,
 * 3000 gives "3s" and 2200 gives "2.2s". Locale.US keeps the decimal point a dot.
 */
private fun formatGhostTrapHoldDuration(milliseconds: Long): String =
    if (milliseconds % 1000L == 0L) {
        "${milliseconds / 1000L}s"
    } else {
        String.format(Locale.US, "%.1fs", milliseconds / 1000.0)
    }

@Composable
fun GhostHuntGameScreen(
    gameTheme: GameTheme,
    activeGameState: ActiveGameUiState,
    syncSettings: GameSyncSettings,
    gameSnapshot: GameSnapshot,
    locationUploadState: LocationUploadState,
    onTrapChargeStarted: (String, Double, Double, Double, Int, Double, Double) -> Unit = { _, _, _, _, _, _, _ -> },
    onTrapChargeCancelled: (String, Double, Double, Double, Int, Double, Double) -> Unit = { _, _, _, _, _, _, _ -> },
    onReportInaccessibleGhost: (RadarReportTarget, Double, Double, Double) -> Unit = { _, _, _, _ -> },
    onLureGhost: (String, Double, Double, Double, Double, Double) -> Unit = { _, _, _, _, _, _ -> },
    onTrapGhost: (String, Double, Double, Double, Int, Double, Double) -> Unit
) {
    val context = LocalContext.current
    val player = activeGameState.player
    val compassHeadingDegrees = remember { mutableStateOf<Float?>(null) }
    CompassHeadingEffect(true) { headingDegrees ->
        compassHeadingDegrees.value = headingDegrees
    }
    val selfLocation = buildLocalGhostHuntSelfLocation(
        player = player,
        locationUploadState = locationUploadState
    )
    val stableGameLocations = rememberStableGameplayLocations(
        locations = gameSnapshot.locations,
        selfLocation = selfLocation,
        playerId = player?.playerId,
        maxLocationAgeSeconds = syncSettings.maxLocationAgeSeconds
    )
    val gameLocations = stableGameLocations.locations
    val stableGhostObjectives = rememberStableGameplayObjectives(
        objectives = gameSnapshot.objectives,
        gameMode = gameSnapshot.gameMode,
        gameIsActive = gameSnapshot.isActive,
        resetToken = "${gameSnapshot.gameMode}|${gameSnapshot.status}|${gameSnapshot.ghostHuntRoundId}"
    )
    val gameObjectives = stableGhostObjectives.objectives
    val newestLocationUpdateMillis = stableGameLocations.newestLocationUpdateMillis
    // This shows "Waiting" until any location update time is known, and otherwise shows the newest
    // update as a local clock time.
    val nextGhostHuntUpdateLabel = if (newestLocationUpdateMillis > 0L) {
        SimpleDateFormat("h:mm:ss a", Locale.getDefault()).format(Date(newestLocationUpdateMillis))
    } else {
        "Waiting"
    }
    val ghostHuntUpdatePulseProgress = remember { Animatable(0f) }
    // Each new update restarts the 700 ms pulse from zero.
    LaunchedEffect(newestLocationUpdateMillis) {
        if (newestLocationUpdateMillis > 0L) {
            ghostHuntUpdatePulseProgress.snapTo(0f)
            ghostHuntUpdatePulseProgress.animateTo(
                targetValue = 1f,
                animationSpec = tween(durationMillis = 700)
            )
        }
    }

    // This comes from the stabilized list, so it may be a held earlier location rather than a
    // fresh fix.
    val selfVisibleLocation = gameLocations.firstOrNull { it.playerId == player?.playerId }
    val serverRoundId = gameSnapshot.ghostHuntRoundId
    // The tapped ghost selection resets when the player or round changes.
    val tappedGhostObjectiveId = remember(player?.playerId, serverRoundId) { mutableStateOf<String?>(null) }
    // A blank round id yields no current-round ghosts, so every objective is kept below.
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
        // This keeps all non-ghost objectives and only the ghosts whose round id matches, compared
        // case-insensitively.
        gameObjectives.filter { objective ->
            !(objective.isGhost &&
                !objective.ghostRoundId.equals(serverRoundId, ignoreCase = true))
        }
    } else {
        gameObjectives
    }

    val allVisibleGhostObjectives = roundGameObjectives
        .filter { objective -> objective.isGhost && objective.active }
    val allRoundGhostObjectives = roundGameObjectives
        .filter { objective -> objective.isGhost }
    val defeatedGhostCount = allRoundGhostObjectives.count { objective -> !objective.active }
    val totalRoundGhostCount = allRoundGhostObjectives.size
    val currentPlayerHearts = player?.ghostHuntHearts ?: 0
    // This is never below 1 and never below the current hearts. For example, 3 hearts with a
    // reported max of 0 gives 3, and no player gives 1.
    val currentPlayerMaxHearts = maxOf(player?.ghostHuntMaxHearts ?: 0, currentPlayerHearts, 1)
    val invulnerableUntilMillis = parseGhostHuntUtcMillis(player?.ghostHuntInvulnerableUntilUtc.orEmpty())
    // The clock restarts whenever the shield end time, player or round changes.
    var shieldNowMillis by remember(player?.playerId, serverRoundId, invulnerableUntilMillis) {
        mutableStateOf(System.currentTimeMillis())
    }
    LaunchedEffect(invulnerableUntilMillis, gameSnapshot.isActive, player?.isAlive) {
        // This ticks every 250 ms only while the shield is still running for a live player in an
        // active game.
        while (gameSnapshot.isActive && (player?.isAlive != false) && invulnerableUntilMillis > System.currentTimeMillis()) {
            shieldNowMillis = System.currentTimeMillis()
            kotlinx.coroutines.delay(250)
        }
        // A final tick after the loop lets the remaining time reach zero, so the shield turns off
        // in the UI.
        shieldNowMillis = System.currentTimeMillis()
    }
    val shieldRemainingMillis = max(invulnerableUntilMillis - shieldNowMillis, 0L)
    val shieldActive = shieldRemainingMillis > 0L &&
        gameSnapshot.isActive &&
        (player?.isAlive != false)
    // This is ceiling division, so any partial second still shows as a whole one. For example, 1
    // ms left shows 1s and 2001 ms left shows 3s.
    val shieldRemainingSeconds = ((shieldRemainingMillis + 999L) / 1000L).toInt()
    val trapLockedMessage = "Shield active. Traps unlock in ${shieldRemainingSeconds}s."
    val gameplayStartDelayEndsAtMillis = gameSnapshot.gameplayStartDelayEndsAtMillis
    var gameplayStartDelayNowMillis by remember(serverRoundId, gameplayStartDelayEndsAtMillis) {
        mutableStateOf(System.currentTimeMillis())
    }
    // Status is a key so the countdown loop restarts when the game becomes active or inactive.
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
    val gameplayStartDelayRemainingSeconds =
        if (gameSnapshot.isActive && gameplayStartDelayEndsAtMillis > 0L) {
            // This rounds up like the shield countdown. For example, 1500 ms left shows 2s.
            val remainingMillis = (
                gameplayStartDelayEndsAtMillis - gameplayStartDelayNowMillis
                ).coerceAtLeast(0L)
            ((remainingMillis + 999L) / 1000L).toInt()
        } else {
            0
        }
    val gameplayStartDelayActive = gameplayStartDelayRemainingSeconds > 0
    GameplayShieldFeedbackEffect(
        shieldActive,
        "ghost_${player?.playerId.orEmpty()}_${gameSnapshot.ghostHuntRoundId}"
    )

    // These trap timers reset when the player or round changes.
    val trapAttemptCooldownUntilMillis = remember(player?.playerId, gameSnapshot.ghostHuntRoundId) {
        mutableStateOf(0L)
    }
    val trapCompletionFlashUntilMillis = remember(player?.playerId, gameSnapshot.ghostHuntRoundId) {
        mutableStateOf(0L)
    }
    val trapUiNowMillis = remember(player?.playerId, gameSnapshot.ghostHuntRoundId) {
        mutableStateOf(System.currentTimeMillis())
    }
    // The new cooldown and flash deadlines are keys, so setting either one restarts this 80 ms
    // ticker. It stops once both deadlines have passed, the player is down or the game ends.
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
        // A last tick after the loop lets the cooldown and flash checks below go false.
        trapUiNowMillis.value = System.currentTimeMillis()
    }
    val trapCoolingDown = trapAttemptCooldownUntilMillis.value > trapUiNowMillis.value
    val trapCompletionFlashVisible = trapCompletionFlashUntilMillis.value > trapUiNowMillis.value
    val trapAnimation = remember { mutableStateOf<GhostTrapAnimationState?>(null) }
    val activeTrapCharge = remember(player?.playerId, gameSnapshot.ghostHuntRoundId) {
        mutableStateOf<GhostTrapChargeState?>(null)
    }
    val lockedTrapTarget = remember(player?.playerId, gameSnapshot.ghostHuntRoundId) {
        mutableStateOf<GameObjective?>(null)
    }
    val trapFailureMessage = remember { mutableStateOf("") }
    val trapAnimationProgress = remember { mutableStateOf(0f) }
    val trapInterruptedByGhostAttack = remember { mutableStateOf(false) }
    var trapAttackCancelToken by remember { mutableStateOf(0L) }
    val trapCompletionSubmittedAtMillis = remember(player?.playerId, gameSnapshot.ghostHuntRoundId) {
        mutableStateOf(0L)
    }
    var lastObservedGhostHearts by remember(player?.playerId, gameSnapshot.ghostHuntRoundId) {
        mutableStateOf(currentPlayerHearts)
    }
    var lastObservedGhostDamage by remember(player?.playerId, gameSnapshot.ghostHuntRoundId) {
        mutableStateOf(player?.ghostDamageTakenThisGame ?: 0)
    }

    val ghostLureCooldownEndsAtMillis = remember(player?.playerId, gameSnapshot.ghostHuntRoundId) {
        mutableStateOf(0L)
    }
    val ghostLureNowMillis = remember(player?.playerId, gameSnapshot.ghostHuntRoundId) {
        mutableStateOf(System.currentTimeMillis())
    }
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
    // The lure countdown rounds up and never goes below 0. For example, a cooldown ending 1500 ms
    // from now shows 2.
    val ghostLureCooldownRemainingSeconds = max(
        (ghostLureCooldownEndsAtMillis.value - ghostLureNowMillis.value + 999L) / 1000L,
        0L
    )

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
    // With nothing locked this is true. Ids are compared case-insensitively against active ghosts
    // only.
    val lockedTrapTargetStillActive = lockedTrapTarget.value?.objectiveId?.let { lockedObjectiveId ->
        allVisibleGhostObjectives.any { objective ->
            objective.objectiveId.equals(lockedObjectiveId, ignoreCase = true)
        }
    } ?: true
    // A running charge, or a trap animation with a locked target, keeps the locked target in place.
    val trapInProgress = activeTrapCharge.value != null ||
        (trapAnimation.value != null && lockedTrapTarget.value != null)
    // While a trap is in progress the locked target is kept even if it is no longer the nearest or
    // no longer active. Otherwise a still-active locked target wins, then the nearest ghost.
    val activeTrapTarget = if (trapInProgress) {
        lockedTrapTarget.value
    } else {
        lockedTrapTarget.value?.takeIf { lockedTrapTargetStillActive } ?: closestGhostObjective
    }
    // The trap radius comes from the nearest ghost, not from the locked target. Missing or
    // non-positive radii fall back to 5 m.
    val trapTargetRadiusMeters = closestGhostObjective?.radiusMeters
        ?.takeIf { radiusMeters -> radiusMeters > 0.0 }
        ?: 5.0
    val withinTrapRange = closestGhostObjective != null &&
        nearestGhostDistanceMeters != null &&
        nearestGhostDistanceMeters <= trapTargetRadiusMeters &&
        selfVisibleLocation != null &&
        !(player?.isAlive == false) &&
        gameSnapshot.isActive &&
        !gameplayStartDelayActive &&
        !shieldActive &&
        !trapCoolingDown
    // Once a trap is in progress, distance, cooldown and liveness no longer hide the controls.
    // Only an inactive game, the start delay or an active shield do.
    val trapControlsWithinTrapRange = if (trapInProgress) {
        gameSnapshot.isActive &&
            !gameplayStartDelayActive &&
            !shieldActive
    } else {
        withinTrapRange
    }
    // Lure range is a fixed 12 m and does not depend on the ghost's trap radius.
    val withinLureRange = nearestGhostDistanceMeters != null &&
        nearestGhostDistanceMeters <= GHOST_LURE_RANGE_METERS
    val lureTargetGhost = closestGhostObjective?.takeIf { withinLureRange }
    val canUseLure = withinLureRange &&
        ghostLureCooldownRemainingSeconds <= 0L &&
        closestGhostObjective != null &&
        selfVisibleLocation != null &&
        gameSnapshot.isActive &&
        !gameplayStartDelayActive &&
        !(player?.isAlive == false)
    // Within 9 m the close alert pulses.
    val ghostVeryClose = nearestGhostDistanceMeters != null &&
        nearestGhostDistanceMeters <= 9.0

    // During the start delay any running trap is cancelled with a syncing message. The seconds
    // shown are the value at the moment the delay began.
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
    // Keyed on the shield end too, so a renewed shield cancels again.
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
    GhostHuntProximityPulseEffect(
        context,
        gameSnapshot.isActive && !gameplayStartDelayActive && (player?.isAlive != false),
        nearestGhostDistanceMeters,
        trapTargetRadiusMeters
    )
    // Advances the charge progress and completes the hold once the charge duration has passed.
    LaunchedEffect(activeTrapCharge.value?.startedAtMillis) {
        val trapCharge = activeTrapCharge.value
        if (trapCharge == null) {
            if (trapAnimation.value == null) {
                trapAnimationProgress.value = 0f
            }
            return@LaunchedEffect
        }
        // The duration is clamped to at least 1 ms so the progress division below never divides by
        // zero.
        val chargeDurationMillis = trapCharge.durationMillis.coerceAtLeast(1L)
        val chargeEndsAtMillis = trapCharge.startedAtMillis + chargeDurationMillis
        while (true) {
            val currentCharge = activeTrapCharge.value
            // This loop exits when the charge is cleared or replaced by one with a different start
            // time. A stale loop therefore never completes a newer charge.
            if (currentCharge == null || currentCharge.startedAtMillis != trapCharge.startedAtMillis) {
                return@LaunchedEffect
            }
            val remainingMillis = chargeEndsAtMillis - System.currentTimeMillis()
            // Progress runs from 0 to 1 as time passes. For example, a 2200 ms charge with 1100 ms
            // left gives 0.5. Clock skew past either end is clamped.
            trapAnimationProgress.value =
                (1f - remainingMillis.toFloat() / chargeDurationMillis).coerceIn(0f, 1f)
            if (remainingMillis > 0L) {
                kotlinx.coroutines.delay(50)
                continue
            }
            trapAnimationProgress.value = 1f
            // The location and target passed here come from the composition that launched this
            // effect, because later recompositions with the same start time do not restart it. So
            // they are the values from when the charge began.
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
    // This clears trap state only when the game ends with a trap animation showing.
    LaunchedEffect(gameSnapshot.isActive) {
        if (trapAnimation.value != null && !gameSnapshot.isActive) {
            trapAnimation.value = null
            activeTrapCharge.value = null
            trapAnimationProgress.value = 0f
            lockedTrapTarget.value = null
        }
    }
    // This resets per-player, per-round state. The interruption flag and cancel token are
    // remembered without keys, so they are cleared only here.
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
        // A knockout counts only if the player still had hearts at the last observation.
        val knockedOut = player != null && !player.isAlive && lastObservedGhostHearts > 0
        if (
            (trapAnimation.value != null || trapAnimationProgress.value > 0f) &&
            (tookGhostDamage || lostHeart || knockedOut)
        ) {
            trapInterruptedByGhostAttack.value = false
        }
        // Baselines are updated on every change, so each hit is compared against the previous
        // value only once.
        lastObservedGhostHearts = currentPlayerHearts
        lastObservedGhostDamage = ghostDamageTaken
    }
    // The ghost-attack interruption flag clears itself after 3.2 s.
    LaunchedEffect(trapInterruptedByGhostAttack.value) {
        if (trapInterruptedByGhostAttack.value) {
            kotlinx.coroutines.delay(3200)
            trapInterruptedByGhostAttack.value = false
        }
    }
    // The failure message clears after 1.8 s. Setting the same text again does not change state,
    // so the timer does not restart.
    LaunchedEffect(trapFailureMessage.value) {
        if (!trapFailureMessage.value.isBlank()) {
            kotlinx.coroutines.delay(1800)
            trapFailureMessage.value = ""
        }
    }
    // Host results that reject or interrupt a trap end the local trap attempt.
    LaunchedEffect(activeGameState.message) {
        // Matching is done on lowercase substrings of the host's result text. Any listed phrase
        // ends the local attempt.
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
    // Controls are hidden during the completion flash. A cooldown hides them only when no trap is
    // in progress.
    val showTrapControls = trapControlsWithinTrapRange &&
        activeTrapTarget != null &&
        (!trapCoolingDown || trapInProgress) &&
        !trapCompletionFlashVisible

    // While a ghost is very close the scale pulses in a loop. Otherwise it settles back to 1
    // within 180 ms.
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
    // A held location takes priority. Otherwise accuracy of 10 m or less is good, 30 m or less is
    // weak, and anything above is poor.
    val gpsSignalLabel = when {
        stableGameLocations.usingHeldSelfLocation -> "GPS ↻"
        playerAccuracy == null -> "GPS ?"
        playerAccuracy <= 10.0 -> "GPS ✓"
        playerAccuracy <= 30.0 -> "GPS ~"
        else -> "GPS !"
    }
    val gpsStatusLabel = when {
        stableGameLocations.usingHeldSelfLocation -> "Held"
        playerAccuracy == null -> "Unknown"
        playerAccuracy <= 10.0 -> "Good"
        playerAccuracy <= 30.0 -> "Weak"
        else -> "Poor"
    }
    val attackedByGhostLabel = com.galmelix.qrtaggame.localization.playerStringResource(
        com.galmelix.qrtaggame.copy.PlayerCopy.GhostHunt.unknownName
    )
    val trapFizzledMessage = com.galmelix.qrtaggame.localization.playerStringResource(com.galmelix.qrtaggame.copy.PlayerCopy.GhostHunt.trapFizzled)

    // A trap animation that ends without a charge fizzles and starts the post-attempt cooldown.
    LaunchedEffect(trapAnimation.value?.startedAtMillis, activeTrapCharge.value?.startedAtMillis) {
        val animation = trapAnimation.value ?: return@LaunchedEffect
        if (activeTrapCharge.value != null) {
            return@LaunchedEffect
        }
        // This waits for the animation length plus a 350 ms grace period. The effect is keyed on
        // both start times, so starting a charge in the meantime cancels this wait.
        kotlinx.coroutines.delay(animation.durationMillis + 350L)
        val currentAnimation = trapAnimation.value
        // It fizzles only if the same animation is still showing and no charge has started. A
        // newer attempt is left alone.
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

    Box(modifier = Modifier.fillMaxSize()) {
        AppScreen(gameTheme, HauntedVisualMode.Gameplay) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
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
        GameplayNameStickerNameplate(player, Modifier.align(Alignment.TopEnd))
        if (trapCompletionFlashVisible) {
            GhostTrapCompletionFlashOverlay(gameTheme)
        }
        // activeTrapTarget is checked again here so it smart-casts to non-null inside the overlay
        // callbacks.
        if (showTrapControls && activeTrapTarget != null) {
            val holdToTrapLabel = playerStringResource(PlayerCopy.GhostHunt.holdToTrap)
            val trapTargetHelp = playerStringResource(
                PlayerCopy.GhostHunt.targetHelp,
                activeTrapTarget.ghostTypeName,
                formatGhostTrapHoldDuration(GHOST_TRAP_ANIMATION_MILLIS)
            )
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
                    handleGhostTrapPress(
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
                    handleGhostTrapRelease(
                        activeTrapTarget,
                        closestGhostObjective,
                        onTrapChargeCancelled,
                        selfVisibleLocation,
                        locationUploadState,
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
                    handleGhostTrapCancel(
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
                    // Manual completion uses the charge start time, or the animation start time
                    // when no charge exists.
                    val trapStartedAtMillis = activeTrapCharge.value?.startedAtMillis
                        ?: trapAnimation.value?.startedAtMillis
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
