package com.galmelix.qrtaggame.game

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.galmelix.qrtaggame.feedback.LocalGameplayFeedbackSettings
import java.time.Instant
import kotlin.math.cos
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlinx.coroutines.delay

@Composable
private fun GhostHuntProximityPulseEffect(
    context: Context,
    enabled: Boolean,
    distanceMeters: Double?,
    trapRangeMeters: Double
) {
    val feedbackSettings = LocalGameplayFeedbackSettings.current
    val pulse = ghostPulseForDistance(distanceMeters, trapRangeMeters)

    // Keyed on the pulse fields rather than the raw distance, so the loop restarts only when the
    // tier changes, not on every location update.
    LaunchedEffect(enabled, feedbackSettings.hapticsEnabled, pulse?.intervalMillis, pulse?.durationMillis, pulse?.amplitude) {
        if (!enabled || !feedbackSettings.hapticsEnabled || pulse == null) return@LaunchedEffect
        while (true) {
            pulseGhostHuntVibration(
                context = context,
                durationMillis = pulse.durationMillis,
                amplitude = pulse.amplitude
            )
            // The loop ends only when this effect is cancelled, either because a key changes or
            // because the composable leaves composition.
            delay(pulse.intervalMillis)
        }
    }
}

private fun ghostPulseForDistance(distanceMeters: Double?, trapRangeMeters: Double): GhostPulse? {
    if (distanceMeters == null) return null
    return when {
        // Tiers are checked in order, and the trap range is floored at 1 m so a zero or negative
        // range still has a closest tier. A trap range above 9 m takes over the nearer tiers.
        distanceMeters <= trapRangeMeters.coerceAtLeast(1.0) -> GhostPulse(260, 70, 225)
        distanceMeters <= 9.0 -> GhostPulse(520, 55, 170)
        distanceMeters <= 16.0 -> GhostPulse(950, 42, 115)
        distanceMeters <= 30.0 -> GhostPulse(1700, 32, 70)
        else -> null
    }
}

private fun buildLocalGhostHuntSelfLocation(
    player: GamePlayer?,
    locationUploadState: LocationUploadState
): GamePlayerLocation? {
    val lat = locationUploadState.lastLatitude ?: return null
    val lng = locationUploadState.lastLongitude ?: return null
    val currentPlayer = player ?: return null
    // A blank id gives no local entry rather than one that could match any other blank id.
    val playerId = currentPlayer.playerId.ifBlank { return null }
    return GamePlayerLocation(
        playerId = playerId,
        handle = currentPlayer.handle,
        teamId = currentPlayer.teamId,
        teamName = currentPlayer.teamName,
        teamColorHex = currentPlayer.teamColorHex,
        avatarUrl = currentPlayer.avatarUrl,
        avatarType = currentPlayer.avatarType,
        avatarPackId = currentPlayer.avatarPackId,
        avatarPackUrl = currentPlayer.avatarPackUrl,
        avatarIndex = currentPlayer.avatarIndex,
        isAlive = currentPlayer.isAlive,
        playerState = currentPlayer.playerState,
        lat = lat,
        lng = lng,
        accuracyMeters = locationUploadState.lastAccuracyMeters,
        lastUpdateMillis = locationUploadState.lastLocationUpdatedAtMillis
    )
}

private fun mergeLocalSelfLocation(
    locations: List<GamePlayerLocation>,
    localSelfLocation: GamePlayerLocation?
): List<GamePlayerLocation> {
    if (localSelfLocation == null) return locations
    // The local fix replaces any listed entry for the same player and is placed last.
    return locations.filterNot { it.playerId == localSelfLocation.playerId } + localSelfLocation
}

private fun parseGhostHuntUtcMillis(raw: String): Long {
    if (raw.isBlank()) return 0L
    // Blank or unparseable input gives 0L rather than throwing.
    return runCatching { Instant.parse(raw.trim()).toEpochMilli() }.getOrDefault(0L)
}

private fun ghostHeartText(hearts: Int, maxHearts: Int): String {
    // Hearts 7 with max 3 gives "♥♥♥", and hearts -1 with max 3 gives "♡♡♡".
    val max = maxHearts.coerceIn(1, 5)
    val filled = hearts.coerceIn(0, max)
    return buildString {
        repeat(filled) { append("\u2665") }
        repeat(max - filled) { append("\u2661") }
    }
}

private fun formatGhostDistance(distanceMeters: Double?): String {
    if (distanceMeters == null) return "No signal"
    return when {
        // 4.25 gives "4.2m" or "4.3m", 15.7 truncates to "15m", and 1234.0 gives "1.2km".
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
    val latMeters = (toLatitude - fromLatitude) * 111_320.0
    // About 111,320 m per degree, with longitude scaled by the cosine of the start latitude. At
    // 60°, 0.001° of longitude is about 55.7 m.
    val lngMeters = (toLongitude - fromLongitude) * 111_320.0 * cos(Math.toRadians(fromLatitude))
    return sqrt((latMeters * latMeters) + (lngMeters * lngMeters))
}
