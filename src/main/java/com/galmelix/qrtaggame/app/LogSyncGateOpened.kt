/*
 * Writes one usage-log entry when the start-sync gate opens. The entry records the sync
 * generation, the snapshot's status and mode, the host's release and delay-end times, and the
 * local fallback release time, so host timing can be compared with the local timing.
 */
package com.galmelix.qrtaggame.app

import androidx.compose.runtime.State
import com.galmelix.qrtaggame.game.GameSnapshot
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger

internal fun logSyncGateOpened(
    syncGenerationKey: String,
    localFallbackEndsAtMillis: Long,
    gameSnapshot: State<GameSnapshot>
) {
    // All snapshot fields are read from the State at call time.
    AndroidFirestoreUsageLogger.info(
        "start_sync_route_gate_opened",
        "generation=$syncGenerationKey status=${gameSnapshot.value.status} mode=${gameSnapshot.value.gameMode} hostReleaseAt=${gameSnapshot.value.startSyncReleaseAtMillis} hostDelayEndsAt=${gameSnapshot.value.gameplayStartDelayEndsAtMillis} localReleaseAt=$localFallbackEndsAtMillis"
    )
}
