package com.galmelix.qrtaggame.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.galmelix.qrtaggame.game.GameNotification
import com.galmelix.qrtaggame.game.GameNotificationDisplayMode
import com.galmelix.qrtaggame.game.GameNotificationType
import com.galmelix.qrtaggame.game.GameSnapshot
import com.galmelix.qrtaggame.game.GameViewModel
import com.galmelix.qrtaggame.game.ProximityTagTarget
import com.galmelix.qrtaggame.game.RadarReportTarget
import com.galmelix.qrtaggame.scan.parsePlayerTagInvite

// Action handlers that forward player, objective and host-control requests to the game
// view model.
private fun useZombieSupplyItemAction(
    model: GameViewModel,
    uiState: State<ActiveGameUiState>,
    itemType: String,
    latitude: Double,
    longitude: Double,
    accuracyMeters: Double?
) {
    // A missing invite or player is sent as an empty id instead of skipping the call. The view
    // model decides what an empty id means. Every forwarder below that uses `?: ""` follows the
    // same rule.
    val invite = activeGameUiState(uiState).invite
    val player = activeGameUiState(uiState).player
    model.useZombieSupplyItem(
        serverId = invite?.serverId ?: "",
        playerId = player?.playerId ?: "",
        itemType = itemType,
        latitude = latitude,
        longitude = longitude,
        accuracyMeters = accuracyMeters
    )
}

private fun reportRadarTargetInaccessibleAction(
    model: GameViewModel,
    uiState: State<ActiveGameUiState>,
    target: RadarReportTarget,
    latitude: Double?,
    longitude: Double?,
    accuracyMeters: Double?
) {
    val invite = activeGameUiState(uiState).invite
    val player = activeGameUiState(uiState).player
    // Radar reports always send the reason "inaccessible" and hint stage 3. The ghost report below
    // sends a different reason and stage 0.
    model.reportInaccessibleObjective(
        serverId = invite?.serverId ?: "",
        playerId = player?.playerId ?: "",
        objectiveId = target.objectiveId,
        objectiveType = target.objectiveType,
        objectiveLabel = target.objectiveLabel,
        reason = "inaccessible",
        latitude = latitude,
        longitude = longitude,
        accuracyMeters = accuracyMeters,
        objectiveLatitude = target.latitude,
        objectiveLongitude = target.longitude,
        hintStage = 3
    )
}

private fun startGhostTrapChargeAction(
    model: GameViewModel,
    uiState: State<ActiveGameUiState>,
    objectiveId: String,
    latitude: Double,
    longitude: Double,
    accuracyMeters: Double?,
    chargeSeconds: Int,
    objectiveLatitude: Double,
    objectiveLongitude: Double
) {
    val invite = activeGameUiState(uiState).invite
    val player = activeGameUiState(uiState).player
    model.startGhostTrapCharge(
        serverId = invite?.serverId ?: "",
        playerId = player?.playerId ?: "",
        objectiveId = objectiveId,
        latitude = latitude,
        longitude = longitude,
        accuracyMeters = accuracyMeters,
        chargeSeconds = chargeSeconds,
        objectiveLatitude = objectiveLatitude,
        objectiveLongitude = objectiveLongitude
    )
}

private fun cancelGhostTrapChargeAction(
    model: GameViewModel,
    uiState: State<ActiveGameUiState>,
    objectiveId: String,
    latitude: Double,
    longitude: Double,
    accuracyMeters: Double?,
    chargeSeconds: Int,
    objectiveLatitude: Double,
    objectiveLongitude: Double
) {
    val invite = activeGameUiState(uiState).invite
    val player = activeGameUiState(uiState).player
    // Cancelling sends the same fields as starting a charge, including chargeSeconds and the
    // objective coordinates.
    model.cancelGhostTrapCharge(
        serverId = invite?.serverId ?: "",
        playerId = player?.playerId ?: "",
        objectiveId = objectiveId,
        latitude = latitude,
        longitude = longitude,
        accuracyMeters = accuracyMeters,
        chargeSeconds = chargeSeconds,
        objectiveLatitude = objectiveLatitude,
        objectiveLongitude = objectiveLongitude
    )
}

private fun reportGhostTargetInaccessibleAction(
    model: GameViewModel,
    uiState: State<ActiveGameUiState>,
    target: RadarReportTarget,
    latitude: Double?,
    longitude: Double?,
    accuracyMeters: Double?
) {
    val invite = activeGameUiState(uiState).invite
    val player = activeGameUiState(uiState).player
    // Ghost objectives are reported through the same model call as radar targets. Only the reason
    // string and hint stage tell them apart.
    model.reportInaccessibleObjective(
        serverId = invite?.serverId ?: "",
        playerId = player?.playerId ?: "",
        objectiveId = target.objectiveId,
        objectiveType = target.objectiveType,
        objectiveLabel = target.objectiveLabel,
        reason = "ghost_inaccessible",
        latitude = latitude,
        longitude = longitude,
        accuracyMeters = accuracyMeters,
        objectiveLatitude = target.latitude,
        objectiveLongitude = target.longitude,
        hintStage = 0
    )
}

private fun lureGhostAction(
    model: GameViewModel,
    uiState: State<ActiveGameUiState>,
    objectiveId: String,
    latitude: Double,
    longitude: Double,
    accuracyMeters: Double?,
    objectiveLatitude: Double,
    objectiveLongitude: Double
) {
    val invite = activeGameUiState(uiState).invite
    val player = activeGameUiState(uiState).player
    model.lureGhost(
        serverId = invite?.serverId ?: "",
        playerId = player?.playerId ?: "",
        objectiveId = objectiveId,
        latitude = latitude,
        longitude = longitude,
        accuracyMeters = accuracyMeters,
        objectiveLatitude = objectiveLatitude,
        objectiveLongitude = objectiveLongitude
    )
}

private fun trapGhostAction(
    model: GameViewModel,
    uiState: State<ActiveGameUiState>,
    objectiveId: String,
    latitude: Double,
    longitude: Double,
    accuracyMeters: Double?,
    chargeSeconds: Int,
    objectiveLatitude: Double,
    objectiveLongitude: Double
) {
    val invite = activeGameUiState(uiState).invite
    val player = activeGameUiState(uiState).player
    model.trapGhost(
        serverId = invite?.serverId ?: "",
        playerId = player?.playerId ?: "",
        objectiveId = objectiveId,
        latitude = latitude,
        longitude = longitude,
        accuracyMeters = accuracyMeters,
        chargeSeconds = chargeSeconds,
        objectiveLatitude = objectiveLatitude,
        objectiveLongitude = objectiveLongitude
    )
}

private fun requestProximityTagAction(
    model: GameViewModel,
    uiState: State<ActiveGameUiState>,
    target: ProximityTagTarget
) {
    val invite = activeGameUiState(uiState).invite
    val serverId = invite?.serverId ?: ""
    val player = activeGameUiState(uiState).player
    // Without a non-blank server id and a loaded player, the request is skipped without notice.
    // The trailing positional 3 fills the parameter that follows source.
    if (serverId.isNotBlank() && player != null) {
        model.requestTagPlayer(
            serverId = serverId,
            taggerPlayerId = player.playerId,
            targetPlayerId = target.playerId,
            source = "ble_proximity",
            3
        )
    }
}

private fun captureFlagObjectiveAction(
    model: GameViewModel,
    uiState: State<ActiveGameUiState>,
    objectiveId: String,
    latitude: Double,
    longitude: Double,
    accuracyMeters: Double?,
    chargeSeconds: Int
) {
    val invite = activeGameUiState(uiState).invite
    val player = activeGameUiState(uiState).player
    model.captureFlagObjective(
        serverId = invite?.serverId ?: "",
        playerId = player?.playerId ?: "",
        objectiveId = objectiveId,
        latitude = latitude,
        longitude = longitude,
        accuracyMeters = accuracyMeters,
        chargeSeconds = chargeSeconds
    )
}

private fun markCtfWarmupReadyAction(
    model: GameViewModel,
    uiState: State<ActiveGameUiState>
) {
    val invite = activeGameUiState(uiState).invite
    val player = activeGameUiState(uiState).player
    // Only the two ids are sent. A missing invite or player gives empty strings here as well.
    model.markCtfWarmupReady(
        serverId = invite?.serverId ?: "",
        playerId = player?.playerId ?: ""
    )
}

private fun handleScannedPlayerTagAction(
    model: GameViewModel,
    uiState: State<ActiveGameUiState>,
    snapshot: State<GameSnapshot>,
    rawValue: String
) {
    // Text that does not parse as a tag invite is ignored silently. So is a scan made before the
    // local player is known.
    val invite = parsePlayerTagInvite(rawValue) ?: return
    val player = activeGameUiState(uiState).player ?: return
    // A dead player sees a modal, and no tag request goes out.
    if (!player.isAlive) {
        model.showNotification(
            GameNotification(
                type = GameNotificationType.Died,
                title = "Oops, You're Dead",
                message = "Back to base first. Then you may resume being a problem.",
                displayMode = GameNotificationDisplayMode.Modal
            )
        )
        return
    }
    // A server id inside the scanned code takes priority. A blank one falls back to the server of
    // the game already joined. If neither is set, the scan is dropped without any message.
    val serverId = invite.serverId.ifBlank { activeGameUiState(uiState).invite?.serverId.orEmpty() }
    if (serverId.isBlank()) return
    // Player ids are matched ignoring case, the same way the team ids are compared below.
    val target = gameSnapshot(snapshot).players.firstOrNull {
        it.playerId.equals(invite.targetPlayerId, ignoreCase = true)
    }
    // The tag is refused only when both team ids are non-blank and match ignoring case. A target
    // missing from the snapshot has a null team id, so this check passes and the tag is still
    // requested. If either side has a blank team id, nothing is blocked.
    if (!target?.teamId.isNullOrBlank() && !player.teamId.isNullOrBlank() && target?.teamId.equals(player.teamId, ignoreCase = true)) {
        model.showNotification(
            GameNotification(
                type = GameNotificationType.SystemMessage,
                title = "Tag Didn't Count",
                message = "Friendly fire does not count in Capture the Flag.",
                autoDismissMillis = 2500L,
                displayMode = GameNotificationDisplayMode.Toast
            )
        )
        return
    }
    model.requestTagPlayer(
        serverId = serverId,
        taggerPlayerId = player.playerId,
        targetPlayerId = invite.targetPlayerId
    )
}

private fun requestProximityTagRetryAction(
    model: GameViewModel,
    uiState: State<ActiveGameUiState>,
    target: ProximityTagTarget
) {
    val invite = activeGameUiState(uiState).invite
    val serverId = invite?.serverId ?: ""
    val player = activeGameUiState(uiState).player
    if (serverId.isNotBlank() && player != null) {
        // Same guard and arguments as requestProximityTagAction.
        model.requestTagPlayer(
            serverId = serverId,
            taggerPlayerId = player.playerId,
            targetPlayerId = target.playerId,
            source = "ble_proximity",
            3
        )
    }
}

private fun openPlayerQrScannerAction(
    model: GameViewModel,
    uiState: State<ActiveGameUiState>,
    routeState: MutableState<AppScreenRoute>
) {
    val player = activeGameUiState(uiState).player
    // Only a player known to be dead is blocked. While no player is loaded, the scanner still
    // opens.
    if (player != null && !player.isAlive) {
        model.showNotification(
            GameNotification(
                type = GameNotificationType.Died,
                title = "Oops, You're Dead",
                message = "You are out. Dead people do not get to slap QR codes.",
                displayMode = GameNotificationDisplayMode.Modal
            )
        )
    } else {
        setRoute(routeState, AppScreenRoute.ScanPlayerQr)
    }
}

private fun handleDashboardPlayerTagScanAction(
    model: GameViewModel,
    uiState: State<ActiveGameUiState>,
    routeState: MutableState<AppScreenRoute>,
    snapshot: State<GameSnapshot>,
    rawValue: String
) {
    val invite = parsePlayerTagInvite(rawValue)
    val player = activeGameUiState(uiState).player
    // Every exit from this handler routes back to GameDashboard, including the one that sends the
    // tag. The scanner screen therefore never stays open after a scan.
    if (invite == null) {
        setRoute(routeState, AppScreenRoute.GameDashboard)
        return
    }

    if (player == null) {
        setRoute(routeState, AppScreenRoute.GameDashboard)
        return
    }

    // The dead message depends on the mode. In capture_the_flag (compared ignoring case) the
    // player is sent back to base. In any other mode the player is told they are out.
    if (!player.isAlive) {
        model.showNotification(
            GameNotification(
                type = GameNotificationType.Died,
                title = "Oops, You're Dead",
                message = if (gameSnapshot(snapshot).gameMode.equals("capture_the_flag", ignoreCase = true)) {
                    "Back to base first. Then you may resume being a problem."
                } else {
                    "You are out. Dead people do not get to slap QR codes."
                },
                displayMode = GameNotificationDisplayMode.Modal
            )
        )
        setRoute(routeState, AppScreenRoute.GameDashboard)
        return
    }

    // Same server id fallback as the other scan handler. Here a missing id still returns to the
    // dashboard.
    val serverId = invite.serverId.ifBlank { activeGameUiState(uiState).invite?.serverId.orEmpty() }
    if (serverId.isBlank()) {
        setRoute(routeState, AppScreenRoute.GameDashboard)
        return
    }

    model.requestTagPlayer(
        serverId = serverId,
        taggerPlayerId = player.playerId,
        targetPlayerId = invite.targetPlayerId
    )
    setRoute(routeState, AppScreenRoute.GameDashboard)
}

private fun reportOutOfBoundsExpiredAction(
    model: GameViewModel,
    uiState: State<ActiveGameUiState>,
    routeState: MutableState<AppScreenRoute>
) {
    val serverId = activeGameUiState(uiState).invite?.serverId
    val playerId = activeGameUiState(uiState).player?.playerId
    if (!serverId.isNullOrBlank() && !playerId.isNullOrBlank()) {
        model.reportOutOfBoundsExpired(serverId, playerId)
    }
    // The route moves to PostGameLobby even when the report is not sent because an id is missing.
    setRoute(routeState, AppScreenRoute.PostGameLobby)
}

private fun uploadLocationAction(
    model: GameViewModel,
    uiState: State<ActiveGameUiState>,
    latitude: Double,
    longitude: Double,
    accuracyMeters: Double?,
    altitudeMeters: Double?
) {
    val serverId = activeGameUiState(uiState).invite?.serverId
    val playerId = activeGameUiState(uiState).player?.playerId
    // Location fixes are dropped without notice until both the server id and the player id are
    // non-blank.
    if (!serverId.isNullOrBlank() && !playerId.isNullOrBlank()) {
        model.uploadLocationAction(
            serverId = serverId,
            playerId = playerId,
            latitude = latitude,
            longitude = longitude,
            accuracyMeters = accuracyMeters,
            altitudeMeters = altitudeMeters
        )
    }
}

private fun requestProximityTagFromBleAction(
    model: GameViewModel,
    uiState: State<ActiveGameUiState>,
    target: ProximityTagTarget
) {
    val invite = activeGameUiState(uiState).invite
    val serverId = invite?.serverId ?: ""
    val player = activeGameUiState(uiState).player
    if (serverId.isNotBlank() && player != null) {
        // Same guard and arguments as requestProximityTagAction.
        model.requestTagPlayer(
            serverId = serverId,
            taggerPlayerId = player.playerId,
            targetPlayerId = target.playerId,
            source = "ble_proximity",
            3
        )
    }
}

private fun startHostControlAction(
    model: GameViewModel,
    gameServerId: String,
    gameId: String,
    fallbackPlayerId: String,
    uiState: State<ActiveGameUiState>
) {
    // A missing or blank player id falls back to fallbackPlayerId, so the requester is blank only
    // if the fallback is blank too. The fallback is also passed on as its own argument.
    val requesterPlayerId = activeGameUiState(uiState).player?.playerId.orEmpty()
    model.requestHostControl(
        serverId = gameServerId,
        gameId = gameId,
        requesterPlayerId = requesterPlayerId.ifBlank { fallbackPlayerId },
        fallbackPlayerId = fallbackPlayerId,
        action = "start"
    )
}

private fun pauseHostControlAction(
    model: GameViewModel,
    gameServerId: String,
    gameId: String,
    fallbackPlayerId: String,
    uiState: State<ActiveGameUiState>
) {
    val requesterPlayerId = activeGameUiState(uiState).player?.playerId.orEmpty()
    model.requestHostControl(
        serverId = gameServerId,
        gameId = gameId,
        requesterPlayerId = requesterPlayerId.ifBlank { fallbackPlayerId },
        fallbackPlayerId = fallbackPlayerId,
        action = "pause"
    )
}

private fun resumeHostControlAction(
    model: GameViewModel,
    gameServerId: String,
    gameId: String,
    fallbackPlayerId: String,
    uiState: State<ActiveGameUiState>
) {
    val requesterPlayerId = activeGameUiState(uiState).player?.playerId.orEmpty()
    model.requestHostControl(
        serverId = gameServerId,
        gameId = gameId,
        requesterPlayerId = requesterPlayerId.ifBlank { fallbackPlayerId },
        fallbackPlayerId = fallbackPlayerId,
        action = "resume"
    )
}

private fun stopOrRematchHostControlAction(
    model: GameViewModel,
    gameServerId: String,
    gameId: String,
    fallbackPlayerId: String,
    uiState: State<ActiveGameUiState>,
    routeState: MutableState<AppScreenRoute>
) {
    val requesterPlayerId = activeGameUiState(uiState).player?.playerId.orEmpty()
    // The action depends on the current screen. From PostGameLobby it asks for a rematch; from
    // anywhere else it stops the game.
    model.requestHostControl(
        serverId = gameServerId,
        gameId = gameId,
        requesterPlayerId = requesterPlayerId.ifBlank { fallbackPlayerId },
        fallbackPlayerId = fallbackPlayerId,
        action = if (currentRoute(routeState) == AppScreenRoute.PostGameLobby) "rematch" else "stop"
    )
}

private fun acceptInaccessibleReportAction(
    model: GameViewModel,
    gameServerId: String,
    gameId: String,
    fallbackPlayerId: String,
    uiState: State<ActiveGameUiState>,
    reportId: String
) {
    val requesterPlayerId = activeGameUiState(uiState).player?.playerId.orEmpty()
    model.requestHostControl(
        serverId = gameServerId,
        gameId = gameId,
        requesterPlayerId = requesterPlayerId.ifBlank { fallbackPlayerId },
        fallbackPlayerId = fallbackPlayerId,
        action = "accept_inaccessible_report",
        reportId = reportId
    )
}
