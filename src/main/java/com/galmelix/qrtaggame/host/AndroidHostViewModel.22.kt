package com.galmelix.qrtaggame.host

import androidx.lifecycle.ViewModel
import com.galmelix.qrtaggame.game.SignalRGhostRadarUpdate
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

class AndroidHostViewModel : ViewModel() {
    internal val _state = MutableStateFlow(AndroidHostUiState())
    private val ghostRadarUpdatesById = mutableMapOf<String, SignalRGhostRadarUpdate>()
    private val ghostTargetById = mutableMapOf<String, AndroidHostGhostTarget>()
    private val ghostLastAttackAtByKey = mutableMapOf<String, Long>()
    private val ghostShieldUntilByPlayerId = mutableMapOf<String, Long>()
    private val ghostTrapChargeUntilByKey = mutableMapOf<String, Long>()
    private val ghostTrapChargeAnyUntilByPlayerId = mutableMapOf<String, Long>()
    internal val ghostPendingTrapBreakByKey = mutableMapOf<String, AndroidHostGhostTrapBreakPlan>()
    internal val ghostTrapBreakPendingAttackUntilByPlayerId = mutableMapOf<String, Long>()
    private val ghostAttackInFlightKeys = mutableSetOf<String>()
    private val ghostAttackInFlightPlayerIds = mutableSetOf<String>()
    internal val hostSignalRClient = AndroidHostSignalRAuthorityClient()

    private suspend fun notifyOtherChargingHuntersGhostCaptured(
        session: AndroidHostSession,
        objectiveId: String,
        winningPlayerId: String,
        ghostName: String
    ) {
        val safeObjectiveId = normalizedGhostObjectiveKey(objectiveId)
        if (safeObjectiveId.isBlank()) return
        val nowMillis = System.currentTimeMillis()
        // Trap charge keys have the form "objectiveId|playerId".
        val affectedPlayerIds = ghostTrapChargeUntilByKey.entries.toList()
            .mapNotNull { (key, value) ->
                val parts = key.split("|", limit = 2)
                if (parts.size != 2 || !parts[0].equals(safeObjectiveId, ignoreCase = true)) {
                    null
                } else if (value > nowMillis) {
                    // The id is taken from the current player list so its casing matches that
                    // list; a charge for a player no longer listed is dropped.
                    _state.value.players.firstOrNull { it.playerId.equals(parts[1], ignoreCase = true) }?.playerId
                } else {
                    ghostTrapChargeUntilByKey.remove(key)
                    null
                }
            }
            .distinctBy { it.lowercase(Locale.US) }
        // The winning hunter keeps their own charge state and gets no notice.
        affectedPlayerIds.forEach { affectedPlayerId ->
            if (affectedPlayerId.equals(winningPlayerId, ignoreCase = true)) return@forEach
            clearGhostTrapChargeHint(affectedPlayerId, objectiveId)
            ghostPendingTrapBreakByKey.remove(ghostAttackKey(objectiveId, affectedPlayerId))
            ghostTrapBreakPendingAttackUntilByPlayerId.remove(affectedPlayerId.lowercase(Locale.US))
            hostSignalRClient.sendActionResultNotice(
                session = session,
                eventId = "ghost_already_captured_${safeObjectiveId}_${affectedPlayerId}_$nowMillis",
                actionType = "ghost_trap",
                affectedPlayerId = affectedPlayerId,
                success = false,
                message = "Someone else already trapped $ghostName. Pick another target.",
                failureReason = "ghost_already_captured"
            )
        }
    }

    /**
     * Clears both the charge for this ghost and the player's any-ghost charge; blank ids do
     * nothing.
     */
    internal fun clearGhostTrapChargeHint(playerId: String, objectiveId: String) {
        if (playerId.isBlank() || objectiveId.isBlank()) return
        ghostTrapChargeUntilByKey.remove(ghostAttackKey(objectiveId, playerId))
        ghostTrapChargeAnyUntilByPlayerId.remove(playerId.lowercase(Locale.ROOT))
    }

    private fun isHunterChargingAnyGhostTrapLocally(playerId: String, nowMillis: Long): Boolean {
        if (playerId.isBlank()) return false
        val key = playerId.lowercase(Locale.US)
        // Expired entries are removed lazily on lookup; an expiry equal to now already counts as
        // expired.
        return (ghostTrapChargeAnyUntilByPlayerId[key] ?: 0L)
            .let { until ->
                if (until <= nowMillis) {
                    ghostTrapChargeAnyUntilByPlayerId.remove(key)
                    false
                } else {
                    true
                }
            }
    }

    internal fun isHunterChargingTrapForGhost(
        playerId: String,
        objectiveId: String,
        nowMillis: Long
    ): Boolean {
        if (playerId.isBlank() || objectiveId.isBlank()) return false
        val key = ghostAttackKey(objectiveId, playerId)

        return (ghostTrapChargeUntilByKey[key] ?: 0L)
            .let { until ->
                if (until <= nowMillis) {
                    ghostTrapChargeUntilByKey.remove(key)
                    false
                } else {
                    true
                }
            }
    }

    private fun isGhostTrapBreakAttackPending(
        playerId: String,
        nowMillis: Long
    ): Boolean {
        val key = playerId.lowercase(Locale.ROOT)

        return (ghostTrapBreakPendingAttackUntilByPlayerId[key] ?: 0L)
            .let { until ->
                if (until <= nowMillis) {
                    ghostTrapBreakPendingAttackUntilByPlayerId.remove(key)
                    false
                } else {
                    true
                }
            }
    }

    private fun reserveGhostAttack(
        ghost: SignalRGhostRadarUpdate,
        playerId: String,
        nowMillis: Long
    ): Boolean {
        if (!ghost.active || ghost.ghostState.equals("captured", ignoreCase = true)) return false

        // Any active shield, pending trap-break attack or trap charge on any ghost blocks a new
        // attack before the per-ghost cooldown is even read.
        if ((ghostShieldUntilByPlayerId[playerId] ?: 0L) > nowMillis) return false
        if (isGhostTrapBreakAttackPending(playerId, nowMillis)) return false
        if (isHunterChargingAnyGhostTrapLocally(playerId, nowMillis)) return false
        val key = ghostAttackKey(ghost.objectiveId, playerId)
        val playerKey = playerId.lowercase(Locale.ROOT)
        val lastAttackAt = ghostLastAttackAtByKey[key] ?: 0L

        // A ghost/player pair may attack at most once every 10 seconds; a missing entry counts as
        // 0, so the first attack always passes this check.
        if (nowMillis - lastAttackAt < 10_000L) return false
        // At most one attack per ghost/player pair can be in flight; a second reservation for the
        // same key is refused.
        if (!ghostAttackInFlightKeys.add(key)) return false
        // A player may also have only one attack in flight across all ghosts; the pair key is
        // rolled back so a refused reservation leaves no trace.
        if (!ghostAttackInFlightPlayerIds.add(playerKey)) {
            ghostAttackInFlightKeys.remove(key)
            return false
        }

        // The cooldown and the 10-second shield are only recorded once both in-flight reservations
        // have succeeded.
        ghostLastAttackAtByKey[key] = nowMillis
        ghostShieldUntilByPlayerId[playerId] = nowMillis + 10_000L
        return true
    }

    private fun releaseGhostAttackReservation(
        ghost: SignalRGhostRadarUpdate,
        playerId: String
    ) {
        // Only the in-flight marks are cleared; the cooldown and shield set by the reservation
        // stay until they expire.
        ghostAttackInFlightKeys.remove(ghostAttackKey(ghost.objectiveId, playerId))
        ghostAttackInFlightPlayerIds.remove(playerId.lowercase(Locale.ROOT))
    }

    /**
     * Both parts are lowercased, so keys match regardless of id casing, for example "Ghost1" and
     * "P7" give "ghost1|p7".
     */
    private fun ghostAttackKey(objectiveId: String, playerId: String): String =
        "${objectiveId.lowercase(Locale.ROOT)}|${playerId.lowercase(Locale.ROOT)}"

    /**
     * Type and state are matched case-sensitively. Example: an aggressive ghost hunting moves 0.98
     * * 1.42 = about 1.39 m/s, plus up to ±0.09 jitter; the result is clamped to 0.15–2.2 m/s.
     */
    private fun ghostSpeedMetersPerSecond(ghostType: String, state: String): Double {
        val baseSpeed = when (ghostType) {
            "aggressive" -> 0.98
            "shy" -> 0.82
            "trickster" -> 0.62
            else -> 0.72
        }

        val stateMultiplier = when {
            state == "hunting" && ghostType == "aggressive" -> 1.42
            state == "fleeing" && ghostType == "shy" -> 1.18
            state == "passing_through" -> 0.92
            state == "flickering" -> 0.72
            else -> 1.0
        }

        val randomJitter = (Random.nextDouble() - 0.5) * 0.18
        return (baseSpeed * stateMultiplier + randomJitter).coerceIn(0.15, 2.2)
    }

    private fun moveToward(
        fromLatitude: Double,
        fromLongitude: Double,
        toLatitude: Double,
        toLongitude: Double,
        metersToMove: Double
    ): Pair<Double, Double> {
        val distance = distanceMeters(fromLatitude, fromLongitude, toLatitude, toLongitude)

        // Within half a meter the ghost counts as arrived, which also avoids dividing by a
        // near-zero distance.
        if (distance <= 0.5 || metersToMove <= 0.0) {
            return fromLatitude to fromLongitude
        }

        // Clamping to 1 stops at the target instead of overshooting. Example: 10 m away and 4 m to
        // move gives a ratio of 0.4.
        val ratio = (metersToMove / distance).coerceIn(0.0, 1.0)

        return (fromLatitude + (toLatitude - fromLatitude) * ratio) to
            (fromLongitude + (toLongitude - fromLongitude) * ratio)
    }

    private fun ensureGhostTarget(
        session: AndroidHostSession,
        ghost: SignalRGhostRadarUpdate
    ): AndroidHostGhostTarget {
        // The target is chosen once per objective id and reused until its entry is removed.
        return ghostTargetById.getOrPut(ghost.objectiveId) {
            randomGhostTarget(session, ghost)
        }
    }

    private fun randomGhostTarget(
        session: AndroidHostSession,
        ghost: SignalRGhostRadarUpdate
    ): AndroidHostGhostTarget {
        // Without a zone center the ghost's own position is used as the center.
        val centerLatitude = session.playZoneCenterLat ?: ghost.latitude
        val centerLongitude = session.playZoneCenterLng ?: ghost.longitude
        val zoneRadius = session.playZoneRadiusMeters.coerceIn(25, 5_000).toDouble()
        val targetRadius = zoneRadius * 0.72
        // Targets fall in a ring between 18% and 72% of the clamped zone radius, at least 6 m from
        // the center. Example: a 100 m zone gives 12.96 to 72 m.
        val minRadius = (targetRadius * 0.18).coerceAtLeast(6.0)
        // The distance is uniform in radius, not area, so targets land more often near the inner
        // edge of the ring.
        val distance = Random.nextDouble() * (targetRadius - minRadius).coerceAtLeast(1.0) + minRadius
        val angle = Random.nextDouble() * 2.0 * Math.PI

        val point = offsetPoint(
            centerLatitude = centerLatitude,
            centerLongitude = centerLongitude,
            distanceMeters = distance,
            angleRadians = angle
        )

        return AndroidHostGhostTarget(point.first, point.second)
    }

    private fun nearestActiveGhostNeighbor(
        ghost: SignalRGhostRadarUpdate
    ): Pair<SignalRGhostRadarUpdate, Double>? {
        // Excludes the ghost itself, blank ids, inactive and captured ghosts; returns null when
        // none are left.
        val candidates = ghostRadarUpdatesById.values.asSequence()
            .filter { candidate ->
                candidate.objectiveId.isNotBlank() &&
                    !candidate.objectiveId.equals(ghost.objectiveId, ignoreCase = true) &&
                    candidate.active &&
                    !candidate.ghostState.equals("captured", ignoreCase = true)
            }
            .map { candidate ->
                candidate to distanceMeters(
                    fromLat = ghost.latitude,
                    fromLng = ghost.longitude,
                    toLat = candidate.latitude,
                    toLng = candidate.longitude
                )
            }

        return candidates.minByOrNull { (_, distance) -> distance }
    }

    private fun pointAwayFromGhost(
        session: AndroidHostSession,
        ghost: SignalRGhostRadarUpdate,
        otherGhost: SignalRGhostRadarUpdate,
        desiredMeters: Double
    ): AndroidHostGhostTarget {
        val latDelta = ghost.latitude - otherGhost.latitude
        val lngDelta = ghost.longitude - otherGhost.longitude

        // When the two positions are practically the same, no direction exists, so a random target
        // is used instead.
        if (abs(latDelta) < 0.000001 && abs(lngDelta) < 0.000001) {
            return randomGhostTarget(session, ghost)
        }

        // The direction is normalized in degrees, then each axis is converted from meters to
        // degrees.
        val magnitude = sqrt(latDelta * latDelta + lngDelta * lngDelta)
        val latitudeMetersPerDegree = 111_320.0
        // Clamped to at least 1 m per degree so the division stays finite near the poles.
        val metersPerLongitudeDegree = (
            latitudeMetersPerDegree *
                kotlin.math.cos(ghost.latitude * Math.PI / 180.0)
            ).coerceAtLeast(1.0)

        val candidateLatitude = ghost.latitude +
            (latDelta / magnitude) * desiredMeters / latitudeMetersPerDegree
        val candidateLongitude = ghost.longitude +
            (lngDelta / magnitude) * desiredMeters / metersPerLongitudeDegree

        val center = session.playZoneCenterLat?.let { lat ->
            session.playZoneCenterLng?.let { lng -> lat to lng }
        }
        val zoneRadius = session.playZoneRadiusMeters.coerceIn(25, 5_000).toDouble()

        // Without a known play zone center the target is picked at random.
        return if (
            center != null &&
            distanceMeters(
                fromLat = center.first,
                fromLng = center.second,
                toLat = candidateLatitude,
                toLng = candidateLongitude
            ) <= zoneRadius
        ) {
            AndroidHostGhostTarget(candidateLatitude, candidateLongitude)
        } else {
            randomGhostTarget(session, ghost)
        }
    }

    private fun pointAwayFromHunter(
        session: AndroidHostSession,
        ghost: SignalRGhostRadarUpdate,
        hunter: AndroidHostGhostHunterSnapshot,
        desiredMeters: Double
    ): AndroidHostGhostTarget {
        val latDelta = ghost.latitude - hunter.location.latitude
        val lngDelta = ghost.longitude - hunter.location.longitude

        // When the ghost and the hunter stand at practically the same spot, no direction exists,
        // so a random target is used instead.
        if (abs(latDelta) < 0.000001 && abs(lngDelta) < 0.000001) {
            return randomGhostTarget(session, ghost)
        }

        val magnitude = sqrt(latDelta * latDelta + lngDelta * lngDelta)
        val latitudeMetersPerDegree = 111_320.0
        val metersPerLongitudeDegree = (
            latitudeMetersPerDegree *
                kotlin.math.cos(ghost.latitude * Math.PI / 180.0)
            ).coerceAtLeast(1.0)

        val candidateLatitude = ghost.latitude +
            (latDelta / magnitude) * desiredMeters / latitudeMetersPerDegree
        val candidateLongitude = ghost.longitude +
            (lngDelta / magnitude) * desiredMeters / metersPerLongitudeDegree

        val zoneCenterLatitude = session.playZoneCenterLat
        val zoneCenterLongitude = session.playZoneCenterLng
        val zoneRadius = session.playZoneRadiusMeters.coerceIn(25, 5_000).toDouble()

        // Without a known play zone center the target is picked at random.
        return if (
            zoneCenterLatitude != null &&
            zoneCenterLongitude != null &&
            distanceMeters(
                fromLat = zoneCenterLatitude,
                fromLng = zoneCenterLongitude,
                toLat = candidateLatitude,
                toLng = candidateLongitude
            ) <= zoneRadius
        ) {
            AndroidHostGhostTarget(candidateLatitude, candidateLongitude)
        } else {
            randomGhostTarget(session, ghost)
        }
    }

    private fun offsetPoint(
        centerLatitude: Double,
        centerLongitude: Double,
        distanceMeters: Double,
        angleRadians: Double
    ): Pair<Double, Double> {
        val earthRadiusMeters = 6_371_000.0
        // Angle 0 points north and π/2 points east.
        val deltaNorth = cos(angleRadians) * distanceMeters
        val deltaEast = sin(angleRadians) * distanceMeters

        // Example: 100 m north moves about 0.000899 degrees of latitude.
        val latitudeDelta = (deltaNorth / earthRadiusMeters) * 180.0 / Math.PI

        val longitudeDelta =
            (deltaEast / (earthRadiusMeters * cos(centerLatitude * Math.PI / 180.0).coerceAtLeast(0.1))) *
                180.0 /
                Math.PI

        // The result is clamped to valid coordinates rather than wrapped around.
        return (centerLatitude + latitudeDelta).coerceIn(-90.0, 90.0) to
            (centerLongitude + longitudeDelta).coerceIn(-180.0, 180.0)
    }
}
