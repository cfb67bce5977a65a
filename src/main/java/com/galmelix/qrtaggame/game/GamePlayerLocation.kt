/*
 * Holds player map positions and smooths gameplay data that arrives in sparse snapshots.
 * buildLocalSelfLocationFromUpload turns the device's latest upload into a self entry.
 * mergeLocalSelfLocationIntoRadar and rememberStableGameplayLocations combine that entry with the
 * backend list. The remembered function keeps a per-player cache across recompositions, refreshed
 * and pruned in a LaunchedEffect, and picks one entry per player through addCandidate and
 * isBetterGameplayLocation. rememberStableGameplayObjectives holds ghost hunt objectives for a
 * fixed time after they were last seen.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember

/**
 * An updatedAtMillis of 0 or less means the time is unknown; the code below treats that as never
 * stale. A null accuracy ranks worst.
 */
data class GamePlayerLocation(
    val playerId: String = "",
    val handle: String = "",
    val teamId: String = "",
    val teamName: String = "",
    val teamColorHex: String = "",
    val avatarUrl: String = "",
    val avatarType: String = "",
    val avatarPackId: String = "",
    val avatarPackUrl: String = "",
    val avatarIndex: Int = -1,
    val isAlive: Boolean = true,
    val playerState: String = "alive",
    val ctfCarryingFlagObjectiveId: String = "",
    val ctfCarryingFlagTeamId: String = "",
    val ctfCarryingFlagTeamName: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val accuracyMeters: Double? = null,
    val updatedAtMillis: Long = 0L,
)

/**
 * Returns null until the upload has both coordinates and the player has a non-blank id. Identity
 * fields come from the player; position, accuracy and time come from the latest upload.
 */
fun buildLocalSelfLocationFromUpload(
    player: GamePlayer?,
    locationUploadState: LocationUploadState
): GamePlayerLocation? {
    val lat = locationUploadState.lastLatitude ?: return null
    val lon = locationUploadState.lastLongitude ?: return null
    val playerId = player?.playerId?.takeIf { it.isNotBlank() } ?: return null
    return GamePlayerLocation(
        playerId = playerId,
        handle = player.handle,
        teamId = player.teamId,
        teamName = player.teamName,
        teamColorHex = player.teamColorHex,
        avatarUrl = player.avatarUrl,
        avatarType = player.avatarType,
        avatarPackId = player.avatarPackId,
        avatarPackUrl = player.avatarPackUrl,
        avatarIndex = player.avatarIndex,
        isAlive = player.isAlive,
        playerState = player.playerState,
        ctfCarryingFlagObjectiveId = player.ctfCarryingFlagObjectiveId,
        ctfCarryingFlagTeamId = player.ctfCarryingFlagTeamId,
        ctfCarryingFlagTeamName = player.ctfCarryingFlagTeamName,
        latitude = lat,
        longitude = lon,
        accuracyMeters = locationUploadState.lastAccuracyMeters,
        updatedAtMillis = locationUploadState.lastLocationUpdatedAtMillis
    )
}

fun mergeLocalSelfLocationIntoRadar(
    locations: List<GamePlayerLocation>,
    localSelfLocation: GamePlayerLocation?
): List<GamePlayerLocation> {
    if (localSelfLocation == null) return locations
    // Drops every entry with the local player's id and appends the local one, so [A, B(self)]
    // becomes [A, self'].
    return locations.filter { it.playerId != localSelfLocation.playerId } + localSelfLocation
}

/**
 * Keeps one entry per player id, replacing the stored one only when isBetterGameplayLocation
 * prefers the candidate; blank ids are skipped.
 */
private fun addCandidate(
    target: LinkedHashMap<String, GamePlayerLocation>,
    now: Long,
    candidate: GamePlayerLocation
) {
    if (candidate.playerId.isBlank()) return
    val current = target[candidate.playerId]
    if (current == null || isBetterGameplayLocation(candidate, current, now)) {
        target[candidate.playerId] = candidate
    }
}

// Keeps recently seen player positions visible between sparse location snapshots.
@Composable
fun rememberStableGameplayLocations(
    snapshotLocations: List<GamePlayerLocation>,
    localSelfLocation: GamePlayerLocation?,
    selfPlayerId: String?,
    maxLocationAgeSeconds: Long,
    minimumHoldMillis: Long = 30_000L,
    maximumHoldMillis: Long = 120_000L
): StableGameplayLocations {
    val now = System.currentTimeMillis()
    // Both windows use at least 5 seconds. With 20, snapshots stay fresh for 20,000 ms and the
    // cache holds 80,000 ms. With 5 the hold rises to the 30,000 ms minimum, and with 60 it is
    // capped at 120,000 ms.
    val maxAgeMillis = maxLocationAgeSeconds.coerceAtLeast(5L) * 1_000L
    val cacheMillis = (maxLocationAgeSeconds.coerceAtLeast(5L) * 4_000L)
        .coerceAtLeast(minimumHoldMillis)
        .coerceAtMost(maximumHoldMillis)
    val freshSnapshotLocations = snapshotLocations.filter { location ->
        location.updatedAtMillis <= 0L || now - location.updatedAtMillis <= maxAgeMillis
    }
    // The map is snapshot state, so the effect's writes recompose the caller.
    val cache = remember { mutableStateMapOf<String, GamePlayerLocation>() }

    // Keyed on the local fix's id, position and accuracy but not its time, so a new timestamp
    // alone does not rerun it. Every incoming entry overwrites its cached id, with local self
    // written last.
    LaunchedEffect(
        snapshotLocations,
        localSelfLocation?.playerId,
        localSelfLocation?.latitude,
        localSelfLocation?.longitude,
        localSelfLocation?.accuracyMeters
    ) {
        (snapshotLocations + listOfNotNull(localSelfLocation))
            .filter { it.playerId.isNotBlank() }
            .forEach { location ->
                cache[location.playerId] = location
            }
        // Entries without a timestamp are never pruned.
        cache.values
            .filter { location ->
                location.updatedAtMillis > 0L &&
                    System.currentTimeMillis() - location.updatedAtMillis > cacheMillis
            }
            .forEach { location -> cache.remove(location.playerId) }
    }

    val selfId = selfPlayerId.orEmpty()
    // The same age limit applies on read, so an expired entry disappears before the effect removes
    // it.
    val cachedLocations = cache.values
        .filter { location -> location.updatedAtMillis <= 0L || now - location.updatedAtMillis <= cacheMillis }

    // Order matters: cached entries, then the fresh snapshot, then local self. A newer time wins,
    // and at equal times better accuracy wins. Example: cached at 1,000 with 10 m against a
    // snapshot at 1,000 with 5 m keeps the snapshot.
    val mergedByPlayerId = LinkedHashMap<String, GamePlayerLocation>()
    cachedLocations.forEach { location -> addCandidate(mergedByPlayerId, now, location) }
    freshSnapshotLocations.forEach { location -> addCandidate(mergedByPlayerId, now, location) }
    localSelfLocation?.let { addCandidate(mergedByPlayerId, now, it) }

    val known = mergedByPlayerId.values.toList()

    val latestUpdatedAt = (snapshotLocations + listOfNotNull(localSelfLocation))
        .maxOfOrNull { it.updatedAtMillis }
        ?: 0L
    // localOnly is true when the self id comes only from a cached entry; a blank selfPlayerId
    // makes it false.
    val hasFreshBackendSelf = selfId.isNotBlank() &&
        (freshSnapshotLocations + listOfNotNull(localSelfLocation)).any { it.playerId == selfId }
    val localOnly = selfId.isNotBlank() && !hasFreshBackendSelf && known.any { it.playerId == selfId }
    return StableGameplayLocations(known, latestUpdatedAt, localOnly)
}

/**
 * Outside an active ghost hunt the snapshot passes through unchanged and the cache is emptied.
 */
@Composable
fun rememberStableGameplayObjectives(
    snapshotObjectives: List<GameObjective>,
    gameMode: String,
    gameActive: Boolean,
    stableKey: String = "",
    holdMillis: Long = 90_000L
): StableGameplayObjectives {
    val now = System.currentTimeMillis()
    val cache = remember { mutableStateMapOf<String, CachedGameplayObjective>() }
    val isGhostHunt = gameMode.equals("ghost_hunt", ignoreCase = true)

    LaunchedEffect(stableKey, isGhostHunt) {
        cache.clear()
    }

    LaunchedEffect(snapshotObjectives, isGhostHunt, gameActive, stableKey) {
        val cacheNow = System.currentTimeMillis()
        if (!isGhostHunt || !gameActive) {
            cache.clear()
        } else {
            // Each appearance refreshes an objective's cache time, so holdMillis counts from when
            // it was last seen.
            snapshotObjectives
                .filter { it.objectiveId.isNotBlank() }
                .forEach { objective ->
                    cache[objective.objectiveId] = CachedGameplayObjective(objective, cacheNow)
                }
            val snapshotGhostIds = snapshotObjectives
                .filter { it.isGhost }
                .map { it.objectiveId }
                .toSet()
            // A snapshot naming some ghosts drops the cached ghosts it omits. A snapshot with no
            // ghosts leaves the cached ones until they age out.
            if (snapshotGhostIds.isNotEmpty()) {
                cache.entries
                    .filter { entry -> entry.value.objective.isGhost && entry.value.objective.objectiveId !in snapshotGhostIds }
                    .map { it.key }
                    .forEach(cache::remove)
            }
            cache.entries
                .filter { cacheNow - it.value.cachedAtMillis > holdMillis }
                .map { it.key }
                .forEach(cache::remove)
        }
    }

    if (!isGhostHunt || !gameActive) {
        return StableGameplayObjectives(snapshotObjectives)
    }

    // Snapshot entries are written after cached ones, so the snapshot version wins for the same
    // id.
    val merged = LinkedHashMap<String, GameObjective>()
    cache.values
        .filter { now - it.cachedAtMillis <= holdMillis }
        .forEach { cached ->
            if (cached.objective.objectiveId.isNotBlank()) {
                merged[cached.objective.objectiveId] = cached.objective
            }
        }
    snapshotObjectives.forEach { objective ->
        if (objective.objectiveId.isNotBlank()) {
            merged[objective.objectiveId] = objective
        }
    }
    val snapshotGhostIds = snapshotObjectives
        .filter { it.isGhost }
        .map { it.objectiveId }
        .toSet()
    // displayOnly is true when the snapshot has no ghost but the merged list still shows a cached
    // one.
    val displayOnly = snapshotGhostIds.isEmpty() &&
        merged.values.any { it.isGhost && it.objectiveId !in snapshotGhostIds }
    return StableGameplayObjectives(merged.values.toList(), displayOnly)
}

/**
 * Ranks by time, then by accuracy. At equal positive times and equal accuracy the current entry
 * stays. When neither has a time, the candidate replaces the current one unless it is less
 * accurate.
 */
private fun isBetterGameplayLocation(
    candidate: GamePlayerLocation,
    current: GamePlayerLocation,
    now: Long
): Boolean {
    if (candidate.updatedAtMillis > current.updatedAtMillis) return true
    if (candidate.updatedAtMillis < current.updatedAtMillis) return false
    val candidateAccuracy = candidate.accuracyMeters ?: Double.MAX_VALUE
    val currentAccuracy = current.accuracyMeters ?: Double.MAX_VALUE
    if (candidateAccuracy < currentAccuracy) return true
    return candidate.updatedAtMillis <= 0L && current.updatedAtMillis <= 0L && now >= 0L
}
