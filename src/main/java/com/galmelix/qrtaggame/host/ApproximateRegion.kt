/*
 * Holds one rectangular latitude/longitude box tied to a country code.
 */
package com.galmelix.qrtaggame.host

internal data class ApproximateRegion(
    val countryCode: String,
    val code: String,
    val name: String,
    val minLat: Double,
    val maxLat: Double,
    val minLng: Double,
    val maxLng: Double
)
