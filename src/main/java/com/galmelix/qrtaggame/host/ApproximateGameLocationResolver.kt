/*
 * Turns a latitude and longitude into a coarse place label (a city, a region, a country or only
 * rounded coordinates), plus a precision tag saying which. resolve validates the input, then looks
 * for the nearest listed city whose match radius covers the point, measured with distanceKm. If no
 * city matches, it falls back to the first country box that holds the point, then to the first
 * region box of that country. The three tables are fixed lists that each call only reads, so
 * resolve keeps no state between calls and needs no call order.
 */
package com.galmelix.qrtaggame.host

import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * A singleton, so the tables below are built once and shared by every call to resolve.
 */
object ApproximateGameLocationResolver {
    /**
     * Rough bounding boxes rather than borders. They overlap, so list order decides which country
     * a point in two boxes gets. Canada has two, as only east of 95.2° W does it reach south of
     * 49° N.
     */
    private val countries = listOf(
        ApproximateCountry("CA", "Canada", 41.0, 84.0, -95.2, -52.0),
        ApproximateCountry("CA", "Canada", 49.0, 84.0, -142.0, -95.2),
        ApproximateCountry("US", "United States", 18.0, 72.0, -172.0, -66.0),
        ApproximateCountry("MX", "Mexico", 14.0, 33.0, -118.0, -86.0),
        ApproximateCountry("VE", "Venezuela", 0.0, 12.8, -73.6, -59.2),
        ApproximateCountry("CO", "Colombia", -4.5, 13.5, -79.5, -66.5),
        ApproximateCountry("BR", "Brazil", -34.5, 5.5, -74.5, -34.0),
        ApproximateCountry("PE", "Peru", -19.0, 0.5, -82.5, -68.5),
        ApproximateCountry("CL", "Chile", -56.5, -17.0, -76.5, -66.0),
        ApproximateCountry("AR", "Argentina", -56.0, -21.0, -73.8, -53.0),
        ApproximateCountry("IE", "Ireland", 51.0, 54.0, -11.0, -5.5),
        ApproximateCountry("GB", "United Kingdom", 49.0, 61.0, -9.5, 2.5),
        ApproximateCountry("DE", "Germany", 47.0, 55.2, 5.5, 15.5),
        ApproximateCountry("NL", "Netherlands", 50.5, 54.0, 3.0, 7.5),
        ApproximateCountry("BE", "Belgium", 49.4, 51.6, 2.5, 6.5),
        ApproximateCountry("FR", "France", 41.0, 51.5, -5.5, 9.8),
        ApproximateCountry("ES", "Spain", 35.0, 44.5, -10.5, 4.5),
        ApproximateCountry("AU", "Australia", -44.0, -10.0, 112.0, 154.0),
        ApproximateCountry("NZ", "New Zealand", -48.0, -34.0, 166.0, 179.5)
    )

    /**
     * Region codes repeat across countries, such as DC for both VE and CO, so resolve only checks
     * regions whose countryCode matches the country it has already found. Within one country the
     * boxes overlap too, and the first listed box wins.
     */
    private val regions = listOf(
        ApproximateRegion("CA", "BC", "British Columbia", 48.0, 60.5, -139.5, -114.0),
        ApproximateRegion("CA", "AB", "Alberta", 48.5, 60.5, -120.5, -109.5),
        ApproximateRegion("CA", "SK", "Saskatchewan", 48.5, 60.5, -110.5, -101.0),
        ApproximateRegion("CA", "MB", "Manitoba", 48.5, 60.5, -102.5, -88.0),
        ApproximateRegion("CA", "ON", "Ontario", 41.0, 57.5, -95.5, -74.0),
        ApproximateRegion("CA", "QC", "Quebec", 44.0, 63.0, -80.5, -57.0),
        ApproximateRegion("CA", "NS", "Nova Scotia", 43.0, 47.5, -66.5, -59.0),
        ApproximateRegion("US", "WA", "Washington", 45.5, 49.2, -125.0, -116.5),
        ApproximateRegion("US", "OR", "Oregon", 42.0, 46.5, -125.0, -116.0),
        ApproximateRegion("US", "CA", "California", 32.0, 42.5, -125.0, -113.0),
        ApproximateRegion("US", "NY", "New York", 40.0, 45.2, -80.0, -71.5),
        ApproximateRegion("US", "TX", "Texas", 25.0, 37.0, -107.0, -93.0),
        ApproximateRegion("VE", "AMA", "Amazonas", 0.5, 7.8, -68.9, -63.0),
        ApproximateRegion("VE", "DC", "Capital District", 10.2, 10.7, -67.2, -66.7),
        ApproximateRegion("CO", "DC", "Bogotá Capital District", 4.3, 5.0, -74.4, -73.8),
        ApproximateRegion("BR", "SP", "São Paulo", -25.5, -19.5, -53.5, -44.0),
        ApproximateRegion("PE", "LIM", "Lima", -13.2, -11.0, -77.5, -76.2),
        ApproximateRegion("CL", "RM", "Santiago Metropolitan", -34.4, -32.8, -71.2, -69.7),
        ApproximateRegion("AR", "BA", "Buenos Aires", -39.5, -33.0, -63.5, -56.0),
        ApproximateRegion("GB", "NIR", "Northern Ireland", 54.0, 55.5, -8.3, -5.3),
        ApproximateRegion("GB", "ENG", "England", 49.5, 56.0, -6.5, 2.0),
        ApproximateRegion("GB", "SCT", "Scotland", 54.5, 61.0, -8.5, -0.5),
        ApproximateRegion("GB", "WLS", "Wales", 51.0, 53.6, -5.7, -2.5),
        ApproximateRegion("DE", "BE", "Berlin", 52.3, 52.7, 13.0, 13.8),
        ApproximateRegion("DE", "BY", "Bavaria", 47.0, 50.6, 8.8, 13.9),
        ApproximateRegion("DE", "HH", "Hamburg", 53.3, 53.8, 9.6, 10.4),
        ApproximateRegion("DE", "HE", "Hesse", 49.3, 51.7, 7.7, 10.3),
        ApproximateRegion("DE", "NW", "North Rhine-Westphalia", 50.3, 52.6, 5.8, 9.5),
        ApproximateRegion("AU", "NSW", "New South Wales", -38.0, -28.0, 140.0, 154.5),
        ApproximateRegion("AU", "VIC", "Victoria", -39.5, -33.5, 140.0, 150.5),
        ApproximateRegion("AU", "QLD", "Queensland", -29.5, -10.0, 137.0, 154.5)
    )

    /**
     * Each entry is a centre point plus a match radius in kilometres and carries its own country
     * and region labels. Some of these regions, such as IL, RJ or IDF, have no box in regions and
     * can only be reached through a city match.
     */
    private val cities = listOf(
        ApproximateCity("CA", "Canada", "BC", "British Columbia", "White Rock", 49.0253, -122.8028, 28.0),
        ApproximateCity("CA", "Canada", "BC", "British Columbia", "Vancouver", 49.2827, -123.1207, 70.0),
        ApproximateCity("CA", "Canada", "BC", "British Columbia", "Victoria", 48.4284, -123.3656, 60.0),
        ApproximateCity("CA", "Canada", "BC", "British Columbia", "Kelowna", 49.8880, -119.4960, 70.0),
        ApproximateCity("CA", "Canada", "AB", "Alberta", "Calgary", 51.0447, -114.0719, 80.0),
        ApproximateCity("CA", "Canada", "AB", "Alberta", "Edmonton", 53.5461, -113.4938, 80.0),
        ApproximateCity("CA", "Canada", "ON", "Ontario", "Toronto", 43.6532, -79.3832, 90.0),
        ApproximateCity("CA", "Canada", "ON", "Ontario", "Ottawa", 45.4215, -75.6972, 80.0),
        ApproximateCity("CA", "Canada", "QC", "Quebec", "Montreal", 45.5017, -73.5673, 90.0),
        ApproximateCity("US", "United States", "WA", "Washington", "Seattle", 47.6062, -122.3321, 80.0),
        ApproximateCity("US", "United States", "OR", "Oregon", "Portland", 45.5152, -122.6784, 80.0),
        ApproximateCity("US", "United States", "CA", "California", "Mountain View", 37.4220, -122.0841, 45.0),
        ApproximateCity("US", "United States", "CA", "California", "San Francisco", 37.7749, -122.4194, 90.0),
        ApproximateCity("US", "United States", "CA", "California", "Los Angeles", 34.0522, -118.2437, 100.0),
        ApproximateCity("US", "United States", "NY", "New York", "New York", 40.7128, -74.0060, 90.0),
        ApproximateCity("US", "United States", "IL", "Illinois", "Chicago", 41.8781, -87.6298, 90.0),
        ApproximateCity("US", "United States", "CO", "Colorado", "Denver", 39.7392, -104.9903, 90.0),
        ApproximateCity("US", "United States", "TX", "Texas", "Austin", 30.2672, -97.7431, 90.0),
        ApproximateCity("VE", "Venezuela", "AMA", "Amazonas", "Puerto Ayacucho", 5.6639, -67.6236, 120.0),
        ApproximateCity("VE", "Venezuela", "DC", "Capital District", "Caracas", 10.4806, -66.9036, 90.0),
        ApproximateCity("CO", "Colombia", "DC", "Bogotá Capital District", "Bogotá", 4.7110, -74.0721, 100.0),
        ApproximateCity("BR", "Brazil", "SP", "São Paulo", "São Paulo", -23.5558, -46.6396, 110.0),
        ApproximateCity("BR", "Brazil", "RJ", "Rio de Janeiro", "Rio de Janeiro", -22.9068, -43.1729, 110.0),
        ApproximateCity("PE", "Peru", "LIM", "Lima", "Lima", -12.0464, -77.0428, 100.0),
        ApproximateCity("CL", "Chile", "RM", "Santiago Metropolitan", "Santiago", -33.4489, -70.6693, 100.0),
        ApproximateCity("AR", "Argentina", "BA", "Buenos Aires", "Buenos Aires", -34.6037, -58.3816, 100.0),
        ApproximateCity("GB", "United Kingdom", "ENG", "England", "London", 51.5072, -0.1276, 90.0),
        ApproximateCity("GB", "United Kingdom", "SCT", "Scotland", "Edinburgh", 55.9533, -3.1883, 70.0),
        ApproximateCity("GB", "United Kingdom", "SCT", "Scotland", "Glasgow", 55.8642, -4.2518, 70.0),
        ApproximateCity("DE", "Germany", "BE", "Berlin", "Berlin", 52.5200, 13.4050, 80.0),
        ApproximateCity("DE", "Germany", "BY", "Bavaria", "Munich", 48.1351, 11.5820, 90.0),
        ApproximateCity("DE", "Germany", "HH", "Hamburg", "Hamburg", 53.5511, 9.9937, 80.0),
        ApproximateCity("DE", "Germany", "HE", "Hesse", "Frankfurt", 50.1109, 8.6821, 80.0),
        ApproximateCity("FR", "France", "IDF", "Île-de-France", "Paris", 48.8566, 2.3522, 90.0),
        ApproximateCity("ES", "Spain", "MD", "Madrid", "Madrid", 40.4168, -3.7038, 90.0),
        ApproximateCity("AU", "Australia", "NSW", "New South Wales", "Sydney", -33.8688, 151.2093, 100.0),
        ApproximateCity("AU", "Australia", "VIC", "Victoria", "Melbourne", -37.8136, 144.9631, 100.0),
        ApproximateCity("NZ", "New Zealand", "AUK", "Auckland", "Auckland", -36.8509, 174.7645, 90.0)
    )

    /**
     * Returns the most precise label the tables allow, trying city first, then region, then
     * country, then coordinates only. Bad input gives the unknown result rather than an exception.
     */
    fun resolve(latitude: Double?, longitude: Double?): ApproximateGameLocation {
        // A null, NaN or out-of-range latitude fails the takeIf test, since NaN lies in no range,
        // and returns at once; the longitude is checked the same way, so both must be valid before
        // any located result.
        val lat = latitude?.takeIf { it in -90.0..90.0 } ?: return unknown()
        val lng = longitude?.takeIf { it in -180.0..180.0 } ?: return unknown()
        // Rounded up front because every located result, with or without a city, reports both the
        // raw and the two-decimal coordinates.
        val roundedLat = roundCoordinate(lat)
        val roundedLng = roundCoordinate(lng)
        // Every city is measured, any city farther away than its own radius is dropped, and the
        // closest one left wins, with the first listed winning a tie. At White Rock's own centre
        // the point is 0 km from White Rock and about 37 km from Vancouver, inside Vancouver's 70
        // km radius, so White Rock wins on distance.
        val nearestCity = cities
            .map { city -> city to distanceKm(lat, lng, city.latitude, city.longitude) }
            .filter { (city, distanceKm) -> distanceKm <= city.matchRadiusKm }
            .minByOrNull { it.second }
            ?.first
        // A city hit skips the box tables entirely, so country and region come from the city
        // entry; a point near Paris reports region IDF even though regions has no such box.
        if (nearestCity != null) {
            return ApproximateGameLocation(
                hasLocation = true,
                latitude = lat,
                longitude = lng,
                approximateLatitude = roundedLat,
                approximateLongitude = roundedLng,
                countryCode = nearestCity.countryCode,
                country = nearestCity.country,
                regionCode = nearestCity.regionCode,
                region = nearestCity.region,
                city = nearestCity.city,
                cityKey = nearestCity.cityKey,
                precision = "city_approx"
            )
        }
        // First match wins. Canada is listed before the United States, so 45.0, -80.0 lies in
        // both boxes and resolves to CA.
        val country = countries.firstOrNull {
            // Both ends of each range are inclusive, and a box needs minLng below maxLng, so no
            // box can wrap across ±180° longitude; a point in no box leaves country null.
            lat in it.minLat..it.maxLat && lng in it.minLng..it.maxLng
        }
        // The country != null check short-circuits, so no region is found without a country, and
        // the code match stops boxes of another country from applying. For 45.0, -95.4, both
        // Canada boxes miss and US matches, so the Ontario box is skipped even though it holds the
        // point. No US region box holds it either, so the result is country_approx.
        val region = regions.firstOrNull {
            country != null &&
                it.countryCode.equals(country.code, ignoreCase = true) &&
                lat in it.minLat..it.maxLat &&
                lng in it.minLng..it.maxLng
        }
        // Reached only when no city matched. city and cityKey stay empty, and the country and
        // region fields are empty strings whenever their box lookup found nothing.
        return ApproximateGameLocation(
            hasLocation = true,
            latitude = lat,
            longitude = lng,
            approximateLatitude = roundedLat,
            approximateLongitude = roundedLng,
            countryCode = country?.code.orEmpty(),
            country = country?.name.orEmpty(),
            regionCode = region?.code.orEmpty(),
            region = region?.name.orEmpty(),
            cityKey = "",
            city = "",
            precision = when {
                // A region needs a country, so region_approx means both are filled;
                // coordinate_approx means neither box matched but the rounded coordinates are
                // still given.
                region != null -> "region_approx"
                country != null -> "country_approx"
                else -> "coordinate_approx"
            }
        )
    }

    /**
     * Only hasLocation false marks this result; its 0.0, 0.0 coordinates are a real point on the
     * globe, so the coordinates alone cannot tell it apart.
     */
    private fun unknown(): ApproximateGameLocation {
        return ApproximateGameLocation(
            hasLocation = false,
            latitude = 0.0,
            longitude = 0.0,
            approximateLatitude = 0.0,
            approximateLongitude = 0.0,
            countryCode = "",
            country = "",
            regionCode = "",
            region = "",
            city = "",
            cityKey = "",
            precision = "unknown"
        )
    }

    /**
     * Keeps two decimals, about 1.1 km of latitude: 49.28273 becomes 4928.273, rounds to 4928 and
     * returns 49.28. roundToInt rounds halves upward, so -0.125 gives -12.5, then -12, then -0.12.
     */
    private fun roundCoordinate(value: Double): Double {
        return (value * 100.0).roundToInt() / 100.0
    }

    // Great-circle (haversine) distance in kilometres.
    private fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val earthRadiusKm = 6371.0
        // The deltas are converted to radians and already halved, so the sine terms below are the
        // half-angle sines the formula needs.
        val dLat = (lat2 - lat1) * PI / 180.0 / 2.0
        val dLng = (lng2 - lng1) * PI / 180.0 / 2.0
        // a is the squared half chord between the two points and lies between 0 and 1; for a 1°
        // latitude gap, dLat is about 0.008727 and a is about 0.0000762.
        val a = Math.sin(dLat) * Math.sin(dLat) +
            Math.cos(lat1 * PI / 180.0) * Math.cos(lat2 * PI / 180.0) *
            Math.sin(dLng) * Math.sin(dLng)
        // atan2 gives half the central angle, and the 2.0 doubles it; for that 1° gap the angle is
        // about 0.017453 rad, and times 6371 that gives about 111.2 km.
        return earthRadiusKm * 2.0 * Math.atan2(sqrt(a), sqrt(1.0 - a))
    }
}
