package com.galmelix.qrtaggame.game

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

private const val ACHIEVEMENT_DEFINITION_CACHE_MILLIS = 10L * 60L * 1000L
private const val SIGNALR_GHOST_HUNT_RECEIVE_SYNC_DELAY_MILLIS = 10_000L
private const val SIGNALR_GHOST_HUNT_RECEIVE_SYNC_MAX_SEQUENCE = 12
private const val SIGNALR_RADAR_FUTURE_SKEW_GRACE_MILLIS = 10_000L
private const val SIGNALR_RADAR_MAX_AGE_MILLIS = 60_000L

/**
 * An empty state counts as alive, and so does "zombie". "decoy" gets a team but is not alive.
 */
private fun isZombieTagRuntimeStateAlive(state: String): Boolean =
    when (state.trim().lowercase()) {
        "", "alive", "survivor", "hidden_survivor", "shielded_survivor", "zombie" -> true
        else -> false
    }

private fun zombieTagTeamIdForRuntimeState(state: String): String =
    when (state.trim().lowercase()) {
        "zombie" -> "zombies"
        "survivor", "hidden_survivor", "shielded_survivor", "decoy" -> "survivors"
        else -> ""
    }

private fun buildZombieTagShrunkenPlayZone(
    basePlayZone: PlayZoneSnapshot,
    centerLat: Double,
    centerLng: Double,
    currentRadiusMeters: Double,
): PlayZoneSnapshot {
    if (currentRadiusMeters <= 0.0) return basePlayZone
    // Falls back from the declared radius to the farthest boundary point, then to
    // currentRadiusMeters, which gives a scale of 1.0.
    val sourceRadius = basePlayZone.radiusMeters
        ?.takeIf { it > 0.0 }
        ?: estimatePlayZoneRadiusMeters(basePlayZone.boundaryPoints, centerLat, centerLng)
        ?: currentRadiusMeters
    // Boundary points are pulled toward the center by this factor.
    val scale = (currentRadiusMeters / sourceRadius).coerceIn(0.01, 1.0)
    val shrunkenPoints = if (basePlayZone.boundaryPoints.size >= 3) {
        // With a source radius of 300 m and a current radius of 150 m, scale is 0.5, so a point
        // 0.002° north of center moves to 0.001°.
        basePlayZone.boundaryPoints.map { point ->
            PlayZonePoint(
                latitude = centerLat + ((point.latitude - centerLat) * scale),
                longitude = centerLng + ((point.longitude - centerLng) * scale),
            )
        }
    } else {
        // Fewer than three points cannot form a polygon, so none are kept and isPolygon keeps the
        // base flag.
        emptyList()
    }
    return basePlayZone.copy(
        boundaryPoints = shrunkenPoints,
        centerLat = centerLat,
        centerLng = centerLng,
        radiusMeters = currentRadiusMeters,
        isPolygon = shrunkenPoints.size >= 3 || basePlayZone.isPolygon,
    )
}

private fun estimatePlayZoneRadiusMeters(
    points: List<PlayZonePoint>,
    centerLat: Double,
    centerLng: Double,
): Double? {
    if (points.size < 3) return null
    return points
        .map { point -> distanceMeters(centerLat, centerLng, point.latitude, point.longitude) }
        .filter { it.isFinite() && it > 0.0 }
        .maxOrNull()
}

// Great-circle distance using the haversine formula.
private fun distanceMeters(
    lat1: Double,
    lng1: Double,
    lat2: Double,
    lng2: Double,
): Double {
    val earthRadiusMeters = 6_371_000.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2.0) * sin(dLat / 2.0) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
        sin(dLng / 2.0) * sin(dLng / 2.0)
    val c = 2.0 * atan2(sqrt(a), sqrt(1.0 - a))
    return earthRadiusMeters * c
}

/**
 * Matching ignores case. Unknown ids get a capitalized first letter, so "purple" becomes "Purple".
 */
private fun teamNameForId(teamId: String): String =
    when (teamId.lowercase()) {
        "team_red", "red", "redteam" -> "Red Team"
        "team_blue", "blue", "blueteam" -> "Blue Team"
        "team_green", "green", "greenteam" -> "Green Team"
        "team_yellow", "yellow", "yellowteam" -> "Yellow Team"
        "lobby", "" -> "Lobby"
        else -> teamId.replaceFirstChar { it.uppercase() }
    }
