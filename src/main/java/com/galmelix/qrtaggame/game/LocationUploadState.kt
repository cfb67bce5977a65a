package com.galmelix.qrtaggame.game

data class LocationUploadState(
    val enabled: Boolean = false,
    val hasPermission: Boolean = false,
    val uploading: Boolean = false,
    val lastUploadMessage: String? = null,
    val lastLatitude: Double? = null,
    val lastLongitude: Double? = null,
    val lastAccuracyMeters: Double? = null,
    val lastLocationUpdatedAtMillis: Long = 0L,
    val boundaryState: PlayZoneBoundaryState = PlayZoneBoundaryState.Unknown,
)
