/*
 * Describes a country by code, name and a latitude/longitude bounding box.
 */
package com.galmelix.qrtaggame.host

internal data class ApproximateCountry(
    val code: String,
    val name: String,
    val minLat: Double,
    val maxLat: Double,
    val minLng: Double,
    val maxLng: Double
)
