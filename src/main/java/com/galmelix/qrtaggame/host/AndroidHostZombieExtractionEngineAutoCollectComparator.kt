package com.galmelix.qrtaggame.host

/**
 * Orders pairs by their Double value, ascending; the first component is never compared.
 */
private class AutoCollectComparator<T> : Comparator<Pair<T, Double>> {
    override fun compare(o1: Pair<T, Double>, o2: Pair<T, Double>): Int =
        compareValues(o1.second, o2.second)
}
