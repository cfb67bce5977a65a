/*
 * Runs the Bluetooth LE side of proximity tagging and draws the on-screen tag button. A composable
 * effect checks and requests the Bluetooth permissions this Android version needs. From its inputs
 * it then pauses, reports a missing permission, waits, or builds and starts a
 * BleProximityController, and it stops that controller whenever a key changes or the effect leaves
 * composition. A minute-bucket counter is one of those keys, so the controller is rebuilt each
 * time the bucket rolls over; the token helpers hash the server id, player id and bucket into a
 * short versioned payload. The hold button turns a press into a tag, either at once or after a
 * hold of up to five seconds, and draws the hold's progress as an arc.
 */
package com.galmelix.qrtaggame.game

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import com.galmelix.qrtaggame.ui.gametheme.GameTheme
import java.security.MessageDigest
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Zero seconds means a plain tap tags; the hold helpers below clamp every input to 0 through
 * MaxProximityTagHoldSeconds.
 */
const val DefaultProximityTagHoldSeconds = 0
const val MaxProximityTagHoldSeconds = 5

internal const val ProximityFreshMillis = 2_500L
internal const val ProximityManufacturerId = 0xFFFF
internal const val ProximityMinimumRssi = -75
internal const val ProximityTokenBucketMillis = 60_000L
internal const val ProximityTokenVersion: Byte = 1

/**
 * Clamps before converting, so 7 gives 5,000 ms and -2 gives 0 ms.
 */
fun proximityTagHoldMillis(seconds: Int): Long = seconds.coerceIn(0, MaxProximityTagHoldSeconds) * 1_000L

fun proximityTagHoldHint(seconds: Int, actionName: String = "tag"): String {
    val clamped = seconds.coerceIn(0, MaxProximityTagHoldSeconds)
    // The count is clamped first: 0 or any negative gives "Tap to tag", 1 gives "Hold 1 second to
    // tag", and 3 gives "Hold 3 seconds to tag".
    return if (clamped <= 0) {
        "Tap to $actionName"
    } else {
        "Hold $clamped second${if (clamped == 1) "" else "s"} to $actionName"
    }
}

/**
 * Builds a one-line support summary joined by bullets. Each adapter query is wrapped so that a
 * SecurityException becomes an "unknown" entry instead of an exception reaching the caller.
 */
fun bleProximityDeviceDebugText(context: Context): String {
    val required = requiredBlePermissions()
    val missing = required.filterNot { hasPermission(context, it) }
    val permissionSummary = if (missing.isEmpty()) {
        "permission granted"
    } else {
        "missing " + missing.joinToString(",") { blePermissionShortName(it) }
    }
    val hasFeature = context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
    // A missing BluetoothManager or adapter leaves this null, which later reads as "adapter none",
    // "adv no" and "scan no".
    val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    val radioSummary = try {
        when {
            adapter == null -> "adapter none"
            adapter.isEnabled -> "bt on"
            else -> "bt off"
        }
    } catch (_: SecurityException) {
        "bt unknown"
    }
    val advertiserSummary = try {
        if (adapter?.bluetoothLeAdvertiser != null) "adv yes" else "adv no"
    } catch (_: SecurityException) {
        "adv unknown"
    }
    val scannerSummary = try {
        if (adapter?.bluetoothLeScanner != null) "scan yes" else "scan no"
    } catch (_: SecurityException) {
        "scan unknown"
    }
    // Produces text such as "SDK 33 • missing SCAN • bt on • LE yes • adv yes • scan no".
    return "SDK ${Build.VERSION.SDK_INT} • $permissionSummary • $radioSummary • " +
        "${if (hasFeature) "LE yes" else "LE no"} • $advertiserSummary • $scannerSummary"
}

/**
 * Any permission not listed falls back to the text after its last dot.
 */
private fun blePermissionShortName(permission: String): String = when (permission) {
    Manifest.permission.BLUETOOTH_ADVERTISE -> "ADVERTISE"
    Manifest.permission.BLUETOOTH_SCAN -> "SCAN"
    Manifest.permission.BLUETOOTH_CONNECT -> "CONNECT"
    Manifest.permission.ACCESS_FINE_LOCATION -> "LOCATION"
    else -> permission.substringAfterLast('.')
}

@Composable
fun BleProximityTaggingEffect(
    enabled: Boolean,
    advertiseEnabled: Boolean,
    scanEnabled: Boolean,
    serverId: String,
    currentPlayer: GamePlayer?,
    players: List<GamePlayer>,
    onStateChanged: (ProximityTaggingUiState) -> Unit
) {
    val context = LocalContext.current
    // The controller callback reads this holder, so it always calls the newest lambda without the
    // effect restarting.
    val currentOnStateChanged by rememberUpdatedState(onStateChanged)
    val requiredPermissions = remember { requiredBlePermissions() }
    var permissionsRequested by remember { mutableStateOf(false) }
    // Seeded once from a live check; afterwards only the permission result callback changes it.
    var permissionsGranted by remember { mutableStateOf(hasBlePermissions(context, requiredPermissions)) }
    var tokenBucket by remember { mutableStateOf(System.currentTimeMillis() / ProximityTokenBucketMillis) }
    // Flattens the roster into one string key, so the effect below restarts when any player's id,
    // team or alive flag changes, but not when an equal list is passed again.
    val playersSignature = players.joinToString("|") { player -> "${player.playerId}:${player.teamId}:${player.isAlive}" }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        permissionsGranted = requiredPermissions.all { permission ->
            grants[permission] == true || hasPermission(context, permission)
        }
        permissionsRequested = true
        AndroidFirestoreUsageLogger.info(
            "ble_proximity_permission_result",
            "granted=$permissionsGranted missing=${missingBlePermissionLabels(context, requiredPermissions)}"
        )
    }

    LaunchedEffect(enabled, permissionsGranted) {
        // Because permissionsRequested is never cleared, the system dialog is launched at most
        // once while this composable stays in composition.
        if (enabled && !permissionsGranted && !permissionsRequested) {
            permissionsRequested = true
            AndroidFirestoreUsageLogger.info(
                "ble_proximity_permission_request",
                "missing=${missingBlePermissionLabels(context, requiredPermissions)}"
            )
            permissionLauncher.launch(requiredPermissions)
        }
    }

    // Keeps the minute bucket current so the effect below restarts with a fresh token.
    LaunchedEffect(enabled, advertiseEnabled) {
        // When either flag changes, LaunchedEffect cancels this loop and starts a new one. With a
        // 15 s poll, a new bucket is noticed up to 15 s after the minute boundary.
        while (enabled && advertiseEnabled) {
            val nextBucket = System.currentTimeMillis() / ProximityTokenBucketMillis
            if (nextBucket != tokenBucket) {
                tokenBucket = nextBucket
            }
            delay(15_000L)
        }
    }

    // A change to any of these keys runs onDispose on the old controller before the block runs
    // again, so at most one controller is live at a time.
    DisposableEffect(
        enabled,
        advertiseEnabled,
        scanEnabled,
        permissionsGranted,
        serverId,
        currentPlayer?.playerId,
        currentPlayer?.teamId,
        playersSignature,
        tokenBucket
    ) {
        // The checks run in order: paused inputs, then permission, then both radios off. Each of
        // these branches reports a state and yields null, so onDispose has nothing to stop.
        val controller = if (!enabled || serverId.isBlank() || currentPlayer == null || currentPlayer.playerId.isNullOrBlank()) {
            AndroidFirestoreUsageLogger.info(
                "ble_proximity_effect_paused",
                "enabled=$enabled serverBlank=${serverId.isBlank()} playerBlank=${currentPlayer?.playerId.isNullOrBlank()}"
            )
            currentOnStateChanged(ProximityTaggingUiState(enabled = false, message = "BLE proximity paused."))
            null
        } else if (!permissionsGranted) {
            // The UI state is reported before the log line, so the screen learns about the missing
            // permission even if logging is slow.
            currentOnStateChanged(ProximityTaggingUiState(
                enabled = true,
                permissionNeeded = true,
                message = "Nearby Devices/Bluetooth permission needed for proximity tagging."
            ))
            AndroidFirestoreUsageLogger.info(
                "ble_proximity_permission_missing",
                "missing=${missingBlePermissionLabels(context, requiredPermissions)}"
            )
            null
        } else if (!advertiseEnabled && !scanEnabled) {
            currentOnStateChanged(ProximityTaggingUiState(
                enabled = true,
                message = "BLE permission ready. Proximity starts when the game is active."
            ))
            AndroidFirestoreUsageLogger.info(
                "ble_proximity_radios_waiting",
                "advertise=$advertiseEnabled scan=$scanEnabled player=${currentPlayer.playerId} team=${currentPlayer.teamId} alive=${currentPlayer.isAlive} roster=${players.size}"
            )
            null
        } else {
            // Passes the application context, so the controller holds no reference to the
            // composition's context. It is started right away, and its state updates go through
            // the updated-state holder.
            BleProximityController(
                context.applicationContext,
                serverId,
                currentPlayer,
                players,
                advertiseEnabled,
                scanEnabled,
                { state -> currentOnStateChanged(state) }
            ).also { it.start() }
        }

        onDispose {
            // The safe call covers the branches that built no controller.
            controller?.stop()
        }
    }
}

@Composable
fun ProximityTagHoldButton(
    gameTheme: GameTheme,
    target: ProximityTagTarget,
    enabled: Boolean,
    onTagCompleted: (ProximityTagTarget) -> Unit,
    modifier: Modifier = Modifier,
    actionLabel: String = "TAG",
    holdingLabel: String = "TAGGING",
    holdSeconds: Int = DefaultProximityTagHoldSeconds,
    holdHint: String = proximityTagHoldHint(holdSeconds)
) {
    // Both values are keyed on the target id, so switching to another player resets any hold in
    // progress.
    var holding by remember(target.playerId) { mutableStateOf(false) }
    var holdProgress by remember(target.playerId) { mutableStateOf(0f) }
    val clampedHoldSeconds = holdSeconds.coerceIn(0, MaxProximityTagHoldSeconds)
    val holdDurationMillis = proximityTagHoldMillis(clampedHoldSeconds)
    // The pointerInput block restarts only for a new id, enabled flag or hold length, so it reads
    // the latest target and enabled flag through these holders.
    val currentTarget by rememberUpdatedState(target)
    val currentEnabled by rememberUpdatedState(enabled)
    val pulseTransition = rememberInfiniteTransition(label = "proximityTagPulse")
    val pulseScale by pulseTransition.animateFloat(
        initialValue = 0.97f,
        targetValue = 1.03f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900),
            repeatMode = RepeatMode.Reverse
        ),
        label = "proximityTagPulseScale"
    )

    // Samples elapsed time every 50 ms. For a 2,000 ms hold, 500 ms in gives 0.25. When holding
    // turns false the effect restarts and resets the progress to 0.
    LaunchedEffect(holding, target.playerId) {
        if (!holding) {
            holdProgress = 0f
            return@LaunchedEffect
        }
        val startMillis = System.currentTimeMillis()
        while (holding) {
            // With a zero hold the press path tags at once and never sets holding, so this branch
            // is only a guard.
            holdProgress = if (holdDurationMillis <= 0L) {
                1f
            } else {
                ((System.currentTimeMillis() - startMillis).toFloat() / holdDurationMillis.toFloat()).coerceIn(0f, 1f)
            }
            delay(50L)
        }
    }

    Box(
        modifier = modifier
            .size(196.dp)
            .scale(if (holding) 1f else pulseScale)
            .pointerInput(target.playerId, enabled, clampedHoldSeconds) {
                detectTapGestures(
                    onPress = {
                        if (!currentEnabled) return@detectTapGestures
                        if (holdDurationMillis <= 0L) {
                            onTagCompleted(currentTarget)
                            return@detectTapGestures
                        }
                        holding = true
                        // Released before the timeout means the hold was abandoned.
                        val released = withTimeoutOrNull(holdDurationMillis) {
                            tryAwaitRelease()
                            true
                        } ?: false
                        holding = false
                        if (!released && currentEnabled) {
                            onTagCompleted(currentTarget)
                        }
                    }
                )
            },
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Layers are drawn from the outside in: a halo at full radius, a gradient disc 8 dp
            // in, a translucent face 18 dp in, and a 3 dp ring 10 dp in.
            val outerRadius = size.minDimension / 2f
            val ringStroke = 12.dp.toPx()
            drawCircle(
                color = gameTheme.dangerColor.copy(alpha = if (holding) 0.34f else 0.18f),
                radius = outerRadius
            )
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        gameTheme.warningColor.copy(alpha = if (holding) 0.95f else 0.82f),
                        gameTheme.dangerColor.copy(alpha = if (holding) 0.92f else 0.78f),
                        gameTheme.primaryColor.copy(alpha = if (holding) 0.88f else 0.74f)
                    )
                ),
                radius = outerRadius - 8.dp.toPx()
            )
            drawCircle(
                color = gameTheme.surfaceColor.copy(alpha = 0.18f),
                radius = outerRadius - 18.dp.toPx()
            )
            drawCircle(
                color = gameTheme.borderColor.copy(alpha = 0.45f),
                radius = outerRadius - 10.dp.toPx(),
                style = Stroke(width = 3.dp.toPx())
            )
            if (holdProgress > 0f) {
                // Starts at twelve o'clock and sweeps clockwise; a progress of 0.5 sweeps 180
                // degrees. The arc's bounds are inset by the 12 dp ringStroke on every side.
                drawArc(
                    color = gameTheme.warningColor,
                    startAngle = -90f,
                    sweepAngle = 360f * holdProgress.coerceIn(0f, 1f),
                    useCenter = false,
                    topLeft = Offset(ringStroke, ringStroke),
                    size = Size(size.minDimension - ringStroke * 2f, size.minDimension - ringStroke * 2f),
                    style = Stroke(width = 10.dp.toPx(), cap = StrokeCap.Round)
                )
            }
        }

        Column(
            modifier = Modifier
                .clip(CircleShape)
                .background(gameTheme.surfaceColor.copy(alpha = 0.14f))
                .border(2.dp, gameTheme.warningColor.copy(alpha = 0.35f), CircleShape)
                .padding(horizontal = 18.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = if (holding) holdingLabel else actionLabel,
                color = gameTheme.warningColor,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineSmall
            )
            Text(
                text = target.handle.ifBlank { "Nearby Player" },
                color = gameTheme.textColor,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleSmall
            )
            Text(
                text = target.signalLabel.uppercase(),
                color = gameTheme.textColor.copy(alpha = 0.92f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelMedium
            )
            Text(
                text = if (holding) {
                    "Keep them in range... ${(holdProgress * 100f).toInt().coerceIn(0, 100)}%"
                } else {
                    holdHint
                },
                color = if (holding) gameTheme.warningColor else gameTheme.mutedTextColor,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}

private fun missingBlePermissionLabels(context: Context, permissions: Array<String>): String {
    val missing = permissions.filterNot { hasPermission(context, it) }.map { blePermissionShortName(it) }
    // Returns "none" when nothing is missing, so the log field is never empty.
    return missing.ifEmpty { listOf("none") }.joinToString(",")
}

private fun requiredBlePermissions(): Array<String> {
    // On API level 31 and above the three nearby-device permissions are requested; older versions
    // request only fine location.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT
        )
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
}

private fun hasBlePermissions(context: Context, permissions: Array<String>): Boolean {
    // True for an empty array, though requiredBlePermissions always returns at least one entry.
    return permissions.all { permission -> hasPermission(context, permission) }
}

internal fun hasPermission(context: Context, permission: String): Boolean {
    // Reports only whether the permission is granted now; it never prompts the user.
    return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}

internal fun buildPayload(serverId: String, playerId: String): ByteArray {
    // Reads the clock itself at call time. Integer division means 120,500 ms falls in bucket 2,
    // the same bucket as 179,999 ms.
    val minuteBucket = System.currentTimeMillis() / ProximityTokenBucketMillis
    val token = buildToken(serverId, playerId, minuteBucket)
    // The payload is 9 bytes: one version byte followed by the 8-byte token.
    return byteArrayOf(ProximityTokenVersion) + token
}

// First 8 bytes of a SHA-256 over server, player and minute bucket.
internal fun buildToken(serverId: String, playerId: String, bucket: Long): ByteArray {
    // The pipe separators and the fixed prefix are hashed along with the ids and the bucket
    // number, so a different server, player or minute gives different input text.
    val input = "oops-youre-dead|ble-proximity|$serverId|$playerId|$bucket"
    val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
    // Keeps the leading 8 of the 32 digest bytes.
    return digest.copyOfRange(0, 8)
}
