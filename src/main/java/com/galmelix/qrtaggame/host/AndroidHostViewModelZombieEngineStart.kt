/*
 * Runs the Zombie Extraction loop for one launch. It picks the round setup from the copy embedded
 * in the session and the repository's durable copy. When the round id changes it builds a new
 * engine and clears the throttles, the bridge and the persisted marker. It then ticks once per
 * second until the job is cancelled.
 */
package com.galmelix.qrtaggame.host

import com.galmelix.qrtaggame.game.AndroidHostLocalRadarBridge
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun AndroidHostViewModel.runZombieExtractionEngineLoop(session: AndroidHostSession) {
    val embeddedSetup = session.zombieExtractionRuntime
    // false is passed through to the repository's loader as given.
    val durableSetup = repo.loadZombieExtractionRuntimeSetup(session, false)
    // Latest started setup with a round id wins; on equal start times the durable one is kept.
    val effectiveSetup = listOfNotNull(
        durableSetup?.takeIf { it.roundId.isNotBlank() },
        embeddedSetup?.takeIf { it.roundId.isNotBlank() },
    ).maxByOrNull { it.startedAtMillis }
    // The label is chosen by equals, so when both setups are equal it says durable.
    val setupSource = when (effectiveSetup) {
        durableSetup -> "durable"
        embeddedSetup -> "embedded"
        else -> "none"
    }
    if (effectiveSetup == null || effectiveSetup.roundId.isBlank()) {
        AndroidFirestoreUsageLogger.info(
            "android_host_zombie_engine_setup_missing",
            "serverId=${session.serverId} gameId=${session.gameId} embeddedRoundId=${embeddedSetup?.roundId.orEmpty()} durableRoundId=${durableSetup?.roundId.orEmpty()}",
        )
        return
    }
    if (
        embeddedSetup != null &&
        durableSetup != null &&
        embeddedSetup.roundId.isNotBlank() &&
        durableSetup.roundId.isNotBlank() &&
        !embeddedSetup.roundId.equals(durableSetup.roundId, ignoreCase = true)
    ) {
        AndroidFirestoreUsageLogger.info(
            "android_host_zombie_extraction_runtime_setup_reconciled",
            "serverId=${session.serverId} gameId=${session.gameId} embeddedRoundId=${embeddedSetup.roundId} durableRoundId=${durableSetup.roundId} embeddedZombies=${embeddedSetup.zombies.size} durableZombies=${durableSetup.zombies.size}",
        )
    }
    // A loop restarted for the same round, for example after a resume, keeps the running engine
    // and its state.
    if (zombieEngine?.roundId != effectiveSetup.roundId) {
        zombieEngine = AndroidHostZombieExtractionEngine(
            session.copy(zombieExtractionRuntime = effectiveSetup),
            effectiveSetup,
        )
        zombieOutput = null
        lastZombieExtractionBridgeTickLogMillis = 0L
        clearRemoteBroadcastThrottleState()
        zombieFinalPersistedRoundId = ""
        AndroidHostLocalRadarBridge.clearZombieExtractionState(session.serverId, session.gameId)
        // The bridge is seeded with the starting zombies and no live state until the first tick.
        AndroidHostLocalRadarBridge.publishZombieExtractionLiveState(
            session.serverId,
            session.gameId,
            effectiveSetup.zombies,
            null,
        )
        AndroidFirestoreUsageLogger.info(
            "android_host_zombie_extraction_local_round_reset",
            "serverId=${session.serverId} gameId=${session.gameId} engineRoundId=${effectiveSetup.roundId} bridgeRoundId=${effectiveSetup.roundId} embeddedRoundId=${embeddedSetup?.roundId.orEmpty()} durableRoundId=${durableSetup?.roundId.orEmpty()} zombies=${effectiveSetup.zombies.size} source=$setupSource embeddedStartedAt=${embeddedSetup?.startedAtMillis ?: 0L} durableStartedAt=${durableSetup?.startedAtMillis ?: 0L}",
        )
    }
    // Every tick gets this copy, which holds the chosen setup instead of the embedded one.
    val currentSession = session.copy(zombieExtractionRuntime = effectiveSetup)
    while (coroutineContext.isActive) {
        tickZombieExtractionEngineSafely(currentSession)
        delay(1_000L)
    }
}
