/*
 * Updates nowMillis immediately, then about once per second until untilMillis has passed; an
 * already-past deadline returns after the first update.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun reportCooldownTicker(
    untilMillis: Long,
    nowMillis: MutableState<Long>
) {
    nowMillis.value = System.currentTimeMillis()
    while (untilMillis > System.currentTimeMillis()) {
        delay(1_000L)
        nowMillis.value = System.currentTimeMillis()
    }
}
