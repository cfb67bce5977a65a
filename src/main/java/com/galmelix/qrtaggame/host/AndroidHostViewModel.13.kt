package com.galmelix.qrtaggame.host

import androidx.lifecycle.ViewModel
import com.galmelix.qrtaggame.game.AndroidHostLocalRadarBridge
import com.galmelix.qrtaggame.game.SignalRLocationPingMessage
import com.galmelix.qrtaggame.game.SignalRZombieExtractionLiveState
import com.galmelix.qrtaggame.game.SignalRZombieExtractionObjectiveLive
import com.galmelix.qrtaggame.game.SignalRZombieExtractionPlayerStateUpdate
import com.galmelix.qrtaggame.game.SignalRZombieExtractionTemporaryEffect
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AndroidHostViewModel : ViewModel() {

    private var zombieTagLiveState: SignalRZombieExtractionLiveState? = null

    private var zombieTagStartedAtMillis: Long = 0L

    private val _state = MutableStateFlow(AndroidHostUiState())

    val state: StateFlow<AndroidHostUiState> = _state.asStateFlow()

    private var zombieTagRoundId: String = ""

    private val zombieTagCratesById = LinkedHashMap<String, AndroidHostZombieTagRuntimeCrate>()

    private val zombieTagRotMaskUntilByPlayerId = mutableMapOf<String, Long>()

    private val zombieTagPanicShieldUntilByPlayerId = mutableMapOf<String, Long>()

    private val zombieTagDecoyEffectsById = LinkedHashMap<String, AndroidHostZombieTagRuntimeEffect>()

    private val latestLocationByPlayerId = mutableMapOf<String, SignalRLocationPingMessage>()

    private val hostSignalRClient = AndroidHostSignalRAuthorityClient()

    private suspend fun tickZombieTagEngineSafely(session: AndroidHostSession) {
        // Only active zombie_tag sessions are ticked. Mode and status are matched
        // case-insensitively, and any other session returns at once.
        if (
            !session.gameMode.equals("zombie_tag", ignoreCase = true) ||
            !session.status.equals("Active", ignoreCase = true)
        ) {
            return
        }

        try {
            // Runtime initialization runs before the play-zone centre check, so it still happens
            // on a tick that returns early for a missing centre.
            initializeZombieTagRuntimeIfNeeded(session)

            val nowMillis = System.currentTimeMillis()
            val settings = session.zombieTag.normalized()
            val centerLat = session.playZoneCenterLat ?: return
            val centerLng = session.playZoneCenterLng ?: return

            val arena = zombieTagArenaFor(
                session = session,
                settings = settings,
                nowMillis = nowMillis
            )

            // Expired decoys, rot masks and shields are dropped first, so nothing expired is
            // published or read later this tick. Expiry at exactly nowMillis counts as expired.
            pruneZombieTagRuntime(nowMillis)

            pruneZombieTagCratesNearBoundary(
                centerLat = centerLat,
                centerLng = centerLng,
                currentRadiusMeters = arena.radiusMeters,
                settings = settings,
                nowMillis = nowMillis
            )

            // Pickup runs after boundary pruning, so a crate removed this tick cannot be
            // collected. It also runs before spawning.
            autoPickupZombieTagCrates(settings = settings, nowMillis = nowMillis)

            spawnZombieTagCrates(
                centerLat = centerLat,
                centerLng = centerLng,
                currentRadiusMeters = arena.radiusMeters,
                settings = settings,
                nowMillis = nowMillis
            )

            val players = _state.value.players
            // A player counts as a zombie by either state or team. humanCount is everyone else,
            // whatever their state.
            val zombieCount = players.count { player ->
                player.playerState.equals("zombie", ignoreCase = true) ||
                        player.teamId.equals("zombies", ignoreCase = true)
            }
            val humanCount = players.size - zombieCount
            val releaseAt = zombieTagRoundStartsAtMillis(settings)
            // Before release the clock is measured from releaseAt, so the full time limit shows
            // during the release delay.
            val effectiveNow = maxOf(nowMillis, releaseAt)
            val roundEndsAt = releaseAt + settings.timeLimitMinutes * 60_000L
            // Rounds up to whole seconds, e.g. 1,001 ms left gives 2 s. It never goes below 0
            // after the round ends.
            val secondsRemaining = ((roundEndsAt - effectiveNow + 999L) / 1_000L).coerceAtLeast(0L).toInt()

            zombieTagLiveState = SignalRZombieExtractionLiveState(
                roundId = zombieTagRoundId.ifBlank { session.gameId },
                phase = if (nowMillis < releaseAt) "release_delay" else "hunt",
                zombieCount = zombieCount.coerceAtLeast(0),
                activeObjectiveCount = zombieTagCratesById.size,
                infectedCount = zombieCount.coerceAtLeast(0),
                humanCount = humanCount.coerceAtLeast(0),
                survivorCount = humanCount.coerceAtLeast(0),
                hidePlayerCounts = true,
                boundaryCenterLat = centerLat,
                boundaryCenterLng = centerLng,
                boundaryRadiusMeters = arena.radiusMeters,
                roundTimeSeconds = secondsRemaining,
                roundTimeRemainingSeconds = secondsRemaining,
                arenaPercent = arena.percent,
                nextShrinkAtMillis = arena.nextShrinkAtMillis,
                shrinkTickIntervalSeconds = settings.shrinkTickIntervalSeconds.coerceIn(15, 600),
                shrinkStartDelaySeconds = settings.shrinkStartDelaySeconds.coerceIn(0, 1_800),
                zombieReleaseDelaySeconds = settings.zombieReleaseDelaySeconds.coerceIn(0, 600),
                releaseAtMillis = releaseAt,
                availableObjectives = zombieTagCratesById.values.map { crate ->
                    SignalRZombieExtractionObjectiveLive(
                        objectiveId = crate.objectiveId,
                        type = "zombie_tag_crate",
                        state = "available",
                        isAvailable = true,
                        latitude = crate.latitude,
                        longitude = crate.longitude,
                        interactionRadiusMeters = 8.0,
                        updatedAtMillis = crate.updatedAtMillis
                    )
                },
                activeTemporaryEffects = zombieTagDecoyEffectsById.values.map { effect ->
                    SignalRZombieExtractionTemporaryEffect(
                        effectId = effect.effectId,
                        type = effect.effectType,
                        sourcePlayerId = effect.sourcePlayerId,
                        latitude = effect.latitude,
                        longitude = effect.longitude,
                        radiusMeters = effect.radiusMeters,
                        sourcePlayerName = effect.sourcePlayerName,
                        status = "active",
                        expiresAtMillis = effect.endsAtMillis
                    )
                },
                updatedAtMillis = nowMillis
            )

            // Radar is only sent to players with a stored location ping.
            players
                .filter { latestLocationByPlayerId.containsKey(it.playerId) }
                .forEach { player ->
                    sendRadarForPlayer(
                        session = session,
                        playerId = player.playerId,
                        isAliveOverride = true
                    )
                }

            players.forEach { player ->
                val runtime = zombieTagPlayerState(player, nowMillis)

                val update = SignalRZombieExtractionPlayerStateUpdate(
                    serverId = session.serverId,
                    gameId = session.gameId,
                    playerId = player.playerId,
                    roundId = zombieTagRoundId.ifBlank { session.gameId },
                    state = runtime.playerState,
                    carriedItem = runtime.carriedItem,
                    extractionCharges = zombieTagPanicShieldUntilByPlayerId[player.playerId.lowercase(Locale.US)] ?: 0L,
                    infectionPoints = player.score,
                    updatedAtMillis = nowMillis
                )

                AndroidHostLocalRadarBridge.publishZombieExtractionPlayerStateUpdate(update)
                hostSignalRClient.sendZombieExtractionPlayerStateUpdate(update)
            }
        } catch (ex: Exception) {
            AndroidFirestoreUsageLogger.info(
                "android_host_zombie_tag_runtime_tick_failed",
                "serverId=${session.serverId} gameId=${session.gameId} error=${ex.message.orEmpty()}"
            )
        }
    }

    private fun zombieTagRoundStartsAtMillis(settings: ZombieTagHostSettings): Long {
        val startedAt = zombieTagStartedAtMillis
        // A start time of 0 or less means no start is recorded, and 0 is returned.
        if (startedAt <= 0L) {
            return 0L
        }
        return startedAt + settings.zombieReleaseDelaySeconds.coerceIn(0, 600) * 1_000L
    }

    private fun zombieTagArenaFor(
        session: AndroidHostSession,
        settings: ZombieTagHostSettings,
        nowMillis: Long
    ): AndroidHostZombieTagArena {
        // The base radius never drops below 25 m.
        val baseRadius = session.playZoneRadiusMeters.coerceAtLeast(25.0)

        if (!settings.shrinkingArenaEnabled) {
            return AndroidHostZombieTagArena(
                percent = 100,
                radiusMeters = baseRadius
            )
        }

        val startedAt = zombieTagStartedAtMillis
        if (startedAt <= 0L) {
            return AndroidHostZombieTagArena(
                percent = 100,
                radiusMeters = baseRadius
            )
        }

        val shrinkStartAt = zombieTagRoundStartsAtMillis(settings) +
                settings.shrinkStartDelaySeconds.coerceIn(0, 1_800) * 1_000L
        // The tick is clamped to 15–600 s, i.e. 15,000–600,000 ms.
        val tickMillis = settings.shrinkTickIntervalSeconds
            .coerceIn(15, 600)
            .times(1_000L)
            .coerceAtLeast(1_000L)

        // The first shrink lands one full tick after the shrink start, not at it.
        val firstShrinkAt = shrinkStartAt + tickMillis
        if (nowMillis < firstShrinkAt) {
            return AndroidHostZombieTagArena(
                percent = 100,
                radiusMeters = baseRadius,
                nextShrinkAtMillis = firstShrinkAt
            )
        }

        // The tick at firstShrinkAt counts as the first. Example: with a 30 s tick, 65 s past
        // firstShrinkAt gives 65/30 + 1 = 3 ticks.
        val completedTicks = (((nowMillis - firstShrinkAt) / tickMillis) + 1L)
            .toInt()
            .coerceAtLeast(1)

        // Example: 10% per tick after 3 ticks gives 70%, floored at minimumArenaPercent.
        val percent = (100 - (settings.shrinkPercentPerTick * completedTicks))
            .coerceAtLeast(settings.minimumArenaPercent)

        // Once the arena has reached its minimum size no further shrink is scheduled.
        val nextShrinkAt = if (percent <= settings.minimumArenaPercent) {
            0L
        } else {
            // This is the start of the next tick. In the example it is firstShrinkAt + 90 s.
            firstShrinkAt + completedTicks * tickMillis
        }

        return AndroidHostZombieTagArena(
            percent = percent,
            radiusMeters = baseRadius * percent / 100.0,
            nextShrinkAtMillis = nextShrinkAt
        )
    }

    private fun pruneZombieTagRuntime(nowMillis: Long) {
        zombieTagDecoyEffectsById.entries.removeIf { entry ->
            entry.value.endsAtMillis <= nowMillis
        }

        zombieTagRotMaskUntilByPlayerId.entries.removeIf { entry ->
            entry.value <= nowMillis
        }

        zombieTagPanicShieldUntilByPlayerId.entries.removeIf { entry ->
            entry.value <= nowMillis
        }
    }

    private fun pruneZombieTagCratesNearBoundary(
        centerLat: Double,
        centerLng: Double,
        currentRadiusMeters: Double,
        settings: ZombieTagHostSettings,
        nowMillis: Long
    ) {
        var removed = false

        // One distance check per crate against the current, possibly shrunken, radius.
        zombieTagCratesById.entries.removeIf { entry ->
            val crate = entry.value
            val distance = distanceMeters(
                fromLat = centerLat,
                fromLng = centerLng,
                toLat = crate.latitude,
                toLng = crate.longitude
            )

            // Drop expired crates, crates outside the arena and crates within 5 m of its edge.
            val shouldRemove =
                crate.expiresAtMillis <= nowMillis ||
                        distance > currentRadiusMeters ||
                        currentRadiusMeters - distance <= 5.0

            if (shouldRemove) {
                removed = true
            }

            shouldRemove
        }

        // Respawn is scheduled once per pass, however many crates were removed.
        if (removed) {
            scheduleZombieTagCrateRespawn(settings, nowMillis)
        }
    }
}
