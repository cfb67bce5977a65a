package com.galmelix.qrtaggame.host

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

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
        val centerLatValue = safeCenterLat ?: return@invoke
        val centerLngValue = safeCenterLng ?: return@invoke
        // Taps are ignored unless there is a center and placements are shown with a marker
        // selected.
        if (!hasCenter || !showCtfPlacements || selectedCtfMarker.isBlank()) return@invoke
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
