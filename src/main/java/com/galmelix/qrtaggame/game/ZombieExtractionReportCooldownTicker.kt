package com.galmelix.qrtaggame.game

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Refreshes the cooldown clock once a second until the cooldown has passed.
private suspend fun ZombieExtractionReportCooldownTicker(
    reportCooldownUntilMillis: Long,
    reportCooldownNowMillis: MutableState<Long>
) {
    // Set before the loop so the clock updates even when the cooldown has already passed.
    reportCooldownNowMillis.value = System.currentTimeMillis()
    while (reportCooldownUntilMillis > System.currentTimeMillis()) {
        delay(1_000)
        reportCooldownNowMillis.value = System.currentTimeMillis()
    }
}
