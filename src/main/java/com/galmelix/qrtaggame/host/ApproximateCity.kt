/*
 * Holds a city with its country, region, coordinates and a match radius that defaults to 90 km,
 * plus a derived key.
 */
package com.galmelix.qrtaggame.host

internal data class ApproximateCity(
    val countryCode: String,
    val country: String,
    val regionCode: String,
    val region: String,
    val city: String,
    val latitude: Double,
    val longitude: Double,
    val matchRadiusKm: Double = 90.0
) {
    /**
     * Recomputed on each read: joins the three fields with underscores, lowercases, turns each run
     * of other characters into one underscore and trims edge underscores, so FR, ARA,
     * Saint-Étienne gives fr_ara_saint_tienne.
     */
    val cityKey: String
        get() = listOf(countryCode, regionCode, city)
            .joinToString("_")
            .lowercase()
            .replace(Regex("[^a-z0-9]+"), "_")
            .trim('_')
}
