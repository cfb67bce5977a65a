package com.galmelix.qrtaggame.profile

/**
 * Function reference to [formatDistance], used when building the stat rows.
 */
internal object DistanceFormatter : (Double) -> String {
    /**
     * Passes the value straight through, so units and rounding come from formatDistance.
     */
    override fun invoke(distance: Double): String = formatDistance(distance)
}
