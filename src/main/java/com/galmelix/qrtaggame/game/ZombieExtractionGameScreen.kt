/*
 * Derives everything it shows from the snapshot, the active game state and the last uploaded fix.
 * It lays live objective data over the stored objectives and turns active zombies into radar
 * objectives, so one RadarView draws both. Its only local state is the objective being reported: a
 * press on the radar or in the list sets it. While it is set, a confirmation dialog works out the
 * report cooldown from the active game state against a clock value held in remembered state.
 * Deploying the carried item and sending a report both go out through callbacks with the current
 * fix, whose coordinates may be null for a report.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galmelix.qrtaggame.R
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.ui.components.AppScreen
import com.galmelix.qrtaggame.ui.gametheme.GameTheme
import com.galmelix.qrtaggame.ui.gametheme.HauntedVisualMode
import com.galmelix.qrtaggame.ui.oyd.OydActionButton
import java.util.Locale
import kotlin.math.roundToInt

// Gameplay screen for zombie extraction: health, beacon parts, horde and shield, the objectives
// and the horde on the radar and the objectives in a list (a pressed one can be reported as
// unreachable), and the carried supply item with its deploy button.
@Composable
fun ZombieExtractionGameScreen(
    gameTheme: GameTheme,
    activeGameState: ActiveGameUiState,
    syncSettings: GameSyncSettings,
    gameSnapshot: GameSnapshot,
    locationUploadState: LocationUploadState,
    onUseSupplyItem: (String, Double, Double, Double?) -> Unit,
    onReportInaccessibleObjective: (RadarReportTarget, Double?, Double?, Double?) -> Unit
) {
    // The attached player as it stands; its id, trimmed, is the key for the per-player zombie
    // state below.
    val player = activeGameState.player
    val liveState = gameSnapshot.zombieExtractionLiveState
    // With no player or no matching entry, playerState is null, which shows zero health, no
    // shield, no carried item and no elimination.
    val playerState = gameSnapshot.zombieExtractionPlayerStates[player?.playerId?.trim()]
    // The local fix; while null, the deploy button stays disabled and list distances show as ?.
    val selfLocation = buildLocalSelfLocationFromUpload(player, locationUploadState)
    // Set by a press on the radar or in the list; while non-null, the report dialog at the end of
    // this function is composed.
    var reportTarget by remember { mutableStateOf<RadarReportTarget?>(null) }
    // The live state's objectives are the current ones (collected parts and opened crates turn
    // inactive, new crates appear); the stored objectives stand until the first live update.
    val storedObjectives = gameSnapshot.objectives.filter { it.isZombieExtractionObjective }
    // An empty or missing live list falls back to the stored objectives. A live entry takes only
    // its name from the stored objectives, matched by id, and its type is the live role with a
    // zombie_ prefix. Either source is then filtered to active entries.
    val objectives = (
        liveState?.objectives?.takeIf { it.isNotEmpty() }?.map { live ->
            GameObjective(
                objectiveId = live.objectiveId,
                objectiveType = "zombie_${live.role}",
                name = storedObjectives.firstOrNull { it.objectiveId == live.objectiveId }?.name.orEmpty(),
                latitude = live.latitude,
                longitude = live.longitude,
                radiusMeters = live.radiusMeters,
                active = live.active,
                zombieExtractionRole = live.role,
                zombieExtractionState = live.state
            )
        } ?: storedObjectives
        ).filter { it.active }
    // Active zombies are wrapped as objectives of type zombie, with their contact radius as the
    // radius, so the radar draws them alongside the objectives.
    val zombies = gameSnapshot.zombies.filter { it.active }.map { zombie ->
        GameObjective(
            objectiveId = zombie.entityId,
            objectiveType = "zombie",
            latitude = zombie.latitude,
            longitude = zombie.longitude,
            radiusMeters = zombie.contactRadiusMeters
        )
    }
    val extractionSeconds = liveState?.extractionSecondsRemaining
    // The first matching case wins: a non-blank result beats elimination, elimination beats
    // extraction, and extraction with a known countdown beats the plain reach-extraction text.
    val statusText = when {
        gameSnapshot.zombieExtractionResult.isNotBlank() -> playerStringResource(R.string.zombie_extraction_status_finished)
        // Any player state other than alive, ignoring case, counts as eliminated; with no player
        // state this case does not apply.
        playerState != null && !playerState.playerState.equals("alive", ignoreCase = true) ->
            playerStringResource(R.string.zombie_extraction_status_eliminated)
        liveState?.extractionActive == true && extractionSeconds != null ->
            playerStringResource(R.string.zombie_extraction_status_extracting, extractionSeconds)
        liveState?.extractionActive == true -> playerStringResource(R.string.zombie_extraction_status_reach_extraction)
        else -> playerStringResource(R.string.zombie_extraction_status_find_parts)
    }
    // Integer division truncates toward zero, so a shield ending 4_900 ms from now gives 4. With
    // no player state the result is negative and the shield line is dropped. The clock is read at
    // composition, so the value changes only when the screen recomposes.
    val shieldSeconds = (((playerState?.shieldUntilUnixMillis ?: 0L) - System.currentTimeMillis()) / 1_000L).toInt()
    // A blank carried item hides the supply panel.
    val carriedItem = playerState?.carriedItem.orEmpty()

    AppScreen(gameTheme = gameTheme, visualMode = HauntedVisualMode.Gameplay) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            item {
                GameplayCommandHeader(gameTheme, playerStringResource(R.string.zombie_extraction_screen_title), statusText, compact = true)
            }

            // The latest answer to this player's objective report; each new notice replaces the last.
            if (activeGameState.latestInaccessibleReportNoticeKey.isNotBlank()) {
                // Keyed by the notice key, so each new notice becomes a new list item rather than
                // an updated one.
                item(key = activeGameState.latestInaccessibleReportNoticeKey) {
                    GameplayPanel(gameTheme, gameTheme.info) {
                        Text(activeGameState.latestInaccessibleReportNoticeMessage, color = gameTheme.textColor, fontWeight = FontWeight.Black)
                    }
                }
            }

            item {
                GameplayPanel(gameTheme, gameTheme.hostile) {
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // Without live state, collected parts show 0, and parts required and horde
                        // size fall back to the snapshot's beacon part count and starting zombie
                        // count. listOfNotNull drops only the shield line, when no shield time
                        // remains.
                        listOfNotNull(
                            playerStringResource(R.string.zombie_extraction_health, playerState?.health ?: 0, playerState?.maxHealth ?: 0),
                            playerStringResource(
                                R.string.zombie_extraction_parts_progress,
                                liveState?.beaconPartsCollected ?: 0,
                                liveState?.beaconPartsRequired ?: gameSnapshot.zombieExtractionBeaconPartCount
                            ),
                            playerStringResource(R.string.zombie_extraction_horde_live, liveState?.activeZombieCount ?: gameSnapshot.zombieExtractionStartingZombieCount),
                            shieldSeconds.takeIf { it > 0 }?.let { playerStringResource(R.string.zombie_extraction_shield, it) },
                            playerState?.let {
                                // One decimal with a dot separator, so 4.26 shows as 4.3; without
                                // player state the label shows with no value.
                                playerStringResource(R.string.zombie_extraction_average_speed_value, String.format(Locale.US, "%.1f", it.averageMovingSpeedKmh))
                            } ?: playerStringResource(R.string.zombie_extraction_average_speed),
                            "${playerStringResource(R.string.zombie_extraction_time_label)} ${rememberGameTimeLeftText(gameSnapshot)}"
                        ).forEach { line ->
                            Text(line, color = gameTheme.textColor, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }

            if (carriedItem.isNotBlank()) {
                item {
                    // An unrecognised item shows as its raw type.
                    val itemName = zombieExtractionItemName(carriedItem)
                    GameplayPanel(gameTheme, gameTheme.safe) {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(playerStringResource(R.string.zombie_extraction_carried_item, itemName), color = gameTheme.textColor, fontWeight = FontWeight.Black)
                            // Shown only while there is no fix, the same condition that disables
                            // the deploy button.
                            if (selfLocation == null) {
                                Text(
                                    playerStringResource(R.string.zombie_extraction_deploy_waiting_for_gps),
                                    color = gameTheme.mutedTextColor,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            // Disabled until a fix exists, so a deploy always carries coordinates.
                            OydActionButton(
                                playerStringResource(R.string.zombie_extraction_deploy_item, itemName),
                                gameTheme,
                                Modifier.fillMaxWidth(),
                                enabled = selfLocation != null
                            ) {
                                // Sends the untrimmed item type with the fix's coordinates and
                                // accuracy; the let repeats the null check the enabled flag
                                // already makes.
                                selfLocation?.let { onUseSupplyItem(carriedItem, it.latitude, it.longitude, it.accuracyMeters) }
                            }
                        }
                    }
                }
            }

            item {
                GameplayPanel(gameTheme, gameTheme.info) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // A fixed 100 m view with no heading or ping, tagging off and the local
                        // fix merged into the shown locations. Holding an objective sets
                        // reportTarget, just as a press in the list below does.
                        RadarView(
                            gameTheme = gameTheme,
                            myPlayerId = player?.playerId,
                            myTeamId = player?.teamId,
                            playerLocations = mergeLocalSelfLocationIntoRadar(gameSnapshot.locations, selfLocation),
                            objectives = objectives + zombies,
                            teamColorsById = gameSnapshot.teamColorMap(),
                            displayedRadiusMeters = 100.0,
                            playZone = gameSnapshot.playZone,
                            heading = null,
                            pingProgress = 0f,
                            proximityTagTarget = null,
                            enableProximityTagging = false,
                            proximityTagHoldSeconds = 0,
                            onProximityTagCompleted = {},
                            modifier = Modifier.fillMaxWidth(),
                            onReportObjectiveHeld = { target -> reportTarget = target }
                        )
                        Text(
                            playerStringResource(R.string.zombie_extraction_auto_pickup_hint),
                            color = gameTheme.mutedTextColor,
                            style = MaterialTheme.typography.bodySmall
                        )
                        // A pressed objective asks the host to move it, as a press on the radar does.
                        objectives.forEach { objective ->
                            val label = zombieExtractionObjectiveLabel(objective)
                            // Straight distance from the local fix to the objective's centre; null
                            // without a fix, shown as ?.
                            val distance = selfLocation?.let { distanceMeters(it.latitude, it.longitude, objective.latitude, objective.longitude) }
                            Box(
                                modifier = Modifier.clickable {
                                    // The report carries the objective's name, or its role label
                                    // when the name is blank.
                                    reportTarget = RadarReportTarget(
                                        objectiveId = objective.objectiveId,
                                        objectiveType = objective.objectiveType,
                                        objectiveLabel = objective.name.ifBlank { label },
                                        latitude = objective.latitude,
                                        longitude = objective.longitude
                                    )
                                }
                            ) {
                                // Supply crates take the safe accent, all other objectives the
                                // info accent; roundToInt turns 12.5 m into 13 m.
                                GameSignalRow(
                                    gameTheme = gameTheme,
                                    symbol = "◆",
                                    label = label,
                                    value = distance?.let { "${it.roundToInt()} m" } ?: "?",
                                    accent = if (objective.isZombieSupplyCrate) gameTheme.safe else gameTheme.info
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // The report dialog shows while a pressed objective is set; Cancel and Send both clear it.
    reportTarget?.let { target ->
        val reportCooldownNowMillis = remember(target.objectiveId) { mutableStateOf(System.currentTimeMillis()) }
        // The cooldown scope is the server, game and player, as the view model keys it.
        val reportCooldownKey = listOf(
            activeGameState.invite?.serverId.orEmpty(),
            activeGameState.invite?.gameId.orEmpty(),
            player?.playerId.orEmpty()
        ).joinToString(separator = "|") { value -> value.trim() }
        // A stored cooldown counts only when its key matches this server|game|player key; any
        // other key means no cooldown for this report.
        val reportCooldownUntilMillis = if (activeGameState.inaccessibleReportCooldownKey == reportCooldownKey) {
            activeGameState.inaccessibleReportCooldownUntilMillis
        } else {
            0L
        }
        // Never negative: with a deadline 60_000 ms after the clock value, 60_000 remain; once the
        // clock passes the deadline, 0 enables Send.
        val cooldownRemainingMillis = (reportCooldownUntilMillis - reportCooldownNowMillis.value).coerceAtLeast(0L)
        // Restarts when the reported objective or the deadline changes; reading
        // reportCooldownNowMillis.value above recomposes the dialog whenever that state is
        // updated.
        LaunchedEffect(target.objectiveId, reportCooldownUntilMillis) {
            reportCooldownTicker(reportCooldownUntilMillis, reportCooldownNowMillis)
        }
        // Dismissing outside the dialog clears the target as Cancel does; the cooldown sentence is
        // appended only while time remains.
        AlertDialog(
            onDismissRequest = { reportTarget = null },
            title = { Text("Report unreachable objective?") },
            text = {
                Text(
                    "Ask the host to move ${target.objectiveLabel} because players cannot safely reach it. " +
                        "You can send one report every ${inaccessibleObjectiveReportCooldownDurationText(syncSettings.gameDurationMinutes)}." +
                        if (cooldownRemainingMillis > 0L) {
                            " Cooldown active: ${inaccessibleObjectiveReportCooldownRemainingClockText(cooldownRemainingMillis)} left."
                        } else {
                            ""
                        }
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        onReportInaccessibleObjective(target, selfLocation?.latitude, selfLocation?.longitude, selfLocation?.accuracyMeters)
                        reportTarget = null
                    },
                    enabled = cooldownRemainingMillis <= 0L
                ) {
                    // While cooldown remains, the confirm button is disabled and reads Wait; Send
                    // passes the fix's values, any of which may be null.
                    Text(if (cooldownRemainingMillis > 0L) "Wait" else "Send")
                }
            },
            dismissButton = {
                TextButton(onClick = { reportTarget = null }) {
                    // Cancel only clears the target; nothing is reported.
                    Text("Cancel")
                }
            }
        )
    }
}

// The radar's label for an objective's role.
@Composable
private fun zombieExtractionObjectiveLabel(objective: GameObjective): String = playerStringResource(
    when {
        // Checked in order, so an objective that is a beacon part gets the part label even if the
        // crate or extraction checks would also match; anything else gets the generic label.
        objective.isZombieBeaconPart -> R.string.zombie_extraction_radar_part
        objective.isZombieSupplyCrate -> R.string.zombie_extraction_radar_crate
        objective.isZombieExtractionZone -> R.string.zombie_extraction_radar_extraction
        else -> R.string.zombie_extraction_radar_objective
    }
)

// The display name of a supply item; an unknown item shows as its type.
@Composable
private fun zombieExtractionItemName(itemType: String): String = when (itemType.trim().lowercase(Locale.US)) {
    "alarm_clock" -> playerStringResource(R.string.zombie_extraction_item_alarm_clock)
    "med_kit" -> playerStringResource(R.string.zombie_extraction_item_med_kit)
    "repellent_flare" -> playerStringResource(R.string.zombie_extraction_item_repellent_flare)
    "shield_battery" -> playerStringResource(R.string.zombie_extraction_item_shield_battery)
    "stun_beacon" -> playerStringResource(R.string.zombie_extraction_item_stun_beacon)
    else -> itemType
}
