package com.galmelix.qrtaggame.host

private const val GAME_HISTORY_GEO_RESOLVER_VERSION = "33H.8"
/**
 * Nominatim reverse-geocoding endpoint, which turns a latitude and longitude into an address.
 */
private const val NOMINATIM_REVERSE_URL = "https://nominatim.openstreetmap.org/reverse"
