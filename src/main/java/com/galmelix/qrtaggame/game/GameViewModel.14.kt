package com.galmelix.qrtaggame.game

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class GameViewModel : ViewModel() {
    private val repo = GameRepository()
    private val _syncSettings = MutableStateFlow(GameSyncSettings())
    private val _activeGameState = MutableStateFlow(ActiveGameUiState())
    private val localLifetimeMovementLock = Any()
    private val localLifetimeMovementSamplesByKey = mutableMapOf<String, LocalLifetimeMovementSample>()
    private val localLifetimeDistanceMetersByKey = mutableMapOf<String, Double>()
    private var lastSignalRGpsPrimaryAttemptAtMillis = 0L
    private var signalRGpsPrimaryInFlight = false
    private val _locationUploadState = MutableStateFlow(LocationUploadState())
    private val _gameSnapshot = MutableStateFlow(GameSnapshot())

    private companion object {
        // Minimum time between two SignalR GPS primary attempts.
        private const val SIGNALR_GPS_PRIMARY_MIN_INTERVAL_MILLIS = 5_000L
    }

    fun reportOutOfBoundsExpired(serverId: String, playerId: String) {
        val player = _activeGameState.value.player
        // The local player is marked out only when the reported id matches it.
        if (player != null && player.playerId == playerId) {
            _activeGameState.value = _activeGameState.value.copy(
                player = player.copy(
                    isAlive = false,
                    playerState = "out_of_bounds"
                ),
                lastActionStatus = "You left the play zone and are out."
            )
        }
        // Sharing stops even when playerId does not match the local player.
        _locationUploadState.value = _locationUploadState.value.copy(
            isSharing = false,
            isUploading = false,
            message = "GPS stopped. You are officially decorative.",
            boundaryState = PlayZoneBoundaryState.Safe
        )
        viewModelScope.launch {
            try {
                val actionId = repo.requestOutOfBounds(serverId, playerId)
                sendSignalRActionWakeupIfEnabled(
                    serverId = serverId,
                    gameId = _activeGameState.value.invite?.gameId.orEmpty(),
                    playerId = playerId,
                    actionId = actionId,
                    actionType = "out_of_bounds"
                )
            } catch (e: Exception) {
                // On failure only the status text changes. The local player stays marked out and
                // GPS stays stopped.
                _activeGameState.value = _activeGameState.value.copy(
                    lastActionStatus = userVisibleFirestoreError(e, "Could not report out-of-bounds.")
                )
            }
        }
    }

    fun uploadLocationAction(
        serverId: String,
        playerId: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?,
        speedMetersPerSecond: Double? = null
    ) {
        // Movement is recorded before and independently of the upload, so distance accrues even if
        // the upload fails.
        recordLocalLifetimeMovement(
            playerId = playerId,
            latitude = latitude,
            longitude = longitude,
            accuracyMeters = accuracyMeters,
            speedMetersPerSecond = speedMetersPerSecond
        )
        viewModelScope.launch {
            try {
                _locationUploadState.value = _locationUploadState.value.copy(isUploading = true)
                val settings = _syncSettings.value
                AndroidFirestoreUsageLogger.info(
                    "gps_transport_decision",
                    "mode=${settings.realtimeTransportMode.name} mirror=${settings.mirrorLocationUploads} gps=${settings.useSignalRForGps} radar=${settings.useSignalRForRadar} actionWakeups=${settings.useSignalRForActionWakeups} shouldUseGpsPrimary=${settings.shouldUseSignalRForGpsPrimary}"
                )

                var sentBySignalR = false
                var suppressFirestoreGpsFallback = false
                if (settings.shouldUseSignalRForGpsPrimary) {
                    val now = System.currentTimeMillis()
                    val primaryInFlight = signalRGpsPrimaryInFlight
                    // With no attempt yet recorded (0), the first fix is never throttled.
                    val tooSoon = lastSignalRGpsPrimaryAttemptAtMillis > 0L &&
                        now - lastSignalRGpsPrimaryAttemptAtMillis < SIGNALR_GPS_PRIMARY_MIN_INTERVAL_MILLIS

                    when {
                        primaryInFlight -> {
                            // A SignalR GPS send is still running; this fix is skipped without a Firestore write.
                            suppressFirestoreGpsFallback = true
                            AndroidFirestoreUsageLogger.info(
                                "signalr_gps_primary_throttled",
                                "serverId=$serverId playerId=$playerId inFlight=true"
                            )
                        }
                        tooSoon -> {
                            // Too soon after the last SignalR GPS attempt; this fix is skipped without a Firestore write.
                            suppressFirestoreGpsFallback = true
                            AndroidFirestoreUsageLogger.info(
                                "signalr_gps_primary_throttled",
                                "serverId=$serverId playerId=$playerId inFlight=false"
                            )
                        }
                        else -> {
                            signalRGpsPrimaryInFlight = true
                            // The attempt time is stamped before sending. A failed or throwing
                            // send still blocks further SignalR GPS attempts for 5 s.
                            lastSignalRGpsPrimaryAttemptAtMillis = now
                            try {
                                sentBySignalR = sendSignalRLocationNow(
                                    settings = settings,
                                    serverId = serverId,
                                    playerId = playerId,
                                    latitude = latitude,
                                    longitude = longitude,
                                    accuracyMeters = accuracyMeters,
                                    speedMetersPerSecond = speedMetersPerSecond
                                )
                            } finally {
                                // The in-flight flag is cleared even when the send throws.
                                // Otherwise every later fix would be skipped as in flight.
                                signalRGpsPrimaryInFlight = false
                            }
                            // A SignalR send that returns false leaves the fallback open, so this
                            // fix can still go to Firestore.
                            suppressFirestoreGpsFallback = sentBySignalR
                        }
                    }
                }

                if (suppressFirestoreGpsFallback) {
                    AndroidFirestoreUsageLogger.info(
                        if (sentBySignalR) "signalr_gps_primary_sent_skip_firestore" else "signalr_gps_primary_throttled_skip_firestore",
                        "serverId=$serverId playerId=$playerId"
                    )
                } else {
                    if (settings.shouldUseSignalRForGpsPrimary) {
                        AndroidFirestoreUsageLogger.info(
                            "signalr_gps_primary_failed_firestore_fallback",
                            "serverId=$serverId playerId=$playerId"
                        )
                    } else {
                        AndroidFirestoreUsageLogger.info("firestore_gps_primary_used", "serverId=$serverId playerId=$playerId")
                    }
                    // Write the location to Firestore unless that fallback is disabled.
                    if (!settings.shouldUseFirestoreGpsFallback) {
                        AndroidFirestoreUsageLogger.info(
                            "firestore_gps_fallback_disabled_skip_write",
                            "serverId=$serverId playerId=$playerId"
                        )
                    } else {
                        repo.requestLocationUpdate(
                            serverId = serverId,
                            playerId = playerId,
                            latitude = latitude,
                            longitude = longitude,
                            accuracyMeters = accuracyMeters
                        )
                    }
                }
                // isSharing is set to true even when the fix was throttled or the Firestore write
                // was skipped.
                _locationUploadState.value = _locationUploadState.value.copy(
                    isSharing = true,
                    isUploading = false,
                    message = when {
                        sentBySignalR -> "Location sent by SignalR."
                        suppressFirestoreGpsFallback -> "Location held briefly to avoid relay GPS rate limit."
                        settings.shouldUseFirestoreGpsFallback -> "Location sent by Firestore fallback."
                        else -> "SignalR GPS unavailable; Firestore fallback is disabled."
                    },
                    lastLatitude = latitude,
                    lastLongitude = longitude,
                    lastAccuracyMeters = accuracyMeters,
                    lastLocationUpdatedAtMillis = System.currentTimeMillis()
                )
                // Mirroring runs only when Firestore carried the fix as primary, never after a
                // SignalR attempt or fallback.
                if (!settings.shouldUseSignalRForGpsPrimary && settings.shouldUseFirestoreGpsFallback) {
                    mirrorLocationIfEnabled(serverId, playerId, latitude, longitude, accuracyMeters, speedMetersPerSecond)
                }
            } catch (e: Exception) {
                _locationUploadState.value = _locationUploadState.value.copy(
                    isUploading = false,
                    message = userVisibleFirestoreError(e, "Could not upload location.")
                )
            }
        }
    }

    private fun recordLocalLifetimeMovement(
        playerId: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?,
        speedMetersPerSecond: Double?,
    ) {
        // Non-finite coordinates would poison the stored baseline, so they are dropped before any
        // state is touched.
        if (playerId.isBlank() || !latitude.isFinite() || !longitude.isFinite()) return
        val snapshot = _gameSnapshot.value
        val gameId = _activeGameState.value.invite?.gameId?.trim().orEmpty()
        if (!snapshot.isActive || gameId.isBlank()) return

        val nowMillis = System.currentTimeMillis()
        val gameplayStartAtMillis = maxOf(snapshot.startSyncReleaseAtMillis, snapshot.gameplayStartDelayEndsAtMillis)
        // Fixes taken before gameplay starts are ignored. A start time of 0 means no start gate
        // applies.
        if (gameplayStartAtMillis > 0L && nowMillis < gameplayStartAtMillis) return

        // A missing, negative or non-finite accuracy is treated as 65 m. That passes the check
        // below, since only values strictly above 65 m are rejected.
        val currentAccuracy = accuracyMeters
            ?.takeIf { it.isFinite() && it >= 0.0 }
            ?: 65.0
        if (currentAccuracy > 65.0) return

        val key = localLifetimeMovementKey(gameId, playerId)
        val current = LocalLifetimeMovementSample(latitude, longitude, currentAccuracy, nowMillis)
        synchronized(localLifetimeMovementLock) {
            // put always stores the new fix, so the first fix for a key only seeds the baseline. A
            // fix rejected by any later check still becomes the baseline for the next interval.
            val previous = localLifetimeMovementSamplesByKey.put(key, current) ?: return
            val elapsedSeconds = (nowMillis - previous.recordedAtMillis) / 1_000.0
            // Intervals under 1 s or over 90 s add nothing. A long gap therefore only resets the
            // baseline and never counts the straight-line jump.
            if (elapsedSeconds !in 1.0..90.0) return
            val distanceMeters = lifetimeMovementDistanceMeters(
                previous.latitude,
                previous.longitude,
                latitude,
                longitude
            )
            if (!distanceMeters.isFinite()) return

            val speed = speedMetersPerSecond?.takeIf { it.isFinite() && it >= 0.0 }
            // A reported speed above 12 m/s drops the interval. A missing or invalid speed does
            // not; only the distance bounds apply then.
            if (speed != null && speed > 12.0) return

            // Movement below the noise floor or beyond a plausible distance is not counted.
            val noiseFloorMeters = max(2.0, min(previous.accuracyMeters, currentAccuracy) * 0.3)
            val maxPlausibleDistance = min(
                180.0,
                12.0 * elapsedSeconds + min(30.0, (previous.accuracyMeters + currentAccuracy) * 0.25)
            )
            if (distanceMeters < noiseFloorMeters) return
            if (distanceMeters > maxPlausibleDistance) return

            localLifetimeDistanceMetersByKey[key] = (localLifetimeDistanceMetersByKey[key] ?: 0.0) + distanceMeters
        }
    }

}
