package com.galmelix.qrtaggame.host

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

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
