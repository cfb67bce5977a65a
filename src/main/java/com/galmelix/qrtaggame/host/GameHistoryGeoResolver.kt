/*
 * Turns a play-zone centre into an approximate place (country, region, city) for game history,
 * sharing results through the Firestore geoCache collection keyed by coordinates rounded to two
 * decimals. resolve checks coordinate ranges, then tries the cache document, then a
 * reverse-geocoding HTTP request, and finally keeps the local ApproximateGameLocationResolver
 * result. Any result that has a country code, region or city is merged back into the cache, so
 * later games in the same bucket skip the network. Exceptions from the cache read, the request and
 * the cache write are caught. resolveBlocking wraps resolve for callers outside coroutines.
 */
package com.galmelix.qrtaggame.host

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlin.math.roundToInt

private const val GAME_HISTORY_GEO_RESOLVER_VERSION = "33H.8"
/**
 * Nominatim reverse-geocoding endpoint, which turns a latitude and longitude into an address.
 * The system property qrtaggame.reverseGeocodeUrl replaces it, e.g. with a server on this machine.
 */
private const val NOMINATIM_REVERSE_URL = "https://nominatim.openstreetmap.org/reverse"

internal object GameHistoryGeoResolver {

    /**
     * Holds the calling thread for the cache read plus a request that may take up to 4.5 s to
     * connect and 4.5 s to read.
     */
    fun resolveBlocking(firestore: FirebaseFirestore, latitude: Double?, longitude: Double?): ApproximateGameLocation = runBlocking(Dispatchers.IO) {
        resolve(firestore, latitude, longitude)
    }

    internal suspend fun resolve(firestore: FirebaseFirestore, latitude: Double?, longitude: Double?): ApproximateGameLocation {
        // A null or out-of-range value becomes null here: latitude 91.0 fails the -90..90 check,
        // so the raw values go only to the local resolver, with no cache or network.
        val safeLatitude = latitude?.takeIf { it in -90.0..90.0 }
        val safeLongitude = longitude?.takeIf { it in -180.0..180.0 }
        if (safeLatitude == null || safeLongitude == null) return ApproximateGameLocationResolver.resolve(latitude, longitude)
        // Computed up front so the cache reader and the geocoder can fill blank fields from it.
        val fallback = ApproximateGameLocationResolver.resolve(safeLatitude, safeLongitude)
        // Nearby centres share one document: (51.5074, -0.1278) becomes id "5151_-13".
        val bucket = geoBucket(safeLatitude, safeLongitude)
        val cacheRef = firestore.collection("geoCache").document(bucket)
        try {
            val cacheSnap = cacheRef.get().await()
            // A hit returns at once; a missing document, or one with no place names, gives null
            // and falls through.
            locationFromCache(cacheSnap, fallback)?.let { return it }
        } catch (_error: Exception) {
            // If the cache is unavailable, continue with local rules/reverse geocoding.
        }

        // A thrown exception or a null result (non-2xx status, no address, no usable fields)
        // leaves the local fallback as the answer.
        val resolved = try {
            reverseGeocode(safeLatitude, safeLongitude, fallback)
        } catch (_error: Exception) {
            null
        } ?: fallback
        // The local fallback is cached too when it has a country code, region or city, and results
        // without any of these are never written. Merge keeps fields this map does not set, and
        // resolverVersion is always the current constant, not the result's own.
        if (resolved.hasLocation && (resolved.countryCode.isNotBlank() || resolved.region.isNotBlank() || resolved.city.isNotBlank())) {
            try {
                cacheRef.set(
                    mapOf(
                        "geoBucket" to bucket,
                        "latitude" to resolved.approximateLatitude,
                        "longitude" to resolved.approximateLongitude,
                        "countryCode" to resolved.countryCode,
                        "country" to resolved.country,
                        "regionCode" to resolved.regionCode,
                        "region" to resolved.region,
                        "city" to resolved.city,
                        "cityKey" to resolved.cityKey,
                        "displayName" to resolved.displayName,
                        "precision" to resolved.precision,
                        "source" to resolved.source,
                        "resolver" to resolved.resolver,
                        "provider" to resolved.provider,
                        "resolverVersion" to GAME_HISTORY_GEO_RESOLVER_VERSION,
                        "updatedAt" to Timestamp.now(),
                        "createdOrUpdatedBy" to "android_host",
                    ),
                    SetOptions.merge(),
                ).await()
            } catch (_error: Exception) {
                // Cache writes are best effort.
            }
        }
        return resolved
    }

    /**
     * Returns null when the document is missing or has no country code, country, region or city.
     * Exact latitude and longitude come from the fallback, while the approximate ones come from
     * the document. Blank country and region names take the fallback's values, but the city and
     * codes do not. A missing cityKey is recomputed from the stored codes and city.
     */
    private fun locationFromCache(snap: DocumentSnapshot, fallback: ApproximateGameLocation): ApproximateGameLocation? {
        if (!snap.exists()) return null
        val countryCode = snap.getString("countryCode").orEmpty().uppercase(Locale.US)
        val country = snap.getString("country").orEmpty()
        val region = snap.getString("region").orEmpty()
        val city = snap.getString("city").orEmpty()
        if (countryCode.isBlank() && country.isBlank() && region.isBlank() && city.isBlank()) return null
        val regionCode = snap.getString("regionCode").orEmpty().uppercase(Locale.US)
        return ApproximateGameLocation(
            hasLocation = true,
            latitude = fallback.latitude,
            longitude = fallback.longitude,
            approximateLatitude = snap.getDouble("latitude") ?: fallback.approximateLatitude,
            approximateLongitude = snap.getDouble("longitude") ?: fallback.approximateLongitude,
            countryCode = countryCode,
            country = country.ifBlank { fallback.country },
            regionCode = regionCode,
            region = region.ifBlank { fallback.region },
            city = city,
            cityKey = snap.getString("cityKey").orEmpty().ifBlank { cityKey(countryCode, regionCode, city) },
            precision = snap.getString("precision").orEmpty().ifBlank { "reverse_geocode_cached" },
            source = "play_zone_center",
            resolver = "reverse_geocode_cache",
            displayName = snap.getString("displayName").orEmpty(),
            provider = snap.getString("provider").orEmpty().ifBlank { "geoCache" },
            resolverVersion = snap.getString("resolverVersion").orEmpty(),
        )
    }

    /**
     * Requests an English address at zoom 10 and maps it to a location, returning null for a
     * non-2xx status or an address without an address object or any usable field. JSON and IO
     * exceptions propagate to resolve, which catches them.
     */
    private suspend fun reverseGeocode(latitude: Double, longitude: Double, fallback: ApproximateGameLocation): ApproximateGameLocation? = withContext(Dispatchers.IO) {
        val query = listOf(
            "format=jsonv2",
            "addressdetails=1",
            "zoom=10",
            "lat=${encode(latitude.toString())}",
            "lon=${encode(longitude.toString())}",
            "accept-language=en",
        ).joinToString("&")
        val connection = (URL("${System.getProperty("qrtaggame.reverseGeocodeUrl", NOMINATIM_REVERSE_URL)}?$query").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 4500
            readTimeout = 4500
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "")
        }
        try {
            val code = connection.responseCode
            if (code !in 200..299) return@withContext null
            val raw = connection.inputStream.bufferedReader().use { it.readText() }
            val root = org.json.JSONObject(raw)
            val address = root.optJSONObject("address") ?: return@withContext null
            val countryCode = address.optString("country_code").uppercase(Locale.US)
            val country = address.optString("country")
            // Keys are tried in order, so a state wins over a county.
            val regionName = firstNonBlank(address, "state", "province", "region", "state_district", "county")
            val isoRegion = isoRegionCode(address, countryCode)
            // Prefers the ISO subdivision code; otherwise the name is slugged and cut to 12
            // characters, e.g. "New South Wales" gives "NEW_SOUTH_WA".
            val regionCode = isoRegion.ifBlank { slugCode(regionName).take(12) }
            // county is in both lists, so a county-only address gives the same text for region and
            // city.
            val city = firstNonBlank(address, "city", "town", "village", "municipality", "hamlet", "county")
            // Built from the geocoded codes before any blank is filled from the fallback below.
            val cityKey = cityKey(countryCode, regionCode, city)
            // Nothing usable in the address: let the caller keep its fallback.
            if (countryCode.isBlank() && country.isBlank() && regionName.isBlank() && city.isBlank()) return@withContext null
            // Country code, country, region code and region fall back to the local result when
            // blank, but the city stays as geocoded.
            ApproximateGameLocation(
                hasLocation = true,
                latitude = latitude,
                longitude = longitude,
                approximateLatitude = roundCoordinate(latitude),
                approximateLongitude = roundCoordinate(longitude),
                countryCode = countryCode.ifBlank { fallback.countryCode },
                country = country.ifBlank { fallback.country },
                regionCode = regionCode.ifBlank { fallback.regionCode },
                region = regionName.ifBlank { fallback.region },
                city = city,
                cityKey = cityKey,
                precision = when {
                    city.isNotBlank() -> "reverse_geocode_city"
                    regionName.isNotBlank() -> "reverse_geocode_region"
                    countryCode.isNotBlank() -> "reverse_geocode_country"
                    else -> fallback.precision
                },
                source = "play_zone_center",
                resolver = "reverse_geocode_cache",
                displayName = root.optString("display_name"),
                provider = "nominatim",
                resolverVersion = GAME_HISTORY_GEO_RESOLVER_VERSION,
            )
        } finally {
            // Runs in finally, so the connection is released on early returns and exceptions as
            // well.
            connection.disconnect()
        }
    }

    /**
     * Returns the trimmed value of the first key that is not blank, or "" when none match;
     * optString reads a missing key as empty.
     */
    internal fun firstNonBlank(obj: org.json.JSONObject, vararg keys: String): String {
        for (key in keys) {
            val value = obj.optString(key).trim()
            if (value.isNotBlank()) return value
        }
        return ""
    }

    /**
     * Scans keys that start with ISO3166-2 in any case and returns the text after the first dash
     * of a value with this country's prefix, e.g. "GB-ENG" with "GB" gives "ENG". Values for
     * another country are skipped, and only letters, digits, '-' and '_' are kept. The first match
     * in the object's key order wins.
     */
    internal fun isoRegionCode(address: org.json.JSONObject, countryCode: String): String {
        val keys = address.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (key.startsWith("ISO3166-2", ignoreCase = true)) {
                val raw = address.optString(key).trim().uppercase(Locale.US)
                if (raw.startsWith("$countryCode-")) return raw.substringAfter("-").filter { it.isLetterOrDigit() || it == '-' || it == '_' }
            }
        }
        return ""
    }

    /**
     * Upper-cases the text, turns each run of characters outside A-Z and 0-9 into one underscore,
     * and trims edge underscores, e.g. "New York" gives "NEW_YORK".
     */
    internal fun slugCode(value: String): String = value.uppercase(Locale.US)
        .replace(Regex("[^A-Z0-9]+"), "_")
        .trim('_')

    /**
     * Skips blank parts, e.g. ("US", "", "San Francisco") gives "us_san_francisco" and ("US",
     * "CA", "San Francisco") gives "us_ca_san_francisco".
     */
    internal fun cityKey(countryCode: String, regionCode: String, city: String): String {
        val raw = listOf(countryCode, regionCode, city).filter { it.isNotBlank() }.joinToString("_")
        return raw.lowercase(Locale.US).replace(Regex("[^a-z0-9]+"), "_").trim('_')
    }

    /**
     * Rounds onto the roundCoordinate grid first, then scales to integers so the id has no decimal
     * point; negative values keep their sign.
     */
    private fun geoBucket(latitude: Double, longitude: Double): String {
        val lat = roundCoordinate(latitude)
        val lon = roundCoordinate(longitude)
        return "${(lat * 100.0).roundToInt()}_${(lon * 100.0).roundToInt()}"
    }

    /**
     * Rounds to two decimals through roundToInt, e.g. -0.1278 gives -12.78, then -13, then -0.13.
     */
    internal fun roundCoordinate(value: Double): Double = (value * 100.0).roundToInt() / 100.0

    /**
     * Encodes the coordinate text as UTF-8 form data; plain decimals such as "-0.1278" come
     * through unchanged.
     */
    internal fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
}
