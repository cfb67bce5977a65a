package com.galmelix.qrtaggame.host

import androidx.lifecycle.ViewModel
import com.galmelix.qrtaggame.game.SignalRGhostRadarUpdate
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import java.util.Locale

internal const val GhostHardMinSpawnDistanceFromHunterMeters = 10.0
private const val GhostSpawnSafetyAngleSamples = 72

class AndroidHostViewModel : ViewModel() {
    private val ghostRadarUpdatesById: MutableMap<String, SignalRGhostRadarUpdate> = mutableMapOf()
    private val ghostTargetById: MutableMap<String, AndroidHostGhostTarget> = mutableMapOf()
    private var ghostSpawnSafetyAppliedKey: String? = null

    // Moves active ghosts that sit closer than the hard minimum to a hunter; runs once per spawn key.
    private fun applyGhostSpawnSafetyAfterSync(
        session: AndroidHostSession,
        hunters: List<AndroidHostGhostHunterSnapshot>,
        nowMillis: Long
    ): Boolean {
        // The key includes the hunt-start delay end, so a new delay window makes the safety pass
        // run again for the same server and game.
        val key = "${session.serverId}|${session.gameId}|${ghostHuntStartDelayEndsAtMillis(session)}"
        if (ghostSpawnSafetyAppliedKey == key) {
            return false
        }
        // Returns before the key is recorded, so a later sync that has hunters still gets the
        // safety pass.
        if (hunters.isEmpty()) {
            return false
        }

        var changed = false
        // Edits go into a copy because the live map is being iterated; the copy replaces it only
        // if something moved.
        val updatesById = ghostRadarUpdatesById.toMutableMap()

        ghostRadarUpdatesById.values.forEach { current ->
            val ghost = ghostWithCapturedAuthority(current)
            if (!ghost.active || ghost.ghostState.equals("captured", ignoreCase = true)) {
                return@forEach
            }

            val nearestHunterDistance = hunters
                .minOfOrNull { hunter ->
                    distanceMeters(
                        ghost.latitude,
                        ghost.longitude,
                        hunter.location.latitude,
                        hunter.location.longitude
                    )
                }
                ?: return@forEach

            if (nearestHunterDistance >= GhostHardMinSpawnDistanceFromHunterMeters) {
                return@forEach
            }

            val safeTarget = safeGhostSpawnTargetAwayFromHunters(
                session = session,
                ghost = ghost,
                hunters = hunters
            )

            if (safeTarget == null) {
                return@forEach
            }

            // The new wander target is picked from the moved position, not the old one.
            val moved = ghost.copy(
                ghostState = "wandering",
                latitude = safeTarget.latitude,
                longitude = safeTarget.longitude,
                timestampMillis = nowMillis
            )

            updatesById[ghost.objectiveId] = moved
            ghostTargetById[ghost.objectiveId] = randomGhostTarget(session, moved)

            val newNearestHunterDistance = hunters
                .minOfOrNull { hunter ->
                    distanceMeters(
                        moved.latitude,
                        moved.longitude,
                        hunter.location.latitude,
                        hunter.location.longitude
                    )
                }
                ?: 0.0

            AndroidFirestoreUsageLogger.info(
                "android_host_ghost_spawn_sync_safety_move",
                "serverId=${session.serverId} gameId=${session.gameId} ghostId=${ghost.objectiveId} oldNearest=${String.format(Locale.US, "%.2f", nearestHunterDistance)} newNearest=${String.format(Locale.US, "%.2f", newNearestHunterDistance)} hardMin=${GhostHardMinSpawnDistanceFromHunterMeters}"
            )

            changed = true
        }

        // Recorded even when no ghost moved, so this key is not re-checked on later syncs.
        ghostSpawnSafetyAppliedKey = key

        if (changed) {
            ghostRadarUpdatesById.clear()
            ghostRadarUpdatesById.putAll(updatesById)
            publishGhostRadarToLocalHostUi(session)
        }

        return changed
    }

    private fun safeGhostSpawnTargetAwayFromHunters(
        session: AndroidHostSession,
        ghost: SignalRGhostRadarUpdate,
        hunters: List<AndroidHostGhostHunterSnapshot>
    ): AndroidHostGhostTarget? {
        val centerLat = session.playZoneCenterLat ?: ghost.latitude
        val centerLng = session.playZoneCenterLng ?: ghost.longitude
        // Example: radius 100 gives rings at 58, 78 and 38 m, all capped at 95 m. The smallest
        // allowed radius, 25, gives 14.5, 19.5 and 9.5 m.
        val radius = session.playZoneRadiusMeters.coerceIn(25, 5_000).toDouble()
        val maxSafeRadius = radius * 0.95

        // distinct() drops a ring that two entries clamp to the same value, so it is not sampled
        // twice.
        val preferredRadii = listOf(
            (radius * 0.58).coerceAtLeast(12.0).coerceAtMost(maxSafeRadius),
            (radius * 0.78).coerceAtLeast(12.0).coerceAtMost(maxSafeRadius),
            (radius * 0.38).coerceAtLeast(8.0).coerceAtMost(maxSafeRadius)
        ).distinct()

        var bestTarget: AndroidHostGhostTarget? = null
        var bestNearestHunterDistance = -1.0

        // Each ring is sampled every 5 degrees (72 angles) around the play-zone center, or around
        // the ghost itself when no center is set.
        preferredRadii.forEach { candidateRadius ->
            repeat(GhostSpawnSafetyAngleSamples) { index ->
                val angle = (index.toDouble() / GhostSpawnSafetyAngleSamples.toDouble()) * (Math.PI * 2.0)
                val candidate = offsetPoint(
                    centerLat = centerLat,
                    centerLng = centerLng,
                    distanceMeters = candidateRadius,
                    angleRadians = angle
                )

                val nearestHunterDistance = hunters
                    .minOfOrNull { hunter ->
                        distanceMeters(
                            candidate.first,
                            candidate.second,
                            hunter.location.latitude,
                            hunter.location.longitude
                        )
                    }
                    ?: 0.0

                // Any real distance beats the -1 start, so with hunters present the first
                // candidate is always taken. Strict '>' keeps the earlier candidate on ties.
                if (nearestHunterDistance > bestNearestHunterDistance) {
                    bestNearestHunterDistance = nearestHunterDistance
                    bestTarget = AndroidHostGhostTarget(candidate.first, candidate.second)
                }
            }
        }

        // The farthest point is still returned when it is under the hard minimum. Only a log entry
        // marks it.
        if (bestNearestHunterDistance < GhostHardMinSpawnDistanceFromHunterMeters) {
            AndroidFirestoreUsageLogger.info(
                "android_host_ghost_spawn_sync_safety_best_effort",
                "serverId=${session.serverId} gameId=${session.gameId} ghostId=${ghost.objectiveId} bestNearest=${String.format(Locale.US, "%.2f", bestNearestHunterDistance)} hardMin=${GhostHardMinSpawnDistanceFromHunterMeters} hunters=${hunters.size}"
            )
        }

        return bestTarget
    }

}
