/*
 * Immutable snapshot of location sharing: permission, upload progress, message, last fix and
 * play-zone boundary state.
 */
package com.galmelix.qrtaggame.game

/**
 * Last-fix coordinates and accuracy default to null, the update time to 0L.
 */
data class LocationUploadState(
    val isSharing: Boolean = false,
    val hasPermission: Boolean = false,
    val isUploading: Boolean = false,
    val message: String? = null,
    val lastLatitude: Double? = null,
    val lastLongitude: Double? = null,
    val lastAccuracyMeters: Double? = null,
    val lastLocationUpdatedAtMillis: Long = 0L,
    val boundaryState: PlayZoneBoundaryState = PlayZoneBoundaryState.Unknown,
)
