package com.galmelix.qrtaggame.host

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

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
    override suspend fun PointerInputScope.invoke() {
        // && binds tighter than ||, so this returns when there is no center, or when placements
        // are shown with a marker selected.
        if (!hasCenter || showCtfPlacements && selectedCtfMarker.isNotBlank()) return@invoke
        var mode = PlayZoneDragMode.None
        // The 0.0 fallback is only a starting value. onDragStart replaces it, and mode stays None
        // unless both coordinates are non-null.
        var centerLat = latestCenterLat.value ?: 0.0
        var centerLng = latestCenterLng.value ?: 0.0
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
                    onMovePlayZoneCenter(clampedCenter.first, clampedCenter.second)
                }
                PlayZoneDragMode.None -> Unit
            }
        }
    }
}
