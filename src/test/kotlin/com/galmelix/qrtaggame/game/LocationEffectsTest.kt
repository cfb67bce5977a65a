/*
 * Runs LocationUploadEffect and LocationPermissionPromptEffect under Robolectric, with simulated
 * GPS fixes from the shadow LocationManager. Fixes flow through the effect into the view model's
 * upload and out-of-bounds paths, and the tests read the results back from the server documents
 * and from locationUploadState. The compose clock is stepped by hand so the out-of-bounds
 * countdown moves only when advanceSeconds is called. Fresh random server and player ids keep each
 * test's documents apart.
 */
package com.galmelix.qrtaggame.game

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.firestore.FirebaseFirestore
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationEffectsTest {
    @get:Rule
    val rule = createComposeRule()

    private val application = ApplicationProvider.getApplicationContext<Application>()
    private val locationManager = application.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Random ids mean documents left by one test never match queries in another.
     */
    private val serverId = "srv_" + UUID.randomUUID()
    private val playerId = "p_" + UUID.randomUUID()
    private val server = FirebaseFirestore.getInstance().collection("servers").document(serverId)
    private val viewModel = GameViewModel()
    /**
     * Each fix's count sets its elapsed-realtime stamp, so fixes are spaced a minute apart.
     */
    private var fixCount = 0L
    /**
     * Counts onBoundaryViolation calls, to check that the report happens once.
     */
    private var violations = 0
    /**
     * Holds the speed last passed to onLocation, checked against the fix's 1.5 m/s.
     */
    private var lastSpeed: Double? = null

    /** Starts the effect as the dashboard does, with the view model's upload and out-of-bounds paths. */
    private fun startEffect(playZone: PlayZoneSnapshot) {
        // Both location permissions are granted before the effect starts, so it can listen for
        // fixes.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        server.collection("settings").document("current").set(mapOf("useFirestoreGpsFallback" to true))
        // The settings document is written and loaded, and the looper idled, before composing, so
        // the effect starts with these settings.
        viewModel.loadSyncSettings(serverId)
        shadowOf(Looper.getMainLooper()).idle()
        // With auto-advance off, frames and countdowns move only when advanceSeconds moves the
        // clock.
        rule.mainClock.autoAdvance = false
        rule.setContent {
            LocationUploadEffect(
                serverId = serverId,
                playerId = playerId,
                settings = viewModel.syncSettings.collectAsState().value,
                enabled = true,
                aliveOnly = true,
                enforcePlayZone = true,
                playZone = playZone,
                onStateChanged = viewModel::updateLocationUploadState,
                onBoundaryViolation = {
                    violations += 1
                    viewModel.reportOutOfBoundsExpired(serverId, playerId)
                },
                onLocation = { latitude, longitude, accuracyMeters, speedMetersPerSecond ->
                    lastSpeed = speedMetersPerSecond
                    viewModel.uploadLocationAction(serverId, playerId, latitude, longitude, accuracyMeters, speedMetersPerSecond)
                }
            )
        }
        // Lets the first composition and its effect start before any fix is sent.
        advanceSeconds(0)
    }

    /** A GPS fix a minute after the last one, so the listener's interval never holds it back. */
    private fun fix(latitude: Double, longitude: Double = -0.12) {
        fixCount += 1
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 6f
            speed = 1.5f
            // Fix 1 is stamped at 60 s and fix 2 at 120 s of elapsed time.
            elapsedRealtimeNanos = fixCount * 60_000_000_000L
        })
        advanceSeconds(0)
    }

    private fun advanceSeconds(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idle()
        // Hands the fix's state change to the composition before its frame.
        rule.waitForIdle()
        // The extra 32 ms moves the clock even when seconds is 0, so pending frames still run.
        rule.mainClock.advanceTimeBy(seconds * 1_000L + 32L)
        // Runs the looper work that the advanced frames posted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reads the state the effect reports through onStateChanged.
     */
    private val boundaryState get() = viewModel.locationUploadState.value.boundaryState

    @Test
    fun aFixInsideTheCircleIsUploadedAndSafe() {
        startEffect(PlayZoneSnapshot(centerLat = 51.5, centerLng = -0.12, radiusMeters = 100.0))

        // 0.0003° north of the centre is about 33 m, inside the 100 m circle.
        fix(51.5003)

        val uploaded = server.collection("locations").document(playerId).get().result
        // The fix's 6f accuracy comes back as 6.0 in the uploaded document.
        assertEquals(listOf(51.5003, -0.12, 6.0), listOf("latitude", "longitude", "accuracyMeters").map { uploaded.getDouble(it) })
        assertEquals(1.5, lastSpeed!!, 0.0)
        assertEquals(PlayZoneBoundaryState.Safe, boundaryState)
    }

    @Test
    fun leavingThePolygonCountsDownAndReportsOutOfBoundsOnce() {
        // A square from 51.499 to 51.501 latitude and -0.121 to -0.119 longitude.
        val corners = listOf(51.499 to -0.121, 51.499 to -0.119, 51.501 to -0.119, 51.501 to -0.121)
        startEffect(PlayZoneSnapshot(boundaryPoints = corners.map { (latitude, longitude) -> PlayZonePoint(latitude, longitude) }))

        // 0.0005° past the north edge is about 56 m outside, and the countdown starts at 30
        // seconds.
        fix(51.5015)
        assertEquals(PlayZoneBoundaryState.Outside(30), boundaryState)
        advanceSeconds(10)
        // Another fix outside keeps the same countdown.
        fix(51.5020)
        assertEquals(PlayZoneBoundaryState.Outside(20), boundaryState)

        // Back inside, about a meter from the north edge: a border warning, and the countdown stops.
        fix(51.50099)
        // 51.501 − 51.50099 = 0.00001° of latitude, about 1.1 m from the edge.
        assertEquals(1.1, (boundaryState as PlayZoneBoundaryState.NearBorder).distanceMeters, 0.1)
        // 40 s inside is longer than the 30 s countdown, yet no violation follows.
        advanceSeconds(40)
        assertEquals(0, violations)

        fix(51.5015)
        // Sixty seconds in all, more than a fresh 30 s countdown.
        advanceSeconds(30)
        advanceSeconds(30)
        assertEquals(1, violations)
        // The server holds exactly one out_of_bounds action, matching the single callback.
        assertEquals(1, server.collection("actions").whereEqualTo("type", "out_of_bounds").get().result.size())
    }

    @Test
    fun thePermissionIsAskedOncePerServerAndPlayer() {
        var enabled by mutableStateOf(false)
        var promptPlayerId by mutableStateOf(playerId)
        lateinit var activity: Activity
        rule.setContent {
            // The composition's context is the test activity, whose shadow records permission
            // requests.
            activity = LocalContext.current as Activity
            LocationPermissionPromptEffect(serverId, promptPlayerId, enabled)
        }
        rule.waitForIdle()
        assertNull(shadowOf(activity).lastRequestedPermission)

        enabled = true
        rule.waitForIdle()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            request.requestedPermissions.toList()
        )

        enabled = false
        rule.waitForIdle()
        enabled = true
        rule.waitForIdle()
        // The same request object means toggling enabled did not ask again.
        assertSame(request, shadowOf(activity).lastRequestedPermission)

        promptPlayerId = "p_" + UUID.randomUUID()
        rule.waitForIdle()
        // A different player id counts as a new pair, so the prompt is shown again.
        assertNotSame(request, shadowOf(activity).lastRequestedPermission)
    }
}
