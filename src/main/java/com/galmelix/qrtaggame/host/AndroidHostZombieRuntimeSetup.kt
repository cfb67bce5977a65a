/*
 * Carries a round's id, seed, start and end times, zombie radar entries and extraction objectives;
 * every field defaults to empty or zero.
 */
package com.galmelix.qrtaggame.host

import com.galmelix.qrtaggame.game.SignalRZombieExtractionObjectiveLive
import com.galmelix.qrtaggame.game.SignalRZombieRadarUpdate

data class AndroidHostZombieRuntimeSetup(
    val roundId: String = "",
    val roundSeed: Int = 0,
    val startedAtMillis: Long = 0L,
    val endsAtMillis: Long = 0L,
    val zombies: List<SignalRZombieRadarUpdate> = emptyList(),
    val objectives: List<SignalRZombieExtractionObjectiveLive> = emptyList()
)
