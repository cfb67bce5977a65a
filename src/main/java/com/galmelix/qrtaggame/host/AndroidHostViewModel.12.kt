package com.galmelix.qrtaggame.host

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galmelix.qrtaggame.game.SignalRZombieExtractionLiveState
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AndroidHostViewModel : ViewModel() {
    private var zombieTagEngineJob: Job? = null
    private var zombieTagLiveState: SignalRZombieExtractionLiveState? = null
    private var zombieTagRoundId: String = ""
    private var zombieTagStartedAtMillis: Long = 0L
    private var zombieTagNextCrateSpawnAtMillis: Long = 0L
    private val zombieTagCratesById = linkedMapOf<String, AndroidHostZombieTagRuntimeCrate>()
    private val zombieTagCarriedItemByPlayerId = mutableMapOf<String, String>()
    private val zombieTagRotMaskUntilByPlayerId = mutableMapOf<String, Long>()
    private val zombieTagPanicShieldUntilByPlayerId = mutableMapOf<String, Long>()
    private val zombieTagRuntimeStatsByPlayerId = mutableMapOf<String, AndroidHostZombieTagRuntimeStats>()
    private val zombieTagDecoyEffectsById = linkedMapOf<String, AndroidHostZombieTagRuntimeEffect>()

    private fun startZombieTagEngineIfNeeded(session: AndroidHostSession) {
        // Any other game mode stops the loop and wipes all zombie-tag state.
        if (!session.gameMode.equals("zombie_tag", ignoreCase = true)) {
            zombieTagEngineJob?.cancel()
            zombieTagEngineJob = null
            resetZombieTagRuntime()
            return
        }

        // Pausing stops the loop but keeps the round state, so resuming with the same round id
        // continues where it left off.
        if (session.status.equals("Paused", ignoreCase = true)) {
            zombieTagEngineJob?.cancel()
            zombieTagEngineJob = null
            return
        }

        if (!session.status.equals("Active", ignoreCase = true)) {
            return
        }

        // This stops a second tick loop from starting while one is still running.
        if (zombieTagEngineJob?.isActive == true) {
            return
        }

        initializeZombieTagRuntimeIfNeeded(session)
        // Tick the engine once per second until the coroutine is cancelled.
        zombieTagEngineJob = viewModelScope.launch {
            while (isActive) {
                // Every tick receives the session captured when the loop was launched.
                tickZombieTagEngineSafely(session)
                delay(1_000)
            }
        }
    }

    private fun resetZombieTagRuntime() {
        zombieTagRoundId = ""
        zombieTagStartedAtMillis = 0L
        zombieTagLiveState = null
        zombieTagCratesById.clear()
        zombieTagCarriedItemByPlayerId.clear()
        zombieTagRotMaskUntilByPlayerId.clear()
        zombieTagPanicShieldUntilByPlayerId.clear()
        zombieTagRuntimeStatsByPlayerId.clear()
        zombieTagDecoyEffectsById.clear()
        zombieTagNextCrateSpawnAtMillis = 0L
    }

    private fun zombieTagRuntimeStatsSnapshot(): Map<String, AndroidHostZombieTagRuntimeStats> {
        // The new map keeps its entries even when later increments replace the stored values.
        return zombieTagRuntimeStatsByPlayerId.mapValues { it.value }
    }

    private fun incrementZombieTagRuntimeStats(
        playerId: String,
        cratesOpened: Int = 0,
        itemsUsed: Int = 0,
        rotMasksUsed: Int = 0,
        decoyMeatsUsed: Int = 0,
        panicShieldsUsed: Int = 0
    ) {
        if (playerId.isBlank()) {
            return
        }

        // Locale.US keeps lowercasing the same on every device locale, so ids differing only in
        // case share one counter.
        val key = playerId.lowercase(Locale.US)
        val existing = zombieTagRuntimeStatsByPlayerId[key] ?: AndroidHostZombieTagRuntimeStats()
        // Deltas add to the stored totals. For example, 2 crates opened plus 1 gives 3.
        zombieTagRuntimeStatsByPlayerId[key] = existing.copy(
            cratesOpened = existing.cratesOpened + cratesOpened,
            itemsUsed = existing.itemsUsed + itemsUsed,
            rotMasksUsed = existing.rotMasksUsed + rotMasksUsed,
            decoyMeatsUsed = existing.decoyMeatsUsed + decoyMeatsUsed,
            panicShieldsUsed = existing.panicShieldsUsed + panicShieldsUsed
        )
    }

    private fun initializeZombieTagRuntimeIfNeeded(session: AndroidHostSession) {
        val roundId = session.gameId.takeIf { it.isNotBlank() } ?: session.serverId
        // The round counts as already set up only when the id matches, ignoring case, and a start
        // time exists. Reaching here again for the same round keeps its crates, effects and stats.
        if (zombieTagRoundId.equals(roundId, ignoreCase = true) && zombieTagStartedAtMillis > 0L) {
            return
        }

        resetZombieTagRuntime()
        zombieTagRoundId = roundId
        zombieTagStartedAtMillis = System.currentTimeMillis()
    }

}
