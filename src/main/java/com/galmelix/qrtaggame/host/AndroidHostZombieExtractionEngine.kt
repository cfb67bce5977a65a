/*
 * Simulates a Zombie Extraction round on the host. The view model builds one engine per round,
 * calls tick about once a second with the roster and latest pings, and shows the returned zombies,
 * live state and player states. Supply items, pause, resume and relocation requests come in from
 * action handling between ticks. Randomness comes from a Random seeded with the round seed, and
 * the top-level geometry helpers work in meters on a sphere.
 */
package com.galmelix.qrtaggame.host

import com.galmelix.qrtaggame.game.SignalRLocationPingMessage
import com.galmelix.qrtaggame.game.SignalRZombieExtractionLiveState
import com.galmelix.qrtaggame.game.SignalRZombieExtractionObjectiveLive
import com.galmelix.qrtaggame.game.SignalRZombieExtractionPlayerStateUpdate
import com.galmelix.qrtaggame.game.SignalRZombieExtractionTemporaryEffect
import com.galmelix.qrtaggame.game.SignalRZombieRadarUpdate
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * A turn of about 55 degrees applied to a blocked zombie's heading.
 */
private const val ZOMBIE_EXTRACTION_ZOMBIE_BYPASS_ANGLE_RADIANS = 0.9599310886

/**
 * Space each zombie keeps: the look-ahead point and the blocking distance.
 */
private const val ZOMBIE_EXTRACTION_ZOMBIE_PERSONAL_RADIUS_METERS = 1.5

/**
 * Cell size of the grid used to find nearby zombies.
 */
private const val ZOMBIE_EXTRACTION_ZOMBIE_STEERING_CELL_METERS = 3.0

/**
 * Crate trickles come every 20..30 s, 1 or 2 crates each.
 */
private const val ZOMBIE_EXTRACTION_CRATE_TRICKLE_DELAY_MIN_SECONDS = 20

private const val ZOMBIE_EXTRACTION_CRATE_TRICKLE_DELAY_MAX_SECONDS = 30

private const val ZOMBIE_EXTRACTION_CRATE_TRICKLE_SPAWN_MIN = 1

private const val ZOMBIE_EXTRACTION_CRATE_TRICKLE_SPAWN_MAX = 2

/**
 * The host's Zombie Extraction round, one tick at a time: zombies hunt the nearest survivor they
 * can sense, steering around each other; contact costs health behind a damage shield; survivors
 * collect beacon parts and open supply crates by walking onto them; with every part collected the
 * extraction zone opens and survivors who hold inside it extract. Reinforcements and crates
 * arrive over time. The round is won when every survivor still standing has extracted, and lost
 * when none is left or time runs out with nobody out.
 */
class AndroidHostZombieExtractionEngine(
    private val session: AndroidHostSession,
    setup: AndroidHostZombieRuntimeSetup,
) {
    /**
     * The view model compares this id to decide whether to rebuild the engine.
     */
    val roundId: String = setup.roundId

    /**
     * Mutable position and target lock. A blank target id means no lock.
     */
    class MutableZombie(
        val entityId: String,
        var latitude: Double,
        var longitude: Double,
        var targetPlayerId: String = "",
        var targetLockedUntilMillis: Long = 0L,
        var stunnedUntilMillis: Long = 0L,
    )

    private val settings = session.zombieExtraction.normalized()
    /**
     * Seeded once per round, so spawns, bonuses and items follow that seed's sequence.
     */
    private val random = Random(setup.roundSeed)
    private val startedAtMillis = setup.startedAtMillis
    /**
     * A var, because resume pushes the end back by the paused time.
     */
    private var endsAtMillis = setup.endsAtMillis
    private val zombies = setup.zombies.map { MutableZombie(it.entityId, it.latitude, it.longitude) }.toMutableList()
    /**
     * Objectives keep setup order, and relocation and trickle crates update or add to the same
     * map.
     */
    private val objectives = linkedMapOf<String, SignalRZombieExtractionObjectiveLive>().apply {
        setup.objectives.forEach { put(it.objectiveId, it) }
    }
    private val effects = linkedMapOf<String, SignalRZombieExtractionTemporaryEffect>()
    /**
     * Keyed by lower-case player id and created on a player's first tick.
     */
    private val playerStates = linkedMapOf<String, AndroidHostZombiePlayerRuntime>()
    private val lastLocationByPlayerId = mutableMapOf<String, SignalRLocationPingMessage>()
    private val extractionHoldStartedAtByPlayerId = mutableMapOf<String, Long>()
    private val extractionOutsideSinceByPlayerId = mutableMapOf<String, Long>()
    private val startingZombieCount = zombies.size
    /**
     * Counted once at construction. Relocation keeps the role, and trickles add only crates, so
     * the count holds.
     */
    private val beaconPartsRequired = objectives.values.count { it.role == "beacon_part" }
    private val center = pairOrCentroid(session, setup)
    private var lastTickMillis = 0L
    private var pausedAtMillis = 0L
    /**
     * The first reinforcement comes one interval after the round start.
     */
    private var nextReinforcementAtMillis = startedAtMillis + settings.reinforcementIntervalSeconds * 1000L
    private var nextCrateTrickleAtMillis = startedAtMillis + crateTrickleDelayMillis()
    private var lastExtractionRelocationAtMillis = 0L
    /**
     * "win", "lose" or null while running. Once set, ticks stop simulating.
     */
    private var finishedResult: String? = null
    private var peakZombieCount = zombies.size

    fun tick(
        players: List<AndroidHostLobbyPlayer>,
        locationByPlayerId: Map<String, SignalRLocationPingMessage>,
        nowUnixMillis: Long,
    ): AndroidHostZombieTickOutput {
        val newlyEliminated = linkedSetOf<String>()
        // Newcomers start at full health, shielded until the opening protection ends, counted from
        // the round start. A player joining after that is unshielded.
        players.forEach { player ->
            playerStates.getOrPut(key(player.playerId)) {
                AndroidHostZombiePlayerRuntime(
                    playerId = player.playerId,
                    health = settings.playerHealth,
                    maxHealth = settings.playerHealth,
                    shieldUntilMillis = startedAtMillis + settings.openingProtectionSeconds * 1000L,
                )
            }
            locationByPlayerId[player.playerId]?.let { rememberLocation(player.playerId, it) }
        }
        // Nothing moves while paused, after the result, or before the round start.
        val running = pausedAtMillis == 0L && finishedResult == null && nowUnixMillis >= startedAtMillis
        if (running) {
            // The first tick counts as 1 s and gaps are clamped to 0..2 s. After a 5 s gap zombies
            // move only 2 s worth.
            val seconds = if (lastTickMillis == 0L) 1.0 else ((nowUnixMillis - lastTickMillis) / 1000.0).coerceIn(0.0, 2.0)
            // Expired effects go first, so a spent flare or alarm does not steer this tick.
            effects.entries.removeIf { it.value.endsAtUnixMillis <= nowUnixMillis }
            moveZombies(seconds, nowUnixMillis)
            applyContacts(nowUnixMillis, newlyEliminated)
            collectObjectives(nowUnixMillis)
            updateExtraction(nowUnixMillis)
            spawnOverTime(nowUnixMillis)
            finishedResult = decideResult(nowUnixMillis)
        }
        // Advanced even while paused, so the first running tick does not see the paused time.
        lastTickMillis = nowUnixMillis
        peakZombieCount = maxOf(peakZombieCount, zombies.size)
        return AndroidHostZombieTickOutput(
            zombies = zombies.map { zombie ->
                SignalRZombieRadarUpdate(
                    entityId = zombie.entityId,
                    zombieState = if (zombie.stunnedUntilMillis > nowUnixMillis) "stunned" else "active",
                    roundId = roundId,
                    latitude = zombie.latitude,
                    longitude = zombie.longitude,
                    contactRadiusMeters = settings.contactRangeMeters,
                    updatedAtUnixMillis = nowUnixMillis,
                )
            },
            liveState = liveState(nowUnixMillis),
            playerStates = playerStates.values.associateBy { it.playerId },
            newlyEliminatedPlayerIds = newlyEliminated,
            finishedResult = finishedResult,
            peakZombieCount = peakZombieCount,
        )
    }

    fun privateUpdate(
        serverId: String,
        gameId: String,
        state: AndroidHostZombiePlayerRuntime,
        nowUnixMillis: Long,
    ): SignalRZombieExtractionPlayerStateUpdate = SignalRZombieExtractionPlayerStateUpdate(
        serverId = serverId,
        gameId = gameId,
        playerId = state.playerId,
        roundId = roundId,
        health = state.health,
        maxHealth = state.maxHealth,
        playerState = state.playerState,
        carriedItem = state.carriedItem,
        shieldUntilUnixMillis = state.shieldUntilMillis,
        averageMovingSpeedKmh = state.averageMovingSpeedKmh,
        beaconPartsCollected = state.beaconPartsCollected,
        supplyCratesOpened = state.supplyCratesOpened,
        supplyItemsUsed = state.supplyItemsUsed,
        damageTaken = state.damageTaken,
        contributionScore = state.contributionScore,
        updatedAtUnixMillis = nowUnixMillis,
    )

    /**
     * Uses the item the survivor carries, at their position (the action's, else their last
     * known one).
     */
    fun useSupplyItem(
        playerId: String,
        itemType: String,
        lat: Double,
        lng: Double,
        accuracyMeters: Double?,
        nowMillis: Long,
    ): AndroidHostZombieSupplyItemResult {
        // "Med-Kit" and "med kit" both become "med_kit".
        val item = itemType.trim().lowercase(Locale.US).replace("-", "_").replace(" ", "_")
        val state = playerStates[key(playerId)]
            ?: return AndroidHostZombieSupplyItemResult(false, "Survivor not found.", "player_not_found", item)
        // A finished or paused round refuses items before the player's state is checked.
        if (finishedResult != null || pausedAtMillis > 0L) {
            return AndroidHostZombieSupplyItemResult(false, "Zombie Extraction is not active.", "game_not_active", item)
        }
        if (state.playerState != "alive") return AndroidHostZombieSupplyItemResult(false, "Only living survivors can use items.", "player_not_alive", item)
        if (!state.carriedItem.equals(item, ignoreCase = true)) {
            return AndroidHostZombieSupplyItemResult(false, "You are not carrying that item.", "item_not_carried", item)
        }
        val known = lastLocationByPlayerId[key(playerId)]
        // NaN coordinates give way to the last known ping, then to the zone centre.
        val latitude = lat.takeUnless { it.isNaN() } ?: known?.latitude ?: center.first
        val longitude = lng.takeUnless { it.isNaN() } ?: known?.longitude ?: center.second
        AndroidFirestoreUsageLogger.info("android_host_zombie_supply_item", "playerId=$playerId item=$item accuracy=${accuracyMeters ?: -1.0}")
        fun zombiesWithin(rangeMeters: Double) = zombies.filter { androidHostDistanceMeters(latitude, longitude, it.latitude, it.longitude) <= rangeMeters }
        // The base change empties the hand and adds one use and one point. Disabled or unknown
        // items return before storing it, so the item is kept.
        var updated = state.copy(carriedItem = "", supplyItemsUsed = state.supplyItemsUsed + 1, contributionScore = state.contributionScore + 1)
        val affected: Int
        val message: String
        when (item) {
            "alarm_clock" -> {
                if (!settings.alarmClockEnabled) return disabled(item)
                affected = zombiesWithin(settings.alarmClockRangeMeters).size
                addEffect(item, playerId, latitude, longitude, settings.alarmClockRangeMeters, nowMillis + settings.alarmClockDurationSeconds * 1000L)
                // Stores the largest number of zombies any alarm of this player has drawn.
                updated = updated.copy(alarmClockTargetsMax = maxOf(updated.alarmClockTargetsMax, affected))
                message = "Alarm clock ringing. $affected zombies are drawn to it."
            }
            "med_kit" -> {
                if (!settings.medKitEnabled) return disabled(item)
                affected = 0
                // Health 2 with a 2-point heal and a maximum of 3 gives 3.
                updated = updated.copy(health = (updated.health + settings.medKitHealAmount).coerceAtMost(updated.maxHealth))
                message = "Med kit used. Health ${updated.health}/${updated.maxHealth}."
            }
            "stun_beacon" -> {
                if (!settings.stunBeaconEnabled) return disabled(item)
                val stunned = zombiesWithin(settings.stunBeaconRangeMeters)
                // Only zombies in range now are stunned. The effect marks the area for clients.
                stunned.forEach { it.stunnedUntilMillis = nowMillis + settings.stunBeaconDurationSeconds * 1000L }
                affected = stunned.size
                addEffect(item, playerId, latitude, longitude, settings.stunBeaconRangeMeters, nowMillis + settings.stunBeaconDurationSeconds * 1000L)
                message = "Stun beacon fired. $affected zombies are stunned."
            }
            "shield_battery" -> {
                if (!settings.shieldBatteryEnabled) return disabled(item)
                affected = 0
                // A longer shield already running is kept.
                updated = updated.copy(shieldUntilMillis = maxOf(updated.shieldUntilMillis, nowMillis + settings.shieldBatteryDurationSeconds * 1000L))
                message = "Shield battery on for ${settings.shieldBatteryDurationSeconds}s."
            }
            "repellent_flare" -> {
                if (!settings.repellentFlareEnabled) return disabled(item)
                affected = zombiesWithin(settings.repellentFlareRangeMeters).size
                addEffect(item, playerId, latitude, longitude, settings.repellentFlareRangeMeters, nowMillis + settings.repellentFlareDurationSeconds * 1000L)
                message = "Repellent flare lit. $affected zombies back off."
            }
            else -> return AndroidHostZombieSupplyItemResult(false, "Unknown supply item.", "unknown_item", item)
        }
        playerStates[key(playerId)] = updated
        return AndroidHostZombieSupplyItemResult(true, message, "", item, affected)
    }

    fun pause(nowMillis: Long) {
        // A second pause keeps the first pause time.
        if (pausedAtMillis == 0L) pausedAtMillis = nowMillis
    }

    /**
     * Shifts every timer by the paused time and gives the survivors the resume shield.
     */
    fun resume(nowMillis: Long) {
        if (pausedAtMillis == 0L) return
        // A negative gap counts as 0.
        val pausedMillis = (nowMillis - pausedAtMillis).coerceAtLeast(0L)
        pausedAtMillis = 0L
        endsAtMillis += pausedMillis
        nextReinforcementAtMillis += pausedMillis
        nextCrateTrickleAtMillis += pausedMillis
        extractionHoldStartedAtByPlayerId.replaceAll { _, startedAt -> startedAt + pausedMillis }
        extractionOutsideSinceByPlayerId.replaceAll { _, since -> since + pausedMillis }
        effects.replaceAll { _, effect -> effect.copy(endsAtUnixMillis = effect.endsAtUnixMillis + pausedMillis) }
        zombies.forEach { if (it.stunnedUntilMillis > 0L) it.stunnedUntilMillis += pausedMillis }
        playerStates.replaceAll { _, state ->
            state.copy(shieldUntilMillis = maxOf(state.shieldUntilMillis + pausedMillis, nowMillis + settings.resumeShieldSeconds * 1000L))
        }
        // The next tick measures its step from the resume, not from the pause.
        lastTickMillis = nowMillis
    }

    /**
     * Moves a reported objective to another spot in the zone, clear of the other objectives. A
     * collected objective stays, and the extraction zone moves at most once per cooldown.
     */
    fun relocateInaccessibleObjective(action: AndroidHostGameplayAction, nowMillis: Long): AndroidHostZombieObjectiveRelocationResult {
        val objectiveId = action.targetObjectiveId.trim()
        val label = action.targetObjectiveLabel.ifBlank { "Objective" }
        val objective = objectives.values.firstOrNull { it.objectiveId.equals(objectiveId, ignoreCase = true) }
            ?: return AndroidHostZombieObjectiveRelocationResult(false, "That objective is no longer in this round.", "objective_not_found", objectiveId, action.targetObjectiveType, label)
        // Collected parts and opened crates cannot move.
        if (objective.state == "collected" || objective.state == "opened") {
            return AndroidHostZombieObjectiveRelocationResult(false, "$label was already collected.", "objective_already_collected", objective.objectiveId, objective.role, label)
        }
        // The zone may move once per cooldown, counted from the last zone move.
        if (objective.role == "extraction_zone" && nowMillis - lastExtractionRelocationAtMillis < settings.extractionRelocationCooldownSeconds * 1000L) {
            return AndroidHostZombieObjectiveRelocationResult(false, "The extraction zone moved recently.", "extraction_relocation_cooldown", objective.objectiveId, objective.role, label)
        }
        // Up to 24 checks. The first point far from the old spot and clear of the others stays,
        // and otherwise the last draw is used unchecked.
        var point = randomPoint()
        repeat(RELOCATION_ATTEMPTS) {
            val farFromOld = androidHostDistanceMeters(point.first, point.second, objective.latitude, objective.longitude) >= RELOCATION_MIN_MOVE_METERS
            val spaced = objectives.values.filter { it.objectiveId != objective.objectiveId }
                .all { androidHostDistanceMeters(point.first, point.second, it.latitude, it.longitude) >= settings.objectiveSpacingMeters }
            if (farFromOld && spaced) return@repeat
            point = randomPoint()
        }
        objectives[objective.objectiveId] = objective.copy(latitude = point.first, longitude = point.second, updatedAtUnixMillis = nowMillis)
        if (objective.role == "extraction_zone") {
            lastExtractionRelocationAtMillis = nowMillis
            // Moving the zone resets every extraction hold.
            extractionHoldStartedAtByPlayerId.clear()
        }
        return AndroidHostZombieObjectiveRelocationResult(
            true, "$label was moved to a reachable spot.", "objective_relocated", objective.objectiveId, objective.role, label,
            objective.latitude, objective.longitude, point.first, point.second,
        )
    }

    private fun disabled(item: String) = AndroidHostZombieSupplyItemResult(false, "The host turned that item off.", "item_disabled", item)

    private fun addEffect(type: String, playerId: String, latitude: Double, longitude: Double, radiusMeters: Double, endsAtMillis: Long) {
        // Ids join item, player and end time, so one player's two items of one type ending in the
        // same ms share an id and the newer replaces the older.
        val effectId = "${type}_${playerId}_$endsAtMillis"
        effects[effectId] = SignalRZombieExtractionTemporaryEffect(
            effectId = effectId, effectType = type, latitude = latitude, longitude = longitude,
            radiusMeters = radiusMeters, endsAtUnixMillis = endsAtMillis, sourcePlayerId = playerId, playerId = playerId,
        )
    }

    private fun rememberLocation(playerId: String, ping: SignalRLocationPingMessage) {
        val previous = lastLocationByPlayerId[key(playerId)]
        lastLocationByPlayerId[key(playerId)] = ping
        val state = playerStates[key(playerId)] ?: return
        // The reported speed is used first. Otherwise it is computed from the previous ping when
        // that one is older. With neither, the average stays.
        val speed = ping.speedMetersPerSecond ?: previous?.takeIf { ping.clientUnixMillis > it.clientUnixMillis }?.let {
            androidHostDistanceMeters(it.latitude, it.longitude, ping.latitude, ping.longitude) / ((ping.clientUnixMillis - it.clientUnixMillis) / 1000.0)
        } ?: return
        // An exponential average over the sample window, in km/h.
        val weight = (1.0 / settings.speedSampleWindowSeconds).coerceIn(0.0, 1.0)
        // A 10 s window gives weight 0.1. An average of 3 km/h and a new sample of 2 m/s, or 7.2
        // km/h, give 2.7 + 0.72 = 3.42 km/h.
        playerStates[key(playerId)] = state.copy(averageMovingSpeedKmh = state.averageMovingSpeedKmh * (1 - weight) + speed * 3.6 * weight)
    }

    /**
     * Zombies walk at the survivors' average moving speed times the multiplier, within the
     * bounds. An alarm draws them, a flare pushes them off, a stun holds them; otherwise each
     * locks on the nearest living survivor in radar range for the lock time.
     */
    private fun moveZombies(seconds: Double, nowMillis: Long) {
        val living = playerStates.values.filter { it.playerState == "alive" }
        // Only survivors faster than 0.5 m/s count. With none, the speed falls to the minimum.
        val averageSpeed = living.map { it.averageMovingSpeedKmh / 3.6 }.filter { it > 0.5 }.takeIf { it.isNotEmpty() }?.average() ?: 0.0
        val speed = (averageSpeed * settings.zombieSpeedMultiplier)
            .coerceIn(settings.minimumZombieSpeedMetersPerSecond, settings.maximumZombieSpeedMetersPerSecond)
        // The grid is built before anyone moves, so blocking checks use the positions at the start
        // of the tick.
        val spatialIndex = zombies.groupBy { cellKey(cellOf(it.latitude, true), cellOf(it.longitude, false)) }
        zombies.forEach { zombie ->
            if (zombie.stunnedUntilMillis > nowMillis) return@forEach
            // A flare beats an alarm, and each uses the first effect in range.
            val repellent = effects.values.firstOrNull { it.effectType == "repellent_flare" && androidHostDistanceMeters(zombie.latitude, zombie.longitude, it.latitude, it.longitude) <= it.radiusMeters }
            val alarm = effects.values.filter { it.effectType == "alarm_clock" }
                .firstOrNull { androidHostDistanceMeters(zombie.latitude, zombie.longitude, it.latitude, it.longitude) <= it.radiusMeters }
            val target: Pair<Double, Double>? = when {
                repellent != null -> {
                    val away = bearingTo(repellent.latitude, repellent.longitude, zombie.latitude, zombie.longitude)
                    // A flare sends the zombie to a point one flare radius farther along the line
                    // from the flare through the zombie.
                    androidHostOffsetPoint(zombie.latitude, zombie.longitude, cos(away) * repellent.radiusMeters, sin(away) * repellent.radiusMeters)
                }
                alarm != null -> alarm.latitude to alarm.longitude
                else -> lockedTarget(zombie, living, nowMillis)
            }
            // No target means the zombie stands still.
            target ?: return@forEach
            var heading = bearingTo(zombie.latitude, zombie.longitude, target.first, target.second)
            // The step never passes the target.
            val step = (speed * seconds).coerceAtMost(androidHostDistanceMeters(zombie.latitude, zombie.longitude, target.first, target.second))
            val ahead = androidHostOffsetPoint(zombie.latitude, zombie.longitude, cos(heading) * ZOMBIE_EXTRACTION_ZOMBIE_PERSONAL_RADIUS_METERS, sin(heading) * ZOMBIE_EXTRACTION_ZOMBIE_PERSONAL_RADIUS_METERS)
            val blocked = nearbyZombies(cellOf(zombie.latitude, true), cellOf(zombie.longitude, false), spatialIndex).any { other ->
                other !== zombie && androidHostDistanceMeters(ahead.first, ahead.second, other.latitude, other.longitude) < ZOMBIE_EXTRACTION_ZOMBIE_PERSONAL_RADIUS_METERS
            }
            // A zombie in the look-ahead space makes this zombie turn once and step anyway.
            if (blocked) heading += ZOMBIE_EXTRACTION_ZOMBIE_BYPASS_ANGLE_RADIANS
            val next = androidHostOffsetPoint(zombie.latitude, zombie.longitude, cos(heading) * step, sin(heading) * step)
            zombie.latitude = next.first
            zombie.longitude = next.second
        }
    }

    private fun lockedTarget(zombie: MutableZombie, living: List<AndroidHostZombiePlayerRuntime>, nowMillis: Long): Pair<Double, Double>? {
        fun locationOf(playerId: String) = lastLocationByPlayerId[key(playerId)]
        val locked = living.firstOrNull { it.playerId.equals(zombie.targetPlayerId, ignoreCase = true) }
        // The lock holds while it lasts and the target is alive. A locked target without a ping
        // leaves the zombie idle.
        if (locked != null && zombie.targetLockedUntilMillis > nowMillis) {
            return locationOf(locked.playerId)?.let { it.latitude to it.longitude }
        }
        // Otherwise the nearest living survivor within radar range is locked for
        // targetLockSeconds, and the lock is renewed on every re-pick.
        val nearest = living.mapNotNull { state -> locationOf(state.playerId)?.let { state to androidHostDistanceMeters(zombie.latitude, zombie.longitude, it.latitude, it.longitude) } }
            .filter { it.second <= settings.zombieRadarRangeMeters }
            .minByOrNull { it.second }
            ?: return null
        zombie.targetPlayerId = nearest.first.playerId
        zombie.targetLockedUntilMillis = nowMillis + settings.targetLockSeconds * 1000L
        return locationOf(nearest.first.playerId)?.let { it.latitude to it.longitude }
    }

    private fun applyContacts(nowMillis: Long, newlyEliminated: MutableSet<String>) {
        // A survivor loses one health per tick however many zombies touch them, then is shielded
        // for damageShieldSeconds. Stunned zombies do no harm.
        playerStates.replaceAll { playerKey, state ->
            val location = lastLocationByPlayerId[playerKey]
            if (state.playerState != "alive" || location == null || state.shieldUntilMillis > nowMillis) return@replaceAll state
            val touched = zombies.any { it.stunnedUntilMillis <= nowMillis && androidHostDistanceMeters(location.latitude, location.longitude, it.latitude, it.longitude) <= settings.contactRangeMeters }
            if (!touched) return@replaceAll state
            val health = state.health - 1
            // Health 1 hit once drops to 0, so the player dies and is reported as newly
            // eliminated.
            if (health <= 0) newlyEliminated += state.playerId
            state.copy(
                health = health.coerceAtLeast(0),
                damageTaken = state.damageTaken + 1,
                playerState = if (health <= 0) "dead" else "alive",
                shieldUntilMillis = nowMillis + settings.damageShieldSeconds * 1000L,
            )
        }
    }

    /**
     * Each living survivor collects the nearest available part or crate in its radius; a crate
     * gives bonus points and, with empty hands, a random enabled item.
     */
    private fun collectObjectives(nowMillis: Long) {
        playerStates.replaceAll { playerKey, state ->
            val location = lastLocationByPlayerId[playerKey]
            if (state.playerState != "alive" || location == null) return@replaceAll state
            // Only active parts and crates within their own radius count. The objectives map
            // changes at once, so two survivors cannot collect one objective in the same tick.
            val nearest = objectives.values
                .filter { it.active && (it.role == "beacon_part" || it.role == "supply_crate") }
                .map { it to androidHostDistanceMeters(location.latitude, location.longitude, it.latitude, it.longitude) }
                .filter { (objective, distance) -> distance <= objective.radiusMeters }
                .sortedWith(AutoCollectComparator())
                .firstOrNull()?.first
                ?: return@replaceAll state
            val collected = if (nearest.role == "beacon_part") "collected" else "opened"
            objectives[nearest.objectiveId] = nearest.copy(state = collected, active = false, updatedAtUnixMillis = nowMillis)
            if (nearest.role == "beacon_part") {
                // A beacon part is worth 2 points.
                state.copy(beaconPartsCollected = state.beaconPartsCollected + 1, contributionScore = state.contributionScore + 2)
            } else {
                // The bonus is drawn inclusive: min 1 and max 3 give 1, 2 or 3.
                val bonus = random.nextInt(settings.supplyCrateBonusMin, settings.supplyCrateBonusMax + 1)
                state.copy(
                    supplyCratesOpened = state.supplyCratesOpened + 1,
                    contributionScore = state.contributionScore + bonus,
                    carriedItem = state.carriedItem.ifBlank { enabledItems().takeIf { it.isNotEmpty() }?.random(random).orEmpty() },
                )
            }
        }
    }

    /**
     * The enabled items in a fixed order. A crate picks among them with the round's Random.
     */
    private fun enabledItems(): List<String> = listOfNotNull(
        "alarm_clock".takeIf { settings.alarmClockEnabled },
        "med_kit".takeIf { settings.medKitEnabled },
        "stun_beacon".takeIf { settings.stunBeaconEnabled },
        "shield_battery".takeIf { settings.shieldBatteryEnabled },
        "repellent_flare".takeIf { settings.repellentFlareEnabled },
    )

    /**
     * The zone opens when every part is in; a survivor inside it for the hold time extracts, and
     * a short step outside (the dropout tolerance) does not reset the hold.
     */
    private fun updateExtraction(nowMillis: Long) {
        val zone = objectives.values.firstOrNull { it.role == "extraction_zone" } ?: return
        if (!zone.active) {
            // The zone opens once collected parts reach the count, and holds start on the next
            // tick.
            if (objectives.values.count { it.role == "beacon_part" && !it.active } < beaconPartsRequired) return
            objectives[zone.objectiveId] = zone.copy(state = "available", active = true, updatedAtUnixMillis = nowMillis)
            return
        }
        playerStates.replaceAll { playerKey, state ->
            val location = lastLocationByPlayerId[playerKey]
            if (state.playerState != "alive" || location == null) return@replaceAll state
            val inside = androidHostDistanceMeters(location.latitude, location.longitude, zone.latitude, zone.longitude) <= zone.radiusMeters
            val startedAt = extractionHoldStartedAtByPlayerId[playerKey]
            when {
                inside -> {
                    extractionOutsideSinceByPlayerId.remove(playerKey)
                    if (startedAt == null) extractionHoldStartedAtByPlayerId[playerKey] = nowMillis
                }
                // Stepping outside starts the dropout clock. Only a dropout longer than the
                // tolerance ends the hold, and the hold keeps counting until then.
                startedAt != null && nowMillis - extractionOutsideSinceByPlayerId.getOrPut(playerKey) { nowMillis } > settings.extractionDropoutToleranceSeconds * 1000L -> {
                    extractionHoldStartedAtByPlayerId.remove(playerKey)
                    extractionOutsideSinceByPlayerId.remove(playerKey)
                }
            }
            val holdStartedAt = extractionHoldStartedAtByPlayerId[playerKey] ?: return@replaceAll state
            // With a 10 s hold, a survivor who entered at t extracts at t + 10000 and gets 5
            // points.
            if (nowMillis - holdStartedAt < settings.extractionHoldSeconds * 1000L) return@replaceAll state
            state.copy(playerState = "extracted", contributionScore = state.contributionScore + 5)
        }
    }

    private fun spawnOverTime(nowMillis: Long) {
        if (nowMillis >= nextReinforcementAtMillis) {
            nextReinforcementAtMillis = nowMillis + settings.reinforcementIntervalSeconds * 1000L
            // Reinforcements are capped by the free slots under the active limit. A full limit
            // gives 0.
            val count = random.nextInt(settings.reinforcementZombiesMin, settings.reinforcementZombiesMax + 1)
                .coerceAtMost(settings.maxActiveZombies - zombies.size)
            repeat(count.coerceAtLeast(0)) {
                val point = spawnPointAwayFromSurvivors()
                // Ids use the size before adding and the spawn time, so they differ within one
                // tick.
                zombies += MutableZombie("zombie_${roundId}_${zombies.size}_$nowMillis", point.first, point.second)
            }
        }
        if (nowMillis >= nextCrateTrickleAtMillis) {
            nextCrateTrickleAtMillis = nowMillis + crateTrickleDelayMillis()
            // Crate ids use the tick time and the repeat index, and the radius comes from
            // settings.
            repeat(random.nextInt(ZOMBIE_EXTRACTION_CRATE_TRICKLE_SPAWN_MIN, ZOMBIE_EXTRACTION_CRATE_TRICKLE_SPAWN_MAX + 1)) {
                val point = randomPoint()
                val objectiveId = "crate_${roundId}_${nowMillis}_$it"
                objectives[objectiveId] = SignalRZombieExtractionObjectiveLive(
                    objectiveId, "supply_crate", "available", true, point.first, point.second,
                    settings.supplyCrateOpenRadiusMeters, nowMillis,
                )
            }
        }
    }

    private fun decideResult(nowMillis: Long): String? {
        val states = playerStates.values
        if (states.isEmpty()) return null
        val extracted = states.count { it.playerState == "extracted" }
        return when {
            // With nobody left alive, any extraction is a win. When time runs out with survivors
            // still alive, any extraction is also a win.
            states.none { it.playerState == "alive" } -> if (extracted > 0) "win" else "lose"
            nowMillis >= endsAtMillis -> if (extracted > 0) "win" else "lose"
            else -> null
        }
    }

    private fun liveState(nowMillis: Long): SignalRZombieExtractionLiveState {
        val zone = objectives.values.firstOrNull { it.role == "extraction_zone" }
        val living = playerStates.values.count { it.playerState == "alive" }
        return SignalRZombieExtractionLiveState(
            roundId = roundId,
            phase = when {
                finishedResult != null -> "finished"
                nowMillis < startedAtMillis -> "foundation"
                zone?.active == true -> "extraction"
                else -> "scavenge"
            },
            startingZombieCount = startingZombieCount,
            supplyCrateCount = objectives.values.count { it.role == "supply_crate" },
            beaconPartCount = beaconPartsRequired,
            activeZombieCount = zombies.size,
            beaconPartsCollected = objectives.values.count { it.role == "beacon_part" && !it.active },
            beaconPartsRequired = beaconPartsRequired,
            livingSurvivorCount = living,
            eligibleSurvivorCount = living + playerStates.values.count { it.playerState == "extracted" },
            extractionActive = zone?.active == true,
            extractionLatitude = zone?.latitude,
            extractionLongitude = zone?.longitude,
            extractionRadiusMeters = zone?.radiusMeters,
            remainingRoundSeconds = ((endsAtMillis - maxOf(nowMillis, startedAtMillis) + 999L) / 1000L).coerceAtLeast(0L).toInt(),
            roundStartsAtUnixMillis = startedAtMillis,
            objectives = objectives.values.toList(),
            effects = effects.values.toList(),
            updatedAtUnixMillis = nowMillis,
        )
    }

    private fun spawnPointAwayFromSurvivors(): Pair<Double, Double> {
        // Up to 24 draws look for a point clear of every remembered ping, dead or extracted
        // players included. Otherwise the last draw is used.
        var point = randomPoint()
        repeat(RELOCATION_ATTEMPTS) {
            val clear = lastLocationByPlayerId.values.all {
                androidHostDistanceMeters(point.first, point.second, it.latitude, it.longitude) >= settings.zombieSpawnPlayerClearanceMeters
            }
            if (clear) return point
            point = randomPoint()
        }
        return point
    }

    private fun randomPoint(): Pair<Double, Double> {
        val angle = random.nextDouble(0.0, 2 * Math.PI)
        // Points fall within 90% of the zone radius, evenly by area.
        val distance = sqrt(random.nextDouble()) * session.playZoneRadiusMeters * 0.9
        return androidHostOffsetPoint(center.first, center.second, cos(angle) * distance, sin(angle) * distance)
    }

    private fun crateTrickleDelayMillis(): Long =
        random.nextInt(ZOMBIE_EXTRACTION_CRATE_TRICKLE_DELAY_MIN_SECONDS, ZOMBIE_EXTRACTION_CRATE_TRICKLE_DELAY_MAX_SECONDS + 1) * 1000L

    /**
     * Grid cells of the steering size, counted from the zone's centre.
     */
    private fun cellOf(value: Double, latitude: Boolean): Int {
        // Latitude cells measure north of the centre, longitude cells east, with the centre's
        // cosine scale.
        val meters = if (latitude) (value - center.first) * METERS_PER_DEGREE else (value - center.second) * METERS_PER_DEGREE * cos(Math.toRadians(center.first))
        return floor(meters / ZOMBIE_EXTRACTION_ZOMBIE_STEERING_CELL_METERS).toInt()
    }

    /**
     * Packs x into the high 32 bits and y into the low 32.
     */
    private fun cellKey(cellX: Int, cellY: Int): Long = (cellX.toLong() shl 32) xor (cellY.toLong() and 0xffffffffL)

    /**
     * Lower-case keys, so player id spelling does not matter.
     */
    private fun key(playerId: String) = playerId.lowercase(Locale.US)

    private companion object {
        // Attempt count shared by relocation and zombie spawning.
        const val RELOCATION_ATTEMPTS = 24
        // A relocated objective should land at least this far from its old spot.
        const val RELOCATION_MIN_MOVE_METERS = 18.0
        const val METERS_PER_DEGREE = 111_320.0

        fun pairOrCentroid(session: AndroidHostSession, setup: AndroidHostZombieRuntimeSetup): Pair<Double, Double> {
            val lat = session.playZoneCenterLat
            val lng = session.playZoneCenterLng
            // Without a zone centre, the mean of all setup objectives and zombies is used, or 0,0
            // when there are none.
            if (lat != null && lng != null) return lat to lng
            val points = setup.objectives.map { it.latitude to it.longitude } + setup.zombies.map { it.latitude to it.longitude }
            return if (points.isEmpty()) 0.0 to 0.0 else points.map { it.first }.average() to points.map { it.second }.average()
        }

        fun bearingTo(fromLat: Double, fromLng: Double, toLat: Double, toLng: Double): Double =
            atan2((toLng - fromLng) * cos(Math.toRadians(fromLat)), toLat - fromLat)
    }
}

/**
 * Great-circle distance on a sphere of mean radius 6371 km.
 */
internal fun androidHostDistanceMeters(fromLat: Double, fromLng: Double, toLat: Double, toLng: Double): Double {
    val dLat = Math.toRadians(toLat - fromLat)
    val dLng = Math.toRadians(toLng - fromLng)
    val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(fromLat)) * cos(Math.toRadians(toLat)) * sin(dLng / 2) * sin(dLng / 2)
    return 6_371_000.0 * 2 * atan2(sqrt(a), sqrt(1 - a))
}

/**
 * The point [northMeters] north and [eastMeters] east of the given one.
 */
internal fun androidHostOffsetPoint(latitude: Double, longitude: Double, northMeters: Double, eastMeters: Double): Pair<Double, Double> {
    // Below 0.05 the longitude scale is held, so east offsets stay bounded near the poles.
    val lngScale = cos(Math.toRadians(latitude)).coerceAtLeast(0.05)
    return (latitude + northMeters / 111_320.0).coerceIn(-90.0, 90.0) to
        (longitude + eastMeters / (111_320.0 * lngScale)).coerceIn(-180.0, 180.0)
}

private fun nearbyZombies(
    cellX: Int,
    cellY: Int,
    spatialIndex: Map<Long, List<AndroidHostZombieExtractionEngine.MutableZombie>>,
): Sequence<AndroidHostZombieExtractionEngine.MutableZombie> = sequence {
    // Yields the zombies in the 3×3 block of cells around the given one.
    for (dx in -1..1) {
        for (dy in -1..1) {
            // Cell key: x in the high 32 bits, y in the low 32 bits.
            val key = ((cellX + dx).toLong() shl 32) xor ((cellY + dy).toLong() and 0xffffffffL)
            spatialIndex[key].orEmpty().forEach { yield(it) }
        }
    }
}

/**
 * Orders pairs by their Double, nearest first. sortedWith is stable, so ties keep objective order.
 */
private class AutoCollectComparator<T> : Comparator<Pair<T, Double>> {
    override fun compare(o1: Pair<T, Double>, o2: Pair<T, Double>): Int =
        compareValues(o1.second, o2.second)
}
