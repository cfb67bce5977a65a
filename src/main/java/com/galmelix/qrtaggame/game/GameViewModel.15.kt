package com.galmelix.qrtaggame.game

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class GameViewModel : ViewModel() {
    companion object {
        private val HOST_CONTROL_WAKEUP_RETRY_DELAYS_MILLIS = longArrayOf(650L, 1500L, 3000L)
        private const val LOCAL_LIFETIME_MOVEMENT_MAX_TOTAL_DELTA_METERS = 1_000_000.0
    }

    private val repo = GameRepository()
    private val _syncSettings = MutableStateFlow(GameSyncSettings())
    private val _activeGameState = MutableStateFlow(ActiveGameUiState())
    /**
     * Guards both movement maps together, so a sample and its distance change as one.
     */
    private val localLifetimeMovementLock = Any()
    private val localLifetimeMovementSamplesByKey = mutableMapOf<String, LocalLifetimeMovementSample>()
    private val localLifetimeDistanceMetersByKey = mutableMapOf<String, Double>()
    private val _gameSnapshot = MutableStateFlow(GameSnapshot())
    private fun mergeLocalLifetimeMovementIntoUpdate(update: PlayerLifetimeUpdate): PlayerLifetimeUpdate {
        val key = localLifetimeMovementKey(update.gameId, update.playerId)
        if (key.isBlank()) return update
        // The map read is under the same lock as the clearing, and zero, NaN or infinite distances
        // leave the update untouched.
        val localDistance = synchronized(localLifetimeMovementLock) {
            localLifetimeDistanceMetersByKey[key] ?: 0.0
        }.takeIf { it.isFinite() && it > 0.0 } ?: return update

        // Keep any distance the update already carries; only fill in locally tracked GPS distance.
        val existingDistance = listOfNotNull(
            update.increments["totalDistanceMeters"],
            update.gameStats["distanceMetersThisGame"],
            update.gameStats["gameDistanceMeters"],
            update.gameStats["distanceThisGameMeters"],
        ).any { it.isFinite() && it > 0.0 }
        if (existingDistance) return update

        // Caps the restored distance at 1,000,000 m per update, so a bad sample sum cannot add
        // more than that to lifetime totals.
        val safeDistance = localDistance.coerceIn(0.0, LOCAL_LIFETIME_MOVEMENT_MAX_TOTAL_DELTA_METERS)
        AndroidFirestoreUsageLogger.info(
            "player_lifetime_distance_restored_from_local_gps",
            "gameId=${update.gameId} playerId=${update.playerId} " +
                "meters=${String.format("%.2f", safeDistance)} updateId=${update.updateId}"
        )
        return update.copy(
            increments = update.increments + ("totalDistanceMeters" to safeDistance),
            gameStats = update.gameStats + ("distanceMetersThisGame" to safeDistance),
        )
    }
    /**
     * Drops both the sample and the summed distance, so the next update for this game and player
     * counts from zero.
     */
    private fun clearLocalLifetimeMovementAfterAppliedUpdate(update: PlayerLifetimeUpdate) {
        val key = localLifetimeMovementKey(update.gameId, update.playerId)
        if (key.isBlank()) return
        synchronized(localLifetimeMovementLock) {
            localLifetimeMovementSamplesByKey.remove(key)
            localLifetimeDistanceMetersByKey.remove(key)
        }
    }
    private fun localLifetimeMovementKey(gameId: String, playerId: String): String {
        val cleanGameId = gameId.trim()
        val cleanPlayerId = playerId.trim()
        // A blank ID yields an empty key, which callers treat as nothing to merge or clear.
        // Lowercasing lets IDs that differ only in case share one entry.
        if (cleanGameId.isBlank() || cleanPlayerId.isBlank()) return ""
        return "${cleanGameId.lowercase()}|${cleanPlayerId.lowercase()}"
    }
    // Haversine distance between two coordinates.
    private fun lifetimeMovementDistanceMeters(
        fromLat: Double,
        fromLng: Double,
        toLat: Double,
        toLng: Double,
    ): Double {
        // Mean Earth radius in meters.
        val earthRadius = 6_371_000.0
        val latDelta = Math.toRadians(toLat - fromLat)
        val lngDelta = Math.toRadians(toLng - fromLng)
        val a = sin(latDelta / 2.0) * sin(latDelta / 2.0) +
            cos(Math.toRadians(fromLat)) * cos(Math.toRadians(toLat)) *
            sin(lngDelta / 2.0) * sin(lngDelta / 2.0)
        // Rounding can push a a hair above 1, which would make 1 - a negative and its sqrt NaN;
        // the clamp keeps the result finite. Example: one degree of latitude gives about 111,195
        // m.
        val c = 2.0 * atan2(sqrt(a), sqrt((1.0 - a).coerceAtLeast(0.0)))
        return earthRadius * c
    }
    private suspend fun sendSignalRLocationNow(
        settings: GameSyncSettings,
        serverId: String,
        playerId: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?,
        speedMetersPerSecond: Double? = null,
    ): Boolean {
        if (!settings.isSignalRMirrorLocationEnabled) return false
        val requestedGameId = _activeGameState.value.invite?.gameId ?: ""
        val identity = resolveActiveRelayIdentity(serverId, requestedGameId, playerId) ?: return false
        logRelayIdentityCorrectionIfNeeded("signalr_gps_identity_resolved", serverId, requestedGameId, playerId, identity)
        // This device hosts the game: hand the location to the local radar bridge instead of the network.
        if (isLocalAndroidHostRelayIdentity(identity)) {
            AndroidHostLocalRadarBridge.publishLocalLocation(
                SignalRLocationPingMessage(
                    identity.serverId,
                    identity.gameId,
                    identity.playerId,
                    latitude,
                    longitude,
                    accuracyMeters,
                    speedMetersPerSecond?.takeIf { it.isFinite() && it >= 0.0 },
                    clientUnixMillis = System.currentTimeMillis(),
                )
            )
            AndroidFirestoreUsageLogger.info(
                "signalr_gps_local_android_host_bridge",
                "serverId=${identity.serverId} gameId=${identity.gameId} playerId=${identity.playerId}"
            )
            scheduleSignalRLiveSnapshotDrain(identity.serverId, "local_android_host_location")
            return true
        }
        return try {
            repo.sendSignalRLocationMirrorPing(
                settings,
                identity.serverId,
                identity.gameId,
                identity.playerId,
                latitude,
                longitude,
                accuracyMeters,
                speedMetersPerSecond,
            )
        } catch (e: Exception) {
            // A thrown send counts as not sent, the same as a false return.
            false
        }
    }
    private fun mirrorLocationIfEnabled(
        serverId: String,
        playerId: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?,
        speedMetersPerSecond: Double? = null,
    ) {
        val settings = _syncSettings.value
        // Settings are read once here, so the launched send uses the values from call time.
        if (settings.shouldUseSignalRForGpsPrimary) return
        viewModelScope.launch {
            sendSignalRLocationNow(settings, serverId, playerId, latitude, longitude, accuracyMeters, speedMetersPerSecond)
        }
    }
    private fun startHostControlActionWakeupRetry(
        serverId: String,
        gameId: String,
        actionPlayerId: String,
        requesterUserId: String,
        actionId: String,
        command: String,
    ) {
        if (serverId.isBlank() || gameId.isBlank() || actionPlayerId.isBlank() || actionId.isBlank()) return
        val cleanCommand = command.trim().lowercase()
        val identity = resolveActiveRelayIdentity(serverId, gameId, actionPlayerId)
        // Only a resolved local-host identity skips the retry; an identity that fails to resolve
        // still retries.
        if (identity != null && isLocalAndroidHostRelayIdentity(identity)) return
        // Re-send the wakeup after each delay until the snapshot shows the command took effect.
        viewModelScope.launch {
            // Delays add up, so resends happen about 0.65 s, 2.15 s and 5.15 s after launch: at
            // most three, stopping early once the snapshot shows the command applied.
            for ((attempt, delayMillis) in HOST_CONTROL_WAKEUP_RETRY_DELAYS_MILLIS.withIndex()) {
                delay(delayMillis)
                if (hostControlCommandAppearsApplied(cleanCommand, _gameSnapshot.value)) return@launch
                AndroidFirestoreUsageLogger.info(
                    "host_control_action_wakeup_retry",
                    "serverId=$serverId gameId=$gameId actionPlayerId=$actionPlayerId actionId=$actionId " +
                        "command=$cleanCommand attempt=${attempt + 1}"
                )
                sendSignalRHostControlWakeupIfEnabled(serverId, gameId, actionPlayerId, requesterUserId, actionId)
            }
        }
    }
}
