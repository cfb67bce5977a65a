package com.galmelix.qrtaggame.host

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

/**
 * The OpenStreetMap tile server; {z}, {x} and {y} stand for the tile's address. The system
 * property qrtaggame.mapTileUrl replaces it.
 */
private const val OSM_TILE_URL = "https://tile.openstreetmap.org/{z}/{x}/{y}.png"

/**
 * Delegates directly; a null result is passed through unchanged.
 */
internal suspend fun loadMapTileBitmap(tile: OSMTile): Bitmap? {
    return downloadMapTileBitmap(tile)
}

/**
 * Fetches one tile image. Any failure (no network, an error status, an image that does not decode)
 * gives null, and the map keeps its plain placeholder for that tile. The tile server asks every app
 * to name itself in the User-Agent.
 */
internal suspend fun downloadMapTileBitmap(tile: OSMTile): Bitmap? = withContext(Dispatchers.IO) {
    val url = System.getProperty("qrtaggame.mapTileUrl", OSM_TILE_URL)
        .replace("{z}", tile.zoom.toString())
        .replace("{x}", tile.x.toString())
        .replace("{y}", tile.y.toString())
    runCatching {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 4500
            readTimeout = 4500
            setRequestProperty("User-Agent", "qrtaggame-android-host/$ANDROID_HOST_VERSION_CODE")
        }
        try {
            if (connection.responseCode !in 200..299) null
            else connection.inputStream.use { BitmapFactory.decodeStream(it) }
        } finally {
            connection.disconnect()
        }
    }.getOrNull()
}
