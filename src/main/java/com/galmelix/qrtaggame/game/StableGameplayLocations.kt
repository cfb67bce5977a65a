/*
 * Bundles player locations with their newest update time in milliseconds and a flag for a held
 * self location.
 */
package com.galmelix.qrtaggame.game

data class StableGameplayLocations(
    val locations: List<GamePlayerLocation>,
    val newestLocationUpdateMillis: Long = 0L,
    val usingHeldSelfLocation: Boolean = false
)
