/*
 * Shows an idle ghost mascot on haunted themes once the user has been idle for a while, moving it
 * along one of seven seeded routes and puffing smoke when it appears or is dismissed.
 * HauntedGhostPetOverlay runs a timer effect, keyed on the enable flag, the last interaction time
 * and the screen key, which hides the ghost, waits, picks route and action seeds and then reveals
 * it. A second effect replays the smoke animation whenever a token is bumped. On each composition
 * the overlay turns a 0..1 movement phase, taken from the shared frame clock and the screen key,
 * into blend amounts using smoothWindow, smoothPulse and progressWindow. Those amounts set the
 * layer's translation, rotation and scale, and the face and arm poses passed to
 * HauntedGhostPetCharacter, which stacks canvas arms, the ghost image and a canvas face.
 */
package com.galmelix.qrtaggame.ui.gametheme

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galmelix.qrtaggame.R
import kotlinx.coroutines.delay

/**
 * Idle wait before the ghost appears: 10 s, counted from the end of any dismiss puff, because the
 * timer effect runs the puff delay first.
 */
private const val HAUNTED_GHOST_IDLE_DELAY_MILLIS = 10_000L

/**
 * A static local, so providing a new value recomposes the whole subtree under the provider. When
 * there is no provider above, readers get the default built by this lambda.
 */
val LocalHauntedGhostPetSharedState = staticCompositionLocalOf { HauntedGhostPetSharedState() }

/**
 * Remainder that is never negative for a positive divisor, which matters because hashCode and xor
 * results can be negative. Example: floorMod(-5, 7) is ((-5 % 7) + 7) % 7 = (-5 + 7) % 7 = 2. A
 * zero divisor throws ArithmeticException; the callers here pass only 997, 7, 3 and 5.
 */
private fun floorMod(value: Int, divisor: Int): Int = ((value % divisor) + divisor) % divisor

/**
 * Maps a millisecond clock to a position in a 54 s loop, shifted per screen key. The offset is at
 * most 996 * 37 = 36 852 ms, so the inner modulo never wraps it. Example: a key hash giving
 * floorMod 10 yields offset 370 ms, and a frame time of 54 000 ms gives (54 370 % 54 000) / 54 000
 * ≈ 0.00685.
 */
private fun computeHauntedGhostPetMovementPhase(animationFrameMillis: Long, screenKey: String): Float {
    val cycleDuration = 54_000L
    val offset = ((floorMod(screenKey.hashCode(), 997) * 37L) % cycleDuration)
    return (((animationFrameMillis + offset) % cycleDuration).toFloat() / cycleDuration.toFloat()).coerceIn(0f, 1f)
}

/**
 * Trapezoid envelope: 0 outside (start, end), an eased rise from start to fullStart, 1 from
 * fullStart to fullEnd, then an eased fall to end. It assumes start < fullStart <= fullEnd < end.
 * Example: phase 0.16 with start 0.10 and fullStart 0.22 gives smoothStep(0.06 / 0.12) =
 * smoothStep(0.5) = 0.5.
 */
private fun smoothWindow(phase: Float, start: Float, fullStart: Float, fullEnd: Float, end: Float): Float {
    val value = when {
        phase <= start || phase >= end -> 0f
        phase < fullStart -> smoothStep((phase - start) / (fullStart - start))
        phase <= fullEnd -> 1f
        else -> smoothStep(1f - (phase - fullEnd) / (end - fullEnd))
    }
    return value.coerceIn(0f, 1f)
}

/**
 * Linear 0..1 progress strictly inside (start, end), and -1 outside as a "not in window" marker
 * that callers test with >= 0. Example: phase 0.17 in (0.12, 0.22) gives 0.5.
 */
private fun progressWindow(phase: Float, start: Float, end: Float): Float {
    return if (phase > start && phase < end) {
        ((phase - start) / (end - start)).coerceIn(0f, 1f)
    } else {
        -1f
    }
}

/**
 * The caller passes lastInteractionMillis, and each new value restarts the idle countdown.
 * behindContentLayer decides which half of the rest-phase band this overlay draws.
 */
@Composable
fun HauntedGhostPetOverlay(
    gameTheme: GameTheme,
    enabled: Boolean,
    lastInteractionMillis: Long,
    modifier: Modifier = Modifier,
    behindContentLayer: Boolean = false
) {
    // All three must hold: the caller's flag, the theme's haunted visuals, and a mascot id equal
    // to "haunted_ghost" ignoring case.
    val hauntedEnabled = enabled && gameTheme.usesHauntedVisuals() && gameTheme.idleMascotId.equals("haunted_ghost", ignoreCase = true)
    val sharedPetState = LocalHauntedGhostPetSharedState.current
    var visible by remember { mutableStateOf(false) }
    var appearPuffVisible by remember { mutableStateOf(false) }
    var dismissPuffVisible by remember { mutableStateOf(false) }
    // Bumped once per puff. The second effect keys on it, so each bump restarts smokeProgress. The
    // value 0 means no puff has happened yet.
    var smokeEventToken by remember { mutableStateOf(0) }
    var activeRouteSeed by remember { mutableStateOf(0) }
    var activeActionSeed by remember { mutableStateOf(0) }
    // Starts at 1, the finished state, so a puff drawn before any animation runs has zero alpha.
    val smokeProgress = remember { Animatable(1f) }

    // A change to any key cancels the running coroutine and its pending delays, then starts over.
    // Each interaction therefore hides the ghost and restarts the wait.
    LaunchedEffect(hauntedEnabled, lastInteractionMillis, sharedPetState.screenKey) {
        // Captured before clearing, so the dismiss puff plays only when the ghost was actually on
        // screen.
        val wasVisible = visible
        visible = false
        appearPuffVisible = false

        // When disabled, the flags are cleared and nothing is scheduled. The early return further
        // down also skips all drawing.
        if (!hauntedEnabled) {
            dismissPuffVisible = false
            return@LaunchedEffect
        }

        // The 680 ms delay matches the smoke tween, so the dismiss flag drops just as the puff
        // finishes fading.
        if (wasVisible) {
            dismissPuffVisible = true
            smokeEventToken += 1
            delay(680)
            dismissPuffVisible = false
        }

        // If a key changes during this wait, the coroutine is cancelled and the ghost stays hidden
        // until the new run's wait ends.
        delay(HAUNTED_GHOST_IDLE_DELAY_MILLIS)
        // Seeds derived from the interaction time and screen pick the route and the action.
        activeRouteSeed = floorMod(
            (lastInteractionMillis / 137L).toInt() xor
                (lastInteractionMillis / 997L).toInt() xor
                (sharedPetState.screenKey.hashCode() * 31),
            7
        )
        // Action seed in 0..2. It selects the timing windows for activeActionPhase and
        // floatingBooAmount, and adding the route seed ties the two choices together. Example: if
        // the route seed's xor comes out as -10, floorMod(-10, 7) = 4, so route 4 is used.
        activeActionSeed = floorMod(
            ((lastInteractionMillis / 1000L).toInt() xor sharedPetState.screenKey.hashCode()) + activeRouteSeed,
            3
        )
        // Visibility, the appear flag and the token change together, so the ghost and its puff
        // start on the same frame.
        visible = true
        appearPuffVisible = true
        smokeEventToken += 1
        delay(680)
        appearPuffVisible = false
    }

    // Skips token 0, so the first composition shows no puff. A new token cancels an in-flight
    // animation, snaps back to 0 and replays the 680 ms linear fade.
    LaunchedEffect(smokeEventToken) {
        if (smokeEventToken > 0) {
            smokeProgress.snapTo(0f)
            smokeProgress.animateTo(1f, tween(durationMillis = 680, easing = LinearEasing))
        }
    }

    // Placed after both effects are registered, so the idle timer keeps resetting even while
    // nothing is drawn.
    if (!hauntedEnabled) return

    val infiniteTransition = rememberInfiniteTransition()
    // These values feed graphicsLayer translations, which are in pixels, so the bob amplitude does
    // not scale with screen density.
    val bob by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = -13f,
        animationSpec = infiniteRepeatable(animation = tween(1_650), repeatMode = RepeatMode.Reverse)
    )
    val tilt by infiniteTransition.animateFloat(
        initialValue = -3.5f,
        targetValue = 3.5f,
        animationSpec = infiniteRepeatable(animation = tween(2_100), repeatMode = RepeatMode.Reverse)
    )
    val horizontalDrift by infiniteTransition.animateFloat(
        initialValue = -4f,
        targetValue = 4f,
        animationSpec = infiniteRepeatable(animation = tween(1_200), repeatMode = RepeatMode.Reverse)
    )
    val breathe by infiniteTransition.animateFloat(
        initialValue = 0.97f,
        targetValue = 1.04f,
        animationSpec = infiniteRepeatable(animation = tween(1_850), repeatMode = RepeatMode.Reverse)
    )
    val glow by infiniteTransition.animateFloat(
        initialValue = 0.22f,
        targetValue = 0.48f,
        animationSpec = infiniteRepeatable(animation = tween(1_750), repeatMode = RepeatMode.Reverse)
    )
    val shadowAlpha by infiniteTransition.animateFloat(
        initialValue = 0.34f,
        targetValue = 0.20f,
        animationSpec = infiniteRepeatable(animation = tween(1_650), repeatMode = RepeatMode.Reverse)
    )
    // Linear 0..1 sawtooth every 7.2 s that drives the blink, smile, surprise and peek pulses. For
    // example, the first blink spans 0.12–0.18, which is about 0.86–1.30 s into each cycle.
    val idleCycle by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(7_200, easing = LinearEasing), repeatMode = RepeatMode.Restart)
    )
    // quickSway and quickBounce are -1..1 oscillators. They are always multiplied by an amount, so
    // they stay still while that amount is 0.
    val quickSway by infiniteTransition.animateFloat(
        initialValue = -1f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(420, easing = LinearEasing), repeatMode = RepeatMode.Reverse)
    )
    val quickBounce by infiniteTransition.animateFloat(
        initialValue = -1f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(620, easing = LinearEasing), repeatMode = RepeatMode.Reverse)
    )

    // Falls back to the wall clock when the shared frame time is 0 or negative.
    val movementPhase = computeHauntedGhostPetMovementPhase(
        animationFrameMillis = sharedPetState.animationFrameMillis.takeIf { it > 0L } ?: System.currentTimeMillis(),
        screenKey = sharedPetState.screenKey
    )
    // Two blinks per idle cycle. maxOf merges them because the pulses do not overlap.
    val blinkAmount = maxOf(
        smoothPulse(idleCycle, start = 0.12f, peak = 0.145f, end = 0.18f),
        smoothPulse(idleCycle, start = 0.72f, peak = 0.745f, end = 0.78f)
    )
    // Kept at 0.25 or above, so the mouth always curves slightly.
    val smileAmount = maxOf(
        smoothPulse(idleCycle, start = 0.22f, peak = 0.34f, end = 0.48f),
        0.25f
    )
    val surpriseAmount = smoothPulse(idleCycle, start = 0.54f, peak = 0.61f, end = 0.69f)
    val peekAmount = smoothPulse(idleCycle, start = 0.34f, peak = 0.50f, end = 0.68f)
    // Used below as the progress of the first route leg. It is fully on from phase 0.22 to 0.34,
    // about 11.9–18.4 s into the 54 s loop.
    val richBlinkPhase = smoothWindow(movementPhase, start = 0.10f, fullStart = 0.22f, fullEnd = 0.34f, end = 0.46f)
    // Progress of the second route leg, toward the end waypoint.
    val richWavePhase = smoothWindow(movementPhase, start = 0.48f, fullStart = 0.61f, fullEnd = 0.74f, end = 0.88f)
    // Blends the ghost toward its rest point and also decides which layer shows it, through
    // inRestBand.
    val richPeekPhase = smoothWindow(movementPhase, start = 0.14f, fullStart = 0.24f, fullEnd = 0.50f, end = 0.62f)
    // These two windows move the ghost right by one peek width and then back, and they also feed
    // richExitPhase.
    val autonomousPeekAtRest = smoothWindow(movementPhase, start = 0.64f, fullStart = 0.72f, fullEnd = 0.78f, end = 0.88f)
    val autonomousReturnToLeft = smoothWindow(movementPhase, start = 0.90f, fullStart = 0.94f, fullEnd = 0.965f, end = 0.995f)
    // Combined exit pose. It drives clipping, the face's peek shift, rotation, and the fading of
    // the per-route jitter through settle.
    val richExitPhase = maxOf(richPeekPhase, autonomousPeekAtRest, autonomousReturnToLeft)
    // Both values are -1 outside their windows. Inside a window the smoke sweep runs, and appear
    // takes priority if the windows ever overlap.
    val appearProgress = progressWindow(movementPhase, start = 0.12f, end = 0.22f)
    val inactiveShellReset = progressWindow(movementPhase, start = 0.56f, end = 0.68f)
    // Example: phase 0.17 gives appearProgress 0.5, so the sweep progress is 0.5 and
    // smokeSweepAmount is smoothStep(0.5) = 0.5. The amount fades from 1 at the start of the
    // window to 0 at its end.
    val smokeSweepProgress = when {
        appearProgress >= 0f -> appearProgress
        inactiveShellReset >= 0f -> inactiveShellReset
        else -> 1f
    }
    val smokeSweepAmount = if (appearProgress >= 0f || inactiveShellReset >= 0f) {
        smoothStep(1f - smokeSweepProgress)
    } else {
        0f
    }
    // Read once, so every route and action choice in this composition uses the same seeds.
    val activeRouteSeedSnapshot = activeRouteSeed
    val activeActionSeedSnapshot = activeActionSeed
    // The action seed moves the action window: seed 0 sits early (0.02–0.15), seed 1 at 0.66–0.84,
    // and seed 2 at 0.86–0.985.
    val activeActionPhase = when (activeActionSeedSnapshot) {
        0 -> smoothWindow(movementPhase, start = 0.02f, fullStart = 0.055f, fullEnd = 0.115f, end = 0.15f)
        1 -> smoothWindow(movementPhase, start = 0.66f, fullStart = 0.70f, fullEnd = 0.78f, end = 0.84f)
        else -> smoothWindow(movementPhase, start = 0.86f, fullStart = 0.89f, fullEnd = 0.94f, end = 0.985f)
    }
    // The "BOOO!" window also depends on the seed. For seed 1 it comes early, at 0.03–0.17, while
    // the action moves late.
    val floatingBooAmount = when (activeActionSeedSnapshot) {
        0 -> smoothWindow(movementPhase, start = 0.70f, fullStart = 0.735f, fullEnd = 0.80f, end = 0.86f)
        1 -> smoothWindow(movementPhase, start = 0.03f, fullStart = 0.065f, fullEnd = 0.12f, end = 0.17f)
        else -> smoothWindow(movementPhase, start = 0.64f, fullStart = 0.70f, fullEnd = 0.76f, end = 0.83f)
    }
    val activeWavePulse = maxOf(
        smoothPulse(idleCycle, start = 0.28f, peak = 0.42f, end = 0.55f),
        activeActionPhase * 0.72f
    )
    // Passed to the character as waveAmount. It is the strongest of the idle peek, 62% of the
    // action and 88% of the boo.
    val peekGlide = maxOf(
        peekAmount,
        0.62f * activeActionPhase,
        0.88f * floatingBooAmount
    )
    // Two short bursts per loop on the movement phase. They nudge the character left and down and
    // dim it slightly.
    val peekRotationBurst = maxOf(
        smoothPulse(movementPhase, start = 0.36f, peak = 0.41f, end = 0.48f),
        smoothPulse(movementPhase, start = 0.78f, peak = 0.84f, end = 0.90f)
    )
    val animatedWaveAmount = maxOf(surpriseAmount, 0.92f * floatingBooAmount)
    // Example: with peekGlide 1 and no action, quickSway swinging from 1 to -1 moves the angle
    // between 7° and -27°.
    val richArmWaveAngle = (-10f + quickSway * 17f) * peekGlide +
        quickBounce * activeActionPhase * 8f
    val richPeekRotation = quickSway * 2.6f * peekGlide - 2f * animatedWaveAmount - 3.2f * richExitPhase +
        quickBounce * activeActionPhase * 9f +
        quickSway * floatingBooAmount * 5f
    // Example: with activeWavePulse 1 and every other amount 0, scaleX is 1.055 and scaleY is
    // 0.965, a slight squash.
    val wavingGhostScaleX = 0.055f * activeWavePulse + 1f - 0.03f * animatedWaveAmount +
        0.035f * activeActionPhase - 0.04f * floatingBooAmount
    val wavingGhostScaleY = 1f - 0.035f * activeWavePulse + 0.06f * animatedWaveAmount -
        0.025f * activeActionPhase + 0.075f * floatingBooAmount

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val maxWidthPx = with(density) { maxWidth.toPx() }
        val maxHeightPx = with(density) { maxHeight.toPx() }
        val ghostWidthPx = with(density) { 142.dp.toPx() }
        val ghostHeightPx = with(density) { 196.dp.toPx() }
        // The space left after the 142×196 dp ghost footprint. It is clamped at 0, so on a tiny
        // screen every route collapses to the corner.
        val usableWidthPx = (maxWidthPx - ghostWidthPx).coerceAtLeast(0f)
        val usableHeightPx = (maxHeightPx - ghostHeightPx).coerceAtLeast(0f)
        // Route waypoints, as fractions of the usable area, chosen by the route seed.
        val routeStartX = when (activeRouteSeedSnapshot) {
            0 -> 0.04f
            1 -> 0.24f
            2 -> 0.10f
            3 -> 0.38f
            4 -> 0.18f
            5 -> 0.52f
            else -> 0.30f
        }
        val routeStartY = when (activeRouteSeedSnapshot) {
            0 -> 0.02f
            1 -> 0.11f
            2 -> 0.22f
            3 -> 0.05f
            4 -> 0.17f
            5 -> 0.30f
            else -> 0.08f
        }
        val routeMidX = when (activeRouteSeedSnapshot) {
            0 -> 0.46f
            1 -> 0.62f
            2 -> 0.28f
            3 -> 0.72f
            4 -> 0.40f
            5 -> 0.58f
            else -> 0.34f
        }
        val routeMidY = when (activeRouteSeedSnapshot) {
            0 -> 0.34f
            1 -> 0.28f
            2 -> 0.44f
            3 -> 0.20f
            4 -> 0.38f
            5 -> 0.48f
            else -> 0.30f
        }
        val routeEndX = when (activeRouteSeedSnapshot) {
            0 -> 0.82f
            1 -> 0.36f
            2 -> 0.74f
            3 -> 0.52f
            4 -> 0.90f
            5 -> 0.44f
            else -> 0.66f
        }
        val routeEndY = when (activeRouteSeedSnapshot) {
            0 -> 0.70f
            1 -> 0.76f
            2 -> 0.62f
            3 -> 0.84f
            4 -> 0.58f
            5 -> 0.68f
            else -> 0.80f
        }
        val restX = when (activeRouteSeedSnapshot) {
            0 -> 0.62f
            1 -> 0.44f
            2 -> 0.78f
            3 -> 0.30f
            4 -> 0.86f
            5 -> 0.55f
            else -> 0.70f
        }
        val restY = when (activeRouteSeedSnapshot) {
            0 -> 0.86f
            1 -> 0.78f
            2 -> 0.72f
            3 -> 0.90f
            4 -> 0.66f
            5 -> 0.82f
            else -> 0.74f
        }
        // As the rest blend rises, leg progress is suppressed, so the rest lerp starts from a
        // point sliding back toward the route start.
        val notPeeking = 1f - richPeekPhase
        val firstLegAmount = richBlinkPhase * notPeeking
        val secondLegAmount = richWavePhase * notPeeking
        // Chained lerps: first start to mid, then from there to end. Example: route 0 with
        // firstLegAmount 0.5 gives x = 0.04 + (0.46 − 0.04) * 0.5 = 0.25.
        val firstLegX = lerp(routeStartX, routeMidX, firstLegAmount)
        val firstLegY = lerp(routeStartY, routeMidY, firstLegAmount)
        val secondLegX = lerp(firstLegX, routeEndX, secondLegAmount)
        val secondLegY = lerp(firstLegY, routeEndY, secondLegAmount)
        val routeX = lerp(secondLegX, restX, richPeekPhase)
        val routeY = lerp(secondLegY, restY, richPeekPhase)
        // Per-route pixel offsets shrink to 0 when the exit pose is full, so the rest and peek
        // positions are the same for every seed.
        val settle = 1f - richExitPhase
        // floorMod(seed * 2, 5) − 2 lies in -2..2, giving up to ±5 px. Example: seed 3 gives 6 mod
        // 5 = 1, so -1 * 2.5 = -2.5 px.
        val panicDriftY = (floorMod(activeRouteSeedSnapshot * 2, 5) - 2) * 2.5f * settle
        // Negative because the box is anchored at the bottom end, so moving left and up takes
        // negative translation. A route fraction of 0 sits at the padded bottom-right corner.
        val leftBaseXPx = (activeRouteSeedSnapshot - 3) * 3.5f * settle + -(usableWidthPx * routeX)
        val leftBaseYPx = -(usableHeightPx * routeY) + panicDriftY
        val peekWidthPx = with(density) { 42.dp.toPx() }
        // Moves right by up to 42 dp while peeking at rest, then back by the same amount during
        // the return window.
        val peekCameraOffsetX = autonomousPeekAtRest * peekWidthPx - peekWidthPx * autonomousReturnToLeft
        val peekShiftX = 28f * autonomousPeekAtRest - 28f * autonomousReturnToLeft
        // One overlay shows the ghost only while the rest blend is at or below 0.04, the other
        // only at or above 0.08. With one of each, the ghost passes from front to back, and
        // between 0.04 and 0.08 neither draws it.
        val inRestBand = if (behindContentLayer) {
            richPeekPhase >= 0.08f
        } else {
            richPeekPhase <= 0.04f
        }
        val showOnLeftBand = visible && inRestBand
        // The dismiss puff can play after visible has turned false, as long as this layer's band
        // matches.
        val showOneShotSmoke = dismissPuffVisible && inRestBand
        // 0.92 for the appear puff and 1 for the dismiss puff. The sweep below is capped at 0.62,
        // so a burst usually wins.
        val burstAmount = maxOf(
            if (appearPuffVisible && showOnLeftBand) 0.92f else 0f,
            if (showOneShotSmoke) 1f else 0f
        ).coerceIn(0f, 1f)
        val sweepAmount = if (showOnLeftBand) smokeSweepAmount * 0.62f else 0f
        val smokeAmount = maxOf(burstAmount, sweepAmount).coerceIn(0f, 1f)
        // Picks the progress that matches the dominant smoke source. When both amounts are 0, the
        // tie picks smokeProgress.
        val smokeProgressAmount = if (burstAmount >= sweepAmount) smokeProgress.value else smokeSweepProgress

        // Also composes when only smoke remains, so the dismiss puff fades out after the ghost is
        // hidden.
        if (showOnLeftBand || smokeAmount > 0.01f) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 18.dp, bottom = 24.dp)
                    .graphicsLayer {
                        // Sums the bob, the wave dip, the route position, the action lift and the
                        // boo lift, all in pixels.
                        translationY = bob - (activeWavePulse * 3f) + leftBaseYPx - (activeActionPhase * 10f) - (floatingBooAmount * 6f)
                        translationX =
                            horizontalDrift +
                                leftBaseXPx +
                                peekCameraOffsetX +
                                (quickBounce * activeActionPhase * 22f) +
                                (quickSway * floatingBooAmount * 8f)
                        rotationZ = tilt + richPeekRotation
                        scaleX = breathe
                        scaleY = breathe
                        // Pivots low on the body, so tilt and rotation swing the head more than
                        // the base.
                        transformOrigin = TransformOrigin(0.5f, 0.78f)
                    }
            ) {
                Box(contentAlignment = Alignment.Center) {
                    if (smokeAmount > 0.01f) {
                        // The dismiss puff is larger and centred. The appear and sweep puffs are
                        // smaller and sit 7 dp lower.
                        GhostSmokePuff(
                            amount = smokeAmount,
                            progress = smokeProgressAmount,
                            modifier = Modifier
                                .size(if (showOneShotSmoke) 148.dp else 128.dp)
                                .offset(y = if (showOneShotSmoke) 0.dp else 7.dp)
                        )
                    }
                    if (showOnLeftBand) {
                        if (floatingBooAmount > 0.02f) {
                            // Shown once boo passes 0.02. It scales from 0.82 to 1.06 and fades in
                            // along with boo.
                            Text(
                                text = "BOOO!",
                                modifier = Modifier
                                    .align(Alignment.TopCenter)
                                    .offset(y = (-44).dp)
                                    .graphicsLayer {
                                        alpha = floatingBooAmount.coerceIn(0f, 1f)
                                        val booScale = 0.24f * floatingBooAmount + 0.82f
                                        scaleX = booScale
                                        scaleY = booScale
                                        rotationZ = quickSway * floatingBooAmount * 5f
                                    },
                                color = Color(0xFFEFE6FF),
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Black
                            )
                        }
                        // Blurred dark oval under the body. Its alpha moves with the bob timing so
                        // it fades as the ghost rises.
                        Box(
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .offset(y = 19.dp)
                                .width(76.dp)
                                .height(24.dp)
                                .graphicsLayer { this.alpha = shadowAlpha }
                                .clip(RoundedCornerShape(50))
                                .background(Color(0xFF11091C))
                                .blur(10.dp)
                        )
                        // Two blurred, tinted copies of the ghost image behind the character form
                        // a pulsing glow halo.
                        Image(
                            painter = painterResource(id = R.drawable.haunted_ghost_pet),
                            contentDescription = null,
                            modifier = Modifier
                                .size(114.dp)
                                .offset(y = 4.dp)
                                .graphicsLayer { this.alpha = glow * 0.90f }
                                .blur(26.dp),
                            contentScale = ContentScale.Fit,
                            colorFilter = ColorFilter.tint(Color(0xFF8E63C7).copy(alpha = 0.92f))
                        )
                        Image(
                            painter = painterResource(id = R.drawable.haunted_ghost_pet),
                            contentDescription = null,
                            modifier = Modifier
                                .size(102.dp)
                                .offset(y = 2.dp)
                                .graphicsLayer { this.alpha = glow * 0.62f }
                                .blur(14.dp),
                            contentScale = ContentScale.Fit,
                            colorFilter = ColorFilter.tint(Color(0xFFB58BE8).copy(alpha = 0.78f))
                        )
                        // Clips the character to this 104 dp box only while the exit pose is
                        // active, so the peeking body is cut at the box edge.
                        Box(
                            modifier = Modifier
                                .size(104.dp)
                                .graphicsLayer { this.clip = richExitPhase > 0.02f },
                            contentAlignment = Alignment.Center
                        ) {
                            // The face's surprise comes from the wave and boo mix, its peek from
                            // the exit pose, and the arm wave strength from peekGlide.
                            HauntedGhostPetCharacter(
                                blinkAmount = blinkAmount,
                                smileAmount = smileAmount,
                                surpriseAmount = animatedWaveAmount,
                                peekAmount = richExitPhase,
                                waveAmount = peekGlide,
                                armWaveAngle = richArmWaveAngle,
                                booAmount = floatingBooAmount,
                                squashX = wavingGhostScaleX,
                                squashY = wavingGhostScaleY,
                                modifier = Modifier
                                    .size(102.dp)
                                    .graphicsLayer {
                                        // Pixel offsets: the peek shift moves it ±28 px, the
                                        // rotation burst pulls it 14 px left and 6 px down, and
                                        // resting drops it 16 px.
                                        translationX = peekShiftX - 14f * peekRotationBurst
                                        translationY = (2f * richExitPhase) + (6f * peekRotationBurst) + (richPeekPhase * 16f)
                                        rotationZ = (-2.2f * richExitPhase)
                                        alpha = 1f - peekRotationBurst * 0.08f
                                    }
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun HauntedCardGhostPeekDecoration(gameTheme: GameTheme, compact: Boolean, modifier: Modifier = Modifier) {
    // Draws nothing; the parameters are only referenced.
    Triple(gameTheme, compact, modifier)
}

/**
 * Stacks arms, body image and face in one box, and squashes the whole stack together so the parts
 * stay aligned.
 */
@Composable
fun HauntedGhostPetCharacter(
    blinkAmount: Float,
    smileAmount: Float,
    surpriseAmount: Float,
    peekAmount: Float,
    waveAmount: Float,
    armWaveAngle: Float,
    booAmount: Float,
    squashX: Float,
    squashY: Float,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier.graphicsLayer {
            this.scaleX = squashX
            this.scaleY = squashY
            // The scale pivots near the bottom, so squash changes height upward from the base.
            transformOrigin = TransformOrigin(0.5f, 0.76f)
        },
        contentAlignment = Alignment.Center
    ) {
        // Drawn first, so the body image covers the arm roots.
        GhostPetArms(
            waveAmount = waveAmount,
            armWaveAngle = armWaveAngle,
            booAmount = booAmount,
            modifier = Modifier.fillMaxSize()
        )

        Image(
            painter = painterResource(id = R.drawable.haunted_ghost_pet),
            contentDescription = null,
            modifier = Modifier.size(96.dp),
            contentScale = ContentScale.Fit
        )

        // Drawn last and full size, so face coordinates share the arms' fractional frame and sit
        // on top of the image.
        GhostPetFace(
            blinkAmount = blinkAmount,
            smileAmount = smileAmount,
            surpriseAmount = surpriseAmount,
            peekAmount = peekAmount,
            modifier = Modifier.fillMaxSize()
        )
    }
}

/**
 * Draws two mirrored arms, each rotated about its own shoulder point. The left arm turns by -0.26
 * × angle − swing and the right by angle × (0.78 + 0.18 × wave) + swing, so boo swings them in
 * opposite directions.
 */
@Composable
private fun GhostPetArms(
    waveAmount: Float,
    armWaveAngle: Float,
    booAmount: Float,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val armFill = Color(0xFFF7F3FF)
        val armShade = Color(0xFFDCCFF1)
        val armTint = Color(0xFF8B63C4)
        val stroke = w * 0.013f
        // Up to 32° of extra swing at full boo.
        val armSwing = booAmount * 32f

        // Closed outline from the shoulder out to the hand and back. Coordinates are fractions of
        // the canvas.
        val leftArm = Path().apply {
            moveTo(w * 0.350f, h * 0.510f)
            cubicTo(w * 0.265f, h * 0.495f, w * 0.135f, h * 0.545f, w * 0.090f, h * 0.635f)
            cubicTo(w * 0.066f, h * 0.684f, w * 0.086f, h * 0.724f, w * 0.132f, h * 0.733f)
            cubicTo(w * 0.210f, h * 0.748f, w * 0.305f, h * 0.660f, w * 0.378f, h * 0.575f)
            cubicTo(w * 0.375f, h * 0.542f, w * 0.366f, h * 0.522f, w * 0.350f, h * 0.510f)
            close()
        }
        withTransform({
            // Pivot near the shoulder, so rotation moves the hand while the root stays under the
            // body.
            rotate(-armWaveAngle * 0.26f - armSwing, Offset(w * 0.345f, h * 0.535f))
        }) {
            drawPath(leftArm, armShade.copy(alpha = 0.28f))
            drawPath(leftArm, armFill)
            val seam = Path().apply {
                moveTo(w * 0.132f, h * 0.620f)
                cubicTo(w * 0.190f, h * 0.555f, w * 0.275f, h * 0.525f, w * 0.330f, h * 0.532f)
            }
            drawPath(seam, Color.White.copy(alpha = 0.38f), style = Stroke(width = stroke, cap = StrokeCap.Round))
        }

        // Mirror of the left arm about x = 0.5, for example 0.350 ↔ 0.650 and 0.265 ↔ 0.735.
        val rightArm = Path().apply {
            moveTo(w * 0.650f, h * 0.510f)
            cubicTo(w * 0.735f, h * 0.495f, w * 0.865f, h * 0.545f, w * 0.910f, h * 0.635f)
            cubicTo(w * 0.934f, h * 0.684f, w * 0.914f, h * 0.724f, w * 0.868f, h * 0.733f)
            cubicTo(w * 0.790f, h * 0.748f, w * 0.695f, h * 0.660f, w * 0.622f, h * 0.575f)
            cubicTo(w * 0.625f, h * 0.542f, w * 0.634f, h * 0.522f, w * 0.650f, h * 0.510f)
            close()
        }
        withTransform({
            // Example: angle 7°, wave 1 and boo 0 turn the right arm 7 × 0.96 = 6.72° and the left
            // arm -1.82°.
            rotate(armWaveAngle * (0.78f + (0.18f * waveAmount)) + armSwing, Offset(w * 0.655f, h * 0.535f))
        }) {
            drawPath(rightArm, armShade.copy(alpha = 0.26f))
            drawPath(rightArm, armFill)
            val seam = Path().apply {
                moveTo(w * 0.670f, h * 0.532f)
                cubicTo(w * 0.730f, h * 0.525f, w * 0.815f, h * 0.555f, w * 0.868f, h * 0.620f)
            }
            drawPath(seam, Color.White.copy(alpha = 0.36f), style = Stroke(width = stroke, cap = StrokeCap.Round))
            // Purple wash over the right arm, capped at alpha 0.20. Example: wave 1 and boo 1 give
            // 0.04 + 0.08 + 0.08 = 0.20.
            drawPath(rightArm, armTint.copy(alpha = (0.04f + waveAmount * 0.08f + booAmount * 0.08f).coerceIn(0f, 0.20f)))
        }
    }
}

/**
 * Draws eyes, highlights, blush and either a curved mouth or an open one, all as fractions of the
 * canvas size.
 */
@Composable
private fun GhostPetFace(
    blinkAmount: Float,
    smileAmount: Float,
    surpriseAmount: Float,
    peekAmount: Float,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val eyeColor = Color(0xFF21152D)
        val highlight = Color.White
        val blush = Color(0xFFB58BE8)

        val eyeW = w * (0.130f + (0.025f * surpriseAmount))
        // Blinking shrinks the eye height toward 1.8% of the canvas, and eyeY moves down so the
        // closed eye sits lower. Example: blink 1 with no surprise takes the height from 0.17h to
        // 0.018h.
        val eyeH = lerp(h * (0.170f + (0.035f * surpriseAmount)), h * 0.018f, blinkAmount)
        val eyeY = h * (0.405f + (0.062f * blinkAmount) - (0.018f * surpriseAmount) - (0.010f * peekAmount))
        // These are top-left corners, not centres. Peek shifts both eyes right by up to 2.2% of
        // the width.
        val leftEyeX = w * 0.340f + (w * 0.022f * peekAmount)
        val rightEyeX = w * 0.640f + (w * 0.022f * peekAmount)

        drawOval(color = eyeColor, topLeft = Offset(leftEyeX, eyeY), size = Size(eyeW, eyeH))
        drawOval(color = eyeColor, topLeft = Offset(rightEyeX, eyeY), size = Size(eyeW, eyeH))

        // Highlights are skipped once the eye is mostly closed.
        if (blinkAmount < 0.72f) {
            val visibleAmount = (1f - blinkAmount).coerceIn(0f, 1f)
            drawOval(
                color = highlight.copy(alpha = visibleAmount * 0.82f),
                topLeft = Offset(leftEyeX + eyeW * 0.20f, eyeY + eyeH * 0.18f),
                size = Size(w * 0.044f, h * 0.044f)
            )
            drawOval(
                color = highlight.copy(alpha = visibleAmount * 0.82f),
                topLeft = Offset(rightEyeX + eyeW * 0.20f, eyeY + eyeH * 0.18f),
                size = Size(w * 0.044f, h * 0.044f)
            )
        }

        // Example: smile 1 and peek 1 give 0.24 + 0.18 + 0.08 = 0.50. The 0.54 cap only applies
        // for inputs above 1.
        val blushAmount = (0.24f + smileAmount * 0.18f + peekAmount * 0.08f).coerceAtMost(0.54f)
        drawOval(color = blush.copy(alpha = blushAmount), topLeft = Offset(w * 0.270f, h * 0.620f), size = Size(w * 0.140f, h * 0.075f))
        drawOval(color = blush.copy(alpha = blushAmount), topLeft = Offset(w * 0.760f, h * 0.620f), size = Size(w * 0.140f, h * 0.075f))

        // Above 0.18 surprise, the smile is replaced by an open oval mouth. Example: t = 1 puts it
        // at x 0.495w with size 0.128w × 0.147h.
        if (surpriseAmount > 0.18f) {
            val t = surpriseAmount.coerceIn(0f, 1f)
            drawOval(
                color = eyeColor,
                topLeft = Offset(w * (0.535f - 0.040f * t), h * (0.635f - 0.018f * t)),
                size = Size(w * (0.080f + 0.048f * t), h * (0.092f + 0.055f * t))
            )
            drawOval(
                color = highlight.copy(alpha = 0.28f * t),
                topLeft = Offset(w * 0.558f, h * 0.652f),
                size = Size(w * 0.030f, h * 0.024f)
            )
        } else {
            val mouthHalfWidth = w * (0.115f + 0.045f * smileAmount)
            val cx = w * 0.590f
            val mouthY = h * 0.656f
            val left = Offset(cx - mouthHalfWidth, mouthY)
            val right = Offset(cx + mouthHalfWidth, mouthY)
            // The control point lies below both endpoints, so the curve bows downward into a
            // smile. Example: smile 0.25 gives a half width of 0.12625w.
            val control = Offset(cx, mouthY + h * (0.050f + 0.036f * smileAmount + peekAmount * 0.012f))
            val mouth = Path().apply {
                moveTo(left.x, left.y)
                quadraticBezierTo(control.x, control.y, right.x, right.y)
            }
            // Thick dark stroke first, then a thin highlight along the same path.
            drawPath(mouth, eyeColor, style = Stroke(width = w * 0.034f, cap = StrokeCap.Round))
            drawPath(
                path = mouth,
                color = highlight.copy(alpha = 0.34f + (0.20f * smileAmount)),
                style = Stroke(width = w * 0.012f, cap = StrokeCap.Round)
            )
        }
    }
}

/**
 * Draws a cloud of translucent circles that grows, rises and fades as progress goes from 0 to 1.
 */
@Composable
private fun GhostSmokePuff(
    amount: Float,
    progress: Float,
    modifier: Modifier = Modifier
) {
    val burstAmount = amount.coerceIn(0f, 1f)
    val burstProgress = smoothStep(progress.coerceIn(0f, 1f))
    Canvas(
        modifier = modifier.graphicsLayer {
            // Reaches alpha 0 at progress 1, which is why smokeProgress starts at 1.
            val remaining = (1f - burstProgress).coerceIn(0f, 1f)
            alpha = burstAmount * remaining
            // Grows from 0.76 to 1.34 across and to 1.28 down.
            scaleX = 0.76f + (burstProgress * 0.58f)
            scaleY = 0.76f + (burstProgress * 0.52f)
        }
    ) {
        val w = size.width
        val h = size.height
        val center = Offset(w * 0.50f, h * 0.56f)
        val smoke = Color(0xFFECE8F5)
        val cloud = Color(0xFFF9F7FF)
        val smokeShadow = Color(0xFF9B94A8)
        val blush = Color(0xFFB58BE8)
        val remaining = (1f - burstProgress).coerceIn(0f, 1f)
        // The same remaining factor dims each shape on top of the layer alpha, so visible opacity
        // falls roughly with its square. Example: eased progress 0.5 gives 0.5 on the layer and
        // 0.5 again per shape, about 0.25 overall.
        val pow = remaining
        // spread runs from 0.58 to 1.06. rise lifts every shape by up to 5% of the height.
        val spread = 0.58f + (burstProgress * 0.48f)
        val rise = -h * (burstProgress * 0.05f)
        val alphaBase = burstAmount * pow

        drawOval(
            color = smokeShadow.copy(alpha = alphaBase * 0.20f),
            topLeft = Offset(w * 0.10f, h * 0.67f + rise),
            size = Size(w * 0.80f * spread, h * 0.20f * spread)
        )
        // Most offsets are multiplied by spread, so the cloud expands from the centre. The few x
        // offsets not multiplied stay fixed horizontally.
        drawCircle(smoke.copy(alpha = alphaBase * 0.56f), w * 0.145f * spread, center + Offset(-w * 0.24f * spread, -h * 0.020f + rise))
        drawCircle(cloud.copy(alpha = alphaBase * 0.66f), w * 0.175f * spread, center + Offset(-w * 0.08f * spread, -h * 0.100f + rise))
        drawCircle(smoke.copy(alpha = alphaBase * 0.58f), w * 0.158f * spread, center + Offset(w * 0.12f * spread, -h * 0.080f + rise))
        drawCircle(smoke.copy(alpha = alphaBase * 0.48f), w * 0.132f * spread, center + Offset(w * 0.29f * spread, h * 0.020f + rise))
        drawCircle(cloud.copy(alpha = alphaBase * 0.44f), w * 0.112f * spread, center + Offset(-w * 0.36f * spread, h * 0.080f + rise))
        drawCircle(smoke.copy(alpha = alphaBase * 0.40f), w * 0.105f * spread, center + Offset(w * 0.010f, h * 0.130f + rise))
        drawCircle(smoke.copy(alpha = alphaBase * 0.36f), w * 0.088f * spread, center + Offset(w * 0.39f * spread, -h * 0.110f + rise))
        drawCircle(cloud.copy(alpha = alphaBase * 0.34f), w * 0.082f * spread, center + Offset(-w * 0.45f * spread, -h * 0.120f + rise))
        drawCircle(smoke.copy(alpha = alphaBase * 0.30f), w * 0.070f * spread, center + Offset(w * 0.18f * spread, h * 0.180f + rise))
        drawCircle(smoke.copy(alpha = alphaBase * 0.28f), w * 0.064f * spread, center + Offset(-w * 0.19f * spread, h * 0.190f + rise))
        drawCircle(blush.copy(alpha = alphaBase * 0.22f), w * 0.060f * spread, center + Offset(w * 0.30f * spread, -h * 0.240f + rise))
        drawCircle(blush.copy(alpha = alphaBase * 0.18f), w * 0.048f * spread, center + Offset(-w * 0.33f * spread, -h * 0.230f + rise))
        drawCircle(Color.White.copy(alpha = alphaBase * 0.44f), w * 0.028f * spread, center + Offset(w * 0.060f, -h * 0.310f + rise))
        drawCircle(Color.White.copy(alpha = alphaBase * 0.34f), w * 0.020f * spread, center + Offset(-w * 0.250f, -h * 0.290f + rise))
        drawCircle(Color.White.copy(alpha = alphaBase * 0.28f), w * 0.017f * spread, center + Offset(w * 0.330f, -h * 0.020f + rise))
    }
}

/**
 * Clamped cubic ease 3x² − 2x³, flat at 0 and 1. Example: 0.25 gives 0.0625 × 2.5 = 0.15625.
 */
private fun smoothStep(value: Float): Float {
    val clipped = value.coerceIn(0f, 1f)
    return clipped * clipped * (3f - (2f * clipped))
}

/**
 * Eased rise from start to 1 at peak, then eased fall to 0 at end, and 0 outside. Example: 0.1325
 * with start 0.12 and peak 0.145 gives smoothStep(0.5) = 0.5.
 */
private fun smoothPulse(value: Float, start: Float, peak: Float, end: Float): Float {
    return when {
        value <= start -> 0f
        value >= end -> 0f
        value <= peak -> smoothStep((value - start) / (peak - start))
        else -> smoothStep(1f - ((value - peak) / (end - peak)))
    }.coerceIn(0f, 1f)
}

/**
 * The amount is clamped to 0..1, so the result never overshoots either endpoint.
 */
private fun lerp(start: Float, end: Float, amount: Float): Float {
    val clipped = amount.coerceIn(0f, 1f)
    return start + (end - start) * clipped
}
