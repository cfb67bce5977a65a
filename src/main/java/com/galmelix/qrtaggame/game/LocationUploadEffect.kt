package com.galmelix.qrtaggame.game

import android.Manifest
import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sqrt
import kotlinx.coroutines.delay

/** Seconds a player may stay outside the play zone, the same grace the Android host allows. */
private const val OutOfBoundsGraceSeconds = 30

/** The border warning clears once the player is more than this far inside (PlayZoneBoundaryOverlay's text). */
private const val NearBorderMeters = 2.0

private const val MetersPerDegreeLatitude = 111_320.0

@Composable
fun LocationUploadEffect(
    serverId: String?,
    playerId: String?,
    settings: GameSyncSettings,
    enabled: Boolean,
    aliveOnly: Boolean,
    enforcePlayZone: Boolean,
    playZone: PlayZoneSnapshot,
    onStateChanged: (PlayZoneBoundaryState) -> Unit,
    onBoundaryViolation: () -> Unit,
    onLocation: (latitude: Double, longitude: Double, accuracyMeters: Double?, speedMetersPerSecond: Double?) -> Unit
) {
    val context = LocalContext.current
    val currentOnStateChanged by rememberUpdatedState(onStateChanged)
    val currentOnBoundaryViolation by rememberUpdatedState(onBoundaryViolation)
    val currentOnLocation by rememberUpdatedState(onLocation)
    // The zone is read at each fix, so a shrinking arena applies without restarting the listener.
    val currentPlayZone by rememberUpdatedState(playZone)
    // The permission prompt pauses the screen, so each resume checks the permissions again.
    val lifecycleOwner = LocalLifecycleOwner.current
    val permissionCheck = remember { mutableStateOf(0) }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) permissionCheck.value += 1
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    val fineGranted = remember(permissionCheck.value) { hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) }
    val permissionGranted = remember(permissionCheck.value, fineGranted) {
        fineGranted || hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
    }
    val listening = enabled && aliveOnly && permissionGranted && !serverId.isNullOrBlank() && !playerId.isNullOrBlank()
    val tracking = listening && enforcePlayZone && playZone.hasBoundary
    val currentTracking by rememberUpdatedState(tracking)
    val evaluation = remember { mutableStateOf(BoundaryEvaluation(PlayZoneBoundaryState.Unknown, null)) }

    DisposableEffect(listening, fineGranted, settings.activeLocationUploadMillis, settings.locationMinDistanceMeters) {
        if (!listening) {
            return@DisposableEffect onDispose { }
        }
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val listener = LocationListener { location ->
            currentOnLocation(
                location.latitude,
                location.longitude,
                if (location.hasAccuracy()) location.accuracy.toDouble() else null,
                if (location.hasSpeed()) location.speed.toDouble() else null
            )
            if (currentTracking) {
                val next = evaluatePlayZoneBoundary(
                    currentPlayZone,
                    location.latitude,
                    location.longitude,
                    evaluation.value.outsideSinceMillis
                )
                evaluation.value = next
                // While outside, the countdown below reports the state each second.
                if (next.outsideSinceMillis == null) currentOnStateChanged(next.state)
            }
        }
        // Approximate-only permission cannot use GPS, so the network provider serves instead.
        locationManager.requestLocationUpdates(
            if (fineGranted) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER,
            settings.activeLocationUploadMillis,
            settings.locationMinDistanceMeters.toFloat(),
            listener,
            Looper.getMainLooper()
        )
        onDispose {
            locationManager.removeUpdates(listener)
        }
    }

    val outsideSinceMillis = evaluation.value.outsideSinceMillis
    LaunchedEffect(tracking, outsideSinceMillis) {
        if (!tracking) {
            // A stale warning or countdown must not stay on screen once the zone is not enforced.
            evaluation.value = BoundaryEvaluation(PlayZoneBoundaryState.Unknown, null)
            currentOnStateChanged(PlayZoneBoundaryState.Unknown)
            return@LaunchedEffect
        }
        if (outsideSinceMillis == null) return@LaunchedEffect
        // A fix back inside changes outsideSinceMillis and cancels this countdown.
        var secondsRemaining = OutOfBoundsGraceSeconds
        while (secondsRemaining > 0) {
            currentOnStateChanged(PlayZoneBoundaryState.Outside(secondsRemaining))
            delay(1_000L)
            secondsRemaining -= 1
        }
        currentOnStateChanged(PlayZoneBoundaryState.Outside(0))
        currentOnBoundaryViolation()
    }
}

/**
 * A zone with three or more boundary points is a polygon, otherwise the circle around its center.
 * An outside fix keeps the outside-since time of the spell it belongs to.
 */
private fun evaluatePlayZoneBoundary(
    playZone: PlayZoneSnapshot,
    latitude: Double,
    longitude: Double,
    outsideSinceMillis: Long?
): BoundaryEvaluation {
    val inside: Boolean
    val distanceToBorderMeters: Double
    if (playZone.boundaryPoints.size >= 3) {
        // Vertices in meters east and north of the fix, which sits at the origin.
        val points = playZone.boundaryPoints.map { point ->
            Pair(
                (point.longitude - longitude) * MetersPerDegreeLatitude * cos(Math.toRadians(latitude)),
                (point.latitude - latitude) * MetersPerDegreeLatitude
            )
        }
        val edges = points.zip(points.drop(1) + points.first())
        // Ray casting along the positive x axis: an odd number of crossed edges means inside.
        inside = edges.count { (a, b) ->
            (a.second > 0.0) != (b.second > 0.0) &&
                a.first - a.second * (b.first - a.first) / (b.second - a.second) > 0.0
        } % 2 == 1
        distanceToBorderMeters = edges.minOf { (a, b) ->
            val edgeX = b.first - a.first
            val edgeY = b.second - a.second
            val lengthSquared = edgeX * edgeX + edgeY * edgeY
            val t = if (lengthSquared == 0.0) 0.0 else (-(a.first * edgeX + a.second * edgeY) / lengthSquared).coerceIn(0.0, 1.0)
            val x = a.first + t * edgeX
            val y = a.second + t * edgeY
            sqrt(x * x + y * y)
        }
    } else {
        val distanceFromCenterMeters = distanceMeters(playZone.centerLat, playZone.centerLng, latitude, longitude)
        inside = distanceFromCenterMeters <= playZone.radiusMeters
        distanceToBorderMeters = abs(playZone.radiusMeters - distanceFromCenterMeters)
    }
    return when {
        !inside -> BoundaryEvaluation(
            PlayZoneBoundaryState.Outside(OutOfBoundsGraceSeconds),
            outsideSinceMillis ?: System.currentTimeMillis()
        )
        distanceToBorderMeters <= NearBorderMeters -> BoundaryEvaluation(PlayZoneBoundaryState.NearBorder(distanceToBorderMeters), null)
        else -> BoundaryEvaluation(PlayZoneBoundaryState.Safe, null)
    }
}
