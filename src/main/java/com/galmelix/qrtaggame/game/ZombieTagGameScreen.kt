/*
 * Draws one player's view of a Zombie Tag round in Jetpack Compose. It works out the local role,
 * the timers, the radar dots, the supply crates and the bite feedback from the game snapshot, the
 * live zombie-extraction state and the location upload state, which are passed in again on each
 * recomposition. The main composable does all the deriving with remember and with LaunchedEffect
 * tickers that read System.currentTimeMillis. It then hands plain values to the private panels:
 * header, arena map card, radar panel, item panel, metric tiles, banners and overlays. The state
 * kept here is UI-only: dialog flags, local clocks, bite-feedback keys and the crate being
 * reported. Player actions go out through the callback parameters.
 */
package com.galmelix.qrtaggame.game

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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
import com.galmelix.qrtaggame.ui.oyd.OydActionButton
import com.galmelix.qrtaggame.ui.oyd.OydBadge
import com.galmelix.qrtaggame.ui.oyd.OydButtonTone
import com.galmelix.qrtaggame.ui.oyd.OydCard
import java.util.Locale
import kotlinx.coroutines.delay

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
    onUseSurvivorItem: (String, Double, Double, Double?) -> Unit = { _, _, _, _ -> },
    onReportInaccessibleCrate: (RadarReportTarget, Double, Double, Double) -> Unit = { _, _, _, _ -> }
) {
    val context = LocalContext.current
    val gameplayFeedbackSettings = LocalGameplayFeedbackSettings.current
    val player = activeGameState.player
    val invite = activeGameState.invite
    var showQrModal by remember { mutableStateOf(false) }
    var showDialog by remember { mutableStateOf(false) }
    // An empty id means no local player is known. The later effects that need an identity return
    // early on a blank id.
    val localPlayerId = player?.playerId.orEmpty()
    // The ids are compared without case. localPlayer is null when the local player is not in the
    // snapshot's player list.
    val localPlayer = gameSnapshot.players.firstOrNull { it.playerId.equals(localPlayerId, ignoreCase = true) }

    // The effect restarts only when the flag changes value. It closes an open player QR dialog
    // once the local player counts as out for tagging, and leaves the dialog alone when the flag
    // goes back to false.
    val isOutForTagging = localPlayer.isOutForTaggingQrDismiss()
    LaunchedEffect(isOutForTagging) {
        if (isOutForTagging) showQrModal = false
    }
    // This collector is keyed on Unit, so it lives as long as the screen is in composition. It
    // closes the QR dialog on every dismiss request from the bus, whatever the local role.
    LaunchedEffect(Unit) {
        GameplayQrAutoDismissBus.dismissTaggingQrRequests.collect {
            showQrModal = false
        }
    }
    val isLocalZombie = localPlayer.isZombieTagZombie()
    // A player missing from the snapshot is neither zombie nor survivor. Such a player gets the
    // foundation message, sees no crates and gets no item panel.
    val isLocalSurvivor = localPlayer != null && !isLocalZombie
    val zombieLiveState = gameSnapshot.zombieExtractionLiveState
    // The per-player effect map is searched by a case-insensitive key, so a differently cased
    // server key still matches. The result is null when the player has no entry, and then the
    // loadout is empty and the shield time is 0.
    val localEffectState = localPlayerId.let { id ->
        gameSnapshot.zombieExtractionPlayerStates.entries.firstOrNull { it.key.equals(id, ignoreCase = true) }?.value
    }
    val survivorLoadout = localEffectState?.carriedItem.orEmpty()
    val rawShieldUntilUnixMillis = localEffectState?.shieldUntilUnixMillis ?: 0L
    // The remember keys reset this clock whenever the player, the live round or the shield end
    // time changes. The first frame after a new shield therefore starts from a fresh reading.
    var shieldNowMillis by remember(localPlayerId, zombieLiveState?.roundId, rawShieldUntilUnixMillis) {
        mutableStateOf(System.currentTimeMillis())
    }
    // The clock ticks every 250 ms only while the game is active, the local player is a survivor
    // and the shield end is still in the future. One last read after the loop lets the remaining
    // time settle at 0. The keys restart the loop when any of those inputs changes.
    LaunchedEffect(rawShieldUntilUnixMillis, gameSnapshot.isActive, isLocalSurvivor) {
        while (gameSnapshot.isActive && isLocalSurvivor && rawShieldUntilUnixMillis > System.currentTimeMillis()) {
            shieldNowMillis = System.currentTimeMillis()
            delay(250L)
        }
        shieldNowMillis = System.currentTimeMillis()
    }
    val shieldUntilUnixMillis = rawShieldUntilUnixMillis
    // Rounds up to whole seconds and never goes below 0. Example: shield until 10_000 and now
    // 8_400 gives (1_600 + 999) / 1000 = 2, so the shield line stays up until the last partial
    // second has passed.
    val shieldSecondsRemaining = ((shieldUntilUnixMillis - shieldNowMillis + 999L) / 1000L).coerceAtLeast(0L)

    // The release time comes from the first usable source, in order: the snapshot's release time,
    // then the live round start, then the game start plus the release delay, and otherwise 0.
    // Example for the third source: startedAt 1_000_000 with a 30 s delay gives 1_030_000. The
    // third source needs a non-negative delay and a known start.
    val actualLeaderboardStartedAtMillis = gameSnapshot.zombieTagReleaseAtMillis.takeIf { it > 0L }
        ?: zombieLiveState?.roundStartsAtUnixMillis?.takeIf { it > 0L }
        ?: zombieLiveState?.zombieReleaseDelaySeconds?.takeIf { it >= 0 && gameSnapshot.startedAtMillis > 0L }?.let { delaySeconds ->
            gameSnapshot.startedAtMillis + delaySeconds * 1000L
        }
        ?: 0L
    // This is the shared screen clock for the release countdown, the round timer, decoy expiry and
    // the shrink warning. It resets when the round id, the start or the end changes.
    var nowMillis by remember(gameSnapshot.zombieTagRoundId, gameSnapshot.startedAtMillis, gameSnapshot.endsAtMillis) {
        mutableStateOf(System.currentTimeMillis())
    }

    // The effect is keyed on isActive and isPaused, so the loop restarts with fresh snapshot
    // values when either flag flips. It stops ticking once both are false, and a final read then
    // leaves the timers at their end values.
    LaunchedEffect(gameSnapshot.isActive, gameSnapshot.isPaused, actualLeaderboardStartedAtMillis, gameSnapshot.endsAtMillis) {
        while (gameSnapshot.isActive || gameSnapshot.isPaused) {
            nowMillis = System.currentTimeMillis()
            delay(500L)
        }
        nowMillis = System.currentTimeMillis()
    }

    // This is the number of seconds until the zombies are released, rounded up. It is 0 when no
    // release time is known or the release has passed. It drives the centre release popup and the
    // auto-end note.
    val actualLiveRoundRemainingSeconds = when {
        actualLeaderboardStartedAtMillis > 0L -> ((actualLeaderboardStartedAtMillis - nowMillis + 999L) / 1000L).coerceAtLeast(0L).toInt()
        else -> 0
    }
    // True when the game is not active or no release countdown is left. It shows the round-end
    // note under the header.
    val foundationTimerEnded = !(gameSnapshot.isActive && actualLiveRoundRemainingSeconds > 0)

    val roleBackground = when {
        isLocalZombie -> R.drawable.zombie_tag_zombie_screen_bg
        else -> R.drawable.zombie_tag_survivor_screen_bg
    }
    // Cached per theme and role, so the colours are only rebuilt when one of the two changes.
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
    // Splits the role instruction into the header title and the status line. Example: "Run. Hide
    // from zombies." becomes "Run." and "Hide from zombies.". Text with no sentence break falls
    // back to modeTitle as the title.
    val splitCopy = remember(mainInstruction, modeTitle) {
        splitZombieTagRoleCopy(mainInstruction, modeTitle)
    }
    // Both counts cover every snapshot player, including players without a location fix. Every
    // non-zombie counts as a survivor.
    val survivorCount = gameSnapshot.players.count { !it.isZombieTagZombie() }
    val zombieCount = gameSnapshot.players.count { it.isZombieTagZombie() }
    // Maps each lowercased, non-blank player id to its zombie flag. toZombieTagRadarRoleLocation
    // looks dots up here so that the player list decides a dot's side before the location's own
    // fields do.
    val playerZombieStates = remember(gameSnapshot.players) {
        gameSnapshot.players
            .filter { it.playerId.isNotBlank() }
            .associate { it.playerId.lowercase(Locale.US) to it.isZombieTagZombie() }
    }
    // A positive live remainingRoundSeconds wins. Otherwise the time to endsAt is measured from
    // the later of release and now, so the timer holds at the full playing time until the release
    // and only then counts down. Example: endsAt is release + 600_000 and now is before the
    // release, which shows 600, "10:00".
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
    val leaderboardTimerSeconds = countdownTimerSeconds
    val prominentTimerText = formatZombieTagTime(leaderboardTimerSeconds)
    // Returns 1 to 5 only in the last seconds before an arena shrink, and 0 otherwise. The warning
    // bar below draws nothing at 0.
    val shrinkWarningSecondsRemaining = resolveZombieTagShrinkWarningSecondsRemaining(
        nowMillis,
        gameSnapshot,
        zombieLiveState,
        actualLeaderboardStartedAtMillis
    )

    // Colours follow the viewer: the local player's own side uses gameTheme.safe and the other
    // side uses dangerColor. Survivors are therefore red-toned for a zombie and green-toned for a
    // survivor, and the two values swap when the role changes.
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
    // These strings must match the teamId values that toZombieTagRadarRoleLocation writes. The
    // radar compares against them to find the local side and to count the other side's dots.
    val localListRole = if (isLocalZombie) "zombies" else "survivors"
    // Only live objectives whose role equals this string, ignoring case, become supply crates.
    val zombieTagCrateObjectiveRole = "zombie_tag_crate"
    // Passed as the map card's team colours, keyed by the same "survivors" and "zombies" ids the
    // dots carry.
    val supplyCrateTeamColors = mapOf(
        "survivors" to survivorListHex,
        "zombies" to zombieListHex
    )
    val dangerZoneLabel = playerStringResource(R.string.zombie_tag_crate_label)
    val dangerZoneDescription = playerStringResource(R.string.zombie_tag_crate_description)
    // Only survivors see crates; zombies get an empty list. Each active crate objective is rebuilt
    // as a GameObjective with type "zombie_supply_crate", and the radar panel checks that exact
    // type before it allows an inaccessible-crate report. Inactive objectives and objectives with
    // other roles are dropped.
    val supplyCrateObjectives = when {
        isLocalSurvivor -> {
            zombieLiveState?.objectives.orEmpty()
                .filter { objective ->
                    objective.active && objective.role.equals(zombieTagCrateObjectiveRole, ignoreCase = true)
                }
                .map { objective ->
                    GameObjective(
                        objectiveId = objective.objectiveId,
                        objectiveType = "zombie_supply_crate",
                        name = dangerZoneLabel,
                        description = dangerZoneDescription,
                        latitude = objective.latitude,
                        longitude = objective.longitude,
                        radiusMeters = objective.radiusMeters,
                        active = objective.active,
                        role = "supply_crate",
                        zombieExtractionRoundId = zombieLiveState?.roundId.orEmpty(),
                        zombieExtractionState = objective.state,
                        updatedAtMillis = objective.updatedAtUnixMillis
                    )
                }
        }
        else -> emptyList()
    }

    // Keys are lowercased ids and a blank handle falls back to the id. Decoy labels use this map
    // when an effect or a location carries no name.
    val playerHandlesById = remember(gameSnapshot.players) {
        gameSnapshot.players.associate { candidate ->
            candidate.playerId.lowercase(Locale.US) to candidate.handle.ifBlank { candidate.playerId }
        }
    }
    // Only a zombie's view gets decoys, and only while the effect's end time is after the shared
    // clock. An expired decoy drops out on the next tick of nowMillis, about every 500 ms while
    // that clock runs.
    val decoyMeatEffects = when {
        isLocalZombie -> zombieLiveState?.effects.orEmpty()
            .filter { effect ->
                effect.effectType.equals("decoy_meat", ignoreCase = true) &&
                    effect.endsAtUnixMillis > nowMillis
            }
        else -> emptyList()
    }
    // Source player ids of the running decoys, lowercased with blanks dropped. Any real dot whose
    // id is in this set is hidden from a zombie.
    val decoyMeatSourceIds = remember(decoyMeatEffects) {
        decoyMeatEffects
            .mapNotNull { effect -> zombieTagDecoySourcePlayerId(effect).takeIf { it.isNotBlank() }?.lowercase(Locale.US) }
            .toSet()
    }
    // Each decoy becomes a fake survivor-coloured location. It carries a "zt_decoy_" id and the
    // source player's name; it is left out once the effect ends.
    val syntheticDecoyMeatLocations = decoyMeatEffects.map { effect ->
        GamePlayerLocation(
            playerId = "zt_decoy_${effect.effectId}",
            handle = zombieTagDecoySourcePlayerName(effect, zombieTagDecoySourcePlayerId(effect), playerHandlesById),
            teamId = "survivors",
            teamName = "Survivors",
            teamColorHex = survivorListColor.toZombieTagHex(),
            playerState = "decoy",
            latitude = effect.latitude,
            longitude = effect.longitude,
            accuracyMeters = null
        )
    }

    // The own uploaded fix, the snapshot locations, the local id and the maximum location age go
    // in together. The result's usingHeldSelfLocation flag is what the GPS badge below shows as a
    // held fix.
    val localGpsLocation = buildLocalSelfLocationFromUpload(player, locationUploadState)
    val stableGameplayLocations = rememberStableGameplayLocations(
        gameSnapshot.locations,
        localGpsLocation,
        localPlayerId,
        syncSettings.maxLocationAgeSeconds
    )
    // Decoy rows that arrive as ordinary locations keep their handle when it is set. Otherwise the
    // handle comes from the player map through the id parsed out of "zt_decoy_…", and finally the
    // raw parsed id. Example: "zt_decoy_ab_1_2" with a blank handle and no map entry is labelled
    // "ab".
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
    // Decoy sources found in located rows are added to the effect-based set at 303. A decoy
    // therefore hides its owner even when only one of the two sources reports it.
    val decoyMeatSourceIdsFromLocations = remember(locatedOnlyPlayers) {
        locatedOnlyPlayers
            .filter { it.playerState.equals("decoy", ignoreCase = true) }
            .mapNotNull { zombieTagDecoySourcePlayerId(it.playerId).takeIf { playerId -> playerId.isNotBlank() }?.lowercase(Locale.US) }
            .toSet()
    }
    val hiddenDecoySourceIds = remember(decoyMeatSourceIds, decoyMeatSourceIdsFromLocations) {
        decoyMeatSourceIds + decoyMeatSourceIdsFromLocations
    }
    // The own row from the stabilised list. It supplies the radar centre id, the GPS accuracy and
    // the coordinates sent with a crate report.
    val localLocationStatus = locatedOnlyPlayers.firstOrNull { it.playerId.equals(localPlayerId, ignoreCase = true) }
    // The checks run top down: a held fix wins, then a missing accuracy, then ≤10 m, ≤30 m, and
    // anything worse. Example: 12.5 m gives "GPS ~". These cut-offs must stay in step with the
    // description below.
    val localGpsStatusLabel = when {
        stableGameplayLocations.usingHeldSelfLocation -> "GPS ↻"
        localLocationStatus?.accuracyMeters == null -> "GPS ?"
        localLocationStatus.accuracyMeters <= 10.0 -> "GPS ✓"
        localLocationStatus.accuracyMeters <= 30.0 -> "GPS ~"
        else -> "GPS !"
    }
    val localGpsStatusDescription = when {
        stableGameplayLocations.usingHeldSelfLocation -> playerStringResource(R.string.zombie_extraction_gps_held)
        localLocationStatus?.accuracyMeters == null -> playerStringResource(R.string.zombie_extraction_gps_waiting)
        localLocationStatus.accuracyMeters <= 10.0 -> playerStringResource(R.string.zombie_extraction_gps_good)
        localLocationStatus.accuracyMeters <= 30.0 -> playerStringResource(R.string.zombie_extraction_gps_fair)
        else -> playerStringResource(R.string.zombie_extraction_gps_weak)
    }
    // The arena percent is clamped to 25–100 and shows 100 when there is no live state. Example: a
    // reported 12 becomes "25%".
    val currentArenaPercent = zombieLiveState?.currentArenaPercent?.coerceIn(25, 100) ?: 100
    val currentRoleCode = if (isLocalZombie) "Z" else "S"
    // The tile shows the other side's count: a zombie sees survivors as prey and a survivor sees
    // zombies as threat.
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

    // Stays null until the compass reports. The radar panel uses it only in its portrait compass
    // layout.
    var zombieTagHeadingDegrees by remember { mutableStateOf<Float?>(null) }
    CompassHeadingEffect(true) { degrees -> zombieTagHeadingDegrees = degrees }

    // Keyed on player and round, so a report dialog left open is dropped when either changes. A
    // non-null value opens the report overlay at the end of the screen.
    var radarReportTarget by remember(localPlayerId, gameSnapshot.zombieTagRoundId) { mutableStateOf<RadarReportTarget?>(null) }
    // Joins player id, round id and start time, for example "p1:r7:5000". Every bite-feedback
    // state below is remembered under this key, so a new round or a new start clears the handled
    // notices and the flash.
    val biteFeedbackScopeKey = listOf(
        localPlayerId,
        gameSnapshot.zombieTagRoundId,
        gameSnapshot.startedAtMillis.toString()
    ).joinToString(":")
    var zombieTagBiteFlashVisible by remember(biteFeedbackScopeKey) { mutableStateOf(false) }
    var pendingZombieTagBiteFeedbackKey by remember(biteFeedbackScopeKey) { mutableStateOf("") }
    var lastHandledLatestZombieTagBiteNoticeKey by remember(biteFeedbackScopeKey) { mutableStateOf("") }
    var lastZombieTagBiteFeedbackAtMillis by remember(biteFeedbackScopeKey) { mutableStateOf(0L) }

    // Both bite triggers end here. Their keys carry different prefixes ("notice:" and "private:"),
    // so they never collide with each other. Setting the same key again does not restart the
    // feedback effect.
    fun queueZombieTagBiteFeedback(key: String) {
        pendingZombieTagBiteFeedbackKey = key
    }

    val pendingBiteKey = pendingZombieTagBiteFeedbackKey

    // Runs each time a new pending key appears. It raises the flash and plays sound and vibration
    // only when the player settings allow each one. After 2.6 s it hides the flash, provided the
    // pending key is still the one this run started with.
    LaunchedEffect(pendingBiteKey) {
        val feedbackKey = pendingZombieTagBiteFeedbackKey
        // The initial empty key means no bite has been queued in this scope yet.
        if (feedbackKey.isBlank()) return@LaunchedEffect
        lastZombieTagBiteFeedbackAtMillis = System.currentTimeMillis()
        zombieTagBiteFlashVisible = true
        if (gameplayFeedbackSettings.soundEffectsEnabled) {
            playZombieTagBiteAudio(context)
        }
        if (gameplayFeedbackSettings.hapticsEnabled) {
            pulseZombieTagBiteVibration(context)
        }
        delay(2_600L)
        if (pendingZombieTagBiteFeedbackKey == feedbackKey) {
            zombieTagBiteFlashVisible = false
        }
    }

    // Reacts to each new notice key from the game state. The notice is skipped when it is blank,
    // equal to the last one handled, or arrives before the local id is known.
    LaunchedEffect(activeGameState.latestZombieTagBiteNoticeKey, biteFeedbackScopeKey) {
        val latestNoticeKey = activeGameState.latestZombieTagBiteNoticeKey
        if (latestNoticeKey.isBlank()) return@LaunchedEffect
        if (latestNoticeKey == lastHandledLatestZombieTagBiteNoticeKey || localPlayerId.isBlank()) return@LaunchedEffect
        // The text after the last ':' is read as the notice time in millis; a key whose tail is
        // not a number gets 0 and skips the age check. Example: a notice at 100_000 seen at
        // 120_000 is 20 s old, so it is dropped and not marked handled.
        val noticeAtMillis = latestNoticeKey.substringAfterLast(':').toLongOrNull() ?: 0L
        // Ignore notices that are already too old to be shown as a live bite.
        if (noticeAtMillis > 0L && System.currentTimeMillis() - noticeAtMillis > 15_000L) return@LaunchedEffect
        lastHandledLatestZombieTagBiteNoticeKey = latestNoticeKey
        queueZombieTagBiteFeedback("notice:$latestNoticeKey")
    }

    var observedLocalSurvivor by remember(biteFeedbackScopeKey) { mutableStateOf(false) }
    var privateStateBiteFallbackConsumed by remember(biteFeedbackScopeKey) { mutableStateOf(false) }
    var previousLocalPlayerState by remember(biteFeedbackScopeKey) { mutableStateOf("") }
    val localPlayerStateValue = localEffectState?.playerState.orEmpty().trim().lowercase(Locale.US)
    val localPlayerStateUpdatedAtMillis = localEffectState?.updatedAtUnixMillis ?: 0L
    // This is the fallback trigger, driven by the local player's own effect-state entry. Being
    // seen as survivor or hidden_survivor arms it. A later change to zombie, infected or bitten
    // during an active game, straight from a survivor state, queues one bite. Seeing the survivor
    // state again re-arms it.
    LaunchedEffect(biteFeedbackScopeKey, gameSnapshot.isActive, localPlayerStateValue, localPlayerStateUpdatedAtMillis) {
        if (localPlayerId.isBlank()) return@LaunchedEffect
        val previousState = previousLocalPlayerState
        val currentIsSurvivor = localPlayerStateValue == "survivor" || localPlayerStateValue == "hidden_survivor"
        val currentIsZombie = localPlayerStateValue == "zombie" || localPlayerStateValue == "infected" || localPlayerStateValue == "bitten"
        val previousWasSurvivor = previousState == "survivor" || previousState == "hidden_survivor"
        if (currentIsSurvivor) {
            observedLocalSurvivor = true
            privateStateBiteFallbackConsumed = false
        }
        previousLocalPlayerState = localPlayerStateValue
        // A state written within 3 s of the game start counts as the opening role assignment and
        // not as a bite. Example: started at 50_000, an update at 52_000 is ignored and one at
        // 60_000 qualifies. With no known start the update always qualifies.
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

    // Children of this Box draw in order, so the scrolling content sits under the nameplate, then
    // the release popup, the bite flash and the report overlay.
    Box(modifier = contentModifier) {
        AppScreen(gameTheme, HauntedVisualMode.Gameplay) {
            Box(modifier = Modifier.fillMaxSize()) {
                // A different background image per role, cropped to fill the screen behind the
                // scrolling column.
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
                        visuals = roleVisuals,
                        isZombie = isLocalZombie,
                        avatar = roleVisuals.roleAvatar,
                        title = splitCopy.title,
                        status = splitCopy.subtitle,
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

                    // The warning event is passed only when the proximity target's id is the local
                    // player's, so the "right on you" line appears only for the player being
                    // approached. mapHeightDp caps the map's width.
                    ZombieTagMapCard(
                        theme = gameTheme,
                        localGpsAccuracyMeters = localLocationStatus?.accuracyMeters,
                        localGpsStatusDescription = localGpsStatusDescription,
                        mapHeightDp = 500,
                        contentPadding = PaddingValues(8.dp),
                        playerName = localPlayer?.handle,
                        snapshot = gameSnapshot,
                        liveState = gameSnapshot.zombieExtractionLiveState,
                        localProximityTagEvent = proximityTaggingState.target?.takeIf { event ->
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

                    // Only survivors get the item panel; zombies carry nothing here.
                    if (isLocalSurvivor) {
                        ZombieTagSurvivorShieldButton(
                            theme = gameTheme,
                            carriedItem = survivorLoadout,
                            locationUploadState = locationUploadState,
                            onUseSurvivorItem = onUseSurvivorItem
                        )
                    }

                    // Gets the same filtered dots as the map card. A long press on a crate sets
                    // radarReportTarget, which opens the report overlay.
                    ZombieTagRadarPanel(
                        theme = gameTheme,
                        title = modeTitle,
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
                            theme = gameTheme,
                            modifier = Modifier.weight(1f),
                            accent = roleVisuals.roleAccent,
                            label = playerStringResource(R.string.zombie_tag_role_label),
                            value = currentRoleCode,
                            compact = true
                        )
                        ZombieTagMetricTile(
                            theme = gameTheme,
                            modifier = Modifier.weight(1f),
                            accent = gameTheme.textColor.copy(alpha = 0.22f),
                            label = if (isLocalZombie) playerStringResource(R.string.zombie_tag_prey_label) else playerStringResource(R.string.zombie_tag_threat_label),
                            value = currentCountText,
                            compact = true
                        )
                        ZombieTagMetricTile(
                            theme = gameTheme,
                            modifier = Modifier.weight(1f),
                            accent = gameTheme.textColor.copy(alpha = 0.22f),
                            label = playerStringResource(R.string.zombie_extraction_arena),
                            value = "$currentArenaPercent%",
                            compact = true
                        )
                    }

                    // Always composed, but the bar returns without drawing while secondsRemaining
                    // is 0.
                    ZombieTagShrinkWarningBar(
                        theme = gameTheme,
                        accent = roleVisuals.roleAccent,
                        modifier = Modifier.fillMaxWidth(),
                        compact = true,
                        secondsRemaining = shrinkWarningSecondsRemaining
                    )

                    // Each button only flips its flag; the dialogs themselves are composed after
                    // this Box.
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
                        // The shield line appears only for a survivor with at least one rounded-up
                        // second of shield left.
                        ZombieTagCompactMachine(
                            mainInstruction = mainInstruction,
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

        // Shown over everything while the release countdown is running in an active game; it
        // disappears on its own once the countdown reaches 0.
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

        // The overlay exists only while a crate is chosen. The remember keys reset its clock for a
        // new crate or a new cooldown end.
        radarReportTarget?.let { target ->
            var reportCooldownNowMillis by remember(target.objectiveId, activeGameState.inaccessibleReportCooldownUntilMillis) {
                mutableStateOf(System.currentTimeMillis())
            }
            // The stored cooldown counts only when its key matches this server, game and player,
            // joined with '|' after trimming, for example "s1|g9|p1". A cooldown recorded for
            // another game or player reads as 0.
            val reportCooldownKey = listOf(
                activeGameState.invite?.serverId.orEmpty(),
                activeGameState.invite?.gameId.orEmpty(),
                localPlayerId
            ).map { value -> value.trim() }.joinToString(separator = "|")
            val reportCooldownUntilMillis = if (activeGameState.inaccessibleReportCooldownKey == reportCooldownKey) {
                activeGameState.inaccessibleReportCooldownUntilMillis
            } else {
                0L
            }
            val cooldownRemainingMillis = (reportCooldownUntilMillis - reportCooldownNowMillis).coerceAtLeast(0L)
            val reportCooldownBlocked = cooldownRemainingMillis > 0L
            // Both texts come from helpers: the cooldown length from the game duration, and the
            // remaining time as a clock.
            val cooldownDurationText = inaccessibleObjectiveReportCooldownDurationText(syncSettings.gameDurationMinutes)
            val cooldownRemainingText = inaccessibleObjectiveReportCooldownRemainingClockText(cooldownRemainingMillis)
            // Ticks once a second until the cooldown end has passed, which re-enables Send without
            // any other input. It restarts when the crate or the cooldown end changes.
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
                            // Coordinates are read from the latest own row at the moment of the
                            // click. Without a fix, NaN is sent for latitude, longitude and
                            // accuracy. The dialog then closes by clearing the target.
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
                                Text(if (reportCooldownBlocked) "Wait" else "Send")
                            }
                        }
                    }
                }
            }
        }
    }

    // Drawn outside the main Box as its own dialog. Tapping dismiss, the bus request or the
    // tagging-out effect all clear the same flag.
    if (showQrModal) {
        PlayerQrDialog(gameTheme, invite, player) { showQrModal = false }
    }

    if (showDialog) {
        // usePlatformDefaultWidth false lets the scanner use the full screen width; the minimum
        // height keeps the camera view usable.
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

/**
 * Sets both the radar box height and the square size of the radar view, so the two stay equal.
 */
private const val ZOMBIE_TAG_ROLE_MAP_HEIGHT_DP = 320

// The role radar: the title over the radar around the own location, heading up in the portrait
// compass layout, with badges for the GPS status and the other side's dots. A press on a supply
// crate (survivors only see crates) asks to report it as inaccessible. With externalMapHandoff the
// map card above takes the bites, so the radar offers none.
@Composable
private fun ZombieTagRadarPanel(
    theme: GameTheme,
    title: String,
    isZombieRole: Boolean,
    localListRole: String,
    localLocation: GamePlayerLocation?,
    locations: List<GamePlayerLocation>,
    objectives: List<GameObjective>,
    onReportInaccessibleObjective: (RadarReportTarget) -> Unit,
    externalMapHandoff: Boolean,
    localStatusBadgeLabel: String,
    localStatusDescription: String,
    usePortraitCompassLayout: Boolean,
    externalHeadingDegrees: Float?
) {
    // The card and title use the role's accent: danger for a zombie, warning for a survivor.
    val accent = if (isZombieRole) theme.dangerColor else theme.warningColor
    // Dots of the other side: survivors for a zombie, zombies for a survivor.
    val otherSideCount = locations.count { !it.teamId.equals(localListRole, ignoreCase = true) }
    OydCard(theme, Modifier.fillMaxWidth(), accent) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, color = accent, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleMedium)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(ZOMBIE_TAG_ROLE_MAP_HEIGHT_DP.dp)
            ) {
                // Fixed at a 50 m radius around the own dot, with an empty play zone and no team
                // colours. The heading is used only in the portrait compass layout. Bite holding
                // is turned off here whenever externalMapHandoff is true, because the map card
                // above owns it.
                RadarView(
                    gameTheme = theme,
                    myPlayerId = localLocation?.playerId,
                    myTeamId = localListRole,
                    playerLocations = locations,
                    objectives = objectives,
                    teamColorsById = emptyMap(),
                    displayedRadiusMeters = 50.0,
                    playZone = PlayZoneSnapshot(),
                    heading = externalHeadingDegrees.takeIf { usePortraitCompassLayout },
                    pingProgress = 0f,
                    proximityTagTarget = null,
                    enableProximityTagging = !externalMapHandoff,
                    proximityTagHoldSeconds = 0,
                    onProximityTagCompleted = {},
                    modifier = Modifier
                        .size(ZOMBIE_TAG_ROLE_MAP_HEIGHT_DP.dp)
                        .align(Alignment.Center),
                    onReportObjectiveHeld = { item ->
                        // Only supply crates can be reported.
                        if (!isZombieRole && item.objectiveType.equals("zombie_supply_crate", ignoreCase = true)) {
                            onReportInaccessibleObjective(item)
                        }
                    }
                )

                // The left badge shows the GPS label and description. The right badge shows the
                // other-side count, styled as danger for a survivor and as success for a zombie.
                RadarCornerBadge(
                    gameTheme = theme,
                    icon = localStatusBadgeLabel,
                    label = localStatusDescription,
                    modifier = Modifier.align(Alignment.TopStart)
                )
                RadarCornerBadge(
                    gameTheme = theme,
                    icon = otherSideCount.toString(),
                    label = playerStringResource(if (isZombieRole) R.string.zombie_tag_prey_label else R.string.zombie_tag_threat_label),
                    modifier = Modifier.align(Alignment.TopEnd),
                    danger = !isZombieRole,
                    success = isZombieRole
                )
            }
        }
    }
}

// The arena map: the shrinking play zone, crates and every dot, north up around the arena's
// centre, with the BITE hold for a zombie while a survivor is in BLE range after the release.
// The lines under it say what the role does now, when the zombies are released and how good the
// GPS fix is.
@Composable
private fun ZombieTagMapCard(
    theme: GameTheme,
    localGpsAccuracyMeters: Double?,
    localGpsStatusDescription: String,
    mapHeightDp: Int,
    contentPadding: PaddingValues,
    playerName: String?,
    snapshot: GameSnapshot,
    liveState: SignalRZombieExtractionLiveState?,
    localProximityTagEvent: ProximityTagTarget?,
    isHost: Boolean,
    objectives: List<GameObjective>,
    locations: List<GamePlayerLocation>,
    roleSnapshotOverride: String,
    supplyCrateTeamColor: Map<String, String>,
    proximityTaggingState: ProximityTaggingUiState,
    onProximityBiteCompleted: (ProximityTagTarget) -> Unit
) {
    // The role comes from the "Z"/"S" code the screen passes in.
    val isZombie = roleSnapshotOverride == "Z"
    // The snapshot's release time, else the live round start; 0 means none is known yet.
    val releaseAtMillis = snapshot.zombieTagReleaseAtMillis.takeIf { it > 0L }
        ?: liveState?.roundStartsAtUnixMillis?.takeIf { it > 0L }
        ?: 0L
    // This clock ticks every 500 ms only until the release, then stops; released stays true after
    // that. With no known release time (0) the loop never runs and the map treats the zombies as
    // released at once.
    var nowMillis by remember { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(releaseAtMillis) {
        nowMillis = System.currentTimeMillis()
        while (releaseAtMillis > nowMillis) {
            delay(500L)
            nowMillis = System.currentTimeMillis()
        }
    }
    val released = releaseAtMillis <= nowMillis
    val zone = snapshot.playZone
    // The map is centred on the arena: a circle's centre, or the middle of the boundary points.
    val arenaCenter = when {
        zone.radiusMeters > 0.0 -> GamePlayerLocation(latitude = zone.centerLat, longitude = zone.centerLng)
        zone.boundaryPoints.size >= 3 -> GamePlayerLocation(
            latitude = zone.boundaryPoints.map { it.latitude }.average(),
            longitude = zone.boundaryPoints.map { it.longitude }.average()
        )
        else -> null
    }
    // The same hold length is used for the bite gesture and the hint text under the bite label.
    val holdSeconds = snapshot.proximityTagHoldSeconds
    OydCard(theme, Modifier.fillMaxWidth(), if (isZombie) theme.dangerColor else theme.warningColor) {
        Column(
            modifier = Modifier.padding(contentPadding),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = playerName?.takeIf { it.isNotBlank() } ?: "PLAYER",
                    modifier = Modifier.weight(1f),
                    color = theme.textColor,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (isHost) OydBadge("HOST", theme, accentColor = theme.gold)
            }
            // myPlayerId is null and the map is centred on the arena, not on the player. The shown
            // radius is 110% of the zone radius, or 110 m without one; example: a 200 m zone shows
            // 220 m. Biting needs all four of: zombie, released, active game, and proximity
            // tagging allowed.
            RadarView(
                gameTheme = theme,
                myPlayerId = null,
                myTeamId = if (isZombie) "zombies" else "survivors",
                playerLocations = locations,
                objectives = objectives,
                teamColorsById = supplyCrateTeamColor,
                displayedRadiusMeters = (zone.radiusMeters.takeIf { it > 0.0 } ?: 100.0) * 1.1,
                playZone = zone,
                heading = null,
                pingProgress = 0f,
                proximityTagTarget = proximityTaggingState.target,
                enableProximityTagging = isZombie && released && snapshot.isActive && snapshot.allowProximityTagging,
                proximityTagHoldSeconds = holdSeconds,
                onProximityTagCompleted = onProximityBiteCompleted,
                modifier = Modifier.widthIn(max = mapHeightDp.dp),
                tagActionLabel = playerStringResource(R.string.zombie_tag_bite_action),
                tagActorLabel = playerStringResource(R.string.zombie_tag_biting_action),
                tagCompletionPrefix = proximityTagHoldHint(holdSeconds, "bite"),
                centerLocation = arenaCenter
            )
            // A blank handle in the event is shown as "A player".
            localProximityTagEvent?.let { event ->
                Text(
                    text = "⚠ ${event.handle.ifBlank { "A player" }} is right on you!",
                    color = theme.dangerColor,
                    fontWeight = FontWeight.Black
                )
            }
            // A survivor always sees the survivor hint. A zombie sees the waiting text until the
            // release and the bite hint after it.
            Text(
                text = playerStringResource(
                    when {
                        !isZombie -> R.string.zombie_tag_survivor_hint
                        released -> R.string.zombie_tag_bite_hint
                        else -> R.string.zombie_tag_waiting_release
                    }
                ),
                color = theme.textColor,
                style = MaterialTheme.typography.bodySmall
            )
            // Hidden when no release time is known. The countdown rounds up: a release 12_300 ms
            // away shows 13.
            if (releaseAtMillis > 0L) {
                Text(
                    text = if (released) {
                        playerStringResource(R.string.zombie_tag_released)
                    } else {
                        playerStringResource(R.string.zombie_tag_release_countdown, ((releaseAtMillis - nowMillis + 999L) / 1000L).toInt())
                    },
                    color = if (isZombie) theme.dangerColor else theme.warningColor,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The accuracy is truncated to whole metres, so 12.9 shows "(±12m)". Without an
            // accuracy only the description is shown.
            Text(
                text = localGpsAccuracyMeters?.let { "$localGpsStatusDescription (±${it.toInt()}m)" } ?: localGpsStatusDescription,
                color = theme.mutedTextColor,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

// The carried survivor item and its use button. The item is used at the last uploaded fix; without
// one the button waits for GPS.
@Composable
private fun ZombieTagSurvivorShieldButton(
    theme: GameTheme,
    carriedItem: String,
    locationUploadState: LocationUploadState,
    onUseSurvivorItem: (String, Double, Double, Double?) -> Unit
) {
    // The last uploaded fix is used, not the stabilised radar location. The item is sent trimmed
    // and lowercased, with a possibly null accuracy. Without both coordinates the click sends
    // nothing and the panel shows the GPS wait text.
    val latitude = locationUploadState.lastLatitude
    val longitude = locationUploadState.lastLongitude
    ZombieTagSurvivorItemPanel(
        theme = theme,
        itemType = carriedItem,
        hasLocation = latitude != null && longitude != null
    ) {
        if (latitude != null && longitude != null) {
            onUseSurvivorItem(carriedItem.trim().lowercase(Locale.US), latitude, longitude, locationUploadState.lastAccuracyMeters)
        }
    }
}

// A metric card without tilt; compact keeps it lower than the header's cards.
@Composable
private fun ZombieTagMetricTile(
    theme: GameTheme,
    modifier: Modifier,
    accent: Color,
    label: String,
    value: String,
    compact: Boolean
) {
    // The tile's height comes first in the modifier chain, so it is the one that holds over the
    // card's own 76 dp height. The zero rotation keeps tiles level while the header cards tilt.
    ZombieTagMetricCard(
        modifier = modifier.height(if (compact) 64.dp else 76.dp),
        label = label,
        value = value,
        theme = theme,
        accentColor = accent,
        shadowColor = Color(0xFF050505),
        rotationZ = 0f
    )
}

// The arena shrink countdown; nothing while no shrink is due.
@Composable
private fun ZombieTagShrinkWarningBar(
    theme: GameTheme,
    accent: Color,
    modifier: Modifier,
    compact: Boolean,
    secondsRemaining: Int
) {
    // A zero or negative count draws nothing, which is how the screen hides the bar outside the
    // last seconds before a shrink.
    if (secondsRemaining <= 0) return
    ZombieTagShrinkWarningBanner(
        theme = theme,
        seconds = secondsRemaining,
        modifier = modifier
            .border(2.dp, accent, RoundedCornerShape(3.dp))
            .padding(vertical = if (compact) 0.dp else 6.dp)
    )
}

/**
 * Wraps content in an accent card with an uppercased title. The content's LocalContentColor
 * becomes the theme text colour, so Text inside without its own colour uses it. compact halves the
 * gap from 8 dp to 4 dp.
 */
@Composable
private fun ZombieTagInfoPanel(
    theme: GameTheme,
    title: String,
    accent: Color,
    compact: Boolean,
    content: @Composable () -> Unit
) {
    OydCard(theme, Modifier.fillMaxWidth(), accent) {
        Column(verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 8.dp)) {
            Text(title.uppercase(Locale.US), color = accent, fontWeight = FontWeight.Black, style = MaterialTheme.typography.labelLarge)
            CompositionLocalProvider(LocalContentColor provides theme.textColor) {
                content()
            }
        }
    }
}

// The role's instruction, and the shield line while a survivor's shield holds.
@Composable
private fun ZombieTagCompactMachine(
    mainInstruction: String,
    accent: Color,
    isSurvivorShieldActive: Boolean
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // No colour is set here; the text takes the LocalContentColor provided by the enclosing
        // info panel.
        Text(mainInstruction, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
        if (isSurvivorShieldActive) {
            Text("\uD83D\uDEE1 SHIELD UP: bites bounce off.", color = accent, fontWeight = FontWeight.Black, style = MaterialTheme.typography.bodySmall)
        }
    }
}

private fun MutableState<Long>.readShieldSeconds(): Long = value

private fun MutableState<Long>.setShieldSeconds(value: Long) {
    this.value = value
}

private fun MutableState<RadarReportTarget?>.reportRadarTarget(
    onGlowingObjectiveReport: (RadarReportTarget, Double?, Double?, Double?) -> Unit,
    target: RadarReportTarget,
    userLocation: GamePlayerLocation?
) {
    onGlowingObjectiveReport(
        target,
        userLocation?.latitude,
        userLocation?.longitude,
        userLocation?.accuracyMeters
    )
    value = null
}

private fun MutableState<Boolean>.handleSubmittedValue(
    onSubmitted: (String) -> Unit,
    rawValue: String
) {
    value = false
    onSubmitted(rawValue)
}

// Splits a status line into a headline and a body at the first sentence break.
private fun splitZombieTagRoleCopy(text: String, fallbackHeadline: String): ZombieTagRoleCopy {
    // Line breaks and runs of whitespace collapse to single spaces before the split, so ". " is
    // also found across a line break.
    val normalized = text.replace("\n", " ").replace(Regex("\\s+"), " ").trim()
    if (normalized.isBlank()) return ZombieTagRoleCopy(fallbackHeadline, "")
    val splitIndex = normalized.indexOf(". ")
    // The split needs a sentence break after the first character with text following it. Example:
    // "Run. Hide." gives "Run." and "Hide.".
    return if (splitIndex > 0 && splitIndex + 2 < normalized.length) {
        ZombieTagRoleCopy(
            normalized.substring(0, splitIndex + 1).trim(),
            normalized.substring(splitIndex + 2).trim()
        )
    } else {
        // Without a usable break, the headline is the fallback, or the text itself when the
        // fallback is blank. The body is the text unless it equals the fallback. Example: "Stay
        // alive" with fallback "Survivor" gives "Survivor" and "Stay alive".
        ZombieTagRoleCopy(fallbackHeadline.ifBlank { normalized }, normalized.takeUnless { it.equals(fallbackHeadline, ignoreCase = true) }.orEmpty())
    }
}

@Composable
private fun rememberZombieTagRoleVisuals(theme: GameTheme, isZombie: Boolean): ZombieTagRoleVisuals {
    return remember(theme, isZombie) {
        val roleAccent = if (isZombie) theme.dangerColor else theme.warningColor
        val roleTint = if (isZombie) theme.hostile else theme.info
        val roleGlow = if (isZombie) theme.primaryDarkColor else theme.surfaceAlt
        // Values are passed by position, so their order must match the ZombieTagRoleVisuals
        // constructor. The theme-id check compares case-insensitively and only changes one number,
        // 0.86 or 0.54.
        ZombieTagRoleVisuals(
            roleAccent,
            roleGlow,
            roleTint,
            theme.surfaceColor,
            if (isZombie) theme.dangerColor else theme.warningColor,
            if (isZombie) theme.warningColor else theme.info,
            if (isZombie) theme.safe else theme.hostile,
            if (theme.id.equals("zombie-tag", true)) 0.86f else 0.54f,
            if (isZombie) 0.3f else 0.26f,
            if (isZombie) "\uD83E\uDDDF" else "\uD83C\uDFC3"
        )
    }
}

// Layered gradient backdrop: theme layers are skipped when only the role overlay is wanted.
@Composable
private fun ZombieTagThemeRoleBackdrop(
    theme: GameTheme,
    visuals: ZombieTagRoleVisuals,
    modifier: Modifier = Modifier,
    overlayOnly: Boolean = false
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        if (!overlayOnly) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                theme.surfaceAlt.copy(alpha = 0.94f),
                                theme.primaryDarkColor.copy(alpha = 0.76f),
                                theme.backgroundColor.copy(alpha = 0.96f)
                            )
                        )
                    )
            )
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.radialGradient(
                            colors = listOf(
                                theme.primaryColor.copy(alpha = 0.34f),
                                theme.secondaryColor.copy(alpha = 0.14f),
                                Color.Transparent
                            )
                        )
                    )
            )
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            visuals.roleAccent.copy(alpha = if (overlayOnly) 0.06f else 0.18f),
                            Color.Transparent,
                            visuals.roleDark.copy(alpha = if (overlayOnly) 0.18f else 0.28f)
                        )
                    )
                )
        )
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.radialGradient(
                        colors = listOf(
                            visuals.roleHighlight.copy(alpha = if (overlayOnly) 0.10f else 0.22f),
                            Color.Transparent
                        )
                    )
                )
        )
    }
}

private fun Color.toZombieTagHex(): String {
    // The mask drops the alpha byte and the value is printed as six uppercase hex digits. Example:
    // opaque red gives "#FF0000". Locale.US keeps the output stable in every locale.
    return String.format(Locale.US, "#%06X", toArgb() and 0xFFFFFF)
}

// Header panel of the zombie tag game screen: a gradient card with the role avatar and round
// title, the status line and a row of three metric cards.
@Composable
private fun ZombieTagHeader(
        theme: GameTheme,
        visuals: ZombieTagRoleVisuals,
        isZombie: Boolean,
        avatar: String,
        title: String,
        status: String,
        survivorCount: Int,
        zombieCount: Int,
        timerText: String,
        modifier: Modifier = Modifier
) {
    // Order matters: padding leaves room for the shadow, and clip follows the shadow so the
    // gradient stays inside the rounded corners. Both borders draw on the same outline, the thin
    // secondary line over the thick accent one.
    Box(
            modifier =
                    modifier
                            .padding(horizontal = 2.dp, vertical = 2.dp)
                            .shadow(12.dp, RoundedCornerShape(5.dp))
                            .clip(RoundedCornerShape(5.dp))
                            .background(
                                    Brush.verticalGradient(
                                            listOf(
                                                    visuals.panelFill.copy(alpha = 0.88f),
                                                    theme.backgroundColor.copy(
                                                            alpha = 0.82f
                                                    ),
                                                    visuals.roleDark.copy(alpha = 0.72f)
                                            )
                                    )
                            )
                            .border(3.dp, visuals.roleAccent.copy(alpha = 0.92f), RoundedCornerShape(5.dp))
                            .border(1.dp, theme.secondaryColor.copy(alpha = 0.54f), RoundedCornerShape(5.dp))
                            .padding(horizontal = 12.dp, vertical = 12.dp)
    ) {
        Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
            ) {
            Text(text = avatar, fontSize = 34.sp)
            // The small tilt differs by role, to the left for zombies and to the right for
            // survivors.
            Text(
                    text = title,
                    modifier = Modifier
                            .weight(1f)
                            .graphicsLayer(rotationZ = if (isZombie) -1.2f else 0.8f),
                    color = visuals.titleColor,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                    lineHeight = 26.sp,
                    style = MaterialTheme.typography.titleLarge
            )
            }
            Box(
                    modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(3.dp))
                            .background(
                                    Brush.horizontalGradient(
                                            listOf(
                                                    visuals.roleAccent.copy(alpha = 0.72f),
                                                    theme.secondaryColor.copy(alpha = 0.42f),
                                                    visuals.roleDark.copy(alpha = 0.72f)
                                            )
                                    )
                            )
                            .border(2.dp, Color(0xFF050505).copy(alpha = 0.82f), RoundedCornerShape(3.dp))
                            .padding(horizontal = 10.dp, vertical = 7.dp)
            ) {
                Text(
                        text = status,
                        modifier = Modifier.fillMaxWidth(),
                        color = Color.White.copy(alpha = 0.94f),
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium
                )
            }

            Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
            ) {
                // Each card gets its own small rotation so the row looks uneven. The radar colours
                // come from the role visuals, so the side colours here follow the viewer.
                ZombieTagMetricCard(
                        modifier = Modifier.weight(1f),
                        label = playerStringResource(R.string.zombie_tag_survivors_label),
                        value = survivorCount.toString(),
                        theme = theme,
                        accentColor = visuals.survivorRadarColor,
                        shadowColor = visuals.roleDark,
                        rotationZ = -1.1f
                )
                ZombieTagMetricCard(
                        modifier = Modifier.weight(1f),
                        label = playerStringResource(R.string.zombie_tag_zombies_label),
                        value = zombieCount.toString(),
                        theme = theme,
                        accentColor = visuals.zombieRadarColor,
                        shadowColor = visuals.roleDark,
                        rotationZ = 0.8f
                )
                ZombieTagMetricCard(
                        modifier = Modifier.weight(1f),
                        label = playerStringResource(R.string.zombie_tag_time_label),
                        value = timerText,
                        theme = theme,
                        accentColor = theme.secondaryColor,
                        shadowColor = visuals.roleDark,
                        rotationZ = -0.4f
                )
            }
        }
    }
}

/**
 * A null player is never a zombie. Either the "zombies" team or a zombie, infected or bitten state
 * is enough. The state is lowercased before the set check.
 */
private fun GamePlayer?.isZombieTagZombie(): Boolean {
    if (this == null) return false
    val state = playerState.lowercase(Locale.US)
    return teamId.equals("zombies", ignoreCase = true) || state in setOf("zombie", "infected", "bitten")
}

private fun GamePlayerLocation.toZombieTagRadarRoleLocation(
    survivorColorHex: String,
    zombieColorHex: String,
    zombieRoleByPlayerId: Map<String, Boolean>
): GamePlayerLocation {
    // Trimmed and lowercased so it matches the keys of playerZombieStates. A synthetic decoy's
    // "zt_decoy_…" id has no entry there and its "decoy" state is not a zombie state, so it is
    // drawn as a survivor.
    val normalizedPlayerId = playerId.trim().lowercase(Locale.US)
    // A known role wins; otherwise fall back to the location's own team and state.
    val isZombie = zombieRoleByPlayerId[normalizedPlayerId] ?: isZombieTagZombieLocation()
    return copy(
        teamId = if (isZombie) "zombies" else "survivors",
        teamName = if (isZombie) "Zombies" else "Survivors",
        teamColorHex = if (isZombie) zombieColorHex else survivorColorHex
    )
}

/**
 * Same rule as the player check, with the state also trimmed of spaces.
 */
private fun GamePlayerLocation.isZombieTagZombieLocation(): Boolean {
    val state = playerState.trim().lowercase(Locale.US)
    return teamId.equals("zombies", ignoreCase = true) || state in setOf("zombie", "infected", "bitten")
}

@Composable
private fun ZombieTagMetricCard(
    modifier: Modifier,
    label: String,
    value: String,
    theme: GameTheme,
    accentColor: Color,
    shadowColor: Color,
    rotationZ: Float
) {
    // Draws a hard offset shadow. The back box is inset 4 dp from the top left and the face 4 dp
    // from the bottom right, so the shadow shows along the lower right edge. The whole card is
    // rotated by rotationZ.
    Box(
        modifier = modifier
            .height(76.dp)
            .graphicsLayer(rotationZ = rotationZ)
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 4.dp, top = 4.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(shadowColor.copy(alpha = 0.70f))
        )
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(end = 4.dp, bottom = 4.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(
                    Brush.verticalGradient(
                        listOf(
                            accentColor.copy(alpha = 0.32f),
                            theme.surfaceColor.copy(alpha = 0.88f)
                        )
                    )
                )
                .border(3.dp, Color(0xFF050505).copy(alpha = 0.96f), RoundedCornerShape(3.dp))
                .border(1.dp, accentColor.copy(alpha = 0.88f), RoundedCornerShape(3.dp))
                .padding(horizontal = 8.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = label.uppercase(Locale.US),
                    style = MaterialTheme.typography.labelSmall,
                    color = theme.mutedTextColor.copy(alpha = 0.92f),
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                    maxLines = 1
                )
                Text(
                    text = value,
                    style = MaterialTheme.typography.headlineSmall,
                    color = theme.textColor,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                    maxLines = 1
                )
            }
        }
    }
}

@Composable
private fun ZombieTagActionButton(
    theme: GameTheme,
    text: String,
    subtitle: String,
    tone: OydButtonTone,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Danger buttons lean right and all other tones lean left.
    OydActionButton(
        text = text,
        gameTheme = theme,
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer(rotationZ = if (tone == OydButtonTone.Danger) 1f else -1f),
        subtitle = subtitle,
        tone = tone,
        enabled = enabled,
        onClick = onClick,
    )
}

@Composable
private fun ZombieTagSurvivorItemPanel(
    theme: GameTheme,
    itemType: String,
    hasLocation: Boolean,
    onUseItem: () -> Unit,
) {
    // The item type is normalised once, so matching does not depend on case or spaces. An unknown
    // but non-blank type still counts as an item and gets the generic name and text.
    val cleanItemType = itemType.trim().lowercase(Locale.US)
    val hasItem = cleanItemType.isNotBlank()
    val displayName = zombieTagItemDisplayName(cleanItemType)
    val description = zombieTagItemDescription(cleanItemType)
    val accent = if (hasItem) theme.warningColor else theme.secondaryColor

    OydCard(
        gameTheme = theme,
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer(rotationZ = if (hasItem) -0.7f else 0.6f),
        accent = accent,
        fillAlpha = 0.52f,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = if (hasItem) displayName.uppercase(Locale.US) else playerStringResource(R.string.zombie_tag_no_item_title),
                style = MaterialTheme.typography.titleMedium,
                color = Color.White,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
            )
            Text(
                text = if (hasItem) description else playerStringResource(R.string.zombie_tag_no_item_subtitle),
                style = MaterialTheme.typography.bodyMedium,
                color = theme.textColor.copy(alpha = 0.84f),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            // The use button appears only with an item and stays disabled until a fix exists; its
            // subtitle says whether it is ready or waiting for GPS.
            if (hasItem) {
                ZombieTagActionButton(
                    theme = theme,
                    text = playerStringResource(R.string.zombie_tag_use_item_action),
                    subtitle = if (hasLocation) playerStringResource(R.string.zombie_tag_use_item_ready) else playerStringResource(R.string.zombie_tag_use_item_waiting_gps),
                    tone = OydButtonTone.Primary,
                    enabled = hasLocation,
                    onClick = onUseItem,
                )
            }
        }
    }
}

/**
 * Matches without case. Anything not listed gets the generic "Survivor Item" label.
 */
private fun zombieTagItemDisplayName(itemType: String): String = when (itemType.lowercase(Locale.US)) {
    "panic_shield" -> "Panic Shield"
    "rot_mask" -> "Rot Mask"
    "decoy_meat" -> "Decoy Meat"
    else -> "Survivor Item"
}

/**
 * Uses the same keys as the display name. Unknown types get the generic crate text.
 */
private fun zombieTagItemDescription(itemType: String): String = when (itemType.lowercase(Locale.US)) {
    "panic_shield" -> "Block bites for a few precious seconds."
    "rot_mask" -> "Hide from zombie radar for a short panic window."
    "decoy_meat" -> "Drops a fake radar signal with your name and hides your real dot. Decoys fool radar, not eyeballs. Break sight first."
    else -> "Use the crate junk before the dead catch up."
}

@Composable
private fun ZombieTagShrinkWarningBanner(
    theme: GameTheme,
    seconds: Int,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .padding(horizontal = 8.dp, vertical = 2.dp)
            // Tilt flips direction every second for a shaking effect
            .graphicsLayer(rotationZ = if (seconds % 2 == 0) 1f else -1f)
    ) {
        // Offset backdrop acting as a hard drop shadow
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 6.dp, top = 6.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(Color(0xFF050505).copy(alpha = 0.92f))
                .height(118.dp)
        )

        // The face is inset 6 dp at the bottom right and the fixed 118 dp backdrop is inset 6 dp
        // at the top left, so the backdrop shows at the lower right as long as the content is
        // about that tall.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 6.dp, bottom = 6.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            theme.warningColor.copy(alpha = 0.98f),
                            theme.dangerColor.copy(alpha = 0.94f),
                            Color(0xFF1A0808).copy(alpha = 0.98f)
                        )
                    )
                )
                .border(
                    4.dp,
                    Color(0xFF050505).copy(alpha = 0.98f),
                    RoundedCornerShape(3.dp)
                )
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = playerStringResource(R.string.zombie_tag_shrink_warning_title),
                color = Color(0xFF050505),
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1
            )
            // The large numeral is the 1–5 seconds left, with no formatting.
            Text(
                text = seconds.toString(),
                modifier = Modifier
                    .clip(RoundedCornerShape(3.dp))
                    .background(Color(0xFF050505).copy(alpha = 0.72f))
                    .border(2.dp, Color.White.copy(alpha = 0.68f), RoundedCornerShape(3.dp))
                    .padding(horizontal = 22.dp, vertical = 0.dp),
                color = Color.White,
                fontSize = 48.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                lineHeight = 48.sp
            )
            Text(
                text = playerStringResource(R.string.zombie_tag_shrink_warning_subtitle),
                color = Color.White.copy(alpha = 0.92f),
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 2
            )
        }
    }
}

@Composable
private fun ZombieTagReleaseCountdownPopup(
    theme: GameTheme,
    seconds: Int,
    isZombie: Boolean,
    modifier: Modifier = Modifier,
) {
    val accent = if (isZombie) theme.dangerColor else theme.warningColor
    // Same offset-shadow method as the shrink banner, with a 7 dp offset and a backdrop 138 dp
    // tall, and the whole popup tilted. The accent and the subtitle change with the role.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp)
            .graphicsLayer(rotationZ = -1.3f),
        contentAlignment = Alignment.TopStart,
    ) {
        // Offset block drawn behind the card as a hard drop shadow
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 7.dp, top = 7.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(theme.dangerColor.copy(alpha = 0.82f))
                .height(138.dp),
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 7.dp, bottom = 7.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(
                    Brush.verticalGradient(
                        listOf(
                            accent.copy(alpha = 0.96f),
                            Color(0xFF1A0909).copy(alpha = 0.96f),
                        ),
                    ),
                )
                .border(5.dp, Color(0xFF050505).copy(alpha = 0.98f), RoundedCornerShape(3.dp))
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                playerStringResource(R.string.zombie_tag_release_popup_title),
                color = Color(0xFF050505),
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelLarge,
            )
            // Uses the round timer's mm:ss format. Example: 75 seconds shows "01:15".
            Text(
                text = formatZombieTagTime(seconds),
                color = Color.White,
                fontSize = 48.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                lineHeight = 48.sp,
            )
            Text(
                text = playerStringResource(
                    if (isZombie) {
                        R.string.zombie_tag_release_popup_zombie_subtitle
                    } else {
                        R.string.zombie_tag_release_popup_subtitle
                    },
                ),
                color = Color.White.copy(alpha = 0.9f),
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

@Composable
private fun ZombieTagBiteFlash(
    theme: GameTheme,
    modifier: Modifier = Modifier,
) {
    // The flash leaves composition when it hides, so every showing starts again at 0.82.
    val biteScale = remember { Animatable(0.82f) }
    // Quick overshoot, then settle at full size.
    LaunchedEffect(Unit) {
        biteScale.animateTo(1.08f, tween(durationMillis = 120))
        biteScale.animateTo(1f, tween(durationMillis = 90))
    }
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.58f))
            .padding(horizontal = 20.dp),
        contentAlignment = Alignment.Center,
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .shadow(elevation = 18.dp, shape = RoundedCornerShape(5.dp))
                .graphicsLayer {
                    scaleX = biteScale.value
                    scaleY = biteScale.value
                    rotationZ = -1.6f
                },
            shape = RoundedCornerShape(5.dp),
            colors = CardDefaults.cardColors(
                containerColor = theme.surfaceColor.copy(alpha = 0.98f),
                contentColor = theme.textColor,
            ),
            border = BorderStroke(4.dp, Color(0xFF050505).copy(alpha = 0.96f)),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(theme.dangerColor.copy(alpha = 0.20f))
                    .padding(horizontal = 18.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "⚠  ZOMBIE BITE  ⚠",
                    color = theme.warningColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                )
                Text(
                    modifier = Modifier
                        .background(Color.Black.copy(alpha = 0.42f), RoundedCornerShape(999.dp))
                        .padding(horizontal = 18.dp, vertical = 8.dp),
                    text = "\ud83e\udddf",
                    fontSize = 72.sp,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = playerStringResource(R.string.zombie_extraction_bite_title),
                    color = theme.dangerColor,
                    fontSize = 38.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                    lineHeight = 40.sp,
                )
                Text(
                    text = playerStringResource(R.string.zombie_tag_bitten_caption),
                    color = theme.textColor.copy(alpha = 0.92f),
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}

private fun formatZombieTagTime(totalSeconds: Int): String {
    // Negative input shows "00:00". Minutes are not capped: 125 gives "02:05" and 6000 gives
    // "100:00".
    val safeSeconds = totalSeconds.coerceAtLeast(0)
    val minutes = safeSeconds / 60
    val seconds = safeSeconds % 60
    return String.format(Locale.US, "%02d:%02d", minutes, seconds)
}

/**
 * Returns 0 when the game is not active, when no shrink time is known, when the shrink is more
 * than 5 s away, or when it is more than 2.5 s past.
 */
private fun resolveZombieTagShrinkWarningSecondsRemaining(
    nowMillis: Long,
    gameSnapshot: GameSnapshot,
    liveState: SignalRZombieExtractionLiveState?,
    releaseAtMillis: Long
): Int {
    if (!gameSnapshot.isActive) return 0
    val explicitNextShrinkAtMillis = liveState?.nextArenaShrinkAtUnixMillis
        ?.takeIf { it > 0L }
        ?: 0L
    // A server-provided shrink time is trusted until it is more than 2.5 s in the past.
    val nextShrinkAtMillis = explicitNextShrinkAtMillis
        .takeIf { it > nowMillis - 2_500L }
        ?: estimateZombieTagNextShrinkAtMillis(
            nowMillis = nowMillis,
            gameSnapshot = gameSnapshot,
            liveState = liveState,
            releaseAtMillis = releaseAtMillis
        )
    val remainingMillis = nextShrinkAtMillis - nowMillis
    // The 2.5 s grace keeps the banner up briefly after the shrink moment instead of dropping it
    // the instant the time passes.
    if (nextShrinkAtMillis <= 0L || remainingMillis > 5_000L || remainingMillis < -2_500L) {
        return 0
    }
    // In the grace period the banner holds at 1 rather than showing 0 or a negative number.
    if (remainingMillis <= 0L) return 1
    // Rounds up and clamps to 1–5. Example: a shrink 3_200 ms away shows 4, and one 800 ms away
    // shows 1.
    return ((remainingMillis + 999L) / 1000L).coerceIn(1L, 5L).toInt()
}

private fun estimateZombieTagNextShrinkAtMillis(
    nowMillis: Long,
    gameSnapshot: GameSnapshot,
    liveState: SignalRZombieExtractionLiveState?,
    releaseAtMillis: Long
): Long {
    val safeLiveState = liveState ?: return 0L
    // An arena already at 25% or less gets no predicted shrink, matching the 25% floor used for
    // the arena tile.
    if (safeLiveState.currentArenaPercent <= 25) return 0L
    // The shrink delay is clamped to 0–1800 s. The base is the live round start, or the release
    // time, and without either there is no estimate.
    val shrinkStartDelaySeconds = safeLiveState.shrinkStartDelaySeconds.coerceIn(0, 1800)
    val shrinkBaseAtMillis = when {
        safeLiveState.roundStartsAtUnixMillis > 0L -> safeLiveState.roundStartsAtUnixMillis
        releaseAtMillis > 0L -> releaseAtMillis
        else -> return 0L
    }
    val firstShrinkAtMillis = shrinkBaseAtMillis + shrinkStartDelaySeconds * 1000L
    if (firstShrinkAtMillis <= 0L) return 0L
    // The interval is clamped to 15–600 s. Example: base 100_000, delay 60 s and interval 30 s
    // give a first shrink at 160_000 and the first predicted tick one interval later, at 190_000.
    val intervalMillis = safeLiveState.shrinkTickIntervalSeconds.coerceIn(15, 600) * 1000L
    val firstShrinkAfterRoundStartMillis = firstShrinkAtMillis + intervalMillis
    // Before that first tick it is the answer.
    if (nowMillis < firstShrinkAfterRoundStartMillis) return firstShrinkAfterRoundStartMillis
    val elapsedSinceFirstShrink = (nowMillis - firstShrinkAfterRoundStartMillis).coerceAtLeast(0L)
    // Counts whole intervals since the first tick and returns the next boundary. Example: now
    // 230_000 gives elapsed 40_000 and one completed interval, so 190_000 + 2 × 30_000 = 250_000.
    val completedIntervals = elapsedSinceFirstShrink / intervalMillis
    return firstShrinkAfterRoundStartMillis + ((completedIntervals + 1L) * intervalMillis)
}

private fun playZombieTagBiteAudio(context: Context) {
    try {
        // The sound plays with game and sonification attributes and full volume on both channels.
        // Each player releases itself on completion or on error. Any exception thrown while
        // setting it up stops the sound without reaching the caller.
        context.resources.openRawResourceFd(R.raw.zombie_braaaains)?.use { descriptor ->
            val player = MediaPlayer()
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            player.setDataSource(
                descriptor.fileDescriptor,
                descriptor.startOffset,
                descriptor.length
            )
            player.setVolume(1f, 1f)
            player.setOnCompletionListener { completedPlayer -> completedPlayer.release() }
            player.setOnErrorListener { errorPlayer, _, _ ->
                errorPlayer.release()
                true
            }
            // prepare is called synchronously, so start follows immediately on the calling thread.
            player.prepare()
            player.start()
        }
    } catch (_: Exception) {
    }
}

private fun pulseZombieTagBiteVibration(context: Context) {
    runCatching {
        // On Android 12 (API 31) and later the default vibrator comes from VibratorManager; older
        // releases use the deprecated Vibrator service. A missing service or a device without a
        // vibrator does nothing.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                ?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        } ?: return@runCatching

        if (!vibrator.hasVibrator()) return@runCatching
        // Timings alternate off and on in milliseconds and pair with the amplitudes: three pulses
        // of 90, 160 and 240 ms at 255, 210 and 255, separated by 35 and 45 ms. A repeat index of
        // -1 plays the waveform once, about 570 ms in all.
        val pattern = longArrayOf(0L, 90L, 35L, 160L, 45L, 240L)
        val amplitudes = intArrayOf(0, 255, 0, 210, 0, 255)
        vibrator.vibrate(VibrationEffect.createWaveform(pattern, amplitudes, -1))
    }
}

/**
 * The source id is read in order from sourcePlayerId, then playerId, then the effect id. Parsing
 * the effect id only works for ids starting with "zt_decoy_"; any other id gives an empty result.
 */
private fun zombieTagDecoySourcePlayerId(effect: SignalRZombieExtractionTemporaryEffect): String {
    val direct = effect.sourcePlayerId.trim().ifBlank { effect.playerId.trim() }
    if (direct.isNotBlank()) return direct
    return zombieTagDecoySourcePlayerId(effect.effectId)
}

// Strips the "zt_decoy_" prefix and, when present, the last two "_"-separated segments.
private fun zombieTagDecoySourcePlayerId(rawPlayerId: String): String {
    // The prefix check ignores case and the value is trimmed first; anything else returns "".
    // Example: "zt_decoy_p_42_a_b" splits into p, 42, a, b and keeps "p_42". "zt_decoy_abc_1" has
    // only two parts, so it stays "abc_1".
    val value = rawPlayerId.trim()
    if (!value.startsWith("zt_decoy_", ignoreCase = true)) return ""
    val withoutPrefix = value.substring("zt_decoy_".length)
    val parts = withoutPrefix.split("_")
    return if (parts.size > 2) {
        parts.dropLast(2).joinToString("_")
    } else {
        withoutPrefix
    }
}

private fun zombieTagDecoySourcePlayerName(
    effect: SignalRZombieExtractionTemporaryEffect,
    sourcePlayerId: String,
    playerNameById: Map<String, String>
): String {
    // The first non-blank name wins: sourcePlayerName, playerName, handle, displayName, then the
    // handle map entry under the lowercased source id. If all are blank, the id itself is used.
    return listOf(
        effect.sourcePlayerName.trim(),
        effect.playerName.trim(),
        effect.handle.trim(),
        effect.displayName.trim(),
        playerNameById[sourcePlayerId.lowercase(Locale.US)].orEmpty()
    ).firstOrNull { it.isNotBlank() } ?: sourcePlayerId
}
