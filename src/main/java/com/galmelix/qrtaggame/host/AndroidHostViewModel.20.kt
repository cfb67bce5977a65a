package com.galmelix.qrtaggame.host

import androidx.lifecycle.ViewModel
import com.galmelix.qrtaggame.game.SignalRGhostRadarUpdate
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.math.max
import kotlin.random.Random

class AndroidHostViewModel : ViewModel() {
    private val repo = AndroidHostRepository()

    private val _state = MutableStateFlow(AndroidHostUiState())
    private val hostSignalRClient = AndroidHostSignalRAuthorityClient()
    private var ghostEngineJob: Job? = null
    private val ghostTargetById = mutableMapOf<String, AndroidHostGhostTarget>()
    private val ghostLureUntilByObjectiveId = mutableMapOf<String, Long>()
    private val ghostLureTargetByObjectiveId = mutableMapOf<String, AndroidHostGhostTarget>()
    private val ghostShieldUntilByPlayerId = mutableMapOf<String, Long>()

    // Picks the ghost's next target (lure, flight, attack, hunt or wander) and moves it one step toward it.
    private suspend fun moveGhostForAndroidHost(
        session: AndroidHostSession,
        ghost: SignalRGhostRadarUpdate,
        hunters: List<AndroidHostGhostHunterSnapshot>,
        nowMillis: Long,
    ): SignalRGhostRadarUpdate {
        // Inactive or already captured ghosts are normalised to "captured" and never move again.
        if (!ghost.active || ghost.ghostState.equals("captured", true)) {
            return ghost.copy(ghostState = "captured", active = false, updatedAtMillis = nowMillis)
        }
        // While the hunt start is syncing, the ghost holds its position and only its timestamp
        // advances.
        if (isGhostHuntStartSyncActive(session, nowMillis)) {
            return ghost.copy(updatedAtMillis = nowMillis)
        }

        val behavior = ghost.ghostType.ifBlank { "normal" }.lowercase()
        val trapHunter = nearestActiveTrapHunterForOtherGhost(ghost, hunters, nowMillis)
        // A hunter is exempt from being targeted while shielded (the shield time is later than
        // now), while a trap-break attack on them is pending, or while they are charging a trap.
        val eligibleHunters = hunters.filter { hunter ->
            val playerId = hunter.player.playerId
            (ghostShieldUntilByPlayerId[playerId] ?: 0L) <= nowMillis &&
                !isGhostTrapBreakAttackPending(playerId, nowMillis) &&
                !isHunterChargingAnyGhostTrapLocally(playerId, nowMillis)
        }
        val nearestHunter = eligibleHunters.minByOrNull { hunter ->
            distanceMeters(ghost.latitude, ghost.longitude, hunter.location.latitude, hunter.location.longitude)
        }
        // A hunter counts as moving after 0.75 m of travel or at 0.9 m/s or more. A missing speed
        // counts as 0.
        val nearestMoving = eligibleHunters
            .filter { hunter -> hunter.movedMeters >= GHOST_MOVING_HUNTER_REPLAY_METERS || (hunter.location.speedMetersPerSecond ?: 0.0) >= 0.9 }
            .minByOrNull { hunter ->
                distanceMeters(ghost.latitude, ghost.longitude, hunter.location.latitude, hunter.location.longitude)
            }

        var nextState = ghost.ghostState.ifBlank { "wandering" }
        // If no target is cached, one is created so the ghost always has somewhere to go.
        val currentTarget = ghostTargetById[ghost.objectiveId] ?: ensureGhostTarget(session, ghost)

        // Shy ghosts only touch a hunter at very close range; the others reach a bit further.
        val attackRadius = if (behavior == "shy") {
            GHOST_PASS_THROUGH_ATTACK_IF_HUNTER_IS_CLOSE_METERS
        } else {
            // With the 2.0 m base, non-shy ghosts attack within 4.0 m and shy ones within 2.0 m.
            GHOST_PASS_THROUGH_ATTACK_IF_HUNTER_IS_CLOSE_METERS.coerceAtLeast(4.0)
        }
        val contactHunter = nearestHunter?.takeIf { hunter ->
            !isHunterChargingAnyGhostTrapLocally(hunter.player.playerId, nowMillis) &&
                distanceMeters(ghost.latitude, ghost.longitude, hunter.location.latitude, hunter.location.longitude) <= attackRadius
        }

        val activeLureTarget = ghostLureTargetByObjectiveId[ghost.objectiveId]
        val lureActive = activeLureTarget != null && (ghostLureUntilByObjectiveId[ghost.objectiveId] ?: 0L) > nowMillis
        // An expired lure is cleared here, so a later tick does not treat it as still pending.
        if (!lureActive && (ghostLureUntilByObjectiveId[ghost.objectiveId] ?: 0L) > 0L) {
            ghostLureUntilByObjectiveId.remove(ghost.objectiveId)
            ghostLureTargetByObjectiveId.remove(ghost.objectiveId)
        }

        // Branch order sets the priority: lure, then fleeing a trap, then attacking, then
        // behaviour-specific moves.
        val targetPoint = when {
            activeLureTarget != null && (ghostLureUntilByObjectiveId[ghost.objectiveId] ?: 0L) > nowMillis -> {
                nextState = "lured"
                activeLureTarget
            }
            trapHunter != null -> {
                nextState = "fleeing"
                pointAwayFromHunter(session, ghost, trapHunter, GHOST_TRAP_FLEE_DISTANCE_METERS)
            }
            // If the attack cannot be reserved, evaluation falls through to the trickster, shy and
            // notice branches.
            contactHunter != null && reserveGhostAttack(ghost, contactHunter.player.playerId, nowMillis) -> {
                val attackedPlayerId = contactHunter.player.playerId
                val attackResult = try {
                    repo.applyGhostHuntGhostAttack(
                        session = session,
                        playerId = attackedPlayerId,
                        ghost = ghost,
                        reason = if (contactHunter.movedMeters >= GHOST_MOVING_HUNTER_REPLAY_METERS) "ghost_contact_moving_hunter" else "ghost_contact_hunter",
                    )
                } catch (throwable: Exception) {
                    AndroidFirestoreUsageLogger.info(
                        "android_host_ghost_attack_failed",
                        "serverId=${session.serverId} gameId=${session.gameId} playerId=$attackedPlayerId ghostId=${ghost.objectiveId} error=${throwable.message.orEmpty()}",
                    )
                    // A failed attack is logged and treated as no result. The ghost still retreats
                    // below.
                    null
                } finally {
                    // The reservation is released whether the attack was accepted, rejected or
                    // threw.
                    releaseGhostAttackReservation(ghost, attackedPlayerId)
                }

                // The shield cache is updated from every result before it is acted on.
                attackResult?.let { syncGhostShieldCacheFromResult(it) }

                when {
                    attackResult == null -> Unit

                    !attackResult.accepted -> {
                        if (attackResult.errorCode.equals("hunter_shielded", ignoreCase = true)) {
                            // A shield with no future expiry falls back to 10 s. max() keeps a
                            // longer shield that is already cached, so it is never shortened.
                            val shieldUntilMillis = attackResult.targetShieldUntilMillis.takeIf { it > nowMillis }
                                ?: (nowMillis + 10_000L)
                            ghostShieldUntilByPlayerId[attackedPlayerId] = max(
                                ghostShieldUntilByPlayerId[attackedPlayerId] ?: 0L,
                                shieldUntilMillis,
                            )
                        }
                    }

                    else -> {
                        // The notice id includes the ghost, the player and the tick time, so each
                        // attack gets its own id.
                        hostSignalRClient.sendActionResultNotice(
                            session = session,
                            noticeId = "ghost_attack_${ghost.objectiveId}_${attackedPlayerId}_$nowMillis",
                            actionType = "ghost_attack",
                            scanActorId = attackedPlayerId,
                            status = true,
                            message = attackResult.message,
                            resultCode = if (attackResult.targetEliminated) "ghost_attack_eliminated" else "ghost_attack",
                        )
                        // A finished game stops the ghost engine and marks the cached session
                        // "Finished".
                        if (attackResult.gameFinished) {
                            _state.value = _state.value.copy(
                                ghostEngineRunning = false,
                                session = _state.value.session?.copy(status = "Finished"),
                                message = attackResult.message,
                            )
                            ghostEngineJob?.cancel()
                            ghostEngineJob = null
                        }
                        // An eliminated player's radar is sent without the ghost radar.
                        sendRadarForPlayer(session, attackedPlayerId, includeGhostRadar = !attackResult.targetEliminated)
                    }
                }
                // After any contact attempt, whatever the outcome, the ghost retreats 14.25 m away
                // from that hunter.
                nextState = "passing_through"
                pointAwayFromHunter(
                    session = session,
                    ghost = ghost,
                    hunter = contactHunter,
                    desiredMeters = GHOST_ATTACK_RETREAT_DISTANCE_METERS,
                )
            }
            behavior == "trickster" && nearestHunter != null -> {
                val distanceMeters = distanceMeters(ghost.latitude, ghost.longitude, nearestHunter.location.latitude, nearestHunter.location.longitude)
                when {
                    // Within 12.25 m, a trickster flickers 35% of the time to a point 16.25 m
                    // away. Within 8.25 m it otherwise hunts. This is rolled fresh each tick.
                    distanceMeters <= GHOST_TRICKSTER_INSPECT_DISTANCE_METERS && Random.nextDouble() < GHOST_TRICKSTER_INSPECT_CHANCE -> {
                        nextState = "flickering"
                        pointAwayFromHunter(session, ghost, nearestHunter, GHOST_TRICKSTER_INSPECT_DISTANCE_METERS + 4.0)
                    }
                    distanceMeters <= GHOST_NORMAL_INSPECT_DISTANCE_METERS -> {
                        nextState = "hunting"
                        AndroidHostGhostTarget(nearestHunter.location.latitude, nearestHunter.location.longitude)
                    }
                    else -> currentTarget
                }
            }
            // Shy ghosts flee only from moving hunters within 12 m, aiming 20 m away. With no
            // eligible hunter, every ghost keeps its current target.
            behavior == "shy" || nearestHunter == null -> {
                if (behavior == "shy" && nearestMoving != null && distanceMeters(ghost.latitude, ghost.longitude, nearestMoving.location.latitude, nearestMoving.location.longitude) <= GHOST_SHY_FLEE_DISTANCE_METERS) {
                    nextState = "fleeing"
                    pointAwayFromHunter(session, ghost, nearestMoving, GHOST_SHY_FLEE_DISTANCE_METERS + 8.0)
                } else {
                    currentTarget
                }
            }
            else -> {
                // Aggressive ghosts notice hunters within 16.2 m, others within 8.25 m. Tricksters
                // never reach this branch.
                val radius = if (behavior == "aggressive") GHOST_AGGRESSIVE_NOTICE_METERS else GHOST_NORMAL_NOTICE_METERS
                if (distanceMeters(ghost.latitude, ghost.longitude, nearestHunter.location.latitude, nearestHunter.location.longitude) > radius) {
                    currentTarget
                } else {
                    nextState = "hunting"
                    AndroidHostGhostTarget(nearestHunter.location.latitude, nearestHunter.location.longitude)
                }
            }
        }

        val nearestGhost = nearestActiveGhostNeighbor(ghost)
        // Outside a lure, a neighbour ghost closer than 8 m overrides the target with a point 14 m
        // away. Hunting, fleeing and flickering keep their state names.
        val finalTarget = if (!lureActive && nearestGhost != null && nearestGhost.second < GHOST_GHOST_COLLISION_STEP_METERS) {
            if (nextState != "hunting" && nextState != "fleeing" && nextState != "flickering") {
                nextState = "wandering"
            }
            pointAwayFromGhost(session, ghost, nearestGhost.first, GHOST_GHOST_COLLISION_STEP_METERS + 6.0)
        } else {
            targetPoint
        }

        // Within 2 m of the target, a new random target is chosen so the ghost never idles on a
        // reached point.
        val arrivedAtTarget = distanceMeters(ghost.latitude, ghost.longitude, finalTarget.latitude, finalTarget.longitude) <= GHOST_ARRIVAL_DISTANCE_METERS
        val resolvedTarget = if (arrivedAtTarget) {
            if (nextState != "hunting" && nextState != "fleeing" && nextState != "flickering") {
                nextState = "wandering"
            }
            randomGhostTarget(session, ghost)
        } else {
            finalTarget
        }

        // The target is cached so the next tick continues toward it.
        ghostTargetById[ghost.objectiveId] = resolvedTarget
        // Speed depends on both the behaviour and the resolved state.
        val speed = ghostSpeedMetersPerSecond(behavior, nextState)
        val next = moveToward(ghost.latitude, ghost.longitude, resolvedTarget.latitude, resolvedTarget.longitude, speed)
        return ghost.copy(
            latitude = next.first,
            longitude = next.second,
            ghostState = nextState,
            updatedAtMillis = nowMillis,
        )
    }

}

private const val GHOST_ATTACK_RETREAT_DISTANCE_METERS = 14.25

private const val GHOST_PASS_THROUGH_ATTACK_IF_HUNTER_IS_CLOSE_METERS = 2.0

private const val GHOST_MOVING_HUNTER_REPLAY_METERS = 0.75

private const val GHOST_SHY_FLEE_DISTANCE_METERS = 12.0

private const val GHOST_TRAP_FLEE_DISTANCE_METERS = 21.0

private const val GHOST_NORMAL_NOTICE_METERS = 8.25

private const val GHOST_AGGRESSIVE_NOTICE_METERS = 16.2

private const val GHOST_TRICKSTER_INSPECT_DISTANCE_METERS = 12.25

private const val GHOST_TRICKSTER_INSPECT_CHANCE = 0.35

private const val GHOST_NORMAL_INSPECT_DISTANCE_METERS = 8.25

private const val GHOST_GHOST_COLLISION_STEP_METERS = 8.0

private const val GHOST_ARRIVAL_DISTANCE_METERS = 2.0
