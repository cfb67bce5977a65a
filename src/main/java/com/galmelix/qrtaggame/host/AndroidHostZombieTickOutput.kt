/*
 * Bundles one tick's results: zombie radar updates, the live extraction state, per-player runtime
 * keyed by id, newly eliminated ids and the peak zombie count.
 */
package com.galmelix.qrtaggame.host

import com.galmelix.qrtaggame.game.SignalRZombieExtractionLiveState
import com.galmelix.qrtaggame.game.SignalRZombieRadarUpdate

data class AndroidHostZombieTickOutput(
    val zombies: List<SignalRZombieRadarUpdate>,
    val liveState: SignalRZombieExtractionLiveState,
    val playerStates: Map<String, AndroidHostZombiePlayerRuntime>,
    val newlyEliminatedPlayerIds: Set<String> = emptySet(),
    val finishedResult: String? = null,
    val peakZombieCount: Int = 0
)
