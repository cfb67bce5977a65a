/*
 * Identifies one map tile by zoom level and x and y indices.
 */
package com.galmelix.qrtaggame.host

data class OSMTile(
    val zoom: Int,
    val x: Int,
    val y: Int
)
