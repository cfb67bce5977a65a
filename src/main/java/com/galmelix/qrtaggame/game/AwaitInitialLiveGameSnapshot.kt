/*
 * Suspends until the live game snapshot's five initial loads have all completed. Since the awaits
 * run in sequence, it resumes once the slowest of them finishes.
 */
package com.galmelix.qrtaggame.game

internal suspend fun awaitInitialLiveGameSnapshot(
    state: GameRepository.LiveGameSnapshotState,
) {
    state.initialServerRootLoaded.await()
    state.initialPlayersLoaded.await()
    state.initialLocationsLoaded.await()
    state.initialScoreboardLoaded.await()
    state.initialObjectivesLoaded.await()
}
