/*
 * Builds an mm:ss countdown for a game snapshot, refreshing a remembered clock value once per
 * second so the text recomposes. While paused, the stored remaining seconds are shown. Otherwise
 * the time left runs until endsAtMillis.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay
import kotlin.ranges.coerceAtLeast

@Composable
fun rememberGameTimeLeftText(gameSnapshot: GameSnapshot): String {
    val now = remember { mutableStateOf(System.currentTimeMillis()) }

    // Restarts when the end time or pause flag changes; while paused the clock stops advancing.
    LaunchedEffect(gameSnapshot.endsAtMillis, gameSnapshot.isPaused) {
        while (true) {
            if (!gameSnapshot.isPaused) {
                now.value = System.currentTimeMillis()
            }
            delay(1_000)
        }
    }

    // For example, 125 paused seconds gives "02:05"; a paused game with zero seconds left falls
    // through to the end-time path.
    if (gameSnapshot.isPaused && gameSnapshot.pausedRemainingSeconds > 0L) {
        val totalSeconds = gameSnapshot.pausedRemainingSeconds
        val minutes = totalSeconds / 60L
        val seconds = totalSeconds % 60L
        return "%02d:%02d".format(minutes, seconds)
    }

    if (gameSnapshot.endsAtMillis <= 0L) return "--:--"

    // An end time already passed clamps to zero, showing "00:00" rather than a negative count.
    val totalSeconds = ((gameSnapshot.endsAtMillis - now.value) / 1_000L).coerceAtLeast(0L)
    val minutes = totalSeconds / 60L
    val seconds = totalSeconds % 60L
    return "%02d:%02d".format(minutes, seconds)
}
