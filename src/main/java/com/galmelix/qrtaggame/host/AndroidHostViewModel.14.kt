package com.galmelix.qrtaggame.host

import androidx.lifecycle.ViewModel
import com.galmelix.qrtaggame.game.SignalRLocationPingMessage
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

class AndroidHostViewModel : ViewModel() {
    private var zombieTagNextCrateSpawnAtMillis = 0L
    private val _state = MutableStateFlow(AndroidHostUiState())
    private val zombieTagCratesById = LinkedHashMap<String, AndroidHostZombieTagRuntimeCrate>()
    private val zombieTagCarriedItemByPlayerId = mutableMapOf<String, String>()
    private val zombieTagRotMaskUntilByPlayerId = mutableMapOf<String, Long>()
    private val zombieTagPanicShieldUntilByPlayerId = mutableMapOf<String, Long>()
    private val latestLocationByPlayerId = mutableMapOf<String, SignalRLocationPingMessage>()

    // Survivors without an item pick up the first crate within 8 m of their last known location.
    private fun autoPickupZombieTagCrates(settings: ZombieTagHostSettings, nowMillis: Long) {
        val survivors = _state.value.players.filter {
            !it.playerState.equals("zombie", ignoreCase = true) && !it.teamId.equals("zombies", ignoreCase = true)
        }
        for (player in survivors) {
            // Carried items and item timers are keyed by the id lowercased under Locale.US, so the
            // result does not depend on the device locale.
            val playerKey = player.playerId.lowercase(Locale.US)
            val carriedItem = zombieTagCarriedItemByPlayerId[playerKey].orEmpty()
            if (carriedItem.isNotBlank()) continue
            val location = latestLocationByPlayerId[player.playerId] ?: continue
            // The map keeps insertion order, so the oldest crate in range is picked.
            val crate = zombieTagCratesById.values.firstOrNull {
                distanceMeters(location.latitude, location.longitude, it.latitude, it.longitude) <= 8.0
            } ?: continue
            val item = randomZombieTagItem()
            zombieTagCarriedItemByPlayerId[playerKey] = item
            AndroidFirestoreUsageLogger.info(
                "android_host_zombie_tag_crate_auto_pickup",
                "playerId=${player.playerId} crateId=${crate.objectiveId} item=$item",
            )
            incrementZombieTagRuntimeStats(player.playerId, 1)
            // The crate is removed after the item is given, so another survivor later in the loop
            // cannot take it in the same pass.
            zombieTagCratesById.remove(crate.objectiveId)
            scheduleZombieTagCrateRespawn(settings, nowMillis)
        }
    }

    private fun scheduleZombieTagCrateRespawn(settings: ZombieTagHostSettings, nowMillis: Long) {
        val respawnAt = nowMillis + settings.crateRespawnDelaySeconds * 1000L
        val current = zombieTagNextCrateSpawnAtMillis
        // Zero means no respawn is pending. An earlier pending time wins: if one is due in 10 s
        // and this pickup asks for 30 s, the 10 s time stays.
        zombieTagNextCrateSpawnAtMillis = if (current > 0L) minOf(current, respawnAt) else respawnAt
    }

    private fun spawnZombieTagCrates(
        centerLat: Double,
        centerLng: Double,
        currentRadiusMeters: Double,
        settings: ZombieTagHostSettings,
        nowMillis: Long,
    ) {
        // The upper bound is never below activeCrateCount, so this only raises a negative count to
        // 0.
        val targetCount = settings.activeCrateCount.coerceIn(
            0,
            settings.maxActiveCrates.coerceAtLeast(settings.activeCrateCount),
        )
        // A respawn time only delays refilling while it is set and still in the future; at zero,
        // missing crates are added at once.
        if (zombieTagCratesById.size < targetCount) {
            val nextSpawnAt = zombieTagNextCrateSpawnAtMillis
            if (nextSpawnAt > 0L && nextSpawnAt > nowMillis) {
                return
            }
        }
        // Crates spawn within 60% of the arena radius, at least 10 m; a 100 m arena gives 60 m.
        val spawnRadius = (0.6 * currentRadiusMeters).coerceAtLeast(10.0)
        while (zombieTagCratesById.size < targetCount) {
            val (lat, lng) = randomPointInCircle(centerLat, centerLng, spawnRadius)
            // The id includes the current crate count, which grows each loop, so ids made in one
            // pass differ even at the same millisecond.
            val crateId = "zt_crate_${nowMillis}_${zombieTagCratesById.size}_${Random.nextInt(1000, 9999)}"
            zombieTagCratesById[crateId] = AndroidHostZombieTagRuntimeCrate(
                crateId,
                lat,
                lng,
                nowMillis,
                settings.crateLifetimeSeconds * 1000L + nowMillis,
                nowMillis,
            )
        }
        // Once the target count is reached, the pending respawn time is cleared.
        if (zombieTagCratesById.size >= targetCount) {
            zombieTagNextCrateSpawnAtMillis = 0L
        }
    }

    private fun relocateInaccessibleZombieTagCrate(
        session: AndroidHostSession,
        action: AndroidHostGameplayAction,
        nowMillis: Long,
    ): AndroidHostZombieObjectiveRelocationResult {
        if (!session.gameMode.equals("zombie_tag", ignoreCase = true)) {
            return AndroidHostZombieObjectiveRelocationResult(
                false,
                "Could not move Zombie Tag crate.",
                "invalid_zombie_tag_crate_report",
                action.targetObjectiveId,
                action.targetObjectiveType.ifBlank { "zombie_tag_crate" },
                action.targetObjectiveLabel.ifBlank { "Supply Crate" },
            )
        }
        val crateId = action.targetObjectiveId.trim()
        val objectiveType = action.targetObjectiveType.trim()
        val isCrate = objectiveType.equals("zombie_supply_crate", ignoreCase = true) ||
            objectiveType.equals("zombie_tag_crate", ignoreCase = true) ||
            action.targetObjectiveLabel.contains("crate", ignoreCase = true)
        if (crateId.isBlank() || !isCrate) {
            return AndroidHostZombieObjectiveRelocationResult(
                false,
                "Only Zombie Tag supply crates can be moved by this report.",
                "invalid_zombie_tag_crate_report",
                crateId,
                objectiveType.ifBlank { "zombie_tag_crate" },
                action.targetObjectiveLabel.ifBlank { "Supply Crate" },
            )
        }
        initializeZombieTagRuntimeIfNeeded(session)
        val centerLat = session.playZoneCenterLat
        val centerLng = session.playZoneCenterLng
        if (centerLat == null || centerLng == null) {
            return AndroidHostZombieObjectiveRelocationResult(
                false,
                "Could not move the crate: play-zone center is missing.",
                "zombie_tag_play_zone_missing",
                crateId,
                "zombie_tag_crate",
                action.targetObjectiveLabel.ifBlank { "Supply Crate" },
            )
        }
        // The reported id can match either the map key or the crate's objectiveId, ignoring case.
        val entry = zombieTagCratesById.entries.firstOrNull { (key, crate) ->
            key.equals(crateId, ignoreCase = true) || crate.objectiveId.equals(crateId, ignoreCase = true)
        } ?: return AndroidHostZombieObjectiveRelocationResult(
            false,
            "That Zombie Tag crate is no longer active.",
            "zombie_tag_crate_not_found",
            crateId,
            "zombie_tag_crate",
            action.targetObjectiveLabel.ifBlank { "Supply Crate" },
        )
        val settings = session.zombieTag.normalized()
        val spawnRadius = (zombieTagArenaFor(session, settings, nowMillis).radiusMeters * 0.6).coerceAtLeast(10.0)
        val crate = entry.value
        val oldLat = crate.latitude
        val oldLng = crate.longitude
        // Keep the last candidate that is at least 18 m from the old spot and 10 m from other crates.
        var newPoint = randomPointInCircle(centerLat, centerLng, spawnRadius)
        // If none of the 18 draws qualifies, the first draw is used even though it was never
        // checked against the distance rules.
        repeat(18) {
            val candidate = randomPointInCircle(centerLat, centerLng, spawnRadius)
            val farFromOld = distanceMeters(oldLat, oldLng, candidate.first, candidate.second) >= 18.0
            val clearOfOthers = zombieTagCratesById.values
                .filter { !it.objectiveId.equals(crate.objectiveId, ignoreCase = true) }
                .none { distanceMeters(candidate.first, candidate.second, it.latitude, it.longitude) < 10.0 }
            if (farFromOld && clearOfOthers) {
                newPoint = candidate
            }
        }
        val movedCrate = crate.copy(
            latitude = newPoint.first,
            longitude = newPoint.second,
            despawnAtMillis = nowMillis + settings.crateLifetimeSeconds.coerceIn(30, 1800) * 1000L,
            updatedAtMillis = nowMillis,
        )
        // Writing back under the existing key keeps the crate's place in insertion order.
        zombieTagCratesById[entry.key] = movedCrate
        zombieTagNextCrateSpawnAtMillis = 0L
        AndroidFirestoreUsageLogger.info(
            "android_host_zombie_tag_crate_relocated",
            "serverId=${session.serverId} gameId=${session.gameId} actionId=${action.actionId} " +
                "crateId=${movedCrate.objectiveId} oldLat=$oldLat oldLng=$oldLng " +
                "newLat=${movedCrate.latitude} newLng=${movedCrate.longitude}",
        )
        return AndroidHostZombieObjectiveRelocationResult(
            true,
            "Zombie Tag crate was reported inaccessible and moved to a safer spot.",
            "zombie_tag_crate_relocated",
            movedCrate.objectiveId,
            "zombie_tag_crate",
            action.targetObjectiveLabel.ifBlank { "Supply Crate" },
            oldLat,
            oldLng,
            movedCrate.latitude,
            movedCrate.longitude,
        )
    }

    // Uniform random point inside a circle; 111320 m per degree of latitude.
    private fun randomPointInCircle(centerLat: Double, centerLng: Double, radiusMeters: Double): Pair<Double, Double> {
        val angle = Random.nextDouble(0.0, 2 * Math.PI)
        // The square root spreads points evenly by area; without it they bunch toward the center.
        // Half of all points land within about 0.707 of the radius.
        val distance = sqrt(Random.nextDouble(0.0, 1.0)) * radiusMeters
        val northMeters = cos(angle) * distance
        val eastMeters = sin(angle) * distance
        // The longitude scale shrinks with latitude and is floored at 0.05 so the east offset
        // never divides by zero near the poles. At 60° latitude, cos is 0.5, so 1 m east is
        // 1/55660 of a degree.
        val lngScale = cos(Math.PI * centerLat / 180.0).coerceAtLeast(0.05)
        return (northMeters / 111320.0 + centerLat).coerceIn(-90.0, 90.0) to
            (eastMeters / (lngScale * 111320.0) + centerLng).coerceIn(-180.0, 180.0)
    }

    /**
     * The upper bound is exclusive, so each item has a one-in-three chance.
     */
    private fun randomZombieTagItem(): String = when (Random.nextInt(0, 3)) {
        0 -> "rot_mask"
        1 -> "decoy_meat"
        else -> "panic_shield"
    }

    private fun zombieTagPlayerState(player: AndroidHostLobbyPlayer, nowMillis: Long): ZombieTagPlayerRuntimeView {
        val playerKey = player.playerId.lowercase(Locale.US)
        // Zombie status overrides item effects, and an active rot mask takes precedence over a
        // panic shield.
        val state = if (player.playerState.equals("zombie", ignoreCase = true) ||
            player.teamId.equals("zombies", ignoreCase = true)
        ) {
            "zombie"
        } else if ((zombieTagRotMaskUntilByPlayerId[playerKey] ?: 0L) > nowMillis) {
            "hidden_survivor"
        } else if ((zombieTagPanicShieldUntilByPlayerId[playerKey] ?: 0L) > nowMillis) {
            "shielded_survivor"
        } else {
            "survivor"
        }
        return ZombieTagPlayerRuntimeView(state, zombieTagCarriedItemByPlayerId[playerKey].orEmpty())
    }

    private fun zombieTagTeamForState(state: String): String =
        if (state.equals("zombie", ignoreCase = true)) "zombies" else "survivors"

    private fun zombieTagTeamNameForState(state: String): String =
        if (state.equals("zombie", ignoreCase = true)) "Zombies" else "Survivors"
}
