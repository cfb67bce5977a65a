/*
 * Player's standing relative to the play zone; the overlay draws nothing for Unknown or Safe.
 */
package com.galmelix.qrtaggame.game

sealed class PlayZoneBoundaryState {
    data object Unknown : PlayZoneBoundaryState()

    data object Safe : PlayZoneBoundaryState()

    data class NearBorder(val distanceMeters: Double) : PlayZoneBoundaryState()

    data class Outside(val secondsRemaining: Int) : PlayZoneBoundaryState()
}
