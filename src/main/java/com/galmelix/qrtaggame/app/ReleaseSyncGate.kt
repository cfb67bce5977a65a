/*
 * Waits for a release time, then moves the app from the syncing screen to the game dashboard with
 * a mode-specific start notification. While waiting, it polls every 250 ms and publishes the clock
 * into syncNowMillis for observers. The wait ends early if the snapshot stops being active.
 * Navigation happens only if the game is still active and the route is still SyncingPlayers, so a
 * route changed elsewhere meanwhile is left alone.
 */
package com.galmelix.qrtaggame.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.galmelix.qrtaggame.game.GameNotification
import com.galmelix.qrtaggame.game.GameNotificationDisplayMode
import com.galmelix.qrtaggame.game.GameNotificationType
import com.galmelix.qrtaggame.game.GameSnapshot
import com.galmelix.qrtaggame.game.GameViewModel
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import java.util.Locale
import kotlinx.coroutines.delay

internal suspend fun releaseSyncGate(
    releaseAtMillis: Long,
    syncGenerationKey: String,
    gameViewModel: GameViewModel,
    gameSnapshot: State<GameSnapshot>,
    syncNowMillis: MutableState<Long>,
    route: MutableState<AppScreenRoute>
) {
    // A zero or negative release time is treated as unknown, so the function logs and returns
    // without touching the route.
    if (releaseAtMillis <= 0L) {
        AndroidFirestoreUsageLogger.info(
            "start_sync_route_gate_release_blocked",
            "generation=$syncGenerationKey status=${gameSnapshot.value.status} mode=${gameSnapshot.value.gameMode} releaseAt=$releaseAtMillis"
        )
        return
    }
    // With the release 1,000 ms away, this loop runs about four 250 ms ticks.
    while (gameSnapshot.value.isActive && System.currentTimeMillis() < releaseAtMillis) {
        syncNowMillis.value = System.currentTimeMillis()
        delay(250L)
    }
    // This final tick keeps syncNowMillis from being up to 250 ms stale after the loop exits.
    syncNowMillis.value = System.currentTimeMillis()
    // This check skips navigation if the game ended or the route already moved.
    if (gameSnapshot.value.isActive && route.value == AppScreenRoute.SyncingPlayers) {
        AndroidFirestoreUsageLogger.info(
            "start_sync_route_gate_released",
            "generation=$syncGenerationKey status=${gameSnapshot.value.status} mode=${gameSnapshot.value.gameMode} releaseAt=$releaseAtMillis"
        )
        // Normalize the mode key so "Capture-The Flag" and "capture_the_flag" match alike
        val normalizedMode = gameSnapshot.value.gameMode.trim().lowercase(Locale.ROOT)
            .replace('-', '_')
            .replace(' ', '_')
        // For example, "Zombie Tag" normalizes to "zombie_tag". Unrecognized modes get the generic
        // title.
        val title = when (normalizedMode) {
            "capture_the_flag", "ctf" -> "Flag Hunt Started"
            "zombie_tag" -> "Zombie Tag Started"
            "ghost_hunt" -> "Spook Hunt Started"
            "zombie_extraction" -> "Extraction Started"
            else -> "Chaos Begins"
        }
        // The id embeds the generation key, so each sync generation yields its own modal, which
        // closes after 3 s.
        gameViewModel.showNotification(
            GameNotification(
                id = "start_sync_released_$syncGenerationKey",
                type = GameNotificationType.GameStarted,
                title = title,
                message = "The round is live. Try to look busy.",
                displayMode = GameNotificationDisplayMode.Modal,
                autoDismissMillis = 3_000L,
                isDismissable = true
            )
        )
        route.value = AppScreenRoute.GameDashboard
    }
}
