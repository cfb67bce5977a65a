/*
 * Holds an approximate game location and turns it into a Firestore field map that carries only the
 * approximate coordinates, never the raw ones. The map also includes the place fields and a grid
 * bucket, geoBucket, which is recomputed on every read from hasLocation and the approximate
 * fields.
 */
package com.galmelix.qrtaggame.host

import kotlin.math.roundToInt

/**
 * Default for resolverVersion, so callers that omit it get this value.
 */
private const val APPROXIMATE_GAME_LOCATION_RESOLVER_VERSION = "33H.8"

data class ApproximateGameLocation(
    val hasLocation: Boolean,
    // Raw coordinates. These are NOT written by toFirestoreMap; it writes only
    // the approximate* fields below.
    val latitude: Double,
    val longitude: Double,
    val approximateLatitude: Double,
    val approximateLongitude: Double,
    val countryCode: String,
    val country: String,
    val regionCode: String,
    val region: String,
    val city: String,
    val cityKey: String,
    val precision: String,
    val source: String = "play_zone_center",
    val resolver: String = "local_approximate_bounds",
    val displayName: String = "",
    val provider: String = "",
    val resolverVersion: String = APPROXIMATE_GAME_LOCATION_RESOLVER_VERSION
) {
    /**
     * linkedMapOf keeps these keys in insertion order; both raw*AvailableToHost flags just copy
     * hasLocation, and worldBucket becomes "unknown" when countryCode is empty or blank.
     */
    fun toFirestoreMap(): Map<String, Any> = linkedMapOf(
        "hasLocation" to hasLocation,
        // The raw coordinates are never written. "latitude"/"longitude" are
        // aliased to the approximate* fields.
        "latitude" to approximateLatitude,
        "longitude" to approximateLongitude,
        "rawLatitudeAvailableToHost" to hasLocation,
        "rawLongitudeAvailableToHost" to hasLocation,
        "approximateLatitude" to approximateLatitude,
        "approximateLongitude" to approximateLongitude,
        "coordinatePrecision" to "rounded_2_decimal",
        "countryCode" to countryCode,
        "country" to country,
        "regionCode" to regionCode,
        "region" to region,
        "city" to city,
        "cityKey" to cityKey,
        "geoBucket" to geoBucket,
        "worldBucket" to countryCode.ifBlank { "unknown" },
        "source" to source,
        "precision" to precision,
        "resolver" to resolver,
        "displayName" to displayName,
        "provider" to provider,
        "resolverVersion" to resolverVersion
    )

    /**
     * Scales each approximate coordinate by 100 and rounds to the nearest integer, so 48.8566,
     * 2.3522 gives g2_4886_235; a NaN coordinate makes roundToInt throw.
     */
    val geoBucket: String
        get() = if (!hasLocation) {
            "unknown"
        } else {
            "g2_${(approximateLatitude * 100).roundToInt()}_${(approximateLongitude * 100).roundToInt()}"
        }
}
