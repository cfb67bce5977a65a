/*
 * Immutable value record describing one marker, with nullable coordinates allowed.
 */
package com.galmelix.qrtaggame.host

internal data class CtfMarkerSpec(
    val key: String,
    val shortLabel: String,
    val role: String,
    val colorHex: String,
    val latitude: Double?,
    val longitude: Double?,
)
