/*
 * Turns game state changes into sound cues and haptic pulses through one shared controller. A
 * settings state loaded from GameplayFeedbackPreferences and a controller bound to the application
 * context are remembered, then handed down by GameplayFeedbackProvider as composition locals. The
 * effect composables read the controller from there and play nothing when none is provided.
 * Several effects keep a remembered previous value keyed to the current game, round or sync, and
 * fire only on a change against it, so the first value seen after a reset only sets a baseline.
 */
package com.galmelix.qrtaggame.feedback

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import com.galmelix.qrtaggame.game.GameNotification
import com.galmelix.qrtaggame.game.GameNotificationType
import com.galmelix.qrtaggame.game.GamePlayer
import com.galmelix.qrtaggame.game.GameSnapshot
import com.galmelix.qrtaggame.game.LocationUploadState
import com.galmelix.qrtaggame.game.PlayZoneBoundaryState
import kotlinx.coroutines.delay

/**
 * Static local: providing a new settings value recomposes the whole provided subtree instead of
 * tracking individual readers.
 */
val LocalGameplayFeedbackSettings = staticCompositionLocalOf { GameplayFeedbackSettings() }

/**
 * A null default makes every effect outside a provider a no-op.
 */
val LocalGameplayFeedbackController = staticCompositionLocalOf<GameplayFeedbackController?> { null }

@Composable
fun rememberGameplayFeedbackSettingsState(): MutableState<GameplayFeedbackSettings> {
    val context = LocalContext.current
    // The same MutableState survives recompositions and is reloaded from preferences only when the
    // Context instance changes.
    return remember(context) { mutableStateOf(GameplayFeedbackPreferences.load(context)) }
}

@Composable
fun rememberGameplayFeedbackController(settings: GameplayFeedbackSettings): GameplayFeedbackController {
    val appContext = LocalContext.current.applicationContext
    // Keyed on the application context, so one controller lives for as long as this call stays in
    // composition.
    val controller = remember(appContext) { GameplayFeedbackController(appContext) }
    // Runs after every successful composition, so the controller always holds the latest settings
    // without being recreated.
    SideEffect {
        controller.settings = settings
    }
    // Releases the controller when this leaves composition or the controller instance changes.
    DisposableEffect(controller) {
        onDispose {
            controller.release()
        }
    }
    return controller
}

@Composable
fun GameplayFeedbackProvider(
    settings: GameplayFeedbackSettings,
    controller: GameplayFeedbackController,
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(
        LocalGameplayFeedbackSettings provides settings,
        LocalGameplayFeedbackController provides controller,
    ) {
        content()
    }
}

/**
 * One sound and one haptic for a gesture handler, which runs outside composition and so passes the
 * controller it read from LocalGameplayFeedbackController. Each half plays only when settings allow
 * it; with no controller nothing plays.
 */
fun playGameplayFeedback(
    controller: GameplayFeedbackController?,
    sound: GameplaySoundCue,
    haptic: GameplayHaptic,
    settings: GameplayFeedbackSettings,
) {
    if (controller == null) return
    if (settings.soundEffectsEnabled) controller.play(sound)
    // Sound and haptic are gated separately, so with sound off a haptic can still fire.
    if (!settings.hapticsEnabled) return
    when (haptic) {
        GameplayHaptic.Click -> controller.buttonTap()
        GameplayHaptic.Success -> controller.successPulse()
        GameplayHaptic.Reject -> controller.dangerPulse()
    }
}

@Composable
fun GameplayNotificationFeedbackEffect(notification: GameNotification?) {
    val controller = LocalGameplayFeedbackController.current
    // Keyed on the notification id, so recomposing with the same notification does not replay it;
    // a null notification starts the effect, which returns at once.
    LaunchedEffect(notification?.id) {
        val current = notification ?: return@LaunchedEffect
        if (controller == null) return@LaunchedEffect
        when (current.type) {
            GameNotificationType.GameStarted -> {
                controller.play(GameplaySoundCue.GameStart, volume = 0.95f)
                controller.successPulse()
            }
            GameNotificationType.Tagged,
            GameNotificationType.Died,
            -> {
                // A ghost attack is detected by case-insensitive text matching. For example, a
                // title containing "Spooked" plays GhostAttack at full volume instead of
                // PlayerTagged at 0.92.
                val ghostAttack = current.title.contains("spook", ignoreCase = true) ||
                    current.title.contains("jump", ignoreCase = true) ||
                    current.message.contains("ghost", ignoreCase = true) ||
                    current.message.contains("spook", ignoreCase = true)
                controller.play(
                    if (ghostAttack) GameplaySoundCue.GhostAttack else GameplaySoundCue.PlayerTagged,
                    volume = if (ghostAttack) 1f else 0.92f,
                )
                controller.dangerPulse()
            }
            GameNotificationType.ObjectiveClaimed -> {
                controller.play(GameplaySoundCue.ObjectiveComplete, volume = 0.88f)
                controller.successPulse()
            }
            GameNotificationType.GameEnded -> {
                // Game end reuses the objective sound, quieter and without a haptic.
                controller.play(GameplaySoundCue.ObjectiveComplete, volume = 0.72f)
            }
            else -> Unit
        }
    }
}

@Composable
fun GameplayTeamScoreFeedbackEffect(
    snapshot: GameSnapshot,
    currentPlayer: GamePlayer?,
) {
    val controller = LocalGameplayFeedbackController.current
    val playerTeamId = currentPlayer?.teamId.orEmpty()
    // Sorting by team id means a reordered score list alone does not restart the effect. For
    // example, red 2 and blue 1 give "blue:1|red:2".
    val scoreSignature = snapshot.teamScores
        .sortedBy { it.teamId }
        .joinToString("|") { "${it.teamId}:${it.score}" }
    // Scores seen so far, reset for every new game
    val previousScores = remember(
        snapshot.ownerUserId,
        snapshot.startedAtMillis,
        snapshot.gameMode,
    ) { mutableStateOf<Map<String, Int>?>(null) }

    LaunchedEffect(scoreSignature, playerTeamId) {
        // While feedback cannot play, the baseline tracks the current scores, so changes made in
        // that time are not announced later.
        if (controller == null || !snapshot.isActive || snapshot.teamScores.isEmpty()) {
            previousScores.value = snapshot.teamScores.associate { it.teamId to it.score }
            return@LaunchedEffect
        }

        val currentScores = snapshot.teamScores.associate { it.teamId to it.score }
        val before = previousScores.value
        previousScores.value = currentScores
        // The first scores after a reset only set the baseline.
        if (before == null) return@LaunchedEffect

        // A team missing from the baseline counts from 0, and teams that disappeared are ignored.
        // For example, before {a:2, b:1} and now {a:3, b:1} gives [a].
        val incrementedTeamIds = currentScores.keys.filter { teamId ->
            (currentScores[teamId] ?: 0) > (before[teamId] ?: 0)
        }
        if (incrementedTeamIds.isEmpty()) return@LaunchedEffect

        // Team ids are compared ignoring case; a blank team id, as with no current player, always
        // yields OpponentScore.
        val playerScored = playerTeamId.isNotBlank() &&
            incrementedTeamIds.any { it.equals(playerTeamId, ignoreCase = true) }
        controller.play(
            if (playerScored) GameplaySoundCue.TeamScore else GameplaySoundCue.OpponentScore,
            volume = 0.92f,
        )
        if (playerScored) controller.successPulse() else controller.actionPulse()
    }
}

@Composable
fun GameplayObjectiveProgressFeedbackEffect(
    snapshot: GameSnapshot,
    currentPlayer: GamePlayer?,
) {
    val controller = LocalGameplayFeedbackController.current
    val playerId = currentPlayer?.playerId.orEmpty()
    val carriedObjectiveId = currentPlayer?.ctfCarryingFlagObjectiveId.orEmpty()
    val carriedTeamId = currentPlayer?.ctfCarryingFlagTeamId.orEmpty()
    // The effect restarts when the player, the carried objective or the carried team changes.
    val carrySignature = listOf(playerId, carriedObjectiveId, carriedTeamId).joinToString("|")
    val beaconPartsCollected = snapshot.zombieExtractionLiveState?.beaconPartsCollected ?: 0
    val previousCarriedObjectiveId = remember(
        snapshot.startedAtMillis,
        snapshot.zombieExtractionRoundId,
    ) { mutableStateOf<String?>(null) }
    val previousBeaconParts = remember(
        snapshot.startedAtMillis,
        snapshot.zombieExtractionRoundId,
    ) { mutableStateOf<Int?>(null) }

    LaunchedEffect(carrySignature) {
        if (controller == null || currentPlayer == null || !snapshot.isActive) {
            // Stores an empty string rather than null, so a later pickup counts as a transition
            // from not carrying.
            previousCarriedObjectiveId.value = currentPlayer?.ctfCarryingFlagObjectiveId.orEmpty()
            return@LaunchedEffect
        }
        val nextCarriedObjectiveId = currentPlayer.ctfCarryingFlagObjectiveId
        val before = previousCarriedObjectiveId.value
        previousCarriedObjectiveId.value = nextCarriedObjectiveId
        // Fires only when the stored value is non-null and blank and the new one is non-blank.
        // Switching from one flag to another, or the first value after a reset, stays silent.
        if (before?.isBlank() == true && !nextCarriedObjectiveId.isNullOrBlank()) {
            controller.play(GameplaySoundCue.ObjectivePickup, volume = 0.85f)
            controller.actionPulse()
        }
    }

    // The round id is also a remember key, so a new round restarts from a null baseline.
    LaunchedEffect(beaconPartsCollected, snapshot.zombieExtractionRoundId) {
        if (controller == null || !snapshot.isActive) {
            previousBeaconParts.value = beaconPartsCollected
            return@LaunchedEffect
        }
        val before = previousBeaconParts.value
        previousBeaconParts.value = beaconPartsCollected
        // Only increases fire, so a drop in parts just moves the baseline. For example, going from
        // 2 to 3 parts plays once.
        if (before != null && beaconPartsCollected > before) {
            controller.play(GameplaySoundCue.ObjectiveComplete, volume = 0.86f)
            controller.successPulse()
        }
    }
}

@Composable
fun GameplayBoundaryWarningFeedbackEffect(locationUploadState: LocationUploadState) {
    val controller = LocalGameplayFeedbackController.current
    val boundaryState = locationUploadState.boundaryState
    // The key changes with each second outside or each whole meter near the border, so the effect
    // reruns on each. For example, 3.7 m gives "near_3", and negative distances become 0.
    val warningKey = when (val state = boundaryState) {
        is PlayZoneBoundaryState.Outside -> "outside_${state.secondsRemaining}"
        is PlayZoneBoundaryState.NearBorder -> "near_${state.distanceMeters.toInt().coerceAtLeast(0)}"
        else -> "safe"
    }
    LaunchedEffect(warningKey) {
        if (controller == null) return@LaunchedEffect
        when (val state = boundaryState) {
            is PlayZoneBoundaryState.Outside -> {
                // Outside the zone it warns every fifth second and on each of the last five. For
                // example, 15, 10 and 5 down to 0 play, while 12 is silent.
                if (state.secondsRemaining % 5 == 0 || state.secondsRemaining <= 5) {
                    controller.play(GameplaySoundCue.WarningPulse, volume = 0.74f)
                    controller.dangerPulse()
                }
            }
            is PlayZoneBoundaryState.NearBorder -> {
                // Audio only, within 3 m. A distance of 3.4 m keys as "near_3" but does not play.
                if (state.distanceMeters <= 3.0) {
                    controller.play(GameplaySoundCue.WarningPulse, volume = 0.45f)
                }
            }
            else -> Unit
        }
    }
}

@Composable
fun GameplayStartSyncCountdownTickEffect(
    remainingSeconds: Int,
    syncGenerationKey: String,
    active: Boolean,
) {
    val controller = LocalGameplayFeedbackController.current
    // Keyed on the sync generation, so a new sync can tick the same seconds again.
    val lastSafeTick = remember(syncGenerationKey) { mutableStateOf<Int?>(null) }
    LaunchedEffect(remainingSeconds, syncGenerationKey, active) {
        // Ticks only for 3, 2 and 1, and at most once per value, even if the effect restarts
        // because active toggles.
        if (controller == null || !active || remainingSeconds !in 1..3) return@LaunchedEffect
        if (lastSafeTick.value == remainingSeconds) return@LaunchedEffect
        lastSafeTick.value = remainingSeconds
        controller.play(GameplaySoundCue.CountdownTick, volume = 0.86f)
        controller.actionPulse()
    }
}

@Composable
fun GameplayCtfCountdownTickEffect(snapshot: GameSnapshot) {
    val controller = LocalGameplayFeedbackController.current
    val warmupEndsAt = snapshot.ctfWarmupEndsAtMillis
    LaunchedEffect(warmupEndsAt, snapshot.isActive) {
        // A warmup end of zero or less is treated as having no warmup.
        if (controller == null || !snapshot.isActive || warmupEndsAt <= 0L) return@LaunchedEffect
        var lastTickSecond: Long? = null
        // The loop ends at zero remaining, or by cancellation when a key changes or the effect
        // leaves composition.
        while (snapshot.isActive) {
            val millisRemaining = warmupEndsAt - System.currentTimeMillis()
            // Ceiling division on milliseconds: 2001 ms gives 3, 2000 ms gives 2, 1 ms gives 1,
            // and anything at or below 0 gives 0.
            val remainingSeconds = ((millisRemaining + 999L) / 1000L).coerceAtLeast(0L)
            if (remainingSeconds in 1L..3L && remainingSeconds != lastTickSecond) {
                lastTickSecond = remainingSeconds
                controller.play(GameplaySoundCue.CountdownTick, volume = 0.86f)
                controller.actionPulse()
            }
            if (remainingSeconds <= 0L) break
            // Polling every 120 ms keeps each tick within about 120 ms of its second boundary.
            delay(120L)
        }
    }
}

@Composable
fun GameplayTrapLoopFeedbackEffect(enabled: Boolean) {
    val controller = LocalGameplayFeedbackController.current
    val settings = LocalGameplayFeedbackSettings.current
    val shouldPlay = enabled && settings.soundEffectsEnabled
    DisposableEffect(shouldPlay, controller) {
        // play returns a stream id for stop; 0 stands for nothing played.
        val streamId = when {
            shouldPlay && controller != null -> controller.play(
                GameplaySoundCue.TrapLoop,
                volume = 0.72f,
                loop = true,
            )
            else -> 0
        }
        // Stops the loop when shouldPlay or the controller changes, or when the effect leaves
        // composition.
        onDispose { controller?.stop(streamId) }
    }
}

@Composable
fun GameplayShieldFeedbackEffect(active: Boolean, feedbackKey: String) {
    val controller = LocalGameplayFeedbackController.current
    // A null baseline per feedbackKey keeps the first state seen after a key change silent.
    val previousActive = remember(feedbackKey) { mutableStateOf<Boolean?>(null) }
    LaunchedEffect(active, feedbackKey) {
        if (controller == null) {
            previousActive.value = active
            return@LaunchedEffect
        }
        val before = previousActive.value
        previousActive.value = active
        if (before == null || before == active) return@LaunchedEffect
        // Raising the shield plays louder, with a success pulse, than dropping it.
        controller.play(GameplaySoundCue.Shield, volume = if (active) 0.82f else 0.62f)
        if (active) controller.successPulse() else controller.actionPulse()
    }
}
