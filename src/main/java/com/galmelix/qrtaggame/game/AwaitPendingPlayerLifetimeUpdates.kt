/*
 * Suspends until the pending player updates listener reports its initial load.
 */
package com.galmelix.qrtaggame.game

internal suspend fun awaitPendingPlayerLifetimeUpdates(
    state: GameRepository.PendingPlayerUpdatesListenerState,
) {
    state.initialLoaded.await()
}
