/*
 * Builds the host's screens: the setup form that edits an AndroidHostSetupConfig, the lobby of a
 * running session with its join QR and roster, the overlay for objective reports, and an
 * interactive play-zone map. The setup keeps the whole config in one remembered variable. Each
 * section, the settings block and the map replace it with an edited copy, and the map's edits go
 * through withPlayZone and withCtfMarker so that placed CTF markers follow the zone. The map is
 * drawn from slippy-map tiles around the zone's center. Web Mercator helpers in this file convert
 * between coordinates, world pixels and screen pixels, and the drawing and the gesture handlers
 * use the same helpers, so what is drawn and what a touch hits agree. The config is written to
 * AndroidHostSetupStore on Back and on Create lobby, and team names and colours are written on
 * every edit.
 */
package com.galmelix.qrtaggame.host

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.galmelix.qrtaggame.copy.HostCopy
import com.galmelix.qrtaggame.game.GamePlayer
import com.galmelix.qrtaggame.game.LobbyPlayerRow
import com.galmelix.qrtaggame.game.TeamColumn
import com.galmelix.qrtaggame.game.UserProfile
import com.galmelix.qrtaggame.game.colorFromTeamHex
import com.galmelix.qrtaggame.game.isGhostHuntGameMode
import com.galmelix.qrtaggame.game.isZombieExtractionGameMode
import com.galmelix.qrtaggame.game.isZombieTagGameMode
import com.galmelix.qrtaggame.game.lobbyGroupDisplayName
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.ui.components.AppScreen
import com.galmelix.qrtaggame.ui.components.AppTextField
import com.galmelix.qrtaggame.ui.gametheme.GameTheme
import com.galmelix.qrtaggame.ui.gametheme.GameThemeDefaults
import com.galmelix.qrtaggame.ui.gametheme.GameThemeEntitlements
import com.galmelix.qrtaggame.ui.oyd.OydActionButton
import com.galmelix.qrtaggame.ui.oyd.OydBadge
import com.galmelix.qrtaggame.ui.oyd.OydButtonTone
import com.galmelix.qrtaggame.ui.oyd.OydCard
import com.galmelix.qrtaggame.ui.oyd.OydFeatureRow
import com.galmelix.qrtaggame.ui.oyd.OydMiniCard
import com.galmelix.qrtaggame.ui.oyd.OydSectionHeader
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sinh

/**
 * Private to this file, so no other file can construct one.
 */
private data class AndroidHostThemeOption(
    val id: String,
    val displayName: String,
    val shortName: String,
)

/**
 * File-private; pairs a color name with its hex string, both required.
 */
private data class AndroidHostTeamColorOption(
    val name: String,
    val hex: String
)

/**
 * Orders reports by createdAtMillis ascending, so the oldest open report comes first, and a zero
 * or negative time counts as Long.MAX_VALUE. Example: times 500, 0 and 200 sort as 200, 500, then
 * the report with 0. sortedWith is stable, so reports with equal keys keep the order of the
 * incoming list.
 */
private class InaccessibleObjectiveIssueComparator<T> : Comparator<AndroidHostInaccessibleObjectiveIssue> {
 // Issues without a positive creation time sort last.
 override fun compare(a: AndroidHostInaccessibleObjectiveIssue, b: AndroidHostInaccessibleObjectiveIssue): Int = compareValues(a.createdAtMillis.takeIf { it > 0L } ?: Long.MAX_VALUE, b.createdAtMillis.takeIf { it > 0L } ?: Long.MAX_VALUE)
}

/**
 * The five hostable modes in the order the setup lists them.
 */
private val androidHostModeOptions = listOf(
    AndroidHostModeOption("team_elimination", HostCopy.Modes.teamEliminationTitle, "⚔", HostCopy.Modes.teamEliminationSubtitle, HostCopy.Modes.teamEliminationDefaults),
    AndroidHostModeOption("capture_the_flag", HostCopy.Modes.ctfTitle, "⚑", HostCopy.Modes.ctfSubtitle, HostCopy.Modes.ctfDefaults),
    AndroidHostModeOption("ghost_hunt", HostCopy.Modes.ghostTitle, "👻", HostCopy.Modes.ghostSubtitle, HostCopy.Modes.ghostDefaults),
    AndroidHostModeOption("zombie_extraction", HostCopy.Modes.zombieTitle, "☣", HostCopy.Modes.zombieSubtitle, HostCopy.Modes.zombieDefaults),
    AndroidHostModeOption("zombie_tag", HostCopy.Modes.zombieTagTitle, "🧟", HostCopy.Modes.zombieTagSubtitle, HostCopy.Modes.zombieTagDefaults),
)

/**
 * The colours a team can take; the first two are the setup's defaults for team 1 and team 2.
 */
private val androidHostTeamColorOptions = listOf(
    AndroidHostTeamColorOption("Red", "#FF4B4B"),
    AndroidHostTeamColorOption("Blue", "#4B8BFF"),
    AndroidHostTeamColorOption("Green", "#4CAF50"),
    AndroidHostTeamColorOption("Yellow", "#FFD54B"),
    AndroidHostTeamColorOption("Purple", "#A66BFF"),
    AndroidHostTeamColorOption("Orange", "#FF9A3C"),
)

/**
 * The host's setup: server name, theme, game mode and its settings, teams, capacity, proximity
 * tagging and the play zone on the map. The setup is loaded from AndroidHostSetupStore once per
 * account and saved again on Back and on Create lobby, which hands it to onStartHost. A mode the
 * catalogue does not allow this host cannot be chosen, and Create lobby waits for a fresh play-zone
 * center ("Use current location") and an open platform.
 */
@Composable
fun AndroidHostSetupScreen(
    theme: GameTheme,
    uid: String,
    userProfile: UserProfile,
    hostPlatformState: AndroidHostUiState,
    themeId: String,
    onBack: () -> Unit,
    onStartHost: (AndroidHostSetupConfig) -> Unit
) {
    val context = LocalContext.current
    // The setup is read from AndroidHostSetupStore when this screen first composes and again
    // whenever uid changes, so a different account gets its own saved setup. Between saves, every
    // edit lives only in this state.
    var config by remember(uid) { mutableStateOf(AndroidHostSetupStore.load(context, userProfile, themeId)) }
    val catalogue = hostPlatformState.cloudCatalogue
    // The catalogue, the platform's status and blocks, and the host's tier all come in through
    // hostPlatformState and are only read here.
    val platformStatus = catalogue.platformStatus
    val tier = hostPlatformState.tier
    // The screen branches on this cleaned mode as a plain string id. first() below looks the
    // option up by this id, so cleanGameMode has to be one of the five ids in
    // androidHostModeOptions.
    val gameMode = config.cleanGameMode
    val modeOption = androidHostModeOptions.first { it.id == gameMode }
    // The catalogue's localized name for the mode is preferred, with the built-in title resource
    // passed in as its fallback.
    val modeTitle = catalogue.localizedGameModeName(gameMode, playerStringResource(modeOption.titleResId))
    // This availability both enables Create lobby and decides whether the locked explanation
    // appears at the bottom. Each mode card looks up its own availability further down.
    val modeAvailability = catalogue.availabilityForMode(gameMode, hostPlatformState.unlockedGameModes)
    // Only these two modes show the team names and colours card. The other modes hide it, but the
    // team values stay in the config.
    val usesTeams = gameMode == "team_elimination" || gameMode == "capture_the_flag"
    // The center, the host's position and the capture time all come from one last known fix.
    val useLastKnownLocation = {
        lastKnownHostLocation(context)?.let { location ->
            config = config.withPlayZone(location.latitude, location.longitude, config.safePlayZoneRadiusMeters).copy(
                playZoneCenterCapturedAtMillis = location.time,
                playZoneHostLat = location.latitude,
                playZoneHostLng = location.longitude,
            )
        }
    }
    // Fine and coarse location are requested together, and the fix is read as soon as either is
    // granted, so a coarse-only grant is enough. A full refusal leaves the config unchanged.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
        onResult = { grants -> if (grants.values.any { it }) useLastKnownLocation() }
    )
    // Create lobby needs all six conditions at once: no create in flight, the tier finished
    // loading, the mode allowed for this host, a fresh play-zone center, and neither hosting nor
    // new server registration blocked by the platform.
    val canCreate = !hostPlatformState.creating &&
        !hostPlatformState.loadingTier &&
        modeAvailability.available &&
        config.hasFreshPlayZoneCenter &&
        !platformStatus.hostingBlocked &&
        !platformStatus.newServerRegistrationBlocked
    // Team edits go through here. The config is replaced and the two team names and colours are
    // written to the store at once, unlike the other fields, which are saved when Back or Create
    // lobby is pressed.
    val saveTeams = { next: AndroidHostSetupConfig ->
        config = next
        AndroidHostSetupStore.saveTeamDefinitions(context, next.redTeamName, next.blueTeamName, next.redTeamColorHex, next.blueTeamColorHex)
    }

    AppScreen(gameTheme = theme) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            OydSectionHeader(
                title = playerStringResource(HostCopy.Setup.title),
                gameTheme = theme,
                subtitle = playerStringResource(HostCopy.Setup.subtitle)
            )
            // Setup banners use two accents only: "error" gets danger and every other severity
            // gets warning, so unlike the home screen there is no info accent here.
            platformStatus.hostSetupBanners.forEach { banner ->
                OydFeatureRow(
                    title = banner.title,
                    body = banner.message,
                    gameTheme = theme,
                    accentColor = if (banner.severity == "error") theme.dangerColor else theme.warningColor
                )
            }

            OydCard(gameTheme = theme, modifier = Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OydSectionHeader(
                        title = playerStringResource(HostCopy.Setup.sectionServer),
                        gameTheme = theme,
                        subtitle = playerStringResource(HostCopy.Setup.sectionServerSubtitle)
                    )
                    // The server name is stored exactly as typed. Nothing here trims or limits it.
                    AndroidHostTextField(
                        theme = theme,
                        value = config.serverName,
                        label = playerStringResource(HostCopy.Setup.serverName),
                        onValueChange = { config = config.copy(serverName = it) }
                    )
                }
            }

            OydCard(gameTheme = theme, modifier = Modifier.fillMaxWidth(), accent = theme.secondaryColor) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Every theme from GameThemeDefaults is offered. The button text is the
                    // display name up to its first space, so a theme named "Midnight Carnival"
                    // shows "Midnight", and a name without a space is shown whole.
                    val themeOptions = GameThemeDefaults.all().map { AndroidHostThemeOption(it.id, it.displayName, it.displayName.substringBefore(' ')) }
                    // Matching ignores case. When no theme matches cleanThemeId, no button is
                    // highlighted and the subtitle shows the raw id instead of a display name.
                    val selectedTheme = themeOptions.firstOrNull { it.id.equals(config.cleanThemeId, ignoreCase = true) }
                    OydSectionHeader(
                        title = playerStringResource(HostCopy.Setup.sectionTheme),
                        gameTheme = theme,
                        subtitle = playerStringResource(HostCopy.Setup.themeSelected, selectedTheme?.displayName ?: config.cleanThemeId)
                    )
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        themeOptions.forEach { option ->
                            // A theme the host does not own cannot be chosen; the lobby would refuse it.
                            val owned = GameThemeEntitlements.isThemeOwned(option.id, hostPlatformState.unlockedThemes)
                            // A locked theme's button is disabled and shows the locked label as
                            // its subtitle. For an owned theme takeIf yields null, so it has no
                            // subtitle. The highlight compares whole options, which are data
                            // classes, by value.
                            OydActionButton(
                                text = option.shortName,
                                gameTheme = theme,
                                modifier = Modifier.width(112.dp),
                                subtitle = GameThemeEntitlements.lockedThemeLabel(GameThemeDefaults.get(option.id)).takeIf { !owned },
                                tone = if (option == selectedTheme) OydButtonTone.Primary else OydButtonTone.Muted,
                                enabled = owned,
                                onClick = { config = config.copy(themeId = option.id) }
                            )
                        }
                    }
                }
            }

            OydCard(gameTheme = theme, modifier = Modifier.fillMaxWidth(), accent = theme.gold) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OydSectionHeader(
                        title = playerStringResource(HostCopy.Setup.sectionGameMode),
                        gameTheme = theme,
                        subtitle = playerStringResource(HostCopy.Modes.setupSummary, modeTitle, playerStringResource(modeOption.defaultsResId))
                    )
                    // Every mode is listed, locked ones included. Availability is looked up per
                    // mode from the catalogue and the host's unlocked modes, and a card whose mode
                    // is not available ignores taps.
                    androidHostModeOptions.forEach { option ->
                        val availability = catalogue.availabilityForMode(option.id, hostPlatformState.unlockedGameModes)
                        AndroidHostModeCard(
                            theme = theme,
                            title = catalogue.localizedGameModeName(option.id, playerStringResource(option.titleResId)),
                            subtitle = catalogue.localizedGameModeDescription(option.id, playerStringResource(option.subtitleResId)),
                            icon = option.icon,
                            selected = option.id == gameMode,
                            availability = availability,
                            onSelect = {
                                // Each mode brings its own default round time.
                                config = config.copy(gameMode = option.id, gameDurationMinutes = androidHostDefaultDurationMinutesForMode(option.id))
                            }
                        )
                    }
                }
            }

            OydCard(gameTheme = theme, modifier = Modifier.fillMaxWidth(), accent = theme.primaryColor) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The settings block swaps its fields by the chosen mode. Each edit hands back
                    // a whole new config that replaces this one.
                    AndroidHostModeSettings(theme, config) { config = it }
                }
            }

            // The team card exists only for team elimination and capture the flag, so team edits
            // cannot happen in the other modes.
            if (usesTeams) {
                OydCard(gameTheme = theme, modifier = Modifier.fillMaxWidth(), accent = theme.info) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        OydSectionHeader(
                            title = playerStringResource(HostCopy.Setup.teams),
                            gameTheme = theme,
                            subtitle = playerStringResource(HostCopy.Setup.teamsSubtitle)
                        )
                        // Team 1 is always stored in the red fields and team 2 in the blue fields,
                        // whatever names and colours the host gives them.
                        AndroidHostTextField(
                            theme = theme,
                            value = config.redTeamName,
                            label = playerStringResource(HostCopy.Setup.team1Name),
                            onValueChange = { saveTeams(config.copy(redTeamName = it)) }
                        )
                        AndroidHostTeamColorRow(theme, playerStringResource(HostCopy.Setup.team1Color), config.redTeamColorHex) {
                            saveTeams(config.copy(redTeamColorHex = it))
                        }
                        AndroidHostTextField(
                            theme = theme,
                            value = config.blueTeamName,
                            label = playerStringResource(HostCopy.Setup.team2Name),
                            onValueChange = { saveTeams(config.copy(blueTeamName = it)) }
                        )
                        AndroidHostTeamColorRow(theme, playerStringResource(HostCopy.Setup.team2Color), config.blueTeamColorHex) {
                            saveTeams(config.copy(blueTeamColorHex = it))
                        }
                        Text(playerStringResource(HostCopy.Setup.teamsHint), color = theme.mutedTextColor, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }

            OydCard(gameTheme = theme, modifier = Modifier.fillMaxWidth(), accent = theme.secondaryColor) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // This is the figure safeMaxPlayers gives for the tier, and it can differ from
                    // the requestedMaxPlayers that the field below edits. The subtitle and the
                    // hint show this figure, and the field shows the request as typed.
                    val maxPlayers = config.safeMaxPlayers(tier)
                    OydSectionHeader(
                        title = playerStringResource(HostCopy.Setup.capacity),
                        gameTheme = theme,
                        subtitle = playerStringResource(HostCopy.Setup.capacitySubtitle, maxPlayers, tier.displayName)
                    )
                    Text(playerStringResource(HostCopy.Setup.tierLine, tier.displayName, tier.maxPlayers), color = theme.textColor)
                    AndroidHostNumberField(theme, playerStringResource(HostCopy.Setup.maxPlayers), config.requestedMaxPlayers) {
                        config = config.copy(requestedMaxPlayers = it)
                    }
                    Text(playerStringResource(HostCopy.Setup.maxPlayersHint, maxPlayers), color = theme.mutedTextColor, style = MaterialTheme.typography.bodySmall)
                }
            }

            OydCard(gameTheme = theme, modifier = Modifier.fillMaxWidth(), accent = theme.info) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OydSectionHeader(title = playerStringResource(HostCopy.Setup.proximityTagging), gameTheme = theme)
                    // Zombie extraction only states that proximity tagging is off, zombie tag only
                    // shows a hint, and the other modes get the switch. allowProximityTagging
                    // keeps its value in the config whichever branch is shown.
                    when (gameMode) {
                        "zombie_extraction" -> Text(playerStringResource(HostCopy.Setup.proximityForcedOff), color = theme.warningColor)
                        "zombie_tag" -> Text(playerStringResource(HostCopy.Setup.zombieTagProximityHint), color = theme.mutedTextColor)
                        else -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(playerStringResource(HostCopy.Setup.proximityTagScans), color = theme.textColor, modifier = Modifier.weight(1f))
                            Text(
                                playerStringResource(if (config.allowProximityTagging) HostCopy.Common.enabled else HostCopy.Common.disabled),
                                color = theme.mutedTextColor
                            )
                            Switch(
                                checked = config.allowProximityTagging,
                                onCheckedChange = { config = config.copy(allowProximityTagging = it) }
                            )
                        }
                    }
                }
            }

            OydCard(gameTheme = theme, modifier = Modifier.fillMaxWidth(), accent = theme.safe) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OydSectionHeader(
                        title = playerStringResource(HostCopy.Setup.playZone),
                        gameTheme = theme,
                        subtitle = playerStringResource(
                            HostCopy.Setup.playZoneSubtitle,
                            config.safePlayZoneRadiusMeters,
                            playerStringResource(if (config.hasFreshPlayZoneCenter) HostCopy.Setup.centerReady else HostCopy.Setup.needsLocation)
                        )
                    )
                    AndroidHostTextField(
                        theme = theme,
                        value = config.playZoneName,
                        label = playerStringResource(HostCopy.Setup.playZoneName),
                        onValueChange = { config = config.copy(playZoneName = it) }
                    )
                    // A typed radius keeps the current center and goes through withPlayZone, so
                    // placed CTF markers scale with it. Example: changing the radius from 100 to
                    // 150 moves a marker that was 60 m from the center out to 90 m.
                    AndroidHostNumberField(theme, playerStringResource(HostCopy.Setup.radiusMeters), config.playZoneRadiusMeters) { radius ->
                        config = config.withPlayZone(config.playZoneCenterLat, config.playZoneCenterLng, radius)
                    }
                    // With permission already granted the last known fix is used at once.
                    // Otherwise the permission request runs, and its result callback reads the
                    // fix.
                    AndroidHostOutlinedButton(
                        theme = theme,
                        onClick = {
                            if (hasLocationPermission(context)) {
                                useLastKnownLocation()
                            } else {
                                locationPermissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(playerStringResource(HostCopy.Setup.useCurrentLocation))
                    }
                    Text(playerStringResource(HostCopy.Setup.mapHelp), color = theme.mutedTextColor, style = MaterialTheme.typography.bodySmall)
                    // The extra placement help shows only in capture the flag, the one mode whose
                    // map takes marker placements.
                    if (gameMode == "capture_the_flag") {
                        Text(playerStringResource(HostCopy.Setup.ctfMapHelp), color = theme.mutedTextColor, style = MaterialTheme.typography.bodySmall)
                    }
                    // Every drag, tap, zoom-independent edit and reset on the map replaces the
                    // config through this callback.
                    AndroidHostPlayZoneMap(theme, config) { config = it }
                }
            }

            OydCard(gameTheme = theme, modifier = Modifier.fillMaxWidth(), accent = theme.primaryColor) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The readiness line turns from warning to safe once the center is fresh. It
                    // does not reflect the other conditions in canCreate.
                    Text(
                        text = if (config.hasFreshPlayZoneCenter) {
                            playerStringResource(HostCopy.Setup.readyToCreate, modeTitle)
                        } else {
                            playerStringResource(HostCopy.Setup.needPlayZoneCenter)
                        },
                        color = if (config.hasFreshPlayZoneCenter) theme.safe else theme.warningColor,
                        fontWeight = FontWeight.Bold
                    )
                    if (!modeAvailability.available) {
                        // The locked text and the catalogue's reason are joined on separate lines
                        // after dropping blanks, so an empty reason leaves just the locked text.
                        Text(
                            listOf(playerStringResource(HostCopy.Setup.dlcLocked), modeAvailability.reason).filter { it.isNotBlank() }.joinToString("\n"),
                            color = theme.dangerColor
                        )
                    }
                    // A message is shown muted and small; an error below it is shown bold in the
                    // danger colour. Either is shown only when present.
                    hostPlatformState.message?.let { Text(it, color = theme.mutedTextColor, style = MaterialTheme.typography.bodySmall) }
                    hostPlatformState.error?.let { Text(it, color = theme.dangerColor, fontWeight = FontWeight.Bold) }
                    // The config is saved first and then handed to onStartHost unchanged. While
                    // hostPlatformState.creating is true the label reads creating, and canCreate
                    // keeps the button disabled.
                    OydActionButton(
                        text = playerStringResource(if (hostPlatformState.creating) HostCopy.Common.creating else HostCopy.Setup.createLobby),
                        gameTheme = theme,
                        enabled = canCreate,
                        onClick = {
                            AndroidHostSetupStore.save(context, config)
                            onStartHost(config)
                        }
                    )
                    // Back saves the setup as it stands, finished or not, before leaving.
                    AndroidHostOutlinedButton(
                        theme = theme,
                        onClick = {
                            AndroidHostSetupStore.save(context, config)
                            onBack()
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // The back label is drawn in FontWeight.Black and kept to one line.
                        Text(
                            playerStringResource(HostCopy.Common.back),
                            fontWeight = FontWeight.Black,
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}

/**
 * One mode to choose. A mode the catalogue does not allow shows why and does not react to taps.
 */
@Composable
private fun AndroidHostModeCard(
    theme: GameTheme,
    title: String,
    subtitle: String,
    icon: String,
    selected: Boolean,
    availability: AndroidHostModeAvailability,
    onSelect: () -> Unit
) {
    // Unavailability outranks selection, so a locked mode that is already chosen keeps the danger
    // accent but still shows the check badge.
    val accent = when {
        !availability.available -> theme.dangerColor
        selected -> theme.primaryColor
        else -> theme.borderColor
    }
    // The clickable modifier is added only for an available mode. Without it the card does not
    // react at all, with no ripple and no callback.
    OydMiniCard(
        gameTheme = theme,
        modifier = Modifier
            .fillMaxWidth()
            .then(if (availability.available) Modifier.clickable(onClick = onSelect) else Modifier),
        accentColor = accent
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(icon, style = MaterialTheme.typography.headlineSmall, color = accent)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, color = theme.textColor, fontWeight = FontWeight.Black)
                Text(subtitle, color = theme.mutedTextColor, style = MaterialTheme.typography.bodySmall)
                if (!availability.available) {
                    // Here the locked text and the reason are joined on one line with a bullet,
                    // unlike the setup's bottom card, which puts them on separate lines.
                    Text(
                        listOf(playerStringResource(HostCopy.Setup.dlcLocked), availability.reason).filter { it.isNotBlank() }.joinToString(" • "),
                        color = theme.dangerColor,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            if (selected) {
                OydBadge(text = "✓", gameTheme = theme, accentColor = theme.primaryColor)
            }
        }
    }
}

/**
 * The chosen mode's own settings and its round time.
 */
@Composable
private fun AndroidHostModeSettings(
    theme: GameTheme,
    config: AndroidHostSetupConfig,
    onConfigChange: (AndroidHostSetupConfig) -> Unit
) {
    // Local helpers that keep the many rows below short. hint draws muted small text and number
    // draws a labelled whole-number field, both in the screen's theme.
    @Composable
    fun hint(textResId: Int) = Text(playerStringResource(textResId), color = theme.mutedTextColor, style = MaterialTheme.typography.bodySmall)

    @Composable
    fun number(labelResId: Int, value: Int, onValue: (Int) -> Unit) =
        AndroidHostNumberField(theme, playerStringResource(labelResId), value, onValue)

    // The round-time field is kept as a lambda so each branch can place it where it fits, after
    // the header in some modes and after a hint in others.
    val duration = @Composable {
        number(HostCopy.Setup.durationMinutes, config.gameDurationMinutes) { onConfigChange(config.copy(gameDurationMinutes = it)) }
    }
    // Team elimination and any mode id not listed here fall into the else branch, which shows only
    // the header, the round time and a hint.
    when (config.cleanGameMode) {
        "capture_the_flag" -> {
            OydSectionHeader(playerStringResource(HostCopy.Setup.ctfSettings), theme, subtitle = playerStringResource(HostCopy.Setup.ctfSettingsSubtitle))
            duration()
            number(HostCopy.Setup.capturesToWin, config.ctfCaptureLimit) { onConfigChange(config.copy(ctfCaptureLimit = it)) }
            number(HostCopy.Setup.droppedFlagReturnSeconds, config.ctfFlagReturnSeconds) { onConfigChange(config.copy(ctfFlagReturnSeconds = it)) }
            hint(HostCopy.Setup.ctfPlacementHint)
        }
        "ghost_hunt" -> {
            OydSectionHeader(playerStringResource(HostCopy.Setup.ghostSettings), theme, subtitle = playerStringResource(HostCopy.Setup.ghostSettingsSubtitle))
            hint(HostCopy.Setup.ghostCoopHint)
            duration()
            // The trap hold follows the trap animation and cannot be changed.
            Text("${playerStringResource(HostCopy.Setup.trapHoldSeconds)}: ${config.safeGhostHuntTrapSeconds}", color = theme.textColor)
            // The shield time is editable, and the default shown in the hint below comes from
            // ANDROID_HOST_GHOST_DEFAULT_SHIELD_SECONDS rather than from the config.
            number(HostCopy.Setup.shieldSeconds, config.ghostHuntShieldSeconds) { onConfigChange(config.copy(ghostHuntShieldSeconds = it)) }
            Text(playerStringResource(HostCopy.Setup.ghostDefaultHint, ANDROID_HOST_GHOST_DEFAULT_SHIELD_SECONDS), color = theme.mutedTextColor, style = MaterialTheme.typography.bodySmall)
        }
        "zombie_extraction" -> {
            val zombie = config.zombieExtraction
            // Every zombie field writes a new nested settings object back into a copy of the
            // config, so each edit replaces the whole config once.
            val setZombie = { next: ZombieExtractionHostSettings -> onConfigChange(config.copy(zombieExtraction = next)) }
            OydSectionHeader(playerStringResource(HostCopy.Setup.zombieSettings), theme, subtitle = playerStringResource(HostCopy.Setup.zombieSettingsSubtitle))
            hint(HostCopy.Setup.zombieCoopHint)
            duration()
            Text(playerStringResource(HostCopy.Setup.zombiePreset), color = theme.textColor, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A preset button replaces the settings with zombie.applyPreset(preset), and the
                // button whose preset equals zombie.preset is highlighted. Editing one number
                // below goes through copy, which changes only that number and leaves the preset
                // field as it was.
                listOf(
                    ZombieExtractionPreset.Casual to HostCopy.Setup.zombiePresetCasual,
                    ZombieExtractionPreset.Normal to HostCopy.Setup.zombiePresetNormal,
                    ZombieExtractionPreset.Panic to HostCopy.Setup.zombiePresetPanic,
                ).forEach { (preset, labelResId) ->
                    OydActionButton(
                        text = playerStringResource(labelResId),
                        gameTheme = theme,
                        modifier = Modifier.weight(1f),
                        tone = if (zombie.preset == preset) OydButtonTone.Primary else OydButtonTone.Muted,
                        onClick = { setZombie(zombie.applyPreset(preset)) }
                    )
                }
            }
            hint(HostCopy.Setup.zombieRandomSummary)
            // Each field edits exactly one value of the nested settings, read from and written
            // back to the same property.
            number(HostCopy.Setup.zombieHealth, zombie.playerHealth) { setZombie(zombie.copy(playerHealth = it)) }
            number(HostCopy.Setup.zombieShieldSeconds, zombie.damageShieldSeconds) { setZombie(zombie.copy(damageShieldSeconds = it)) }
            number(HostCopy.Setup.zombieStartMin, zombie.startingZombiesPerPlayerMin) { setZombie(zombie.copy(startingZombiesPerPlayerMin = it)) }
            number(HostCopy.Setup.zombieStartMax, zombie.startingZombiesPerPlayerMax) { setZombie(zombie.copy(startingZombiesPerPlayerMax = it)) }
            number(HostCopy.Setup.zombieMinimumStart, zombie.minimumStartingZombies) { setZombie(zombie.copy(minimumStartingZombies = it)) }
            number(HostCopy.Setup.zombieMaximumActive, zombie.maxActiveZombies) { setZombie(zombie.copy(maxActiveZombies = it)) }
            number(HostCopy.Setup.zombieOpeningProtection, zombie.openingProtectionSeconds) { setZombie(zombie.copy(openingProtectionSeconds = it)) }
            number(HostCopy.Setup.zombieReinforcementMin, zombie.reinforcementZombiesMin) { setZombie(zombie.copy(reinforcementZombiesMin = it)) }
            number(HostCopy.Setup.zombieReinforcementMax, zombie.reinforcementZombiesMax) { setZombie(zombie.copy(reinforcementZombiesMax = it)) }
            number(HostCopy.Setup.zombieReinforcementInterval, zombie.reinforcementIntervalSeconds) { setZombie(zombie.copy(reinforcementIntervalSeconds = it)) }
            number(HostCopy.Setup.zombieBeaconMin, zombie.beaconPartsMin) { setZombie(zombie.copy(beaconPartsMin = it)) }
            number(HostCopy.Setup.zombieBeaconMax, zombie.beaconPartsMax) { setZombie(zombie.copy(beaconPartsMax = it)) }
            number(HostCopy.Setup.zombieCrateBonusMin, zombie.supplyCrateBonusMin) { setZombie(zombie.copy(supplyCrateBonusMin = it)) }
            number(HostCopy.Setup.zombieCrateBonusMax, zombie.supplyCrateBonusMax) { setZombie(zombie.copy(supplyCrateBonusMax = it)) }
            number(HostCopy.Setup.zombieCratesPerPlayer, zombie.supplyCratesPerPlayer) { setZombie(zombie.copy(supplyCratesPerPlayer = it)) }
            number(HostCopy.Setup.zombieExtractionHold, zombie.extractionHoldSeconds) { setZombie(zombie.copy(extractionHoldSeconds = it)) }
        }
        "zombie_tag" -> {
            val zombieTag = config.zombieTag
            // Works the same way as the zombie extraction block: each field copies the nested
            // zombieTag settings with one value changed and writes them back into the config.
            val setZombieTag = { next: ZombieTagHostSettings -> onConfigChange(config.copy(zombieTag = next)) }
            OydSectionHeader(playerStringResource(HostCopy.Setup.zombieTagSettings), theme, subtitle = playerStringResource(HostCopy.Setup.zombieTagSettingsSubtitle))
            hint(HostCopy.Setup.zombieTagModeHint)
            duration()
            number(HostCopy.Setup.zombieTagStartingRatio, zombieTag.startingZombieEveryPlayers) { setZombieTag(zombieTag.copy(startingZombieEveryPlayers = it)) }
            number(HostCopy.Setup.zombieTagReleaseDelay, zombieTag.zombieReleaseDelaySeconds) { setZombieTag(zombieTag.copy(zombieReleaseDelaySeconds = it)) }
            number(HostCopy.Setup.zombieTagShrinkPercent, zombieTag.shrinkPercentPerTick) { setZombieTag(zombieTag.copy(shrinkPercentPerTick = it)) }
            number(HostCopy.Setup.zombieTagShrinkStartDelay, zombieTag.shrinkStartDelaySeconds) { setZombieTag(zombieTag.copy(shrinkStartDelaySeconds = it)) }
            number(HostCopy.Setup.zombieTagShrinkInterval, zombieTag.shrinkTickIntervalSeconds) { setZombieTag(zombieTag.copy(shrinkTickIntervalSeconds = it)) }
            number(HostCopy.Setup.zombieTagMinimumArena, zombieTag.minimumArenaPercent) { setZombieTag(zombieTag.copy(minimumArenaPercent = it)) }
            number(HostCopy.Setup.zombieTagActiveCrates, zombieTag.activeCrateCount) { setZombieTag(zombieTag.copy(activeCrateCount = it)) }
            number(HostCopy.Setup.zombieTagCrateLifetime, zombieTag.crateLifetimeSeconds) { setZombieTag(zombieTag.copy(crateLifetimeSeconds = it)) }
            number(HostCopy.Setup.zombieTagRotMask, zombieTag.rotMaskDurationSeconds) { setZombieTag(zombieTag.copy(rotMaskDurationSeconds = it)) }
            number(HostCopy.Setup.zombieTagDecoyMeat, zombieTag.decoyMeatDurationSeconds) { setZombieTag(zombieTag.copy(decoyMeatDurationSeconds = it)) }
            number(HostCopy.Setup.zombieTagPanicShield, zombieTag.panicShieldDurationSeconds) { setZombieTag(zombieTag.copy(panicShieldDurationSeconds = it)) }
            hint(HostCopy.Setup.zombieTagThemeHint)
        }
        else -> {
            // These modes have no settings of their own beyond the round time.
            OydSectionHeader(playerStringResource(HostCopy.Setup.teamSettings), theme, subtitle = playerStringResource(HostCopy.Setup.teamSettingsSubtitle))
            duration()
            hint(HostCopy.Setup.teamSettingsHint)
        }
    }
}

/**
 * A whole-number field. Only digits are kept, and the value changes once the text reads as a
 * number, so the field can be cleared while typing; the config's safe getters clamp the value.
 */
@Composable
private fun AndroidHostNumberField(
    theme: GameTheme,
    label: String,
    value: Int,
    onValueChange: (Int) -> Unit
) {
    // The text is remembered per value. When the value changes, from outside or after a typed
    // number is accepted, the field shows value.toString() again. Example: typing 012 reports 12,
    // and the new value resets the text to 12. When the typed number equals the current value, as
    // 05 for 5, the key is unchanged and the text stays 05. Clearing the field reports nothing, so
    // the value stays and the text stays empty.
    var text by remember(value) { mutableStateOf(value.toString()) }
    AndroidHostTextField(
        theme = theme,
        value = text,
        label = label,
        onValueChange = { typed ->
            text = typed.filter { it.isDigit() }.take(6)
            text.toIntOrNull()?.let(onValueChange)
        }
    )
}

@Composable
private fun AndroidHostTextField(
    theme: GameTheme,
    value: String,
    label: String,
    onValueChange: (String) -> Unit
) {
    // All text fields on these screens share this look. The label is drawn at 72% and the resting
    // border at 68% of the theme colours, and the focused border uses the primary colour.
    AppTextField(
        value = value,
        label = label,
        onValueChange = onValueChange,
        textColor = theme.textColor,
        labelColor = theme.textColor.copy(alpha = 0.72f),
        borderColor = theme.borderColor.copy(alpha = 0.68f),
        focusedBorderColor = theme.primaryColor
    )
}

/**
 * An outlined button in the theme's colours; its content is the button's label.
 */
@Composable
private fun AndroidHostOutlinedButton(
    theme: GameTheme,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit
) {
    // The border and content colours come from the theme, so outlined buttons match the OYD
    // components around them.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = theme.textColor),
        border = BorderStroke(1.dp, theme.borderColor),
        content = content
    )
}

@Composable
private fun AndroidHostTeamColorRow(
    theme: GameTheme,
    label: String,
    selectedHex: String,
    onColorSelected: (String) -> Unit
) {
    // The label and the chip row are emitted straight into the caller's column, so this helper
    // adds no container of its own.
    Text(label, color = theme.textColor, fontWeight = FontWeight.Bold)
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        androidHostTeamColorOptions.forEach { option ->
            val selected = option.hex.equals(selectedHex.trim(), ignoreCase = true)
            // Tapping a chip always reports the option's own hex, including when it is already
            // selected.
            OydBadge(
                text = if (selected) "● ${option.name}" else option.name,
                gameTheme = theme,
                modifier = Modifier.clickable { onColorSelected(option.hex) },
                accentColor = colorFromTeamHex(option.hex, theme.primaryColor)
            )
        }
    }
}

/**
 * The hosted lobby: the server and join code, the join QR players scan, the roster grouped by team
 * (one group in the modes without fixed teams), and Start game, Stop host (asked twice) and Cancel.
 * Showing the hidden QR again also restarts the lobby's watchers (onStartQrHost). Objective reports
 * still open from a round are answered here as in the overlay: onLobbyAction accepts one,
 * onConfigChanged declines it. Without a session only the way back home is offered.
 */
@Composable
fun AndroidHostLobbyScreen(
    theme: GameTheme,
    hostPlatformState: AndroidHostUiState,
    onStartQrHost: () -> Unit,
    onStartGame: () -> Unit,
    onStopHost: () -> Unit,
    onCancel: () -> Unit,
    onConfigChanged: (String) -> Unit,
    onLobbyAction: (String) -> Unit
) {
    // The session is read once per composition. A null session selects the fallback view.
    val session = hostPlatformState.session
    Box(modifier = Modifier.fillMaxSize()) {
        AppScreen(gameTheme = theme) {
            // With no session there is no code, QR or roster to show, only the way home through
            // onCancel.
            if (session == null) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    OydSectionHeader(
                        title = playerStringResource(HostCopy.Lobby.title),
                        gameTheme = theme,
                        subtitle = playerStringResource(HostCopy.Lobby.noActiveLobby)
                    )
                    OydActionButton(
                        text = playerStringResource(HostCopy.Lobby.backHome),
                        gameTheme = theme,
                        tone = OydButtonTone.Secondary,
                        onClick = onCancel
                    )
                }
                // Returning here ends the AppScreen content early. The overlay below still
                // composes because it sits outside AppScreen.
                return@AppScreen
            }
            AndroidHostLobbyContent(theme, hostPlatformState, session, onStartQrHost, onStartGame, onStopHost, onCancel)
        }
        // Drawn second in the Box, so it stacks above the lobby content, and it also appears on
        // the no-session view.
        AndroidHostInaccessibleIssueOverlay(
            theme = theme,
            pendingInaccessibleObjectiveIssues = hostPlatformState.pendingInaccessibleObjectiveIssues,
            onIssueDismissed = onConfigChanged,
            onIssueAction = onLobbyAction
        )
    }
}

@Composable
private fun AndroidHostLobbyContent(
    theme: GameTheme,
    hostPlatformState: AndroidHostUiState,
    session: AndroidHostSession,
    onStartQrHost: () -> Unit,
    onStartGame: () -> Unit,
    onStopHost: () -> Unit,
    onCancel: () -> Unit
) {
    // In these three modes the roster is one flat list rather than team groups.
    val isNoTeamLobbyMode = isZombieExtractionGameMode(session.gameMode) ||
        isZombieTagGameMode(session.gameMode) ||
        isGhostHuntGameMode(session.gameMode)
    // Ordered as the players' own lobby orders them: by team name, then by handle.
    val players = hostPlatformState.players.map { it.asGamePlayer() }.sortedWith(
        if (isNoTeamLobbyMode) AndroidHostLobbyHandleComparator() else AndroidHostLobbyThenHandleComparator(AndroidHostLobbyTeamNameComparator())
    )
    // Two teams of the same name stay two groups.
    val grouped = players.groupBy { it.teamId.ifBlank { "Lobby" } }
        .toSortedMap(AndroidHostLobbyTeamComparator<String>(players).thenBy { it })
    // Colours are keyed by the lowercased team id, and players without a colour are skipped. When
    // players of one team carry different hexes, associate keeps the last one.
    val teamColors = players.filter { it.teamColorHex.isNotBlank() }.associate { it.teamId.lowercase() to it.teamColorHex }
    // A mode id that is not in the list falls back to the first option, team elimination, for its
    // title resource.
    val modeOption = androidHostModeOptions.firstOrNull { it.id == session.gameMode } ?: androidHostModeOptions.first()
    val modeTitle = hostPlatformState.cloudCatalogue.localizedGameModeName(session.gameMode, playerStringResource(modeOption.titleResId))
    // The QR flag is kept per server and game id and starts shown. LaunchedEffect passes it to
    // hideStaleLobbyJoinQr each time the session object changes.
    val showJoinQr = remember(session.serverId, session.gameId) { mutableStateOf(true) }
    LaunchedEffect(session) {
        hideStaleLobbyJoinQr(session, showJoinQr)
    }
    // The image state starts as loading and is reloaded by loadJoinQrBitmapState whenever
    // joinPayload changes. A change of key cancels the load still running for the old payload.
    val joinQr by produceState(AndroidHostJoinQrBitmapState(isLoading = true), session.joinPayload) {
        value = loadJoinQrBitmapState(session)
    }
    var confirmStop by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // A blank server name falls back to a generic title. The summary line combines the mode
        // title, the player count, the limit and the session's status.
        OydSectionHeader(
            title = session.serverName.ifBlank { playerStringResource(HostCopy.Lobby.fallbackTitle) },
            gameTheme = theme,
            eyebrow = playerStringResource(HostCopy.Lobby.title),
            subtitle = playerStringResource(HostCopy.Lobby.summary, modeTitle, hostPlatformState.playerCount, hostPlatformState.playerLimit, session.status)
        )
        // The host's name heads a row that lists the server id and the join code on two lines.
        OydFeatureRow(
            title = session.hostDisplayName,
            body = playerStringResource(HostCopy.Lobby.serverLine, session.serverId) + "\n" +
                playerStringResource(HostCopy.Lobby.joinCodeLine, session.joinCode),
            gameTheme = theme,
            accentColor = theme.gold,
            badge = playerStringResource(HostCopy.Lobby.hostLabel)
        )
        // The hint is chosen by exact mode id, and any other id gets the team hint.
        Text(
            playerStringResource(
                when (session.gameMode) {
                    "capture_the_flag" -> HostCopy.Modes.lobbyHintCtf
                    "ghost_hunt" -> HostCopy.Modes.lobbyHintGhost
                    "zombie_extraction" -> HostCopy.Modes.lobbyHintZombie
                    "zombie_tag" -> HostCopy.Modes.lobbyHintZombieTag
                    else -> HostCopy.Modes.lobbyHintTeam
                }
            ),
            color = theme.mutedTextColor,
            style = MaterialTheme.typography.bodySmall
        )
        // Both progress lines can show at once, since creating and processingJoins are separate
        // flags.
        if (hostPlatformState.creating) {
            Text(playerStringResource(HostCopy.Lobby.creatingHostPlayer), color = theme.warningColor)
        }
        if (hostPlatformState.processingJoins) {
            Text(playerStringResource(HostCopy.Lobby.processingJoin), color = theme.warningColor)
        }
        hostPlatformState.message?.let { Text(it, color = theme.mutedTextColor, style = MaterialTheme.typography.bodySmall) }
        hostPlatformState.error?.let { Text(it, color = theme.dangerColor, fontWeight = FontWeight.Bold) }

        OydCard(gameTheme = theme, modifier = Modifier.fillMaxWidth(), accent = theme.info) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                val joinQrTitle = playerStringResource(HostCopy.RemoteControls.joinQrTitle)
                OydSectionHeader(
                    title = joinQrTitle,
                    gameTheme = theme,
                    subtitle = playerStringResource(HostCopy.RemoteControls.joinQrHelp)
                )
                val image = joinQr.image
                // There are three cases. A loaded image is shown at 220 dp on white. A finished
                // load without an image shows the unavailable text. While still loading, nothing
                // is drawn, and the button stays in place.
                if (showJoinQr.value && image != null) {
                    Image(
                        bitmap = image,
                        contentDescription = joinQrTitle,
                        modifier = Modifier
                            .size(220.dp)
                            .background(Color.White)
                    )
                } else if (showJoinQr.value && !joinQr.isLoading) {
                    Text(playerStringResource(HostCopy.RemoteControls.joinQrUnavailable), color = theme.warningColor)
                }
                // Showing the code again calls onStartQrHost before the flag flips, while hiding
                // it only flips the flag.
                OydActionButton(
                    text = playerStringResource(if (showJoinQr.value) HostCopy.Common.hide else HostCopy.Common.show),
                    gameTheme = theme,
                    tone = OydButtonTone.Secondary,
                    onClick = {
                        if (!showJoinQr.value) onStartQrHost()
                        showJoinQr.value = !showJoinQr.value
                    }
                )
            }
        }

        OydCard(gameTheme = theme, modifier = Modifier.fillMaxWidth(), accent = theme.secondaryColor) {
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OydSectionHeader(
                        title = playerStringResource(HostCopy.Lobby.players),
                        gameTheme = theme,
                        modifier = Modifier.weight(1f),
                        subtitle = playerStringResource(
                            when {
                                // Ghost hunt has its own label. Otherwise the no-teams label
                                // covers the other no-team modes, and also team modes in which
                                // nobody has a team id yet.
                                isGhostHuntGameMode(session.gameMode) -> HostCopy.Lobby.ghostGroup
                                isNoTeamLobbyMode || players.all { it.teamId.isBlank() } -> HostCopy.Lobby.noTeamsGroup
                                else -> HostCopy.Lobby.teamGroup
                            }
                        )
                    )
                    // The count and limit come from hostPlatformState, not from the size of the
                    // roster list.
                    OydBadge("${hostPlatformState.playerCount}/${hostPlatformState.playerLimit}", theme, accentColor = theme.secondaryColor)
                }
                // In the flat list the row for the session's owner is marked as the current
                // player.
                if (isNoTeamLobbyMode) {
                    players.forEach { player ->
                        LobbyPlayerRow(gameTheme = theme, player = player, isCurrentPlayer = player.playerId == session.ownerUserId)
                    }
                } else {
                    // Groups are drawn in the sorted map's order. lobbyGroupDisplayName names each
                    // group from its id and players.
                    grouped.forEach { (teamId, teamPlayers) ->
                        TeamColumn(
                            gameTheme = theme,
                            teamId = teamId,
                            teamName = lobbyGroupDisplayName(teamId, teamPlayers),
                            players = teamPlayers,
                            currentPlayerId = session.ownerUserId,
                            teamColors = teamColors,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
            }
        }

        // Start game is disabled while a start or a stop is in progress, and it has no other
        // precondition on this screen.
        OydActionButton(
            text = playerStringResource(HostCopy.RemoteControls.startGame),
            gameTheme = theme,
            enabled = !hostPlatformState.starting && !hostPlatformState.stopping,
            onClick = onStartGame
        )
        // The first press only switches the label to the confirm text, and the second press calls
        // onStopHost. The button is disabled while stopping.
        OydActionButton(
            text = playerStringResource(if (confirmStop) HostCopy.RemoteControls.confirmStop else HostCopy.RemoteControls.stop),
            gameTheme = theme,
            tone = OydButtonTone.Danger,
            enabled = !hostPlatformState.stopping,
            onClick = { if (confirmStop) onStopHost() else confirmStop = true }
        )
        // Cancel calls onCancel directly, with no confirmation.
        OydActionButton(
            text = playerStringResource(HostCopy.Common.cancel),
            gameTheme = theme,
            tone = OydButtonTone.Muted,
            onClick = onCancel
        )
    }
}

/**
 * A lobby player as the players' own lobby rows show one.
 */
private fun AndroidHostLobbyPlayer.asGamePlayer(): GamePlayer = GamePlayer(
    playerId = playerId,
    handle = displayName,
    teamId = teamId,
    teamName = teamName,
    teamColorHex = teamColorHex,
    avatarType = avatarType,
    avatarPackId = avatarPackId,
    avatarPackUrl = avatarPackUrl,
    avatarIndex = avatarIndex,
    score = score,
    isAlive = isAlive,
    playerState = playerState
)

/**
 * The reports players sent about objectives they cannot reach, oldest first. Accept
 * (onIssueAction) relocates the objective and Decline (onIssueDismissed) keeps it; Close only hides
 * the reports shown now, and a new report brings the overlay back.
 */
@Composable
fun AndroidHostInaccessibleIssueOverlay(
    theme: GameTheme,
    pendingInaccessibleObjectiveIssues: List<AndroidHostInaccessibleObjectiveIssue>,
    onIssueDismissed: (String) -> Unit,
    onIssueAction: (String) -> Unit
) {
    // Holds the action ids the host closed. It lives as long as the overlay stays composed, so
    // closed reports stay hidden across recompositions.
    var closedActionIds by remember { mutableStateOf(emptySet<String>()) }
    // Closed reports are filtered out before sorting, so any report whose action id is not in the
    // set, new ones included, still appears.
    val issues = pendingInaccessibleObjectiveIssues
        .filter { it.actionId !in closedActionIds }
        .sortedWith(InaccessibleObjectiveIssueComparator<AndroidHostInaccessibleObjectiveIssue>())
    // When nothing is left to show, the overlay composes nothing and the screen beneath takes all
    // touches.
    if (issues.isEmpty()) return
    // The card sits at the bottom with 16 dp around it. Its list scrolls once it would pass 420
    // dp.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        contentAlignment = Alignment.BottomCenter
    ) {
        OydCard(gameTheme = theme, modifier = Modifier.fillMaxWidth(), accent = theme.warningColor) {
            Column(
                modifier = Modifier
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // A blank objective label falls back to the objective id, and a blank player name
                // to the player id. A blank objective type gives no badge.
                issues.forEach { issue ->
                    OydFeatureRow(
                        title = issue.objectiveLabel.ifBlank { issue.objectiveId },
                        body = "${issue.displayName.ifBlank { issue.playerId }}: ${issue.reason}",
                        gameTheme = theme,
                        accentColor = theme.warningColor,
                        badge = issue.objectiveType.ifBlank { null }
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Both buttons pass the report's actionId, which is also the key the Close
                        // button records.
                        AndroidHostOutlinedButton(theme, onClick = { onIssueDismissed(issue.actionId) }, modifier = Modifier.weight(1f)) {
                            Text("Decline")
                        }
                        Button(onClick = { onIssueAction(issue.actionId) }, modifier = Modifier.weight(1f)) {
                            Text("Accept")
                        }
                    }
                }
                // Close adds only the ids shown at that moment, so a report arriving later still
                // brings the card back.
                TextButton(
                    onClick = { closedActionIds = closedActionIds + issues.map { it.actionId } },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(playerStringResource(HostCopy.Common.close))
                }
            }
        }
    }
}

/**
 * The play zone on an OpenStreetMap tile grid, centred on the zone's center: drag inside the zone
 * to move it (the map slides under it), drag its edge to resize it; the host's position always
 * stays inside. In Capture the Flag a chosen marker is placed by tapping or dragging instead. The
 * zoom starts fitted to the zone and changes with the buttons below the map.
 */
@Composable
private fun AndroidHostPlayZoneMap(
    theme: GameTheme,
    config: AndroidHostSetupConfig,
    onConfigChange: (AndroidHostSetupConfig) -> Unit
) {
    val centerLat = config.safePlayZoneCenterLat
    val centerLng = config.safePlayZoneCenterLng
    // Without a center only the notice is drawn. The map, the zoom buttons and the marker controls
    // are all skipped.
    if (centerLat == null || centerLng == null) {
        Text(playerStringResource(HostCopy.Map.noCenter), color = theme.warningColor)
        return
    }
    // The gesture handlers outlive recompositions while their pointerInput keys stay the same.
    // Reading the config and the callback through these states lets a running drag apply its
    // change to the newest config, not to the one from when the gesture started.
    val currentConfig by rememberUpdatedState(config)
    val currentOnConfigChange by rememberUpdatedState(onConfigChange)
    val showCtfPlacements = config.cleanGameMode == "capture_the_flag"
    // Holds the key of the marker chosen for placement, empty when none is chosen. It lives only
    // in this composable, so it is lost when the map leaves the screen.
    var selectedCtfMarker by remember { mutableStateOf("") }
    // A new center (a new location fix) fits the zoom to the zone again.
    var zoom by remember(config.playZoneCenterCapturedAtMillis) { mutableDoubleStateOf(autoPlayZoneZoom(centerLat, config.safePlayZoneRadiusMeters)) }
    // Zoom, center, radius and host position reach the zone handler through these states, so
    // changing them mid-gesture does not restart it. The center states are typed Double? to match
    // the handler's fields.
    val latestZoom = rememberUpdatedState(zoom)
    val latestCenterLat = rememberUpdatedState<Double?>(centerLat)
    val latestCenterLng = rememberUpdatedState<Double?>(centerLng)
    val latestRadiusMeters = rememberUpdatedState(config.safePlayZoneRadiusMeters)
    val latestHostLat = rememberUpdatedState(config.safePlayZoneHostLat)
    val latestHostLng = rememberUpdatedState(config.safePlayZoneHostLng)
    // Called while resizing. It keeps the stored center and changes only the radius.
    val onResizePlayZone = { radius: Int ->
        currentOnConfigChange(currentConfig.withPlayZone(currentConfig.playZoneCenterLat, currentConfig.playZoneCenterLng, radius))
    }
    // Called while moving. It keeps the current safe radius, so markers shift with the center at
    // scale 1.
    val onMovePlayZoneCenter = { lat: Double, lng: Double ->
        currentOnConfigChange(currentConfig.withPlayZone(lat, lng, currentConfig.safePlayZoneRadiusMeters))
    }
    // Called by both marker handlers with the selected key and the clamped coordinate.
    val onMoveSelectedCtfMarker = { key: String, lat: Double, lng: Double ->
        currentOnConfigChange(currentConfig.withCtfMarker(key, lat, lng))
    }
    // Markers are drawn only in capture the flag. ctfMarkerSpecs fills in default spots for
    // markers not placed yet, so all four always appear.
    val markers = if (showCtfPlacements) ctfMarkerSpecs(config) else emptyList()
    // Loaded tiles are kept by tile for as long as the map stays composed, across zoom and center
    // changes, and a tile already here is not fetched again.
    val tileImages = remember { mutableStateMapOf<OSMTile, ImageBitmap>() }
    val textMeasurer = rememberTextMeasurer()
    val mapDescription = playerStringResource(HostCopy.Setup.playZone)

    // Three gesture layers share the map. The zone handler acts when no marker is selected, and
    // the two marker handlers only when one is. Compose restarts a pointerInput block whenever one
    // of its keys changes, so selecting a marker or changing the mode or rotation rebuilds the
    // zone handler. A new center or radius rebuilds only the marker handlers.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(12.dp))
            .background(theme.surfaceAlt)
            .border(2.dp, theme.borderColor, RoundedCornerShape(12.dp))
            .semantics { contentDescription = mapDescription }
            .pointerInput(
                showCtfPlacements, selectedCtfMarker, config.cleanPlayZoneMode, config.safePlayZoneRotationDegrees,
                block = PlayZoneDragHandler(
                    showCtfPlacements = showCtfPlacements,
                    selectedCtfMarker = selectedCtfMarker,
                    hasCenter = true,
                    latestCenterLat = latestCenterLat,
                    latestCenterLng = latestCenterLng,
                    cleanPlayZoneMode = config.cleanPlayZoneMode,
                    safeRotationDegrees = config.safePlayZoneRotationDegrees,
                    latestRadiusMeters = latestRadiusMeters,
                    latestZoom = latestZoom,
                    onResizePlayZone = onResizePlayZone,
                    onMovePlayZoneCenter = onMovePlayZoneCenter,
                    latestHostLat = latestHostLat,
                    latestHostLng = latestHostLng,
                )
            )
            .pointerInput(
                centerLat, centerLng, showCtfPlacements, selectedCtfMarker, config.safePlayZoneRadiusMeters,
                block = CtfMarkerDragHandler(centerLat, centerLng, true, showCtfPlacements, selectedCtfMarker, config.safePlayZoneRadiusMeters, onMoveSelectedCtfMarker, latestZoom)
            )
            .pointerInput(
                centerLat, centerLng, showCtfPlacements, selectedCtfMarker, config.safePlayZoneRadiusMeters,
                block = CtfMarkerTapHandler(centerLat, centerLng, true, showCtfPlacements, selectedCtfMarker, config.safePlayZoneRadiusMeters, onMoveSelectedCtfMarker, latestZoom)
            )
    ) {
        // The grid is rebuilt on every composition from the current center, zoom and box size. The
        // Canvas fills the same box, so its size matches these constraints.
        val grid = osmTileGrid(centerLat, centerLng, zoom, constraints.maxWidth.toFloat(), constraints.maxHeight.toFloat())
        // Tiles load one after another; a tile that fails stays a plain placeholder.
        LaunchedEffect(grid.tiles) {
            // Only missing tiles are fetched, one after another in grid order. When grid.tiles
            // changes the effect restarts and the old coroutine is cancelled.
            grid.tiles.filter { it !in tileImages }.forEach { tile ->
                loadMapTileBitmap(tile)?.let { tileImages[tile] = it.asImageBitmap() }
            }
        }
        Canvas(modifier = Modifier.fillMaxSize()) {
            // This is the same size formula osmTileGrid uses, applied to the Canvas width.
            // Example: at scale 1.5 on a 1000 px map, each tile is drawn 750 px wide.
            val tileSizePx = grid.scale * size.width / MAP_VIEWPORT_TILES.toFloat()
            val firstTile = grid.tiles.firstOrNull()
            grid.tiles.forEach { tile ->
                val column = Math.floorMod(tile.x - (firstTile?.x ?: 0), 1 shl tile.zoom)
                // Rows never wrap. osmTileGrid already clamps them to the world's top and bottom.
                val row = tile.y - (firstTile?.y ?: 0)
                val left = grid.translationXFraction * size.width + column * tileSizePx
                val top = grid.translationYFraction * size.height + row * tileSizePx
                val image = tileImages[tile]
                if (image != null) {
                    // Offsets are rounded to whole pixels and each tile is drawn one pixel larger,
                    // so neighbouring tiles overlap instead of leaving a hairline gap.
                    drawImage(
                        image = image,
                        dstOffset = IntOffset(left.roundToInt(), top.roundToInt()),
                        dstSize = IntSize(tileSizePx.roundToInt() + 1, tileSizePx.roundToInt() + 1)
                    )
                } else {
                    // A tile not loaded yet, or one that failed to load, is drawn as a faint
                    // outline in its slot.
                    drawRect(theme.borderColor.copy(alpha = 0.25f), Offset(left, top), Size(tileSizePx, tileSizePx), style = Stroke(1f))
                }
            }
            // The zone: a circle, or a square turned by the zone's rotation.
            val center = Offset(size.width / 2f, size.height / 2f)
            // Meters become pixels at the center's latitude and the current zoom. Example: at
            // about 1.19 m per pixel, a 200 m radius is drawn about 168 px wide.
            val radiusPx = (config.safePlayZoneRadiusMeters / mapMetersPerScreenPx(centerLat, zoom, size.width)).toFloat()
            // For a square the radius is the half side, and rotate turns the drawing about the
            // map's center by the zone's rotation.
            if (config.cleanPlayZoneMode == "square") {
                rotate(config.safePlayZoneRotationDegrees.toFloat(), center) {
                    drawRect(theme.primaryColor.copy(alpha = 0.18f), center - Offset(radiusPx, radiusPx), Size(radiusPx * 2, radiusPx * 2))
                    drawRect(theme.primaryColor, center - Offset(radiusPx, radiusPx), Size(radiusPx * 2, radiusPx * 2), style = Stroke(3.dp.toPx()))
                }
            } else {
                drawCircle(theme.primaryColor.copy(alpha = 0.18f), radiusPx, center)
                drawCircle(theme.primaryColor, radiusPx, center, style = Stroke(3.dp.toPx()))
            }
            val hostLat = config.safePlayZoneHostLat
            val hostLng = config.safePlayZoneHostLng
            if (hostLat != null && hostLng != null) {
                // The host's dot is drawn only when both of its coordinates are present, using the
                // same projection as the zone.
                drawCircle(theme.info, 6.dp.toPx(), mapOffsetFromCoordinate(centerLat, centerLng, zoom, size.width, size.height, hostLat, hostLng))
            }
            markers.forEach { marker ->
                val position = mapOffsetFromCoordinate(centerLat, centerLng, zoom, size.width, size.height, marker.latitude!!, marker.longitude!!)
                val markerColor = colorFromTeamHex(marker.colorHex, theme.primaryColor)
                // The selected marker is drawn 13 dp across instead of 10 dp, so the host can see
                // which one a tap will move.
                val markerRadius = if (marker.key == selectedCtfMarker) 13.dp.toPx() else 10.dp.toPx()
                // A base is a hollow ring and a flag is a filled dot, both in their team's colour.
                if (marker.role == "base") {
                    drawCircle(markerColor, markerRadius, position, style = Stroke(3.dp.toPx()))
                } else {
                    drawCircle(markerColor, markerRadius, position)
                }
                // The short label sits above and to the right of the marker, offset by the
                // marker's radius.
                drawText(textMeasurer, marker.shortLabel, position + Offset(markerRadius, -markerRadius), TextStyle(color = theme.textColor, fontSize = 10.sp, fontWeight = FontWeight.Bold))
            }
        }
    }
    // Only one caption shows at a time: the CTF tip in capture the flag, otherwise the
    // OpenStreetMap credit.
    Text(
        playerStringResource(if (showCtfPlacements) HostCopy.Map.tapToMoveCtf else HostCopy.Map.openStreetMapCredit),
        color = theme.mutedTextColor,
        style = MaterialTheme.typography.labelSmall
    )
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Zoom out first rounds to a whole level and then subtracts one. Example: 17.23 rounds to
        // 17 and becomes 16, and 17.6 rounds to 18 and becomes 17. The result stays within 3 to
        // 19.
        AndroidHostOutlinedButton(theme, onClick = { zoom = (zoom.roundToInt() - 1.0).coerceIn(MAP_MIN_ZOOM, MAP_MAX_ZOOM) }, modifier = Modifier.weight(1f)) {
            // With maxLines = 1 and the default clip overflow, a longer translation is cut off
            // rather than wrapping and making the row taller.
            Text(
                playerStringResource(HostCopy.Map.zoomOut),
                maxLines = 1
            )
        }
        // The auto zoom fits the zone again. Example: at the equator a 200 m radius gives log2(2 ×
        // 40,075,017 / 520) ≈ 17.23.
        AndroidHostOutlinedButton(theme, onClick = { zoom = autoPlayZoneZoom(centerLat, config.safePlayZoneRadiusMeters) }, modifier = Modifier.weight(1f)) {
            Text(
                playerStringResource(HostCopy.Map.zoomAuto),
                maxLines = 1
            )
        }
        // Zoom in rounds the same way, so 17.23 becomes 18 and 17.6 becomes 19, which is also the
        // cap.
        AndroidHostOutlinedButton(theme, onClick = { zoom = (zoom.roundToInt() + 1.0).coerceIn(MAP_MIN_ZOOM, MAP_MAX_ZOOM) }, modifier = Modifier.weight(1f)) {
            Text(
                playerStringResource(HostCopy.Map.zoomIn),
                maxLines = 1
            )
        }
    }
    // The label shows the rounded level, so a fitted zoom of 17.23 reads as 17.
    Text(playerStringResource(HostCopy.Map.zoom, zoom.roundToInt()), color = theme.mutedTextColor, style = MaterialTheme.typography.bodySmall)
    // Formatting with Locale.US keeps a dot as the decimal separator whatever the device's
    // language. Five decimals is roughly metre precision.
    Text(
        playerStringResource(HostCopy.Map.center, String.format(Locale.US, "%.5f", centerLat), String.format(Locale.US, "%.5f", centerLng)),
        color = theme.textColor
    )
    Text(playerStringResource(HostCopy.Map.radius, config.safePlayZoneRadiusMeters), color = theme.textColor)
    // The diameter is simply twice the safe radius, so for a square zone it is the side length.
    Text(playerStringResource(HostCopy.Map.diameter, config.safePlayZoneRadiusMeters * 2), color = theme.mutedTextColor)
    Text(playerStringResource(HostCopy.Map.boundaryHelp), color = theme.mutedTextColor, style = MaterialTheme.typography.bodySmall)
    if (showCtfPlacements) {
        Text(playerStringResource(HostCopy.Map.ctfPlacementHelp), color = theme.mutedTextColor, style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // There is one button per marker, all the same width. Tapping a marker's button
            // selects it for placement, and the highlight follows the selection.
            markers.forEach { marker ->
                // Choosing the chosen marker again puts the map back to moving the zone.
                OydActionButton(
                    text = marker.shortLabel,
                    gameTheme = theme,
                    modifier = Modifier.weight(1f),
                    tone = if (marker.key == selectedCtfMarker) OydButtonTone.Primary else OydButtonTone.Muted,
                    onClick = { selectedCtfMarker = if (selectedCtfMarker == marker.key) "" else marker.key }
                )
            }
        }
        // Clearing all eight coordinates puts every marker back at the default spots that
        // ctfMarkerSpecs computes.
        AndroidHostOutlinedButton(
            theme = theme,
            onClick = {
                onConfigChange(
                    config.copy(
                        ctfRedBaseLat = null, ctfRedBaseLng = null, ctfRedFlagLat = null, ctfRedFlagLng = null,
                        ctfBlueBaseLat = null, ctfBlueBaseLng = null, ctfBlueFlagLat = null, ctfBlueFlagLng = null,
                    )
                )
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(
                playerStringResource(HostCopy.Map.resetCtfMarkers),
                maxLines = 1
            )
        }
    }
}

/**
 * Either permission counts, so coarse location alone is enough to read a last known fix.
 */
private fun hasLocationPermission(context: Context): Boolean =
    listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any { permission ->
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

/**
 * The newest last known fix of the GPS, network and passive providers; null when none has one or
 * the location permission is missing.
 */
private fun lastKnownHostLocation(context: Context): Location? {
    // getSystemService may return null or another type, and the safe cast turns either case into a
    // null result.
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
    // Each provider is asked separately. runCatching turns a failure from one provider, such as a
    // SecurityException without permission or an unknown provider, into null, so the others still
    // count. The fixes are compared by their time, so a newer network fix wins over an older GPS
    // fix.
    return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
        .mapNotNull { provider -> runCatching { locationManager.getLastKnownLocation(provider) }.getOrNull() }
        .maxByOrNull { it.time }
}

/**
 * The zone at a new center and radius. Placed CTF markers move with it: each keeps its bearing
 * from the center, and its distance grows or shrinks with the radius.
 */
private fun AndroidHostSetupConfig.withPlayZone(centerLat: Double?, centerLng: Double?, radiusMeters: Int): AndroidHostSetupConfig {
    // These are the stored center before the change. A marker is moved only when it, the old
    // center and the new center are all set; otherwise the marker's value is kept as it is.
    val oldLat = playZoneCenterLat
    val oldLng = playZoneCenterLng
    // The scale is the new radius, clamped to 25 to 5000, divided by the current safe radius.
    // Example: going from 100 to 150 gives 1.5, so a base 0.0004° north of the old center ends up
    // 0.0006° north of the new one. Moving the center at the same radius gives 1, a plain shift.
    val scale = radiusMeters.coerceIn(25, 5000).toDouble() / safePlayZoneRadiusMeters
    fun lat(value: Double?) = if (value == null || oldLat == null || centerLat == null) value else centerLat + (value - oldLat) * scale
    fun lng(value: Double?) = if (value == null || oldLng == null || centerLng == null) value else centerLng + (value - oldLng) * scale
    return copy(
        playZoneCenterLat = centerLat,
        playZoneCenterLng = centerLng,
        playZoneRadiusMeters = radiusMeters,
        ctfRedBaseLat = lat(ctfRedBaseLat), ctfRedBaseLng = lng(ctfRedBaseLng),
        ctfRedFlagLat = lat(ctfRedFlagLat), ctfRedFlagLng = lng(ctfRedFlagLng),
        ctfBlueBaseLat = lat(ctfBlueBaseLat), ctfBlueBaseLng = lng(ctfBlueBaseLng),
        ctfBlueFlagLat = lat(ctfBlueFlagLat), ctfBlueFlagLng = lng(ctfBlueFlagLng),
    )
}

/**
 * These keys are the ones ctfMarkerSpecs gives its markers. Any other key, including the empty
 * string of no selection, returns the config unchanged.
 */
private fun AndroidHostSetupConfig.withCtfMarker(key: String, latitude: Double, longitude: Double): AndroidHostSetupConfig = when (key) {
    "red_base" -> copy(ctfRedBaseLat = latitude, ctfRedBaseLng = longitude)
    "red_flag" -> copy(ctfRedFlagLat = latitude, ctfRedFlagLng = longitude)
    "blue_base" -> copy(ctfBlueBaseLat = latitude, ctfBlueBaseLng = longitude)
    "blue_flag" -> copy(ctfBlueFlagLat = latitude, ctfBlueFlagLng = longitude)
    else -> this
}

/**
 * The four CTF markers where the lobby will put them: a marker not placed yet stands where the
 * lobby puts it by default (the bases 60% of the radius west and east of the center, each flag on
 * its base).
 */
private fun ctfMarkerSpecs(config: AndroidHostSetupConfig): List<CtfMarkerSpec> {
    // Without a center there is nothing to place against, and no markers are returned. Example: a
    // 200 m radius gives a 120 m offset, so the red base sits 120 m west of the center and the
    // blue base 120 m east, each flag on its base until it is placed.
    val centerLat = config.safePlayZoneCenterLat ?: return emptyList()
    val centerLng = config.safePlayZoneCenterLng ?: return emptyList()
    val offset = config.safePlayZoneRadiusMeters * 0.6
    val redBase = androidHostOffsetPoint(centerLat, centerLng, 0.0, -offset)
    val blueBase = androidHostOffsetPoint(centerLat, centerLng, 0.0, offset)
    val redBaseLat = config.safeCtfRedBaseLat ?: redBase.first
    val redBaseLng = config.safeCtfRedBaseLng ?: redBase.second
    val blueBaseLat = config.safeCtfBlueBaseLat ?: blueBase.first
    val blueBaseLng = config.safeCtfBlueBaseLng ?: blueBase.second
    return listOf(
        CtfMarkerSpec("red_base", "RB", "base", config.redTeamColorHex, redBaseLat, redBaseLng),
        CtfMarkerSpec("red_flag", "RF", "flag", config.redTeamColorHex, config.safeCtfRedFlagLat ?: redBaseLat, config.safeCtfRedFlagLng ?: redBaseLng),
        CtfMarkerSpec("blue_base", "BB", "base", config.blueTeamColorHex, blueBaseLat, blueBaseLng),
        CtfMarkerSpec("blue_flag", "BF", "flag", config.blueTeamColorHex, config.safeCtfBlueFlagLat ?: blueBaseLat, config.safeCtfBlueFlagLng ?: blueBaseLng),
    )
}

/**
 * Slippy-map tiles are 256 pixel squares; at zoom z the world is 256 * 2^z pixels across.
 */
private const val MAP_TILE_SIZE = 256.0

/**
 * The map shows two tiles' width of its zoom level across, whatever its size on screen.
 */
private const val MAP_VIEWPORT_TILES = 2.0

/**
 * The lowest zoom the buttons and the automatic fit allow. Every zoom value is coerced into 3 to
 * 19.
 */
private const val MAP_MIN_ZOOM = 3.0

/**
 * The highest zoom the OpenStreetMap tile server draws.
 */
private const val MAP_MAX_ZOOM = 19.0

/**
 * The Web-Mercator sphere's circumference in meters.
 */
private const val MAP_EARTH_CIRCUMFERENCE_METERS = 2 * PI * 6_378_137.0

/**
 * The host is kept this far inside the zone's edge.
 */
private const val PLAY_ZONE_HOST_MARGIN_METERS = 5.0

/**
 * Example: zoom 2 gives 256 × 4 = 1024 world pixels across. A fractional zoom gives a size between
 * two levels.
 */
private fun mapWorldSize(zoom: Double): Double = MAP_TILE_SIZE * 2.0.pow(zoom)

/**
 * Longitude maps linearly onto x: −180° is 0, 0° is half the world, and +180° is the full width.
 */
private fun mapWorldX(longitude: Double, zoom: Double): Double = (longitude + 180.0) / 360.0 * mapWorldSize(zoom)

private fun mapWorldY(latitude: Double, zoom: Double): Double {
    // Latitude is clamped to the Web Mercator limit, where the projected world is as tall as it is
    // wide. The equator maps to half the world's height, and y grows toward the south.
    val sinLatitude = sin(Math.toRadians(latitude.coerceIn(-85.05112878, 85.05112878)))
    return (0.5 - ln((1 + sinLatitude) / (1 - sinLatitude)) / (4 * PI)) * mapWorldSize(zoom)
}

/**
 * The inverse of mapWorldX, wrapped into −180 to 180. Example: a raw 190° becomes ((370 mod 360) +
 * 360) mod 360 − 180 = −170°.
 */
private fun mapLongitude(worldX: Double, zoom: Double): Double {
    val longitude = worldX / mapWorldSize(zoom) * 360.0 - 180.0
    return ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0
}

/**
 * The inverse of mapWorldY. A worldY of zero gives atan(sinh π) ≈ 85.05°, the top edge that
 * mapWorldY clamps to.
 */
private fun mapLatitude(worldY: Double, zoom: Double): Double =
    Math.toDegrees(atan(sinh(PI * (1 - 2 * worldY / mapWorldSize(zoom)))))

/**
 * World pixels (of the map's zoom) under one screen pixel.
 */
private fun mapWorldPxPerScreenPx(widthPxValue: Float): Double = MAP_VIEWPORT_TILES * MAP_TILE_SIZE / widthPxValue

/**
 * Example: at the equator at zoom 16, 40,075,017 m over 16,777,216 world pixels is about 2.389 m
 * per world pixel. On a 1024 px map at 0.5 world pixels per screen pixel, that is about 1.19 m per
 * screen pixel.
 */
private fun mapMetersPerScreenPx(latitude: Double, zoom: Double, widthPxValue: Float): Double =
    MAP_EARTH_CIRCUMFERENCE_METERS * cos(Math.toRadians(latitude)) / mapWorldSize(zoom) * mapWorldPxPerScreenPx(widthPxValue)

/**
 * The zoom at which the zone's diameter, with 30% room around it, fills the map's width.
 */
private fun autoPlayZoneZoom(centerLat: Double, radiusMeters: Int): Double =
    log2(MAP_VIEWPORT_TILES * MAP_EARTH_CIRCUMFERENCE_METERS * cos(Math.toRadians(centerLat)) / (radiusMeters * 2 * 1.3))
        .coerceIn(MAP_MIN_ZOOM, MAP_MAX_ZOOM)

/**
 * A point is projected as its world-pixel difference from the center divided by the world pixels
 * per screen pixel, measured from the middle of the map. The center itself lands exactly in the
 * middle.
 */
private fun mapOffsetFromCoordinate(
    centerLat: Double,
    centerLng: Double,
    googleZoom: Double,
    widthPxValue: Float,
    heightPxValue: Float,
    latitude: Double,
    longitude: Double,
): Offset {
    val perPx = mapWorldPxPerScreenPx(widthPxValue)
    return Offset(
        (widthPxValue / 2f + (mapWorldX(longitude, googleZoom) - mapWorldX(centerLng, googleZoom)) / perPx).toFloat(),
        (heightPxValue / 2f + (mapWorldY(latitude, googleZoom) - mapWorldY(centerLat, googleZoom)) / perPx).toFloat(),
    )
}

/**
 * The coordinate under a point of the map, which is centred on (centerLat, centerLng). A point
 * farther than rangeMeters from the center is pulled back to that distance on the same bearing,
 * so a marker cannot leave the zone.
 */
internal fun coordinateFromMapOffset(
    centerLat: Double,
    centerLng: Double,
    googleZoom: Double,
    widthPxValue: Float,
    heightPxValue: Float,
    tap: Offset,
    rangeMeters: Int,
): Pair<Double, Double> {
    // The exact inverse of mapOffsetFromCoordinate, so a tap in the middle of the map gives the
    // center back.
    val perPx = mapWorldPxPerScreenPx(widthPxValue)
    val latitude = mapLatitude(mapWorldY(centerLat, googleZoom) + (tap.y - heightPxValue / 2f) * perPx, googleZoom)
    val longitude = mapLongitude(mapWorldX(centerLng, googleZoom) + (tap.x - widthPxValue / 2f) * perPx, googleZoom)
    val distance = androidHostDistanceMeters(centerLat, centerLng, latitude, longitude)
    // Distance is measured by androidHostDistanceMeters. Callers pass Int.MAX_VALUE when they want
    // the raw point with no pull-back.
    if (distance <= rangeMeters) return latitude to longitude
    // The latitude and longitude differences are scaled by the same fraction. Example: with a
    // range of 200 m and a raw distance of 400 m, the point ends halfway between the center and
    // the raw point.
    val fraction = rangeMeters / distance
    return (centerLat + (latitude - centerLat) * fraction) to (centerLng + (longitude - centerLng) * fraction)
}

/**
 * A point's offset from the zone's center in meters, in the zone's own frame (turned by its
 * rotation): first along its east side, then along its north side.
 */
private fun playZoneLocalMeters(rotationDegrees: Double, centerLat: Double, centerLng: Double, latitude: Double, longitude: Double): Pair<Double, Double> {
    // One degree of latitude is taken as 111,320 m, and east distances are scaled by the cosine of
    // the center's latitude, floored at 0.05 so they do not vanish near the poles. Example: at
    // 60°, 0.001° of longitude is about 55.7 m east.
    val east = (longitude - centerLng) * 111_320.0 * cos(Math.toRadians(centerLat)).coerceAtLeast(0.05)
    val north = (latitude - centerLat) * 111_320.0
    val angle = Math.toRadians(rotationDegrees)
    // This rotates the east and north offsets by the zone's rotation. Example: with a rotation of
    // 90°, a point 10 m east becomes (0, 10).
    return (east * cos(angle) - north * sin(angle)) to (east * sin(angle) + north * cos(angle))
}

/**
 * How far out a point lies in the zone's measure: its distance from the center for a circle, its
 * larger side distance for a square (whose half side is the radius).
 */
private fun playZoneExtent(mode: String, local: Pair<Double, Double>): Double =
    if (mode == "square") max(abs(local.first), abs(local.second)) else hypot(local.first, local.second)

/**
 * Resize when the press lands on the zone's edge (within 6% of the map's width, at least 24
 * pixels), Move when inside it, None outside.
 */
internal fun playZoneDragModeForOffset(
    mode: String,
    rotationDegrees: Double,
    centerLat: Double,
    centerLng: Double,
    googleZoom: Double,
    widthPxValue: Float,
    heightPxValue: Float,
    tap: Offset,
    radiusMeters: Int,
): PlayZoneDragMode {
    // The press point is converted with no range limit, then measured in the zone's own frame and
    // turned into pixels at the same scale as the drawn zone.
    val metersPerPx = mapMetersPerScreenPx(centerLat, googleZoom, widthPxValue)
    val pressed = coordinateFromMapOffset(centerLat, centerLng, googleZoom, widthPxValue, heightPxValue, tap, Int.MAX_VALUE)
    val extentPx = playZoneExtent(mode, playZoneLocalMeters(rotationDegrees, centerLat, centerLng, pressed.first, pressed.second)) / metersPerPx
    val radiusPx = radiusMeters / metersPerPx
    return when {
        // Resize is checked first. Example: on a 1000 px map the band is 60 px, so with a 300 px
        // radius a press at 250 px resizes, at 200 px moves, and at 400 px does nothing. When the
        // radius is no larger than the band, as with 40 px, even a press at the center resizes.
        abs(extentPx - radiusPx) <= max(24.0, widthPxValue * 0.06) -> PlayZoneDragMode.Resize
        extentPx < radiusPx -> PlayZoneDragMode.Move
        else -> PlayZoneDragMode.None
    }
}

/**
 * The radius that puts the zone's edge under the given point of the map.
 */
internal fun playZoneRadiusFromMapOffset(
    mode: String,
    rotationDegrees: Double,
    centerLat: Double,
    centerLng: Double,
    googleZoom: Double,
    widthPxValue: Float,
    heightPxValue: Float,
    tap: Offset,
): Int {
    // The point is taken with no range limit and measured in the zone's own measure. Example: for
    // a square with a local offset of (30, −40), the radius becomes 40 m; for a circle it would be
    // 50 m.
    val point = coordinateFromMapOffset(centerLat, centerLng, googleZoom, widthPxValue, heightPxValue, tap, Int.MAX_VALUE)
    return playZoneExtent(mode, playZoneLocalMeters(rotationDegrees, centerLat, centerLng, point.first, point.second)).roundToInt()
}

/**
 * The smallest radius (at least 25 m, at most 5000 m) that keeps the host's position inside the
 * zone with a few meters to spare; 25 m without a host position.
 */
internal fun minimumPlayZoneRadiusToKeepHostInside(
    mode: String,
    rotationDegrees: Double,
    centerLat: Double,
    centerLng: Double,
    hostLat: Double?,
    hostLng: Double?,
): Int {
    // Without a host position the floor is 25 m, the same as the lowest radius.
    if (hostLat == null || hostLng == null) return 25
    val extent = playZoneExtent(mode, playZoneLocalMeters(rotationDegrees, centerLat, centerLng, hostLat, hostLng))
    // Example: a host whose extent is 87.3 m gives ceil(87.3 + 5) = 93 m.
    return ceil(extent + PLAY_ZONE_HOST_MARGIN_METERS).toInt().coerceIn(25, 5000)
}

/**
 * The map follows the finger, so its center moves against the drag.
 */
internal fun moveMapCenterByDrag(
    centerLat: Double,
    centerLng: Double,
    googleZoom: Double,
    widthPxValue: Float,
    drag: Offset,
): Pair<Double, Double> {
    // The drag is subtracted in world pixels. Example: a drag of 100 px to the right at 0.5 world
    // pixels per screen pixel moves the center 50 world pixels west, so the map appears to follow
    // the finger.
    val perPx = mapWorldPxPerScreenPx(widthPxValue)
    return mapLatitude(mapWorldY(centerLat, googleZoom) - drag.y * perPx, googleZoom) to
        mapLongitude(mapWorldX(centerLng, googleZoom) - drag.x * perPx, googleZoom)
}

/**
 * The candidate center, or, where the host would fall outside the zone, the center nearest to it
 * that keeps the host a few meters inside the edge.
 */
internal fun clampPlayZoneCenterToKeepHostInside(
    mode: String,
    rotationDegrees: Double,
    candidateCenterLat: Double,
    candidateCenterLng: Double,
    hostLat: Double?,
    hostLng: Double?,
    radiusMeters: Int,
): Pair<Double, Double> {
    if (hostLat == null || hostLng == null) return candidateCenterLat to candidateCenterLng
    // This is the host's offset from the candidate center, in the zone's rotated frame.
    val local = playZoneLocalMeters(rotationDegrees, candidateCenterLat, candidateCenterLng, hostLat, hostLng)
    // The limit is the radius less the 5 m margin, never negative. A radius at or below 5 m puts
    // the center onto the host itself.
    val limit = (radiusMeters - PLAY_ZONE_HOST_MARGIN_METERS).coerceAtLeast(0.0)
    val extent = playZoneExtent(mode, local)
    if (extent <= limit) return candidateCenterLat to candidateCenterLng
    // A square clamps each side on its own, and a circle scales the whole offset down to the
    // limit. Example: with limit 95, a local offset of (150, 40) becomes (95, 40) for a square and
    // about (91.8, 24.5) for a circle.
    val clamped = if (mode == "square") {
        local.first.coerceIn(-limit, limit) to local.second.coerceIn(-limit, limit)
    } else {
        local.first * limit / extent to local.second * limit / extent
    }
    // Back from the zone's frame to east and north, then from the host to the center.
    val angle = Math.toRadians(rotationDegrees)
    // This is the inverse of the rotation in playZoneLocalMeters, bringing the clamped offset back
    // to east and north.
    val east = clamped.first * cos(angle) + clamped.second * sin(angle)
    val north = -clamped.first * sin(angle) + clamped.second * cos(angle)
    // The clamped offset runs from the center to the host, so the new center lies at its negation
    // from the host. Example: a host clamped to 95 m east of the center puts the center 95 m west
    // of the host.
    return androidHostOffsetPoint(hostLat, hostLng, -north, -east)
}

/**
 * The tiles that cover a map of the given size centred on a coordinate. Tiles come from the whole
 * zoom level below a fractional zoom and are drawn larger by scale; the translation fractions place
 * the first tile's top-left corner as fractions of the map's width and height, and the tiles follow
 * in rows.
 */
private fun osmTileGrid(centerLat: Double, centerLng: Double, zoom: Double, widthPx: Float, heightPx: Float): OSMTileGrid {
    // A map with no size yet gets an empty grid, so nothing is fetched or drawn.
    if (widthPx <= 0f || heightPx <= 0f) return OSMTileGrid.Empty
    // Tiles come from the whole level below the zoom, so 17.23 uses level 17.
    val tileZoom = floor(zoom).toInt().coerceIn(0, MAP_MAX_ZOOM.toInt())
    // The scale always lies in [1, 2). Example: a zoom of 17.23 gives 2^0.23 ≈ 1.17.
    val scale = 2.0.pow(zoom - tileZoom)
    val tileSizePx = scale * widthPx / MAP_VIEWPORT_TILES
    val tileCount = 1 shl tileZoom
    val centerX = mapWorldX(centerLng, tileZoom.toDouble()) / MAP_TILE_SIZE
    val centerY = mapWorldY(centerLat, tileZoom.toDouble()) / MAP_TILE_SIZE
    // Columns cover the whole width and may run past the world's edge, since floorMod below wraps
    // them. Rows are clamped to the world's top and bottom.
    val firstX = floor(centerX - widthPx / 2 / tileSizePx).toInt()
    val lastX = floor(centerX + widthPx / 2 / tileSizePx).toInt()
    val firstY = floor(centerY - heightPx / 2 / tileSizePx).toInt().coerceAtLeast(0)
    val lastY = floor(centerY + heightPx / 2 / tileSizePx).toInt().coerceAtMost(tileCount - 1)
    // Tiles are listed row by row, top row first. Example: with the center at tile x 100.3, a 1000
    // px width and 586.5 px tiles, the columns run 99 to 101 and the X fraction is (99 − 100.3) ×
    // 586.5 / 1000 + 0.5 ≈ −0.26, so the first tile starts about 262 px left of the map's edge.
    return OSMTileGrid(
        tiles = (firstY..lastY).flatMap { y -> (firstX..lastX).map { x -> OSMTile(tileZoom, Math.floorMod(x, tileCount), y) } },
        translationXFraction = ((firstX - centerX) * tileSizePx / widthPx + 0.5).toFloat(),
        translationYFraction = ((firstY - centerY) * tileSizePx / heightPx + 0.5).toFloat(),
        scale = scale.toFloat()
    )
}

/**
 * Drag handler that either moves or resizes the play zone, depending on where the drag starts. It
 * stays inactive while a CTF marker is selected for placement, so marker drags are not taken.
 */
private class PlayZoneDragHandler(
    private val showCtfPlacements: Boolean,
    private val selectedCtfMarker: String,
    private val hasCenter: Boolean,
    private val latestCenterLat: State<Double?>,
    private val latestCenterLng: State<Double?>,
    private val cleanPlayZoneMode: String,
    private val safeRotationDegrees: Double,
    private val latestRadiusMeters: State<Int>,
    private val latestZoom: State<Double>,
    private val onResizePlayZone: (Int) -> Unit,
    private val onMovePlayZoneCenter: (Double, Double) -> Unit,
    private val latestHostLat: State<Double?>,
    private val latestHostLng: State<Double?>,
) : PointerInputEventHandler {
    /**
     * This block runs whenever pointerInput starts it, and Compose restarts it when a key changes.
     * The guard below is therefore re-evaluated each time a marker is selected or cleared.
     */
    override suspend fun PointerInputScope.invoke() {
        // && binds tighter than ||, so this returns when there is no center, or when placements
        // are shown with a marker selected.
        if (!hasCenter || showCtfPlacements && selectedCtfMarker.isNotBlank()) return@invoke
        // The mode is shared by the callbacks of one gesture. onDragStart sets it, each drag event
        // reads it, and the end and cancel callbacks set it back to None.
        var mode = PlayZoneDragMode.None
        // The 0.0 fallback is only a starting value. onDragStart replaces it, and mode stays None
        // unless both coordinates are non-null.
        var centerLat = latestCenterLat.value ?: 0.0
        var centerLng = latestCenterLng.value ?: 0.0
        // detectDragGestures keeps handling gestures for as long as this block runs, so these
        // variables carry over between gestures. onDragStart refreshes the center at the start of
        // each gesture.
        detectDragGestures(
            onDragStart = { start ->
                val currentLat = latestCenterLat.value
                val currentLng = latestCenterLng.value
                val radius = latestRadiusMeters.value
                if (currentLat != null && currentLng != null) {
                    centerLat = currentLat
                    centerLng = currentLng
                    // The mode is fixed once per gesture from the press position. Later events
                    // never re-pick it.
                    mode = playZoneDragModeForOffset(
                        mode = cleanPlayZoneMode,
                        rotationDegrees = safeRotationDegrees,
                        centerLat = centerLat,
                        centerLng = centerLng,
                        googleZoom = latestZoom.value,
                        widthPxValue = size.width.toFloat().coerceAtLeast(1f),
                        heightPxValue = size.height.toFloat().coerceAtLeast(1f),
                        tap = start,
                        radiusMeters = radius,
                    )
                } else {
                    // With no center there is nothing to hit-test, so the whole gesture is
                    // ignored.
                    mode = PlayZoneDragMode.None
                }
            },
            onDragEnd = { mode = PlayZoneDragMode.None },
            onDragCancel = { mode = PlayZoneDragMode.None },
        ) { change, dragAmount ->
            when (mode) {
                // During a resize the center stays the one read at the start of the gesture, and
                // the radius follows the finger's distance from it.
                PlayZoneDragMode.Resize -> {
                    // Keep the drag point inside the map bounds.
                    val safeTap = Offset(
                        change.position.x.coerceIn(0f, size.width.toFloat()),
                        change.position.y.coerceIn(0f, size.height.toFloat()),
                    )
                    val resizedRadius = playZoneRadiusFromMapOffset(
                        mode = cleanPlayZoneMode,
                        rotationDegrees = safeRotationDegrees,
                        centerLat = centerLat,
                        centerLng = centerLng,
                        googleZoom = latestZoom.value,
                        widthPxValue = size.width.toFloat().coerceAtLeast(1f),
                        heightPxValue = size.height.toFloat().coerceAtLeast(1f),
                        tap = safeTap,
                    )
                    // The host's position sets a floor on the radius, so a shrink cannot leave the
                    // host outside the zone.
                    val safeMinimumRadius = minimumPlayZoneRadiusToKeepHostInside(
                        mode = cleanPlayZoneMode,
                        rotationDegrees = safeRotationDegrees,
                        centerLat = centerLat,
                        centerLng = centerLng,
                        hostLat = latestHostLat.value,
                        hostLng = latestHostLng.value,
                    )
                    // The radius stays between that floor and 5000 meters.
                    onResizePlayZone(resizedRadius.coerceIn(safeMinimumRadius, 5000))
                }
                // The center steps by each delta, then is pulled back whenever the host would fall
                // outside the zone.
                PlayZoneDragMode.Move -> {
                    // dragAmount is the delta since the previous event, so it is applied to the
                    // running center.
                    val movedCenter = moveMapCenterByDrag(
                        centerLat = centerLat,
                        centerLng = centerLng,
                        googleZoom = latestZoom.value,
                        widthPxValue = size.width.toFloat().coerceAtLeast(1f),
                        drag = dragAmount,
                    )
                    // This uses the live radius, so a radius typed into the field during the drag
                    // is respected.
                    val clampedCenter = clampPlayZoneCenterToKeepHostInside(
                        mode = cleanPlayZoneMode,
                        rotationDegrees = safeRotationDegrees,
                        candidateCenterLat = movedCenter.first,
                        candidateCenterLng = movedCenter.second,
                        hostLat = latestHostLat.value,
                        hostLng = latestHostLng.value,
                        radiusMeters = latestRadiusMeters.value,
                    )
                    // Keep the clamped center as the base for the next delta. Otherwise each event
                    // would start from the drag-start center and lose earlier moves.
                    centerLat = clampedCenter.first
                    centerLng = clampedCenter.second
                    // The clamped center is sent to the setup. withPlayZone then moves placed
                    // markers by the same shift, because the radius is unchanged.
                    onMovePlayZoneCenter(clampedCenter.first, clampedCenter.second)
                }
                // A gesture that started outside the zone, or with no center, is ignored until it
                // ends.
                PlayZoneDragMode.None -> Unit
            }
        }
    }
}

/**
 * Drags the selected CTF marker across the map. The center is fixed when the handler is built, and
 * only the zoom is read live.
 */
private class CtfMarkerDragHandler(
    private val safeCenterLat: Double?,
    private val safeCenterLng: Double?,
    private val hasCenter: Boolean,
    private val showCtfPlacements: Boolean,
    private val selectedCtfMarker: String,
    private val safeRadiusMeters: Int,
    private val onMoveSelectedCtfMarker: (String, Double, Double) -> Unit,
    private val latestZoom: State<Double>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Without a center there is nothing to project against, so this handler takes no gestures.
        val centerLatValue = safeCenterLat ?: return@invoke
        val centerLngValue = safeCenterLng ?: return@invoke
        // This is the opposite of the play-zone handler's guard, so only one of the two acts on a
        // drag.
        val shouldHandleDrag = hasCenter && showCtfPlacements && selectedCtfMarker.isNotBlank()
        if (!shouldHandleDrag) return@invoke
        // The marker jumps to the press point at drag start, then follows the finger. onDrag
        // clamps points past the map edges to the edge. Each point becomes a coordinate using the
        // fixed center, the current zoom and safeRadiusMeters.
        detectDragGestures(
            onDragStart = { start ->
                val coordinate = coordinateFromMapOffset(
                    centerLat = centerLatValue,
                    centerLng = centerLngValue,
                    googleZoom = latestZoom.value,
                    widthPxValue = size.width.toFloat().coerceAtLeast(1f),
                    heightPxValue = size.height.toFloat().coerceAtLeast(1f),
                    tap = start,
                    rangeMeters = safeRadiusMeters,
                )
                onMoveSelectedCtfMarker(selectedCtfMarker, coordinate.first, coordinate.second)
            },
            onDrag = { change, _ ->
                // Keep the drag point inside the map bounds.
                val safeTap = Offset(
                    change.position.x.coerceIn(0f, size.width.toFloat()),
                    change.position.y.coerceIn(0f, size.height.toFloat()),
                )
                val coordinate = coordinateFromMapOffset(
                    centerLat = centerLatValue,
                    centerLng = centerLngValue,
                    googleZoom = latestZoom.value,
                    widthPxValue = size.width.toFloat().coerceAtLeast(1f),
                    heightPxValue = size.height.toFloat().coerceAtLeast(1f),
                    tap = safeTap,
                    rangeMeters = safeRadiusMeters,
                )
                onMoveSelectedCtfMarker(selectedCtfMarker, coordinate.first, coordinate.second)
            },
        )
    }
}

/**
 * Places the selected CTF marker at a tapped point. It uses the same guards and projection as the
 * drag handler.
 */
private class CtfMarkerTapHandler(
    private val safeCenterLat: Double?,
    private val safeCenterLng: Double?,
    private val hasCenter: Boolean,
    private val showCtfPlacements: Boolean,
    private val selectedCtfMarker: String,
    private val safeRadiusMeters: Int,
    private val onMoveSelectedCtfMarker: (String, Double, Double) -> Unit,
    private val latestZoom: State<Double>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The null guards match the drag handler's, so both marker handlers stay idle until the
        // map has a center.
        val centerLatValue = safeCenterLat ?: return@invoke
        val centerLngValue = safeCenterLng ?: return@invoke
        // Taps are ignored unless there is a center and placements are shown with a marker
        // selected.
        if (!hasCenter || !showCtfPlacements || selectedCtfMarker.isBlank()) return@invoke
        // Each tap places the selected marker at once. The marker stays selected, so repeated taps
        // keep moving it.
        detectTapGestures { tap ->
            val coordinate = coordinateFromMapOffset(
                centerLat = centerLatValue,
                centerLng = centerLngValue,
                googleZoom = latestZoom.value,
                widthPxValue = size.width.toFloat().coerceAtLeast(1f),
                heightPxValue = size.height.toFloat().coerceAtLeast(1f),
                tap = tap,
                rangeMeters = safeRadiusMeters,
            )
            // Unlike drag positions, the tap offset is passed on without clamping.
            onMoveSelectedCtfMarker(
                selectedCtfMarker,
                coordinate.first,
                coordinate.second,
            )
        }
    }
}
