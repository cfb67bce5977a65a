/*
 * Builds the in-game radar page from a game snapshot and draws it as a scaled, optionally
 * compass-rotated canvas. RadarScreen picks the viewer's own location and keeps only recent
 * locations. It merges them with a remembered per-player cache so dots persist between snapshots,
 * and measures the nearest enemy with distanceMeters to drive a pulsing red border. The merged
 * list, the range chosen with the buttons, the compass heading and a ping progress value all flow
 * into RadarView. RadarView turns each latitude and longitude into a canvas point through
 * projectToRadar and draws the zone, objectives and players over range rings.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.galmelix.qrtaggame.R
import com.galmelix.qrtaggame.copy.PlayerCopy
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.ui.components.AppButton
import com.galmelix.qrtaggame.ui.components.AppScreen
import com.galmelix.qrtaggame.ui.gametheme.GameTheme
import com.galmelix.qrtaggame.ui.gametheme.HauntedVisualMode

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sqrt

@Composable
fun RadarScreen(
    gameTheme: GameTheme,
    activeGameState: ActiveGameUiState,
    gameSnapshot: GameSnapshot,
    syncSettings: GameSyncSettings,
    proximityTaggingState: ProximityTaggingUiState = ProximityTaggingUiState(),
    onProximityTagCompleted: (ProximityTagTarget) -> Unit = {},
    onBack: () -> Unit
) {
    // With no player, playerId is null and no location matches it, so myLocation stays null and
    // the page shows the waiting-for-GPS texts instead of distances.
    val player = activeGameState.player
    val playerId = player?.playerId
    val teamId = player?.teamId

    val myLocation = gameSnapshot.locations.firstOrNull {
        it.playerId == playerId
    }

    val teamColorsById = gameSnapshot.teamColorMap()

    // Newest timestamp across every player, or 0 for an empty list; it keys the ping animation and
    // feeds the last-update text.
    val newestLocationUpdateMillis = gameSnapshot.locations
        .maxOfOrNull { it.updatedAtMillis }
        ?: 0L

    // A positive timestamp is shown in the device locale as hours, minutes, seconds and AM/PM,
    // such as "3:07:42 PM"; zero means no location has arrived yet.
    val lastUpdateText = if (newestLocationUpdateMillis > 0L) {
        SimpleDateFormat("h:mm:ss a", Locale.getDefault())
            .format(Date(newestLocationUpdateMillis))
    } else {
        "Never"
    }

    val unknownText = "Unknown"

    // One decimal in the default locale, so an accuracy of 12.345 becomes "12.3m".
    val gpsAccuracyText = myLocation
        ?.accuracyMeters
        ?.let { "${String.format("%.1f", it)}m" }
        ?: unknownText

    val accuracyMeters = myLocation?.accuracyMeters

    // Both bounds are inclusive: 10.0 gives Good, 25.0 gives Weak and 30.5 gives Poor.
    val signalQualityText =
        when {
            accuracyMeters == null -> unknownText

            accuracyMeters <= 10.0 -> "Good"

            accuracyMeters <= 30.0 -> "Weak"

            else -> "Poor"
        }

    // The clock is read only when the screen recomposes, so ages are rechecked on each new
    // snapshot or state change, not on a timer.
    val nowMillis = System.currentTimeMillis()
    // Settings below 5 seconds are raised to 5, so 0 or 2 both give a 5 000 ms window, while 20
    // gives 20 000 ms.
    val maxAgeSeconds = syncSettings.maxLocationAgeSeconds.coerceAtLeast(5L)
    val maxAgeMillis = maxAgeSeconds * 1_000L

    // A location without a timestamp (0 or less) is always treated as fresh; otherwise its age
    // must be within the window.
    val freshLocations = gameSnapshot.locations.filter { location ->
        location.updatedAtMillis <= 0L ||
            nowMillis - location.updatedAtMillis <= maxAgeMillis
    }

    // Last known location per player, kept so dots don't vanish between snapshots
    val stableLocationCache = remember {
        // Keyed by player id; entries are overwritten by newer snapshots but never removed, and
        // the map lasts only while this composable stays in the composition.
        mutableStateMapOf<String, GamePlayerLocation>()
    }

    // Runs after composition whenever the list changes, so the cache trails the snapshot by one
    // pass; freshLocations covers that gap. Blank ids are skipped so they cannot collide under one
    // key.
    LaunchedEffect(gameSnapshot.locations) {
        gameSnapshot.locations.forEach { location ->
            if (location.playerId.isNotBlank()) {
                stableLocationCache[location.playerId] = location
            }
        }
    }

    // Cached dots may be four times older than live ones, but never less than 30 s: a 5 s window
    // gives 20 000, raised to 30 000, while 20 s gives 80 000.
    val staleCacheMaxAgeMillis =
        (maxAgeMillis * 4L).coerceAtLeast(30_000L)

    // Cache entries past that age stop being drawn but stay in the map.
    val cachedRadarDots =
        stableLocationCache.values.filter { location ->
            location.updatedAtMillis <= 0L ||
                nowMillis - location.updatedAtMillis <=
                staleCacheMaxAgeMillis
        }

    // distinctBy keeps the first copy per player, so a cached entry wins over the same player's
    // snapshot entry; myLocation comes last and is only added when nothing earlier has its id.
    val displayedLocations =
        (cachedRadarDots + freshLocations + listOfNotNull(myLocation))
            .distinctBy { it.playerId }

    // Counts only snapshot entries with a known timestamp older than the live window; entries
    // without a timestamp never count.
    val staleLocationCount = gameSnapshot.locations.count { location ->
        location.updatedAtMillis > 0L &&
            nowMillis - location.updatedAtMillis > maxAgeMillis
    }

    // Stays null until the compass reports, and null selects the north-up radar and its label.
    var heading by remember {
        mutableStateOf<Float?>(null)
    }

    // Runs from 0 to 1 for each ping; RadarView draws the ring only while it is strictly between
    // the two.
    val pingPulse = remember {
        Animatable(0f)
    }

    // Shared by the radar scale, the range label and the nearby list; the four buttons below set
    // it.
    var selectedRadiusMeters by remember { mutableStateOf(100.0) }

    // Null when there is no own location, when the viewer has no team (the filter then drops
    // everyone) or when no other team is displayed. Team ids are compared ignoring case.
    val nearestEnemyDistance =
        myLocation?.let { currentLocation ->
            displayedLocations
                .filter { otherLocation ->
                    otherLocation.playerId != playerId &&
                        !teamId.isNullOrBlank() &&
                        !otherLocation.teamId.equals(teamId, ignoreCase = true)
                }
                .minOfOrNull { otherLocation ->
                    distanceMeters(
                        currentLocation,
                        otherLocation
                    )
                }
        }

    // Inclusive, so an enemy at 50.0 m triggers the warning while 50.1 m does not.
    val hasEnemyNearby =
        nearestEnemyDistance != null && nearestEnemyDistance <= 50.0

    // While an enemy is near, the alpha swings between 0 and 1 every 450 ms, forward then back.
    // Once clear, it fades to 0 over 200 ms.
    val warningAlpha by animateFloatAsState(
        targetValue = if (hasEnemyNearby) 1f else 0f,
        animationSpec = if (hasEnemyNearby) {
            infiniteRepeatable(
                animation = tween(450),
                repeatMode = RepeatMode.Reverse
            )
        } else {
            tween(200)
        },
        label = "enemyWarningAlpha"
    )

    // Each compass reading replaces heading and recomposes the radar in the new orientation.
    CompassHeadingEffect(
        enabled = true,
        onHeadingChanged = { newHeading ->
            heading = newHeading
        }
    )

    // A newer timestamp changes the key, which cancels any running ping and restarts it from 0 to
    // 1 over 700 ms.
    LaunchedEffect(newestLocationUpdateMillis) {
        if (newestLocationUpdateMillis > 0L) {
            pingPulse.snapTo(0f)
            pingPulse.animateTo(
                targetValue = 1f,
                animationSpec = tween(
                    durationMillis = 700
                )
            )
        }
    }

    // The outer Box lets the nameplate float over the top-end corner of the whole screen.
    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        AppScreen(
            gameTheme = gameTheme,
            visualMode = HauntedVisualMode.Gameplay
        ) {
            // At alpha 0 the red border is invisible, so it only shows while the warning pulses.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .border(
                        width = 5.dp,
                        color = Color.Red.copy(
                            alpha = warningAlpha
                        )
                    )
            ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = playerStringResource(PlayerCopy.Radar.title),
                    style = MaterialTheme.typography.headlineMedium,
                    color = gameTheme.textColor
                )

                // Tagging needs both settings to allow it and an active game. The player must also
                // be alive, and a missing player counts as alive.
                RadarView(
                    gameTheme = gameTheme,
                    myPlayerId = playerId,
                    myTeamId = teamId,
                    playerLocations = displayedLocations,
                    objectives = gameSnapshot.objectives,
                    teamColorsById = teamColorsById,
                    displayedRadiusMeters = selectedRadiusMeters,
                    playZone = gameSnapshot.playZone,
                    heading = heading,
                    pingProgress = pingPulse.value,
                    proximityTagTarget = proximityTaggingState.target,
                    enableProximityTagging =
                        syncSettings.allowProximityTagging &&
                            gameSnapshot.allowProximityTagging &&
                            gameSnapshot.isActive &&
                            (player?.isAlive ?: true),
                    proximityTagHoldSeconds =
                        gameSnapshot.proximityTagHoldSeconds,
                    onProximityTagCompleted =
                        onProximityTagCompleted
                )

                // The 50 passed to the text is the same distance that sets hasEnemyNearby.
                if (hasEnemyNearby) {
                    Text(
                        text =
                            playerStringResource(
                                R.string.copy_radar_enemy_warning,
                                50.0.toInt()
                            ),
                        style = MaterialTheme.typography.titleMedium,
                        color = gameTheme.hostile
                    )
                }

                // The label shows the heading rounded toward zero, such as 271.8 giving 271°.
                Text(
                    text =
                        playerStringResource(
                            R.string.copy_radar_mode_range,
                            if (heading == null) "North-Up Radar" else "Compass Radar • Heading: ${heading?.toInt()}°",
                            selectedRadiusMeters.toInt()
                        ),
                    color = gameTheme.textColor
                )

                Text(
                    text =
                        playerStringResource(
                            R.string.copy_radar_last_update,
                            lastUpdateText
                        ),
                    color = gameTheme.textColor
                )

                Text(
                    text =
                        playerStringResource(
                            R.string.copy_radar_gps_accuracy_quality,
                            gpsAccuracyText,
                            signalQualityText
                        ),
                    color = gameTheme.textColor
                )

                // Each button has weight 1, so the four share the row width equally.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Button(
                        modifier = Modifier.weight(1f),
                        onClick = { selectedRadiusMeters = 25.0 }
                    ) {
                        Text("25m", maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }

                    Button(
                        modifier = Modifier.weight(1f),
                        onClick = { selectedRadiusMeters = 50.0 }
                    ) {
                        Text("50m", maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }

                    Button(
                        modifier = Modifier.weight(1f),
                        onClick = { selectedRadiusMeters = 100.0 }
                    ) {
                        Text("100m", maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }

                    Button(
                        modifier = Modifier.weight(1f),
                        onClick = { selectedRadiusMeters = 250.0 }
                    ) {
                        Text("250m", maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }

                // Without an own location, no distances can be measured, so the list is replaced
                // by a waiting message.
                if (myLocation == null) {
                    Text(
                        text = playerStringResource(R.string.copy_radar_waiting_gps),
                        color = gameTheme.textColor
                    )
                } else {
                    // Teammates (or everyone when not on a team) within the selected radius, nearest first
                    val nearbyPlayers = displayedLocations
                        .asSequence()
                        .filter { it.playerId != playerId }
                        .filter {
                        // A viewer with a blank team sees every other player here; otherwise only
                        // same-team players, matched ignoring case.
                        teamId.isNullOrBlank() || it.teamId.equals(teamId, ignoreCase = true)
                    }
                        .map { location ->
                        location to distanceMeters(
                            from = myLocation,
                            to = location
                        )
                    }
                        .filter { (_, distance) -> distance <= selectedRadiusMeters }
                        .sortedBy { (_, distance) ->
                        distance
                    }
                        .toList()

                    // Empty when nobody passes the team filter within the selected radius.
                    if (nearbyPlayers.isEmpty()) {
                        Text(
                            text = playerStringResource(R.string.copy_radar_no_player_locations),
                            color = gameTheme.textColor
                        )
                    } else {
                        // The list is already sorted by distance, so the six nearest are shown.
                        nearbyPlayers
                            .take(6)
                            .forEach { (location, distance) ->
                                RadarPlayerRow(
                                    location = location,
                                    distanceMeters = distance,
                                    isFriendly =
                                        teamId.isNullOrBlank() ||
                                            location.teamId.equals(
                                                teamId,
                                                ignoreCase = true
                                            ),
                                    textColor = gameTheme.textColor,
                                    markerColor =
                                        teamColor(
                                            gameTheme = gameTheme,
                                            teamId = location.teamId,
                                            explicitColorHex = location.teamColorHex,
                                            teamColors = teamColorsById
                                        )
                                )
                            }
                    }
                }

                // Shown only when at least one snapshot entry is older than the live window.
                if (staleLocationCount > 0) {
                    Text(
                        text =
                            playerStringResource(
                                R.string.copy_radar_stale_locations_hidden,
                                staleLocationCount
                            ),
                        color = gameTheme.textColor
                    )
                }

                AppButton(
                    text = playerStringResource(PlayerCopy.Common.back),
                    onClick = onBack
                )
            }
        }
        }
        // Placed after AppScreen in the same Box, so it is drawn on top of the radar page.
        GameplayNameStickerNameplate(
            player = player,
            modifier = Modifier.align(Alignment.TopEnd)
        )
    }
}

/**
 * The radar canvas: [myPlayerId]'s location (or a map's [centerLocation]) at the centre, north up
 * or, with a [heading], the heading up, and [displayedRadiusMeters] at the edge. Rings, the play zone, objectives and players
 * in their team colours are drawn over it; players beyond the range sit on the rim. The ping ring
 * grows with [pingProgress]. While tagging is enabled and a [proximityTagTarget] is near, the hold
 * button to tag it shows below. A press on a reportable objective hands it to
 * [onReportObjectiveHeld] when one is given.
 */
@Composable
fun RadarView(
    gameTheme: GameTheme,
    myPlayerId: String?,
    myTeamId: String?,
    playerLocations: List<GamePlayerLocation>,
    objectives: List<GameObjective>,
    teamColorsById: Map<String, String>,
    displayedRadiusMeters: Double,
    playZone: PlayZoneSnapshot,
    heading: Float?,
    pingProgress: Float,
    proximityTagTarget: ProximityTagTarget?,
    enableProximityTagging: Boolean,
    proximityTagHoldSeconds: Int,
    onProximityTagCompleted: (ProximityTagTarget) -> Unit,
    modifier: Modifier = Modifier,
    highlightTeamId: String? = null,
    tagActionLabel: String = "TAG",
    tagActorLabel: String = "TAGGING",
    tagCompletionPrefix: String = proximityTagHoldHint(proximityTagHoldSeconds),
    onReportObjectiveHeld: ((RadarReportTarget) -> Unit)? = null,
    allowGhostInaccessibleReports: Boolean = false,
    centerLocation: GamePlayerLocation? = null,
) {
    // A given centerLocation takes precedence; otherwise the radar centres on myPlayerId's entry,
    // and null means only the empty radar and a waiting note appear.
    val myLocation = centerLocation ?: playerLocations.firstOrNull { it.playerId == myPlayerId }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f),
            contentAlignment = Alignment.Center
        ) {
            // The pointer handler is keyed on every value it reads, so a new location, objective
            // list, range or heading restarts it. awaitEachGesture then handles presses one
            // gesture at a time.
            val reportModifier = if (onReportObjectiveHeld != null && myLocation != null) {
                Modifier.pointerInput(myLocation, objectives, displayedRadiusMeters, heading, allowGhostInaccessibleReports) {
                    awaitEachGesture {
                        awaitRadarReportInteraction(
                            onReportObjectiveHeld = onReportObjectiveHeld,
                            radarRangeMeters = displayedRadiusMeters,
                            objectives = objectives,
                            allowGhostInaccessibleReports = allowGhostInaccessibleReports,
                            myLocation = myLocation,
                            headingDegrees = heading
                        )
                    }
                }
            } else {
                Modifier
            }
            Canvas(modifier = Modifier.fillMaxSize().then(reportModifier)) {
                val center = Offset(size.width / 2f, size.height / 2f)
                // The smaller side sets the radius, though aspectRatio(1f) keeps the box square.
                val radiusPx = min(size.width, size.height) / 2f
                drawCircle(gameTheme.surfaceColor.copy(alpha = 0.72f), radiusPx, center)
                // Rings at a third, two thirds and the full range: with 100 m these mark about
                // 33.3, 66.7 and 100 m.
                listOf(1f / 3f, 2f / 3f, 1f).forEach { fraction ->
                    drawCircle(gameTheme.glow.copy(alpha = 0.45f), radiusPx * fraction, center, style = Stroke(1.5.dp.toPx()))
                }
                // Horizontal and vertical crosshair lines through the centre, each one diameter
                // long.
                drawLine(gameTheme.glow.copy(alpha = 0.25f), Offset(center.x - radiusPx, center.y), Offset(center.x + radiusPx, center.y))
                drawLine(gameTheme.glow.copy(alpha = 0.25f), Offset(center.x, center.y - radiusPx), Offset(center.x, center.y + radiusPx))
                // The ping ring grows from the centre and fades as it reaches the rim.
                if (pingProgress > 0f && pingProgress < 1f) {
                    // Radius and fade move together: at progress 0.25 the ring is a quarter of the
                    // radius at alpha 0.75.
                    drawCircle(gameTheme.glow.copy(alpha = 1f - pingProgress), radiusPx * pingProgress, center, style = Stroke(3.dp.toPx()))
                }
                // With no centre point nothing can be projected, so the drawing stops after the
                // rings.
                if (myLocation == null) return@Canvas

                // Local helper that fixes the centre, range, heading and pixel radius, so each
                // call only passes a position.
                fun project(latitude: Double, longitude: Double) =
                    projectToRadar(myLocation, latitude, longitude, displayedRadiusMeters, heading, center, radiusPx)

                // North is marked on the rim, so a turning compass radar still shows it.
                val north = project(myLocation.latitude + displayedRadiusMeters / 111_320.0, myLocation.longitude).point
                // One degree of latitude is taken as 111 320 m, so adding range / 111 320 degrees
                // places the point exactly one range north. At 100 m that is about 0.000898
                // degrees, landing on the rim.
                drawCircle(gameTheme.dangerColor, 4.dp.toPx(), north)

                // Three or more boundary points are drawn as a closed polygon; with fewer, the
                // zone is a circle around its centre.
                if (playZone.hasBoundary) {
                    val zoneStroke = Stroke(2.dp.toPx())
                    if (playZone.boundaryPoints.size >= 3) {
                        val path = Path()
                        playZone.boundaryPoints.forEachIndexed { index, point ->
                            val projected = project(point.latitude, point.longitude).point
                            if (index == 0) path.moveTo(projected.x, projected.y) else path.lineTo(projected.x, projected.y)
                        }
                        path.close()
                        drawPath(path, gameTheme.warningColor.copy(alpha = 0.8f), style = zoneStroke)
                    } else {
                        val zoneCenter = project(playZone.centerLat, playZone.centerLng).point
                        // Metres convert at radiusPx / range pixels per metre: a 50 m zone on a
                        // 100 m radar with a 300 px radius is 150 px wide in radius.
                        val zoneRadiusPx = (playZone.radiusMeters * radiusPx / displayedRadiusMeters).toFloat()
                        drawCircle(gameTheme.warningColor.copy(alpha = 0.8f), zoneRadiusPx, zoneCenter, style = zoneStroke)
                    }
                }

                // Areas first and moving threats last, so the markers that matter most sit on top.
                objectives.filter { it.active }.sortedWith(ObjectiveDrawPriorityComparator()).forEach { objective ->
                    val projection = project(objective.latitude, objective.longitude)
                    // Objectives beyond the range are skipped entirely rather than pinned to the
                    // rim like players.
                    if (projection.outOfRange) return@forEach
                    // The first matching kind wins, so an objective flagged as both ghost and
                    // zombie is drawn gold.
                    val color = when {
                        objective.isGhost -> gameTheme.gold
                        objective.isZombie -> gameTheme.hostile
                        objective.isZombieSupplyCrate -> gameTheme.safe
                        objective.isFlag || objective.isBase -> teamColor(gameTheme, objective.teamId, objective.teamColorHex, teamColorsById)
                        else -> gameTheme.info
                    }
                    // A faint 9 dp halo under a solid 5 dp core.
                    drawCircle(color.copy(alpha = 0.35f), 9.dp.toPx(), projection.point)
                    drawCircle(color, 5.dp.toPx(), projection.point)
                }

                // The viewer's own entry is left out here, since the centre marker stands for it.
                playerLocations.filter { it.playerId != myPlayerId }.forEach { location ->
                    val projection = project(location.latitude, location.longitude)
                    // Players beyond the range are pinned to the rim in their direction.
                    val point = if (projection.outOfRange) {
                        // The offset from the centre is scaled to exactly radiusPx. A point 400 px
                        // out on a 150 px radar lands 150 px out in the same direction. The 1 px
                        // floor prevents dividing by zero.
                        val direction = projection.point - center
                        center + direction * (radiusPx / direction.getDistance().coerceAtLeast(1f))
                    } else {
                        projection.point
                    }
                    val isTeammate = !myTeamId.isNullOrBlank() && location.teamId.equals(myTeamId, ignoreCase = true)
                    val color = teamColor(gameTheme, location.teamId, location.teamColorHex, teamColorsById)
                        .let { if (it == gameTheme.textColor) (if (isTeammate) gameTheme.info else gameTheme.hostile) else it }
                    // A ring marks the current tag target and any player of highlightTeamId,
                    // matched ignoring case.
                    val highlighted = location.playerId == proximityTagTarget?.playerId ||
                        (!highlightTeamId.isNullOrBlank() && location.teamId.equals(highlightTeamId, ignoreCase = true))
                    if (highlighted) drawCircle(gameTheme.warningColor, 11.dp.toPx(), point, style = Stroke(3.dp.toPx()))
                    // Rim-pinned players are drawn smaller (4 dp instead of 6) and at 45% alpha to
                    // set them apart from those in range.
                    drawCircle(color.copy(alpha = if (projection.outOfRange) 0.45f else 1f), (if (projection.outOfRange) 4 else 6).dp.toPx(), point)
                }

                // The own marker is drawn only when centred on the player's own location, not on a
                // supplied centerLocation.
                if (centerLocation == null) {
                    drawCircle(gameTheme.primaryColor, 7.dp.toPx(), center)
                    drawCircle(gameTheme.textColor, 7.dp.toPx(), center, style = Stroke(2.dp.toPx()))
                }
            }
            // Centred over the canvas by the Box alignment, where the empty radar would otherwise
            // show nothing.
            if (myLocation == null) {
                Text(
                    text = playerStringResource(R.string.copy_radar_waiting_for_gps_canvas),
                    color = gameTheme.mutedTextColor,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center
                )
            }
        }
        // The hold button appears only while tagging is allowed and a target is present;
        // completion is reported through onProximityTagCompleted.
        if (enableProximityTagging && proximityTagTarget != null) {
            ProximityTagHoldButton(
                gameTheme = gameTheme,
                target = proximityTagTarget,
                enabled = true,
                onTagCompleted = onProximityTagCompleted,
                actionLabel = tagActionLabel,
                holdingLabel = tagActorLabel,
                holdSeconds = proximityTagHoldSeconds,
                holdHint = tagCompletionPrefix
            )
        }
    }
}

// Flat-earth approximation, good enough for short distances on the radar
private fun distanceMeters(
    from: GamePlayerLocation,
    to: GamePlayerLocation
): Double {
    // Each degree of latitude counts as 111 320 m; longitude degrees shrink by the cosine of the
    // start latitude. At 60° north, a step of 0.001° in each axis gives 111.32 m north and 55.66 m
    // east.
    val latitudeMeters =
        (to.latitude - from.latitude) * 111_320.0

    val longitudeMeters =
        (to.longitude - from.longitude) *
            111_320.0 *
            cos(Math.toRadians(from.latitude))

    // Pythagoras on the two metre offsets: the example above gives about 124.5 m.
    return sqrt(
        longitudeMeters * longitudeMeters +
            latitudeMeters * latitudeMeters
    )
}
