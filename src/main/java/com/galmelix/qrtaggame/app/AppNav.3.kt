package com.galmelix.qrtaggame.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.galmelix.qrtaggame.game.GameNotification
import com.galmelix.qrtaggame.game.GameNotificationDisplayMode
import com.galmelix.qrtaggame.game.GameNotificationType
import com.galmelix.qrtaggame.ui.gametheme.GameTheme

/**
 * This is the upper bound on the number of countdown bars, whatever total the caller passes.
 */
private val GAMEPLAY_START_SYNC_TOTAL_SECONDS = 12

@Composable
private fun GameplayStartSyncPulseBars(
        remainingSeconds: Int,
        totalSeconds: Int,
        gameTheme: GameTheme,
) {
    // The bar count is always between 1 and GAMEPLAY_START_SYNC_TOTAL_SECONDS, whatever total the
    // caller passes.
    val safeTotal = totalSeconds.coerceIn(1, GAMEPLAY_START_SYNC_TOTAL_SECONDS)
    val safeRemaining = remainingSeconds.coerceIn(0, safeTotal)
    // Example: totalSeconds 20 is capped to 12 and remainingSeconds 5 gives 7 filled bars. Bar
    // index 7 is then the current one.
    val filledBars = (safeTotal - safeRemaining).coerceIn(0, safeTotal)
    val currentBarIndex = filledBars
    val accent =
            if (gameTheme.isDaylight) gameTheme.secondaryColor
            else Color(0xFF00E5FF)
    val positive =
            if (gameTheme.isDaylight) gameTheme.primaryColor
            else Color(0xFFFFD166)
    val background =
            if (gameTheme.isDaylight) gameTheme.borderColor.copy(alpha = 0.20f)
            else Color(0x35FFFFFF)
    val warning = if (gameTheme.isDaylight) gameTheme.dangerColor else Color(0xFFFF4FD8)
    val border =
            if (gameTheme.isDaylight) gameTheme.borderColor.copy(alpha = 0.28f)
            else Color(0x22FFFFFF)

    Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
    ) {
        // There is one bar per second of the sync countdown. The current bar is 2 dp taller and
        // gets the warning border.
        repeat(safeTotal) { index ->
            val isFilled = index < filledBars
            // When the countdown reaches zero, filledBars equals safeTotal, so no bar is marked
            // current and every bar shows as filled.
            val isCurrent = index == currentBarIndex && currentBarIndex < safeTotal
            Box(
                    modifier =
                            Modifier.weight(1f)
                                    .height(if (isCurrent) 10.dp else 8.dp)
                                    .background(
                                            when {
                                                isCurrent -> accent
                                                isFilled -> positive
                                                else -> background
                                            },
                                            RoundedCornerShape(999.dp),
                                    )
                                    .border(
                                            BorderStroke(1.dp, if (isCurrent) warning else border),
                                            RoundedCornerShape(999.dp),
                                    )
            )
        }
    }
}

/**
 * Hyphens and spaces become underscores before matching, so "Capture-The Flag" maps to "Capture
 * the Flag". Unknown modes show "Round Start".
 */
private fun gameplayStartSyncModeDisplayName(gameMode: String): String =
        when (gameMode.trim().lowercase().replace('-', '_').replace(' ', '_')) {
            "zombie_tag" -> "Zombie Tag"
            "ghost_hunt" -> "Ghost Hunt"
            "zombie_extraction" -> "Zombie Extraction"
            "team_elimination" -> "Team Elimination"
            "ctf", "capture_the_flag" -> "Capture the Flag"
            else -> "Round Start"
        }

private fun gameplayStartSyncDelayTip(
        gameMode: String,
        seedMillis: Long = System.currentTimeMillis(),
): String {
    // Only trim and lowercase are applied here, so "zombie-tag" or "ghost hunt" get the generic
    // tip list, while the display-name mapping does accept them.
    val normalizedMode = gameMode.trim().lowercase()
    val modeTips =
            when (normalizedMode) {
                "zombie_tag", "zombietag" -> listOf(
                        "If a survival crate appears somewhere unsafe or unreachable, tap it on the radar and send a report. The host can move it.",
                        "Crates can save a survivor. Risky crates are often worth fighting for.",
                        "Rot Masks hide your survivor dot from zombie radar for a short panic window. Move while the stink is working.",
                        "Decoy Meat drops a fake radar signal with your name. Break line of sight before trusting the bait.",
                        "Panic Shields block bites for a few precious seconds. Use one before the zombie hug gets personal.",
                        "Grab crates before the arena shrinks. A perfect item outside the safe area is just fancy zombie decor.",
                )
                "ghost_hunt", "ghosthunt" -> listOf(
                        "If a ghost gets stuck somewhere unreachable, tap it on the radar and send a report. Reports have a short cooldown to prevent spam.",
                        "Ghost traps need timing. Start trapping when you have space and a clean shot.",
                        "Group up when a ghost is close. Being alone is how ghosts get promoted.",
                        "A shield buys time, not victory. Move away while it is active.",
                        "Lure pulls the nearest ghost within 12 metres toward you. It takes 3 minutes to recharge, so save it for a stubborn ghost.",
                )
                "zombie_extraction", "zombieextraction" -> listOf(
                        "If a part, crate, or extraction point is unreachable, tap it on the radar and send a report. The host can move it.",
                        "Spread out when searching for parts. A team that covers more ground finishes faster.",
                        "Parts matter more than hero moves. Deliver what you carry before the horde catches up.",
                        "Supply crates can turn a doomed run around. Grab one when your pocket is empty.",
                        "Med Kits restore one heart instantly. Do not wait until the zombies are already chewing on your schedule.",
                        "Alarm Clocks pull nearby zombies toward the noise. Drop one away from the team to open a path.",
                        "Stun Beacons freeze nearby zombies in place. Use one when the horde is packed tight.",
                        "Shield Batteries protect only you. Pop one before the last sprint, not after you are cornered.",
                        "Repellent Flares push zombies away from the flare zone. They are great for clearing a messy extraction point.",
                        "If every supply crate gets collected, more can trickle back in after a short delay. Stay alive long enough to shop again.",
                )
                else -> listOf(
                        "If an objective is unreachable, tap its radar marker and send a report. Some reports need host approval and all reports have a cooldown.",
                )
            }
    val safetyTips =
            listOf(
                    "Watch the radar, not just your feet. Objectives and danger can sneak up from the edge.",
                    "Tap the green range button to cycle 50m, 100m, 150m, and 200m. Wider ranges show more area but pack contacts closer together.",
                    "Reports have a cooldown. Use them for real stuck or unsafe objectives, not shortcuts.",
                    "Stay inside the play zone. The game gives warnings, but the boundary is not your friend.",
                    "Move with purpose. Standing still can make you easier to find in some modes.",
                    "Spread out when searching. A team that covers more ground finds objectives faster.",
                    "Group up when danger is close. Being alone is how monsters get promoted.",
                    "Listen for alerts. Sounds and vibration can warn you before your eyes do.",
                    "Do not chase every dot. Some blips are bait, panic, or bad life choices with legs.",
                    "Check your cooldowns. Items, traps, and reports all matter more when timed well.",
                    "The host can fix bad spawns. Report stuck objectives instead of arguing with a bush.",
                    "Play fair, play loud, stay safe. The best win is one everyone survives in real life.",
                    "Look up before you sprint. A shortcut is not worth a real-world wipeout.",
                    "If the radar looks weird, slow down and think. Panic is rarely a power-up.",
                    "Tell your team what you see. Quiet players get eaten first in every good story.",
            )
    // Mode tips come first, then the shared tips. The shared list always adds 15 entries, so the
    // pool is never empty and the modulo below never divides by zero.
    val pool = modeTips + safetyTips
    // The tip changes once per second of the seed.
    val index = ((seedMillis / 1_000L) % pool.size).toInt()
    return pool[index]
}

/**
 * Any route not listed here, including newly added ones, is treated as outside live gameplay.
 */
private fun AppScreenRoute.isLiveGameplayScreen(): Boolean =
        when (this) {
            AppScreenRoute.GameDashboard,
            AppScreenRoute.ShowPlayerQr,
            AppScreenRoute.ScanPlayerQr,
            AppScreenRoute.Radar -> true
            else -> false
        }

/**
 * This is an allow-list: any route not named returns false.
 */
private fun AppScreenRoute.isHauntedGhostPetSafeScreen(): Boolean =
        when (this) {
            AppScreenRoute.Home,
            AppScreenRoute.Profile,
            AppScreenRoute.Shop,
            AppScreenRoute.AndroidHostSetup,
            AppScreenRoute.AndroidHostLobby,
            AppScreenRoute.Lobby,
            AppScreenRoute.PostGameLobby,
            AppScreenRoute.SyncingPlayers -> true
            else -> false
        }

/**
 * This is a deny-list: any route not named, including newly added ones, shows the bug report
 * button.
 */
private fun AppScreenRoute.allowsBugReportButton(): Boolean =
        when (this) {
            AppScreenRoute.Splash,
            AppScreenRoute.ScanGameQr,
            AppScreenRoute.ScanPlayerQr,
            AppScreenRoute.ShowPlayerQr -> false
            else -> true
        }

/**
 * Matching ignores case but not spelling, so a variant such as "in_progress" or "done" is not
 * treated as finished.
 */
private fun GameSnapshotStatusIsFinished(status: String): Boolean =
        status.equals("Finished", ignoreCase = true) ||
                status.equals("Ended", ignoreCase = true) ||
                status.equals("Complete", ignoreCase = true) ||
                status.equals("Completed", ignoreCase = true)

/**
 * "InProgress" must match without a separator. "in_progress" does not count as started.
 */
private fun GameSnapshotStatusIsStarted(status: String): Boolean =
        status.equals("Active", ignoreCase = true) ||
                status.equals("Started", ignoreCase = true) ||
                status.equals("Running", ignoreCase = true) ||
                status.equals("InProgress", ignoreCase = true) ||
                status.equals("Playing", ignoreCase = true)

private fun GameEventTypeStartsGame(type: String): Boolean =
        type.equals("game_started", ignoreCase = true) ||
                type.equals("start_game", ignoreCase = true) ||
                type.equals("round_started", ignoreCase = true)

private fun GameEventTypeFinishesGame(type: String): Boolean =
        type.equals("game_finished", ignoreCase = true) ||
                type.equals("game_ended", ignoreCase = true) ||
                type.equals("end_game", ignoreCase = true)

/**
 * Both conditions must hold: a cancel type alone, without one of the close phrases in the message,
 * does not count as a server close.
 */
private fun GameEventTypeClosesServer(type: String, message: String): Boolean =
        (type.equals("server_cancelled", ignoreCase = true) || type.equals("cancelled", ignoreCase = true)) &&
                (message.contains("closed the server", ignoreCase = true) ||
                        message.contains("return to admin", ignoreCase = true) ||
                        message.contains("server returned to admin", ignoreCase = true))

/**
 * Only ServerCancelled notifications qualify. Then either a "hard_close" marker in the id or one
 * of the close phrases in the message is enough.
 */
private fun GameNotification.isHardServerCloseNotification(): Boolean {
    if (type != GameNotificationType.ServerCancelled) return false
    return id.contains("hard_close", ignoreCase = true) ||
            message.contains("closed the server", ignoreCase = true) ||
            message.contains("return to admin", ignoreCase = true) ||
            message.contains("server returned to admin", ignoreCase = true)
}

/**
 * A null notification never holds navigation. Only Modal and Toast display modes hold it, and any
 * other mode lets automatic phase changes proceed.
 */
private fun GameNotification?.holdsAutomaticPhaseNavigation(): Boolean {
    if (this == null) return false
    return displayMode == GameNotificationDisplayMode.Modal ||
            displayMode == GameNotificationDisplayMode.Toast
}
