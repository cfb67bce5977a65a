/*
 * Requests use of a Zombie Tag item for a player at a location, then sends a wakeup, schedules
 * wakeup retries and reports the outcome in the status text. Blank ids or a blank item type stop
 * early with a message. An exception from any call becomes an error status.
 */
package com.galmelix.qrtaggame.game

internal class UseZombieTagItemAction(
    private val serverId: String,
    private val playerId: String,
    private val itemType: String,
    private val model: GameViewModel,
    private val latitude: Double,
    private val longitude: Double,
    private val accuracyMeters: Double?
) {
    suspend fun run() {
        try {
            if (serverId.isBlank() || playerId.isBlank() || itemType.isBlank()) {
                model._activeGameState.value =
                    model._activeGameState.value.copy(statusText = "Missing Zombie Tag item details.")
                return
            }

            // The returned request id serves as the action id for both the wakeup and its retries.
            val requestId = model.repo.requestUseZombieTagItem(
                serverId = serverId,
                playerId = playerId,
                itemType = itemType,
                latitude = latitude,
                longitude = longitude,
                accuracyMeters = accuracyMeters
            )

            val game = model._activeGameState.value.invite
            // With no invite in the active state, the game id is empty and the wakeup calls still
            // run.
            val gameId = game?.gameId.orEmpty()

            model.sendSignalRActionWakeupIfEnabled(
                serverId = serverId,
                gameId = gameId,
                playerId = playerId,
                actionId = requestId,
                actionType = "use_zombie_tag_item"
            )
            model.startZombieSupplyItemWakeupRetry(
                serverId = serverId,
                gameId = gameId,
                playerId = playerId,
                originalItemType = itemType,
                actionId = requestId,
                actionType = "use_zombie_tag_item",
                logReason = "zombie_tag_item_wakeup_retry"
            )

            // This text is shown once the request and both wakeup calls return without throwing.
            model._activeGameState.value =
                model._activeGameState.value.copy(statusText = "Survivor item used.")
        } catch (e: Exception) {
            // Any failure, including one from the wakeup calls, replaces the status with a message
            // built from the exception and the fallback text.
            model._activeGameState.value =
                model._activeGameState.value.copy(
                    statusText = model.userVisibleFirestoreError(e, "Could not use Zombie Tag item.")
                )
        }
    }
}
