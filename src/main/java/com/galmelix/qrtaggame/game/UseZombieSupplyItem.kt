/*
 * Deploys a zombie supply item by asking the repository to record its use at the player's
 * position, then requests wakeups for the returned action id. It sends one immediate SignalR
 * wakeup and starts a supply-item wakeup retry that also gets the original item type. A blank id
 * or item type, or any thrown exception, ends with an explanatory message in place of the success
 * text.
 */
package com.galmelix.qrtaggame.game

internal suspend fun GameViewModel.runUseZombieSupplyItem(serverId: String, playerId: String, itemType: String, latitude: Double, longitude: Double, accuracyMeters: Double?) {
        try {
            if (serverId.isBlank() || playerId.isBlank() || itemType.isBlank()) {
                _activeGameState.value = _activeGameState.value.copy(message = "Missing supply item details.")
                return
            }
            val actionId = repo.requestUseZombieSupplyItem(
                serverId = serverId,
                playerId = playerId,
                itemType = itemType,
                latitude = latitude,
                longitude = longitude,
                accuracyMeters = accuracyMeters
            )
            // This is empty when no invite is held, and both wakeup calls receive this same value.
            val gameIdForWakeup = _activeGameState.value.invite?.gameId.orEmpty()
            sendSignalRActionWakeupIfEnabled(
                serverId = serverId,
                gameId = gameIdForWakeup,
                playerId = playerId,
                actionId = actionId,
                actionType = "use_zombie_supply_item"
            )
            startZombieSupplyItemWakeupRetry(
                serverId = serverId,
                gameId = gameIdForWakeup,
                playerId = playerId,
                originalItemType = itemType,
                actionId = actionId
            )
            _activeGameState.value = _activeGameState.value.copy(message = "Supply item deployed.")
        } catch (e: Exception) {
            _activeGameState.value = _activeGameState.value.copy(message = userVisibleFirestoreError(e, "Could not deploy supply item."))
        }
    }
