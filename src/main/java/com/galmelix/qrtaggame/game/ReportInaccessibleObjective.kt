/*
 * Sends a player's report that an objective cannot be reached, guarded by an in-memory cooldown
 * per server, game and player. A blocked attempt only updates the message and cooldown fields. An
 * accepted one stores the report through repo and records the time, then wakes the action through
 * SignalR and a retry keyed by the returned action id.
 */
package com.galmelix.qrtaggame.game

internal suspend fun GameViewModel.reportInaccessibleObjectiveCoroutine(
    serverId: String,
    playerId: String,
    objectiveId: String,
    objectiveType: String,
    objectiveLabel: String,
    reason: String,
    latitude: Double?,
    longitude: Double?,
    accuracyMeters: Double?,
    targetLatitude: Double?,
    targetLongitude: Double?,
    heldSeconds: Int
) {
    try {
        if (serverId.isBlank() || playerId.isBlank() || objectiveId.isBlank()) {
            _activeGameState.value = _activeGameState.value.copy(message = "Missing objective report details.")
            return
        }

        // With no invite the game id is empty, and that empty value still goes into the cooldown
        // key and the request.
        val gameId = _activeGameState.value.invite?.gameId.orEmpty()
        val cooldownMillis = inaccessibleObjectiveReportCooldownMillis(
            _syncSettings.value.gameDurationMinutes
        )
        // Cooldown is tracked per server, game and player.
        val cooldownKey = listOf(serverId.trim(), gameId.trim(), playerId.trim()).joinToString("|")
        val now = System.currentTimeMillis()
        // A key that was never reported falls back to 0, so the elapsed time is huge and the
        // remaining time negative, which lets the first report through.
        val lastReportedAt = lastInaccessibleObjectiveReportAtByGamePlayerKey[cooldownKey] ?: 0L
        // Example: a 300000 ms cooldown, a last report at 1000000 and now at 1120000 give 300000 -
        // 120000 = 180000 ms left, so the report is refused.
        val remainingMillis = cooldownMillis - (now - lastReportedAt)

        if (remainingMillis > 0L) {
            _activeGameState.value = _activeGameState.value.copy(
                message = "Report cooldown active. Try again in ${
                    inaccessibleObjectiveReportCooldownRemainingText(remainingMillis)
                }.",
                inaccessibleReportCooldownKey = cooldownKey,
                inaccessibleReportCooldownUntilMillis = lastReportedAt + cooldownMillis,
                inaccessibleReportCooldownDurationMillis = cooldownMillis
            )
            return
        }

        // Repo gets the cooldown in seconds, while the in-memory check above uses milliseconds;
        // both come from the same game duration.
        val cooldownSeconds = inaccessibleObjectiveReportCooldownSeconds(
            _syncSettings.value.gameDurationMinutes
        )
        val actionId = repo.requestInaccessibleObjectiveReport(
            serverId = serverId,
            gameId = gameId,
            reporterId = playerId,
            objectiveId = objectiveId,
            objectiveType = objectiveType,
            objectiveLabel = objectiveLabel,
            reason = reason,
            latitude = latitude,
            longitude = longitude,
            accuracyMeters = accuracyMeters,
            targetLatitude = targetLatitude,
            targetLongitude = targetLongitude,
            heldSeconds = heldSeconds,
            cooldownSeconds = cooldownSeconds
        )
        // The time is stored only after the repo call returns, so a failed send starts no
        // cooldown.
        lastInaccessibleObjectiveReportAtByGamePlayerKey[cooldownKey] = now
        sendSignalRActionWakeupIfEnabled(
            serverId = serverId,
            gameId = gameId,
            playerId = playerId,
            actionId = actionId,
            actionType = "report_inaccessible_objective"
        )
        startObjectiveActionWakeupRetry(
            serverId = serverId,
            gameId = gameId,
            playerId = playerId,
            objectiveId = objectiveId,
            actionId = actionId,
            actionType = "report_inaccessible_objective"
        )
        // The reason is compared ignoring case, and the cooldown end here counts from now, which
        // matches what the next attempt will check.
        _activeGameState.value = _activeGameState.value.copy(
            message = if (reason.equals("ghost_inaccessible", ignoreCase = true)) {
                "Ghost signal report sent. Report cooldown started."
            } else {
                "Objective issue sent to the host. Report cooldown started."
            },
            inaccessibleReportCooldownKey = cooldownKey,
            inaccessibleReportCooldownUntilMillis = now + cooldownMillis,
            inaccessibleReportCooldownDurationMillis = cooldownMillis
        )
    } catch (e: Exception) {
        _activeGameState.value = _activeGameState.value.copy(
            message = userVisibleFirestoreError(e, "Could not report objective issue.")
        )
    }
}
