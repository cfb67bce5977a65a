package com.galmelix.qrtaggame.game

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.galmelix.qrtaggame.R
import com.galmelix.qrtaggame.copy.PlayerCopy
import com.galmelix.qrtaggame.feedback.LocalGameplayFeedbackSettings
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.scan.QrScanScreen
import com.galmelix.qrtaggame.ui.components.AppScreen
import com.galmelix.qrtaggame.ui.gametheme.GameTheme
import com.galmelix.qrtaggame.ui.gametheme.HauntedVisualMode
import kotlinx.coroutines.delay
import java.util.Locale

// Main Zombie Tag round screen: role visuals, timers, radar locations, bite feedback and the
// crate report, player QR and QR scanner overlays.
@Composable
fun ZombieTagGameScreen(
    gameTheme: GameTheme,
    activeGameState: ActiveGameUiState,
    syncSettings: GameSyncSettings,
    gameSnapshot: GameSnapshot,
    locationUploadState: LocationUploadState,
    proximityTaggingState: ProximityTaggingUiState = ProximityTaggingUiState(),
    onProximityBiteCompleted: (ProximityTagTarget) -> Unit = {},
    onScanPlayerQrRaw: (String) -> Unit = {},
    onUseSurvivorItem: (String, Double, Double, Double) -> Unit = { _, _, _, _ -> },
    onReportInaccessibleCrate: (RadarReportTarget, Double, Double, Double) -> Unit = { _, _, _, _ -> }
) {
    val context = LocalContext.current
    val gameplayFeedbackSettings = LocalGameplayFeedbackSettings.current
    val player = activeGameState.player
    val invite = activeGameState.invite
    var showQrModal by remember { mutableStateOf(false) }
    var showDialog by remember { mutableStateOf(false) }
    // Empty when there is no player. The lookup below then finds nothing, and the bite effects
    // return early on a blank id.
    val localPlayerId = player?.playerId.orEmpty()
    val localPlayer = gameSnapshot.players.firstOrNull { it.playerId.equals(localPlayerId, ignoreCase = true) }

    val isOutForTagging = isOutForTaggingQrDismiss(localPlayer)
    // Closes the player's QR once they are out for tagging, so the code can no longer be scanned
    // from this screen.
    LaunchedEffect(isOutForTagging) {
        if (isOutForTagging) showQrModal = false
    }
    // Keyed on Unit, so the collector lives as long as this screen and closes the QR on every
    // dismiss request.
    LaunchedEffect(Unit) {
        GameplayQrAutoDismissBus.dismissTaggingQrRequests.collect {
            showQrModal = false
        }
    }
    val isLocalZombie = isZombieTagZombie(localPlayer)
    // A player missing from the snapshot is neither zombie nor survivor, and the instruction below
    // falls back to the foundation message.
    val isLocalSurvivor = localPlayer != null && !isLocalZombie
    val zombieLiveState = gameSnapshot.zombieExtractionLiveState
    val localEffectState = localPlayerId.let { id ->
        gameSnapshot.zombieExtractionPlayerStates.entries.firstOrNull { it.key.equals(id, ignoreCase = true) }?.value
    }
    val survivorLoadout = localEffectState?.carriedItem.orEmpty()
    val rawShieldUntilUnixMillis = localEffectState?.shieldUntilUnixMillis ?: 0L
    // Restarts from the current clock whenever the player, the round or the shield end time
    // changes, so a new shield never starts from an old tick.
    var shieldNowMillis by remember(localPlayerId, zombieLiveState?.roundId, rawShieldUntilUnixMillis) {
        mutableStateOf(System.currentTimeMillis())
    }
    // Ticks every 250 ms only while a local survivor's shield is still in the future. The last
    // assignment after the loop lets the remaining time reach 0 once the shield ends or the game
    // stops.
    LaunchedEffect(rawShieldUntilUnixMillis, gameSnapshot.isActive, isLocalSurvivor) {
        while (gameSnapshot.isActive && isLocalSurvivor && rawShieldUntilUnixMillis > System.currentTimeMillis()) {
            shieldNowMillis = System.currentTimeMillis()
            delay(250L)
        }
        shieldNowMillis = System.currentTimeMillis()
    }
    val shieldUntilUnixMillis = rawShieldUntilUnixMillis
    // Rounds up to whole seconds and never goes below 0. Example: 1 ms left gives (1 + 999) / 1000
    // = 1, 1001 ms gives 2, and -2000 ms gives -1, which is clamped to 0.
    val shieldSecondsRemaining = ((shieldUntilUnixMillis - shieldNowMillis + 999L) / 1000L).coerceAtLeast(0L)

    // Release time, taken from the first source with a value: the snapshot release time, then the
    // live round start, then startedAt plus the release delay. Example: startedAt 1_000_000 with a
    // 30 s delay gives 1_030_000. A delay of 0 is accepted, but startedAt must be set. 0 means
    // unknown.
    val actualLeaderboardStartedAtMillis = gameSnapshot.zombieTagReleaseAtMillis.takeIf { it > 0L }
        ?: zombieLiveState?.roundStartsAtUnixMillis?.takeIf { it > 0L }
        ?: zombieLiveState?.zombieReleaseDelaySeconds?.takeIf { it >= 0 && gameSnapshot.startedAtMillis > 0L }?.let { delaySeconds ->
            gameSnapshot.startedAtMillis + delaySeconds * 1000L
        }
        ?: 0L
    var nowMillis by remember(gameSnapshot.zombieTagRoundId, gameSnapshot.startedAtMillis, gameSnapshot.endsAtMillis) {
        mutableStateOf(System.currentTimeMillis())
    }

    // Ticks every 500 ms while the game is active or paused, then takes one final reading so the
    // timers settle after the loop ends.
    LaunchedEffect(gameSnapshot.isActive, gameSnapshot.isPaused, actualLeaderboardStartedAtMillis, gameSnapshot.endsAtMillis) {
        while (gameSnapshot.isActive || gameSnapshot.isPaused) {
            nowMillis = System.currentTimeMillis()
            delay(500L)
        }
        nowMillis = System.currentTimeMillis()
    }

    // Seconds until the release time, rounded up. It is 0 when the release time is unknown or has
    // passed.
    val actualLiveRoundRemainingSeconds = when {
        actualLeaderboardStartedAtMillis > 0L -> ((actualLeaderboardStartedAtMillis - nowMillis + 999L) / 1000L).coerceAtLeast(0L).toInt()
        else -> 0
    }
    // True when the game is inactive or no release countdown is running. This includes the case
    // where the release time is unknown.
    val foundationTimerEnded = !(gameSnapshot.isActive && actualLiveRoundRemainingSeconds > 0)

    val roleBackground = when {
        isLocalZombie -> R.drawable.zombie_tag_zombie_screen_bg
        else -> R.drawable.zombie_tag_survivor_screen_bg
    }
    val roleVisuals = rememberZombieTagRoleVisuals(gameTheme, isLocalZombie)
    val modeTitle = when {
        isLocalZombie -> playerStringResource(R.string.zombie_tag_zombie_title)
        else -> playerStringResource(R.string.zombie_tag_survivor_title)
    }
    val mainInstruction = when {
        isLocalZombie -> playerStringResource(R.string.zombie_tag_zombie_status)
        isLocalSurvivor -> playerStringResource(R.string.zombie_tag_survivor_status)
        else -> playerStringResource(R.string.zombie_tag_foundation_message)
    }
    val splitCopy = remember(mainInstruction, modeTitle) {
        splitZombieTagRoleCopy(mainInstruction, modeTitle)
    }
    val survivorCount = gameSnapshot.players.count { !isZombieTagZombie(it) }
    val zombieCount = gameSnapshot.players.count { isZombieTagZombie(it) }
    // Lower-cased with Locale.US so lookups are case-insensitive regardless of the device locale.
    // Blank ids are dropped.
    val playerZombieStates = remember(gameSnapshot.players) {
        gameSnapshot.players
            .filter { it.playerId.isNotBlank() }
            .associate { it.playerId.lowercase(Locale.US) to isZombieTagZombie(it) }
    }
    // Prefers a positive remainingRoundSeconds from the live state. Otherwise it counts to endsAt
    // from the later of now and the release time, so before release the display holds the full
    // length. Example: release at now + 20 s and end at release + 600 s shows 10:00 until release.
    val countdownTimerSeconds = when {
        (zombieLiveState?.remainingRoundSeconds ?: 0) > 0 -> zombieLiveState?.remainingRoundSeconds ?: 0
        gameSnapshot.endsAtMillis > 0L -> {
            val preGameEndReferenceMillis = when {
                actualLeaderboardStartedAtMillis > nowMillis -> actualLeaderboardStartedAtMillis
                else -> nowMillis
            }
            ((gameSnapshot.endsAtMillis - preGameEndReferenceMillis + 999L) / 1000L).coerceAtLeast(0L).toInt()
        }
        else -> 0
    }
    // The leaderboard shows the same countdown as the header timer.
    val leaderboardTimerSeconds = countdownTimerSeconds
    val prominentTimerText = formatZombieTagTime(leaderboardTimerSeconds)
    val shrinkWarningSecondsRemaining = resolveZombieTagShrinkWarningSecondsRemaining(
        nowMillis,
        gameSnapshot,
        zombieLiveState,
        actualLeaderboardStartedAtMillis
    )

    val survivorListColor = when {
        isLocalZombie -> gameTheme.dangerColor
        else -> gameTheme.safe
    }
    val zombieListColor = when {
        isLocalZombie -> gameTheme.safe
        else -> gameTheme.dangerColor
    }
    val survivorListHex = survivorListColor.toZombieTagHex()
    val zombieListHex = zombieListColor.toZombieTagHex()
    val localListRole = if (isLocalZombie) "zombies" else "survivors"
    val zombieTagCrateObjectiveRole = "zombie_tag_crate"
    // Keys match the localListRole values "survivors" and "zombies".
    val supplyCrateTeamColors = mapOf(
        "survivors" to survivorListHex,
        "zombies" to zombieListHex
    )
    val dangerZoneLabel = playerStringResource(R.string.zombie_tag_crate_label)
    val dangerZoneDescription = playerStringResource(R.string.zombie_tag_crate_description)
    // Only survivors see crates. Only active objectives with the crate role are kept, and they are
    // re-typed as "supply_crate" for the map and radar.
    val supplyCrateObjectives = when {
        isLocalSurvivor -> {
            zombieLiveState?.objectives.orEmpty()
                .filter { objective ->
                    objective.active && objective.role.equals(zombieTagCrateObjectiveRole, ignoreCase = true)
                }
                .map { objective ->
                    GameObjective(
                        objectiveId = objective.objectiveId,
                        type = "zombie_supply_crate",
                        label = dangerZoneLabel,
                        description = dangerZoneDescription,
                        latitude = objective.latitude,
                        longitude = objective.longitude,
                        radiusMeters = objective.radiusMeters,
                        active = objective.active,
                        role = "supply_crate",
                        roundId = zombieLiveState?.roundId.orEmpty(),
                        objectiveStatus = objective.state,
                        updatedAtUnixMillis = objective.updatedAtUnixMillis
                    )
                }
        }
        else -> emptyList()
    }

    val playerHandlesById = remember(gameSnapshot.players) {
        gameSnapshot.players.associate { candidate ->
            candidate.playerId.lowercase(Locale.US) to candidate.handle.ifBlank { candidate.playerId }
        }
    }
    // Decoys are shown only to zombies, and only until endsAt as measured against the 500 ms
    // clock.
    val decoyMeatEffects = when {
        isLocalZombie -> zombieLiveState?.effects.orEmpty()
            .filter { effect ->
                effect.effectType.equals("decoy_meat", ignoreCase = true) &&
                    effect.endsAtUnixMillis > nowMillis
            }
        else -> emptyList()
    }
    val decoyMeatSourceIds = remember(decoyMeatEffects) {
        decoyMeatEffects
            .mapNotNull { effect -> zombieTagDecoySourcePlayerId(effect).takeIf { it.isNotBlank() }?.lowercase(Locale.US) }
            .toSet()
    }
    // Each decoy becomes a fake survivor-coloured location. It carries a "zt_decoy_" id and the
    // source player's name, and expires when the effect ends.
    val syntheticDecoyMeatLocations = decoyMeatEffects.map { effect ->
        GamePlayerLocation(
            playerId = "zt_decoy_${effect.effectId}",
            handle = zombieTagDecoySourcePlayerName(effect, zombieTagDecoySourcePlayerId(effect), playerHandlesById),
            team = "survivors",
            teamMode = "Survivors",
            teamColor = survivorListColor.toZombieTagHex(),
            isDecoy = true,
            playerState = "decoy",
            latitude = effect.latitude,
            longitude = effect.longitude,
            accuracyMeters = null,
            stateExpiresAtUnixMillis = effect.endsAtUnixMillis
        )
    }

    // The freshly uploaded local GPS fix is merged with the snapshot locations. Entries older than
    // maxLocationAgeSeconds are subject to the stable-location handling.
    val localGpsLocation = buildLocalSelfLocationFromUpload(player, locationUploadState)
    val stableGameplayLocations = rememberStableGameplayLocations(
        gameSnapshot.locations,
        localGpsLocation,
        localPlayerId,
        syncSettings.maxLocationAgeSeconds
    )
    // Decoy locations from the server take the source player's handle when their own is blank, and
    // the source id when no handle is known.
    val locatedOnlyPlayers = remember(stableGameplayLocations.locations, playerHandlesById) {
        stableGameplayLocations.locations.map { location ->
            if (location.playerState.equals("decoy", ignoreCase = true)) {
                val sourceId = zombieTagDecoySourcePlayerId(location.playerId)
                val sourceName = location.handle.ifBlank { playerHandlesById[sourceId.lowercase(Locale.US)].orEmpty() }
                    .ifBlank { sourceId }
                location.copy(handle = sourceName)
            } else location
        }
    }
    val decoyMeatSourceIdsFromLocations = remember(locatedOnlyPlayers) {
        locatedOnlyPlayers
            .filter { it.playerState.equals("decoy", ignoreCase = true) }
            .mapNotNull { zombieTagDecoySourcePlayerId(it.playerId).takeIf { playerId -> playerId.isNotBlank() }?.lowercase(Locale.US) }
            .toSet()
    }
    // Union of the decoy sources from live effects and from locations. A zombie's map hides the
    // real position of these players.
    val hiddenDecoySourceIds = remember(decoyMeatSourceIds, decoyMeatSourceIdsFromLocations) {
        decoyMeatSourceIds + decoyMeatSourceIdsFromLocations
    }
    val localLocationStatus = locatedOnlyPlayers.firstOrNull { it.playerId.equals(localPlayerId, ignoreCase = true) }
    // Held self location beats accuracy. Otherwise up to 10 m reads as good, up to 30 m as fair,
    // and more than 30 m as weak. An unknown accuracy reads as waiting.
    val localGpsStatusLabel = when {
        stableGameplayLocations.usingHeldSelfLocation -> "GPS ↻"
        localLocationStatus?.accuracyMeters == null -> "GPS ?"
        localLocationStatus.accuracyMeters <= 10.0 -> "GPS ✓"
        localLocationStatus.accuracyMeters <= 30.0 -> "GPS ~"
        else -> "GPS !"
    }
    // Uses the same thresholds as the badge label above, so the badge and its description always
    // agree.
    val localGpsStatusDescription = when {
        stableGameplayLocations.usingHeldSelfLocation -> playerStringResource(R.string.zombie_extraction_gps_held)
        localLocationStatus?.accuracyMeters == null -> playerStringResource(R.string.zombie_extraction_gps_waiting)
        localLocationStatus.accuracyMeters <= 10.0 -> playerStringResource(R.string.zombie_extraction_gps_good)
        localLocationStatus.accuracyMeters <= 30.0 -> playerStringResource(R.string.zombie_extraction_gps_fair)
        else -> playerStringResource(R.string.zombie_extraction_gps_weak)
    }
    // Clamped to 25–100 %. It is 100 % when there is no live state.
    val currentArenaPercent = zombieLiveState?.currentArenaPercent?.coerceIn(25, 100) ?: 100
    val currentRoleCode = if (isLocalZombie) "Z" else "S"
    val currentCountText = if (isLocalZombie) "$survivorCount prey" else "$zombieCount threat"

    // Zombies do not see hidden survivors or players whose position is covered by a decoy.
    val mapPlayers = remember(
        locatedOnlyPlayers,
        syntheticDecoyMeatLocations,
        hiddenDecoySourceIds,
        localPlayerId,
        isLocalZombie,
        survivorListHex,
        zombieListHex,
        playerZombieStates
    ) {
        (locatedOnlyPlayers.filter { location ->
            location.playerId.equals(localPlayerId, ignoreCase = true) || !isLocalZombie ||
                (!location.playerState.equals("hidden_survivor", ignoreCase = true) &&
                    location.playerId.lowercase(Locale.US) !in hiddenDecoySourceIds)
        } + syntheticDecoyMeatLocations).map { location ->
            location.toZombieTagRadarRoleLocation(survivorListHex, zombieListHex, playerZombieStates)
        }
    }

    var zombieTagHeadingDegrees by remember { mutableStateOf<Float?>(null) }
    // The compass heading is passed to the radar as its external heading.
    CompassHeadingEffect(true) { degrees -> zombieTagHeadingDegrees = degrees }

    // A pending crate report is dropped when the player or the round changes.
    var radarReportTarget by remember(localPlayerId, gameSnapshot.zombieTagRoundId) { mutableStateOf<RadarReportTarget?>(null) }
    // Every bite-tracking state below is keyed on this value. A different player, round or start
    // time resets them all.
    val biteFeedbackScopeKey = listOf(
        localPlayerId,
        gameSnapshot.zombieTagRoundId,
        gameSnapshot.startedAtMillis.toString()
    ).joinToString(":")
    var zombieTagBiteFlashVisible by remember(biteFeedbackScopeKey) { mutableStateOf(false) }
    var pendingZombieTagBiteFeedbackKey by remember(biteFeedbackScopeKey) { mutableStateOf("") }
    var lastHandledLatestZombieTagBiteNoticeKey by remember(biteFeedbackScopeKey) { mutableStateOf("") }
    var lastZombieTagBiteFeedbackAtMillis by remember(biteFeedbackScopeKey) { mutableStateOf(0L) }

    fun queueZombieTagBiteFeedback(key: String) {
        pendingZombieTagBiteFeedbackKey = key
    }

    val pendingBiteKey = pendingZombieTagBiteFeedbackKey

    // Each new pending key cancels the previous run and restarts the flash, sound and vibration.
    // Queuing the same key twice does not retrigger, because the effect key is unchanged.
    LaunchedEffect(pendingBiteKey) {
        val feedbackKey = pendingZombieTagBiteFeedbackKey
        if (feedbackKey.isBlank()) return@LaunchedEffect
        lastZombieTagBiteFeedbackAtMillis = System.currentTimeMillis()
        zombieTagBiteFlashVisible = true
        // Sound and vibration each follow their own feedback setting, and the flash is shown
        // either way.
        if (gameplayFeedbackSettings.soundEffectsEnabled) {
            playZombieTagBiteAudio(context)
        }
        if (gameplayFeedbackSettings.hapticsEnabled) {
            pulseZombieTagBiteVibration(context)
        }
        // The bite flash stays visible for 2.6 s.
        delay(2_600L)
        // The flash is hidden only if no newer bite has replaced this key during the 2.6 s wait.
        if (pendingZombieTagBiteFeedbackKey == feedbackKey) {
            zombieTagBiteFlashVisible = false
        }
    }

    // Turns the latest server bite notice into feedback. The key is remembered as handled, so a
    // recomposition or a repeat of the same key does not replay it.
    LaunchedEffect(activeGameState.latestZombieTagBiteNoticeKey, biteFeedbackScopeKey) {
        val latestNoticeKey = activeGameState.latestZombieTagBiteNoticeKey
        if (latestNoticeKey.isBlank()) return@LaunchedEffect
        if (latestNoticeKey == lastHandledLatestZombieTagBiteNoticeKey || localPlayerId.isBlank()) return@LaunchedEffect
        // The text after the last ':' is read as the notice time in millis. If it does not parse,
        // it becomes 0 and the age check below is skipped.
        val noticeAtMillis = latestNoticeKey.substringAfterLast(':').toLongOrNull() ?: 0L
        // Ignore notices that are already too old to be shown as a live bite.
        if (noticeAtMillis > 0L && System.currentTimeMillis() - noticeAtMillis > 15_000L) return@LaunchedEffect
        // Stale notices return before this line, so they are never recorded as handled.
        lastHandledLatestZombieTagBiteNoticeKey = latestNoticeKey
        queueZombieTagBiteFeedback("notice:$latestNoticeKey")
    }

    var observedLocalSurvivor by remember(biteFeedbackScopeKey) { mutableStateOf(false) }
    var privateStateBiteFallbackConsumed by remember(biteFeedbackScopeKey) { mutableStateOf(false) }
    var previousLocalPlayerState by remember(biteFeedbackScopeKey) { mutableStateOf("") }
    val localPlayerStateValue = localEffectState?.playerState.orEmpty().trim().lowercase(Locale.US)
    val localPlayerStateUpdatedAtMillis = localEffectState?.updatedAtUnixMillis ?: 0L
    // Fallback bite detection from the private player state, for when no bite notice arrives. It
    // fires when the state goes straight from "survivor" or "hidden_survivor" to "zombie",
    // "infected" or "bitten" while the game is active. It fires at most once per stretch of being
    // a survivor.
    LaunchedEffect(biteFeedbackScopeKey, gameSnapshot.isActive, localPlayerStateValue, localPlayerStateUpdatedAtMillis) {
        if (localPlayerId.isBlank()) return@LaunchedEffect
        val previousState = previousLocalPlayerState
        val currentIsSurvivor = localPlayerStateValue == "survivor" || localPlayerStateValue == "hidden_survivor"
        val currentIsZombie = localPlayerStateValue == "zombie" || localPlayerStateValue == "infected" || localPlayerStateValue == "bitten"
        val previousWasSurvivor = previousState == "survivor" || previousState == "hidden_survivor"
        // Seeing the player as a survivor again re-arms the fallback for a later bite in the same
        // scope.
        if (currentIsSurvivor) {
            observedLocalSurvivor = true
            privateStateBiteFallbackConsumed = false
        }
        // Recorded before the check, so the next run compares against this state. The check itself
        // uses the local previousState copy.
        previousLocalPlayerState = localPlayerStateValue
        // Zombie states stamped within 3 s of the round start are treated as the initial role
        // assignment, not a bite. Example: startedAt 10_000 and updatedAt 12_500 is ignored, while
        // 13_001 counts. If startedAt is 0, every change counts.
        val isNotBaselineRoundEndZombieAssignment = !(gameSnapshot.startedAtMillis > 0L && localPlayerStateUpdatedAtMillis <= gameSnapshot.startedAtMillis + 3_000L)
        if (gameSnapshot.isActive &&
            currentIsZombie &&
            observedLocalSurvivor &&
            !privateStateBiteFallbackConsumed &&
            previousWasSurvivor &&
            isNotBaselineRoundEndZombieAssignment
        ) {
            privateStateBiteFallbackConsumed = true
            queueZombieTagBiteFeedback("private:$localPlayerStateUpdatedAtMillis:$localPlayerStateValue")
        }
    }

    val contentModifier = Modifier.fillMaxSize()

    Box(modifier = contentModifier) {
        AppScreen(gameTheme, HauntedVisualMode.Gameplay) {
            Box(modifier = Modifier.fillMaxSize()) {
                Image(
                    painter = painterResource(roleBackground),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    ZombieTagHeader(
                        theme = gameTheme,
                        accent = roleVisuals.roleAccent,
                        avatar = roleVisuals.roleAvatar,
                        title = splitCopy.shortAction,
                        status = splitCopy.shortStatus,
                        survivorCount = survivorCount,
                        zombieCount = zombieCount,
                        timerText = prominentTimerText
                    )

                    if (foundationTimerEnded) {
                        Text(
                            text = playerStringResource(R.string.zombie_tag_round_auto_end_future_state),
                            color = gameTheme.textColor.copy(alpha = 0.72f),
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis
                        )
                    }

                    ZombieTagMapCard(
                        theme = gameTheme,
                        localGpsAccuracyMeters = localLocationStatus?.accuracyMeters,
                        localGpsStatusDescription = localGpsStatusDescription,
                        onUseSurvivorItem = onUseSurvivorItem,
                        mapHeightDp = 500,
                        contentPadding = PaddingValues(8.dp),
                        playerName = localPlayer?.handle,
                        snapshot = gameSnapshot,
                        liveState = gameSnapshot.zombieExtractionLiveState,
                        localProximityTagEvent = proximityTaggingState.activeEvent?.takeIf { event ->
                            localPlayer?.playerId?.let { id -> event.playerId.equals(id, ignoreCase = true) } == true
                        },
                        isHost = syncSettings.hostAck,
                        objectives = supplyCrateObjectives,
                        locations = mapPlayers,
                        roleSnapshotOverride = currentRoleCode,
                        supplyCrateTeamColor = supplyCrateTeamColors,
                        proximityTaggingState = proximityTaggingState,
                        onProximityBiteCompleted = onProximityBiteCompleted
                    )

                    if (isLocalSurvivor) {
                        ZombieTagSurvivorShieldButton(
                            theme = gameTheme,
                            carriedItem = survivorLoadout,
                            locationUploadState = locationUploadState,
                            onUseSurvivorItem = onUseSurvivorItem
                        )
                    }

                    ZombieTagRadarPanel(
                        theme = gameTheme,
                        title = splitCopy.bigTitle,
                        isZombieRole = isLocalZombie,
                        localListRole = localListRole,
                        localLocation = localLocationStatus,
                        locations = mapPlayers,
                        objectives = supplyCrateObjectives,
                        onReportInaccessibleObjective = { target -> radarReportTarget = target },
                        externalMapHandoff = true,
                        localStatusBadgeLabel = localGpsStatusLabel,
                        localStatusDescription = localGpsStatusDescription,
                        usePortraitCompassLayout = true,
                        externalHeadingDegrees = zombieTagHeadingDegrees
                    )

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        ZombieTagMetricTile(
                            modifier = Modifier.weight(1f),
                            accent = roleVisuals.roleAccent,
                            label = playerStringResource(R.string.zombie_tag_role_label),
                            value = currentRoleCode,
                            compact = true
                        )
                        ZombieTagMetricTile(
                            modifier = Modifier.weight(1f),
                            accent = gameTheme.textColor.copy(alpha = 0.22f),
                            label = if (isLocalZombie) playerStringResource(R.string.zombie_tag_prey_label) else playerStringResource(R.string.zombie_tag_threat_label),
                            value = currentCountText,
                            compact = true
                        )
                        ZombieTagMetricTile(
                            modifier = Modifier.weight(1f),
                            accent = gameTheme.textColor.copy(alpha = 0.22f),
                            label = playerStringResource(R.string.zombie_extraction_arena),
                            value = "$currentArenaPercent%",
                            compact = true
                        )
                    }

                    ZombieTagShrinkWarningBar(
                        accent = roleVisuals.roleAccent,
                        modifier = Modifier.fillMaxWidth(),
                        compact = true,
                        secondsRemaining = shrinkWarningSecondsRemaining
                    )

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Button(
                            onClick = { showQrModal = true },
                            modifier = Modifier.weight(1f)
                        ) {
                            Text("My QR")
                        }
                        Button(
                            onClick = { showDialog = true },
                            modifier = Modifier.weight(1f)
                        ) {
                            Text(playerStringResource(PlayerCopy.Qr.scanPlayerTitle))
                        }
                    }

                    ZombieTagInfoPanel(
                        theme = gameTheme,
                        title = playerStringResource(PlayerCopy.Common.Commands),
                        accent = roleVisuals.roleAccent,
                        compact = true
                    ) {
                        ZombieTagCompactMachine(
                            mainInstruction = splitCopy.status,
                            accent = roleVisuals.roleAccent,
                            isSurvivorShieldActive = isLocalSurvivor && shieldSecondsRemaining > 0L
                        )
                    }
                }
            }
        }

        GameplayNameStickerNameplate(
            player,
            Modifier.align(Alignment.TopEnd)
        )

        // The release countdown overlay appears only while the game is active and the release time
        // is still ahead.
        if (gameSnapshot.isActive && actualLiveRoundRemainingSeconds > 0) {
            ZombieTagReleaseCountdownPopup(
                gameTheme,
                actualLiveRoundRemainingSeconds,
                isLocalZombie,
                Modifier.align(Alignment.Center)
            )
        }

        if (zombieTagBiteFlashVisible) {
            ZombieTagBiteFlash(
                gameTheme,
                Modifier.align(Alignment.Center)
            )
        }

        // The report dialog shows while a target is set. Both Cancel and Send clear the target.
        radarReportTarget?.let { target ->
            var reportCooldownNowMillis by remember(target.objectiveId, activeGameState.inaccessibleReportCooldownUntilMillis) {
                mutableStateOf(System.currentTimeMillis())
            }
            // Cooldown scope is the server, game and player ids, trimmed and joined with "|".
            val reportCooldownKey = listOf(
                activeGameState.invite?.serverId.orEmpty(),
                activeGameState.invite?.gameId.orEmpty(),
                localPlayerId
            ).map { value -> value.trim() }.joinToString(separator = "|")
            // A stored cooldown applies only if it was set for this same scope. Otherwise
            // reporting is open.
            val reportCooldownUntilMillis = if (activeGameState.inaccessibleReportCooldownKey == reportCooldownKey) {
                activeGameState.inaccessibleReportCooldownUntilMillis
            } else {
                0L
            }
            val cooldownRemainingMillis = (reportCooldownUntilMillis - reportCooldownNowMillis).coerceAtLeast(0L)
            val reportCooldownBlocked = cooldownRemainingMillis > 0L
            val cooldownDurationText = inaccessibleObjectiveReportCooldownDurationText(syncSettings.gameDurationMinutes)
            val cooldownRemainingText = inaccessibleObjectiveReportCooldownRemainingClockText(cooldownRemainingMillis)
            // Refreshes the clock each second until the cooldown passes, so the remaining text
            // counts down and the button re-enables.
            LaunchedEffect(target.objectiveId, reportCooldownUntilMillis) {
                reportCooldownNowMillis = System.currentTimeMillis()
                while (reportCooldownUntilMillis > System.currentTimeMillis()) {
                    delay(1_000L)
                    reportCooldownNowMillis = System.currentTimeMillis()
                }
            }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.64f)),
                contentAlignment = Alignment.Center
            ) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth(0.88f)
                        .padding(12.dp),
                    shape = RoundedCornerShape(6.dp),
                    colors = CardDefaults.cardColors(containerColor = gameTheme.surfaceColor.copy(alpha = 0.98f)),
                    border = BorderStroke(3.dp, roleVisuals.roleAccent.copy(alpha = 0.92f))
                ) {
                    Column(
                        modifier = Modifier.padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(
                            text = "Report inaccessible crate?",
                            color = roleVisuals.roleAccent,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Text(
                            text = "Ask the host to move ${target.objectiveLabel} because players cannot safely reach it.",
                            color = gameTheme.textColor,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Text(
                            text = "The host must accept before the crate moves.",
                            color = gameTheme.textColor.copy(alpha = 0.72f),
                            style = MaterialTheme.typography.bodySmall
                        )
                        Text(
                            text = "You can send one report every $cooldownDurationText.",
                            color = gameTheme.textColor.copy(alpha = 0.78f),
                            style = MaterialTheme.typography.bodySmall
                        )
                        if (reportCooldownBlocked) {
                            Text(
                                text = "Cooldown active: $cooldownRemainingText left.",
                                color = roleVisuals.roleAccent,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Button(
                                onClick = { radarReportTarget = null },
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = gameTheme.surfaceColor,
                                    contentColor = gameTheme.textColor
                                )
                            ) {
                                Text("Cancel")
                            }
                            // A missing local location is sent as NaN latitude, longitude and
                            // accuracy, not as 0.
                            Button(
                                onClick = {
                                    val freshLocation = localLocationStatus
                                    onReportInaccessibleCrate(
                                        target,
                                        freshLocation?.latitude ?: Double.NaN,
                                        freshLocation?.longitude ?: Double.NaN,
                                        freshLocation?.accuracyMeters ?: Double.NaN
                                    )
                                    radarReportTarget = null
                                },
                                modifier = Modifier.weight(1f),
                                enabled = !reportCooldownBlocked,
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = roleVisuals.roleAccent,
                                    contentColor = gameTheme.backgroundColor,
                                    disabledContainerColor = gameTheme.surfaceColor.copy(alpha = 0.55f),
                                    disabledContentColor = gameTheme.textColor.copy(alpha = 0.48f)
                                )
                            ) {
                                // Shows "Wait" while the cooldown blocks sending, matching the
                                // disabled button.
                                Text(if (reportCooldownBlocked) "Wait" else "Send")
                            }
                        }
                    }
                }
            }
        }
    }

    if (showQrModal) {
        PlayerQrDialog(gameTheme, invite, player) { showQrModal = false }
    }

    if (showDialog) {
        Dialog(
            onDismissRequest = { showDialog = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 520.dp)
                    .background(gameTheme.backgroundColor)
            ) {
                // A successful scan closes the dialog before the raw value is passed on.
                QrScanScreen(
                    gameTheme,
                    {},
                    { value ->
                        showDialog = false
                        onScanPlayerQrRaw(value)
                    },
                    playerStringResource(PlayerCopy.Qr.scanPlayerTitle),
                    playerStringResource(PlayerCopy.Mode.scanCenterTargetQr),
                    { showDialog = false }
                )
            }
        }
    }
}
