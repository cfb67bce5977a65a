package com.galmelix.qrtaggame.game

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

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
