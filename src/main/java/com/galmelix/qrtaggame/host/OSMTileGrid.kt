/*
 * Groups map tiles with fractional x and y offsets and a scale; Empty has no tiles, zero offsets
 * and scale 1.
 */
package com.galmelix.qrtaggame.host

data class OSMTileGrid(
    val tiles: List<OSMTile>,
    val translationXFraction: Float,
    val translationYFraction: Float,
    val scale: Float
) {
    companion object {
        val Empty = OSMTileGrid(
            tiles = emptyList(),
            translationXFraction = 0f,
            translationYFraction = 0f,
            scale = 1f
        )
    }
}
