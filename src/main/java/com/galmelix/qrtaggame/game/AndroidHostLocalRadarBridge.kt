/*
 * Holds one in-process radar snapshot for a single server id and game id pair, plus one local
 * location handler registration, both guarded by one lock. The publish methods merge into or
 * replace parts of the snapshot. A publish for a different pair, or one arriving after the
 * snapshot has aged out, starts from empty and rebinds the snapshot to the new ids. The read
 * methods return data only when the ids match case-insensitively after trimming and the last write
 * is within the age limit. The handler is separate from the snapshot: `publishLocalLocation` calls
 * it only for messages whose ids match the registered pair.
 */
package com.galmelix.qrtaggame.game

import java.util.Locale

/**
 * Age limit of 60,000 ms. The check is `now - updatedAtMillis <= limit`, so a snapshot exactly
 * 60,000 ms old still counts, while one 60,001 ms old is neither merged into nor returned.
 */
private const val ANDROID_HOST_LOCAL_RADAR_MAX_AGE_MILLIS = 60_000L

object AndroidHostLocalRadarBridge {
    /**
     * Every read and write of the two fields below happens inside `synchronized(lock)`, so
     * publishers and readers on different threads see whole snapshots.
     */
    private val lock = Any()

    /**
     * Each write assigns a new snapshot built from fresh maps instead of editing the current maps,
     * so a map already handed to a reader does not change under it.
     */
    private var radarSnapshot: AndroidHostLocalRadarSnapshot? = null
    private var localLocationHandlerRegistration: AndroidHostLocalLocationHandlerRegistration? = null

    fun setLocalLocationHandler(
        serverId: String,
        gameId: String,
        handler: ((SignalRLocationPingMessage) -> Unit)?,
    ) {
        val normalizedServerId = serverId.trim()
        val normalizedGameId = gameId.trim()
        synchronized(lock) {
            // A null handler, or a blank server or game id, clears the registration. The ids are
            // stored trimmed, with their original case kept.
            localLocationHandlerRegistration = handler
                ?.takeIf {
                    normalizedServerId.isNotBlank() &&
                        normalizedGameId.isNotBlank()
                }
                ?.let {
                    AndroidHostLocalLocationHandlerRegistration(
                        serverId = normalizedServerId,
                        gameId = normalizedGameId,
                        handler = it,
                    )
                }
        }
    }

    fun hasLocalLocationHandlerFor(
        serverId: String,
        gameId: String,
    ): Boolean {
        val normalizedServerId = serverId.trim()
        val normalizedGameId = gameId.trim()
        // Blank ids never match, so callers cannot probe with an empty pair.
        if (normalizedServerId.isBlank() || normalizedGameId.isBlank()) {
            return false
        }

        synchronized(lock) {
            return localLocationHandlerRegistration?.let {
                it.serverId.equals(normalizedServerId, ignoreCase = true) &&
                    it.gameId.equals(normalizedGameId, ignoreCase = true)
            } == true
        }
    }

    fun publishLocalLocation(message: SignalRLocationPingMessage) {
        // Only the registration lookup is locked. The handler itself runs outside the lock, so a
        // slow handler does not block other publishers or readers.
        val registration = synchronized(lock) {
            localLocationHandlerRegistration
        } ?: return

        // Message ids are trimmed and compared ignoring case. A message for another server or game
        // is dropped without notice.
        if (!registration.serverId.equals(message.serverId.trim(), ignoreCase = true) ||
            !registration.gameId.equals(message.gameId.trim(), ignoreCase = true)
        ) {
            return
        }

        registration.handler(message)
    }

    fun publishRadarLocationUpdate(update: SignalRRadarLocationUpdateMessage) {
        val normalizedServerId = update.serverId.trim()
        val normalizedGameId = update.gameId.trim()
        val normalizedPlayerId = update.playerId.trim()
        if (
            normalizedServerId.isBlank() ||
            normalizedGameId.isBlank() ||
            normalizedPlayerId.isBlank()
        ) {
            return
        }

        // One timestamp serves both the staleness check and the new snapshot's `updatedAtMillis`.
        val nowMillis = System.currentTimeMillis()
        synchronized(lock) {
            // `current` is null when there is no snapshot, the ids differ, or it is stale. For
            // example, a last write at 10,000 and now 75,000 gives an age of 65,000, above 60,000,
            // so nothing is merged.
            val current = radarSnapshot?.takeIf {
                it.serverId.equals(normalizedServerId, ignoreCase = true) &&
                    it.gameId.equals(normalizedGameId, ignoreCase = true) &&
                    nowMillis - it.updatedAtMillis <= ANDROID_HOST_LOCAL_RADAR_MAX_AGE_MILLIS
            }
            // Keeps the latest update per trimmed player id. Player keys keep their case, so "Ab"
            // and "ab" stay distinct, unlike the lowercased ghost and zombie keys.
            val nextUpdates = buildMap {
                putAll(current?.radarUpdatesByPlayerId.orEmpty())
                put(normalizedPlayerId, update)
            }
            val nextGhosts = buildMap {
                putAll(current?.ghosts.orEmpty())
                // Ghosts from this update overwrite matching keys, ghosts not mentioned are kept,
                // and entries with blank objective ids are skipped.
                update.ghosts.forEach { ghost ->
                    val key = ghost.objectiveId.normalizedKey()
                    if (key.isNotBlank()) {
                        put(key, ghost)
                    }
                }
            }
            val nextZombies = buildMap {
                putAll(current?.zombies.orEmpty())
                update.zombies.forEach { zombie ->
                    val key = zombie.entityId.normalizedKey()
                    if (key.isNotBlank()) {
                        put(key, zombie)
                    }
                }
            }
            // A null extraction state in the update keeps the previous one rather than clearing
            // it.
            val nextZombieExtraction = update.zombieExtraction ?: current?.zombieExtraction
            // Player states are only carried over here. This method never adds or removes them.
            val nextZombiePlayerStates = buildMap {
                putAll(current?.zombiePlayerStatesByPlayerId.orEmpty())
            }

            // The snapshot takes this update's trimmed ids, so publishing for a new game discards
            // the previous game's data.
            radarSnapshot = AndroidHostLocalRadarSnapshot(
                serverId = normalizedServerId,
                gameId = normalizedGameId,
                radarUpdatesByPlayerId = nextUpdates,
                ghosts = nextGhosts,
                zombies = nextZombies,
                zombieExtraction = nextZombieExtraction,
                zombiePlayerStatesByPlayerId = nextZombiePlayerStates,
                updatedAtMillis = nowMillis,
            )
        }
    }

    fun publishGhostRadar(
        serverId: String,
        gameId: String,
        ghosts: List<SignalRGhostRadarUpdate>,
    ) {
        val normalizedServerId = serverId.trim()
        val normalizedGameId = gameId.trim()
        if (normalizedServerId.isBlank() || normalizedGameId.isBlank()) {
            return
        }

        // Builds the full replacement ghost map. Several ids that normalize to the same key
        // collapse, and `toMap` keeps the last one: "A1" then " a1 " leaves only the second under
        // "a1".
        val ghostsByObjectiveId = ghosts
            .mapNotNull { ghost ->
                val key = ghost.objectiveId.normalizedKey()
                if (key.isBlank()) {
                    null
                } else {
                    key to ghost
                }
            }
            .toMap()

        val nowMillis = System.currentTimeMillis()
        synchronized(lock) {
            val current = radarSnapshot?.takeIf {
                it.serverId.equals(normalizedServerId, ignoreCase = true) &&
                    it.gameId.equals(normalizedGameId, ignoreCase = true) &&
                    nowMillis - it.updatedAtMillis <= ANDROID_HOST_LOCAL_RADAR_MAX_AGE_MILLIS
            }

            // Unlike `publishRadarLocationUpdate`, the ghost map is replaced wholesale. The other
            // sections survive only if `current` matched and was fresh.
            radarSnapshot = AndroidHostLocalRadarSnapshot(
                serverId = normalizedServerId,
                gameId = normalizedGameId,
                radarUpdatesByPlayerId = current?.radarUpdatesByPlayerId.orEmpty(),
                ghosts = ghostsByObjectiveId,
                zombies = current?.zombies.orEmpty(),
                zombieExtraction = current?.zombieExtraction,
                zombiePlayerStatesByPlayerId = current?.zombiePlayerStatesByPlayerId.orEmpty(),
                updatedAtMillis = nowMillis,
            )
        }
    }

    fun publishZombieExtractionLiveState(
        serverId: String,
        gameId: String,
        zombies: List<SignalRZombieRadarUpdate>,
        liveState: SignalRZombieExtractionLiveState?,
    ) {
        val normalizedServerId = serverId.trim()
        val normalizedGameId = gameId.trim()
        if (normalizedServerId.isBlank() || normalizedGameId.isBlank()) {
            return
        }

        // The same normalization and last-wins rule as the ghost map, applied to zombie entity
        // ids.
        val zombiesByEntityId = zombies
            .mapNotNull { zombie ->
                val key = zombie.entityId.normalizedKey()
                if (key.isBlank()) {
                    null
                } else {
                    key to zombie
                }
            }
            .toMap()

        val nowMillis = System.currentTimeMillis()
        synchronized(lock) {
            val current = radarSnapshot?.takeIf {
                it.serverId.equals(normalizedServerId, ignoreCase = true) &&
                    it.gameId.equals(normalizedGameId, ignoreCase = true) &&
                    nowMillis - it.updatedAtMillis <= ANDROID_HOST_LOCAL_RADAR_MAX_AGE_MILLIS
            }

            // Zombies are replaced wholesale and `liveState` is stored as given, so passing null
            // clears the extraction state.
            radarSnapshot = AndroidHostLocalRadarSnapshot(
                serverId = normalizedServerId,
                gameId = normalizedGameId,
                radarUpdatesByPlayerId = current?.radarUpdatesByPlayerId.orEmpty(),
                ghosts = current?.ghosts.orEmpty(),
                zombies = zombiesByEntityId,
                zombieExtraction = liveState,
                zombiePlayerStatesByPlayerId = current?.zombiePlayerStatesByPlayerId.orEmpty(),
                updatedAtMillis = nowMillis,
            )
        }
    }

    fun publishZombieExtractionPlayerStateUpdate(
        update: SignalRZombieExtractionPlayerStateUpdate,
    ) {
        val normalizedServerId = update.serverId.trim()
        val normalizedGameId = update.gameId.trim()
        val normalizedPlayerId = update.playerId.trim()
        if (
            normalizedServerId.isBlank() ||
            normalizedGameId.isBlank() ||
            normalizedPlayerId.isBlank()
        ) {
            return
        }

        val nowMillis = System.currentTimeMillis()
        synchronized(lock) {
            val current = radarSnapshot?.takeIf {
                it.serverId.equals(normalizedServerId, ignoreCase = true) &&
                    it.gameId.equals(normalizedGameId, ignoreCase = true) &&
                    nowMillis - it.updatedAtMillis <= ANDROID_HOST_LOCAL_RADAR_MAX_AGE_MILLIS
            }
            // One state per trimmed player id, with a newer update replacing the older one for the
            // same id.
            val nextZombiePlayerStates = buildMap {
                putAll(current?.zombiePlayerStatesByPlayerId.orEmpty())
                put(normalizedPlayerId, update)
            }

            radarSnapshot = AndroidHostLocalRadarSnapshot(
                serverId = normalizedServerId,
                gameId = normalizedGameId,
                radarUpdatesByPlayerId = current?.radarUpdatesByPlayerId.orEmpty(),
                ghosts = current?.ghosts.orEmpty(),
                zombies = current?.zombies.orEmpty(),
                zombieExtraction = current?.zombieExtraction,
                zombiePlayerStatesByPlayerId = nextZombiePlayerStates,
                updatedAtMillis = nowMillis,
            )
        }
    }

    fun clearRadar(
        serverId: String = "",
        gameId: String = "",
    ) {
        val normalizedServerId = serverId.trim()
        val normalizedGameId = gameId.trim()
        synchronized(lock) {
            // With the default blank arguments, `clearRadar()` removes whatever snapshot exists. A
            // blank id acts as a wildcard, and ids are matched case-insensitively, with no age
            // check.
            val current = radarSnapshot ?: return
            // A blank id acts as a wildcard for that part of the match.
            if ((normalizedServerId.isBlank() || current.serverId.equals(normalizedServerId, ignoreCase = true)) &&
                (normalizedGameId.isBlank() || current.gameId.equals(normalizedGameId, ignoreCase = true))
            ) {
                radarSnapshot = null
            }
        }
    }

    fun clearZombieExtractionState(
        serverId: String,
        gameId: String,
    ) {
        val normalizedServerId = serverId.trim()
        val normalizedGameId = gameId.trim()
        if (normalizedServerId.isBlank() || normalizedGameId.isBlank()) {
            return
        }

        val nowMillis = System.currentTimeMillis()
        synchronized(lock) {
            // There is no age check here. A stale snapshot with matching ids gets its zombie data
            // emptied and its timestamp refreshed, which makes its radar updates and ghosts
            // readable again for another 60 seconds.
            val current = radarSnapshot ?: return
            if (!current.serverId.equals(normalizedServerId, ignoreCase = true) ||
                !current.gameId.equals(normalizedGameId, ignoreCase = true)
            ) {
                return
            }

            radarSnapshot = current.copy(
                zombies = emptyMap(),
                zombieExtraction = null,
                zombiePlayerStatesByPlayerId = emptyMap(),
                updatedAtMillis = nowMillis,
            )
        }
    }

    /**
     * Each reader returns an empty map, or null for extraction, when no fresh snapshot matches the
     * ids.
     */
    fun radarUpdatesFor(
        serverId: String,
        gameId: String,
    ): Map<String, SignalRRadarLocationUpdateMessage> {
        return snapshotFor(serverId, gameId)?.radarUpdatesByPlayerId.orEmpty()
    }

    fun ghostRadarFor(
        serverId: String,
        gameId: String,
    ): Map<String, SignalRGhostRadarUpdate> {
        return snapshotFor(serverId, gameId)?.ghosts.orEmpty()
    }

    fun zombieRadarFor(
        serverId: String,
        gameId: String,
    ): Map<String, SignalRZombieRadarUpdate> {
        return snapshotFor(serverId, gameId)?.zombies.orEmpty()
    }

    fun zombieExtractionFor(
        serverId: String,
        gameId: String,
    ): SignalRZombieExtractionLiveState? {
        return snapshotFor(serverId, gameId)?.zombieExtraction
    }

    fun zombieExtractionPlayerStatesFor(
        serverId: String,
        gameId: String,
    ): Map<String, SignalRZombieExtractionPlayerStateUpdate> {
        return snapshotFor(serverId, gameId)?.zombiePlayerStatesByPlayerId.orEmpty()
    }

    /**
     * Shared lookup for all readers, using the same trim, blank-check, case-insensitive match and
     * age rule as the publishers.
     */
    private fun snapshotFor(
        serverId: String,
        gameId: String,
    ): AndroidHostLocalRadarSnapshot? {
        val normalizedServerId = serverId.trim()
        val normalizedGameId = gameId.trim()
        if (normalizedServerId.isBlank() || normalizedGameId.isBlank()) {
            return null
        }

        val nowMillis = System.currentTimeMillis()
        synchronized(lock) {
            return radarSnapshot?.takeIf {
                it.serverId.equals(normalizedServerId, ignoreCase = true) &&
                    it.gameId.equals(normalizedGameId, ignoreCase = true) &&
                    nowMillis - it.updatedAtMillis <= ANDROID_HOST_LOCAL_RADAR_MAX_AGE_MILLIS
            }
        }
    }

    /**
     * `Locale.US` keeps lowercasing independent of the device locale, so the same id always yields
     * the same key.
     */
    private fun String.normalizedKey(): String {
        return trim().lowercase(Locale.US)
    }
}
