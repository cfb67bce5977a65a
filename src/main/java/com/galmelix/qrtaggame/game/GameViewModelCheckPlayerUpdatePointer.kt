package com.galmelix.qrtaggame.game

import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger

suspend fun GameViewModel.checkPlayerUpdatePointer(serverId: String, playerId: String, updateId: String) {
    // Set only once the update is fetched, so the id is remembered even if applying it throws.
    var shouldRememberUpdateId = false
    try {
        AndroidFirestoreUsageLogger.info("player_lifetime_update_pointer_detected", "serverId=$serverId playerId=$playerId updateId=$updateId")
        val update = repo.fetchPendingPlayerLifetimeUpdateById(serverId, playerId, updateId)
        if (update == null) {
            // The update was already claimed or is missing.
            AndroidFirestoreUsageLogger.info("player_lifetime_update_pointer_already_claimed_or_missing", "serverId=$serverId playerId=$playerId updateId=$updateId")
            return
        }
        shouldRememberUpdateId = true
        applyPlayerLifetimeUpdateAndNotify(serverId, playerId, update)
    } catch (exception: Exception) {
        _activeGameState.value = _activeGameState.value.copy(
            errorMessage = userVisibleFirestoreError(exception, "Could not apply player update.")
        )
    } finally {
        // An id is marked seen if it was fetched here or applied before; otherwise a later pointer
        // can fetch it again.
        if (shouldRememberUpdateId || updateId in appliedPlayerUpdateIds) {
            seenPlayerUpdatePointerIds.add(updateId)
            trimSeenPlayerUpdatePointers()
        }
        // Cleared on every path, including early return and failure.
        pendingPlayerUpdatePointerFetchIds.remove(updateId)
    }
}
