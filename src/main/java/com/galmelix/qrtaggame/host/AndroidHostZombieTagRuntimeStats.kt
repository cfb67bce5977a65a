/*
 * Immutable per-session counters of crates opened and items used, all starting at zero.
 */
package com.galmelix.qrtaggame.host

data class AndroidHostZombieTagRuntimeStats(
    val cratesOpened: Int = 0,
    val itemsUsed: Int = 0,
    val rotMasksUsed: Int = 0,
    val decoyMeatsUsed: Int = 0,
    val panicShieldsUsed: Int = 0
)
