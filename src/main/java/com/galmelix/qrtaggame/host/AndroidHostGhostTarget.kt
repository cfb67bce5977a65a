package com.galmelix.qrtaggame.host

/**
 * The spot a ghost is heading for.
 */
data class AndroidHostGhostTarget(
    val latitude: Double,
    val longitude: Double
)
