package com.galmelix.qrtaggame.host

import android.graphics.Bitmap

/**
 * Delegates directly; a null result is passed through unchanged.
 */
internal suspend fun loadMapTileBitmap(tile: OSMTile): Bitmap? {
    return downloadMapTileBitmap(tile)
}
