/*
 * Suspends until the event log listener has finished its initial load.
 */
package com.galmelix.qrtaggame.game

internal suspend fun awaitEventLogInitialLoaded(
    state: GameRepository.EventLogListenerState,
) {
    state.initialLoaded.await()
}
