package com.galmelix.qrtaggame.game

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

// Waits for a press on the radar and reports the objective under it, if any.
internal suspend fun AwaitPointerEventScope.awaitRadarReportInteraction(
    onReportObjectiveHeld: (RadarReportTarget) -> Unit,
    radarRangeMeters: Double,
    objectives: List<GameObjective>,
    allowGhostInaccessibleReports: Boolean,
    myLocation: GamePlayerLocation,
    headingDegrees: Float?
) {
    // requireUnconsumed skips presses that another handler has already claimed.
    val down = awaitFirstDown(requireUnconsumed = true)
    val target = findRadarReportTarget(
        onReportObjectiveHeld = onReportObjectiveHeld,
        radarRangeMeters = radarRangeMeters,
        objectives = objectives,
        allowGhostInaccessibleReports = allowGhostInaccessibleReports,
        myLocation = myLocation,
        headingDegrees = headingDegrees,
        tapPosition = down.position,
        canvasWidthPx = size.width,
        canvasHeightPx = size.height
    ) ?: return
    // The press is consumed only when an objective was hit, so missed taps still reach other
    // handlers.
    down.consume()
    onReportObjectiveHeld(target)
}

/**
 * The reportable objective nearest the tap, within a tenth of the radar's radius of it. Objectives
 * are placed as the radar draws them: [myLocation] at the centre, north up or, with a heading,
 * the heading up, and [radarRangeMeters] at the edge. Zombies and temporary effects are not
 * reportable, and ghosts only when [allowGhostInaccessibleReports].
 */
internal fun findRadarReportTarget(
    onReportObjectiveHeld: (RadarReportTarget) -> Unit,
    radarRangeMeters: Double,
    objectives: List<GameObjective>,
    allowGhostInaccessibleReports: Boolean,
    myLocation: GamePlayerLocation,
    headingDegrees: Float?,
    tapPosition: Offset,
    canvasWidthPx: Int,
    canvasHeightPx: Int
): RadarReportTarget? {
    if (radarRangeMeters <= 0.0 || canvasWidthPx <= 0 || canvasHeightPx <= 0) return null
    val center = Offset(canvasWidthPx / 2f, canvasHeightPx / 2f)
    val radiusPx = min(canvasWidthPx, canvasHeightPx) / 2f
    return objectives
        .filter { it.active && !it.isZombie && !it.isZombieTemporaryEffect && (allowGhostInaccessibleReports || !it.isGhost) }
        .map { it to projectToRadar(myLocation, it.latitude, it.longitude, radarRangeMeters, headingDegrees, center, radiusPx) }
        .filter { (_, projection) -> !projection.outOfRange && (projection.point - tapPosition).getDistance() <= radiusPx / 10f }
        .minByOrNull { (_, projection) -> (projection.point - tapPosition).getDistance() }
        ?.let { (objective, _) ->
            RadarReportTarget(
                objectiveId = objective.objectiveId,
                objectiveType = objective.objectiveType,
                objectiveLabel = objective.name.ifBlank { if (objective.isGhost) objective.ghostTypeName else objective.objectiveType },
                latitude = objective.latitude,
                longitude = objective.longitude
            )
        }
}

// Flat-earth offsets in metres, turned so the heading points up, then scaled to the radar.
internal fun projectToRadar(
    from: GamePlayerLocation,
    latitude: Double,
    longitude: Double,
    rangeMeters: Double,
    headingDegrees: Float?,
    center: Offset,
    radiusPx: Float
): RadarProjection {
    val northMeters = (latitude - from.latitude) * 111_320.0
    val eastMeters = (longitude - from.longitude) * 111_320.0 * cos(Math.toRadians(from.latitude))
    val distanceMeters = sqrt(northMeters * northMeters + eastMeters * eastMeters)
    val rotation = Math.toRadians((headingDegrees ?: 0f).toDouble())
    val x = eastMeters * cos(rotation) - northMeters * sin(rotation)
    val y = eastMeters * sin(rotation) + northMeters * cos(rotation)
    val scale = radiusPx / rangeMeters
    return RadarProjection(
        point = Offset(center.x + (x * scale).toFloat(), center.y - (y * scale).toFloat()),
        distanceMeters = distanceMeters,
        outOfRange = distanceMeters > rangeMeters
    )
}
