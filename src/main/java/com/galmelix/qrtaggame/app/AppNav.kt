package com.galmelix.qrtaggame.app

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.galmelix.qrtaggame.R
import com.galmelix.qrtaggame.game.GameSnapshot
import kotlinx.coroutines.delay

// This file holds one part of the app's navigation code: the splash screen,
// the route check for joined servers, the play-zone boundary check, the start-delay
// countdown, and the helper that builds the start-sync generation key.
private const val START_SYNC_ROUTE_FALLBACK_SECONDS = 10

@Composable
private fun AppSplashScreen() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF050505)),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(id = R.drawable.splash_logo),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth(0.78f),
            contentScale = ContentScale.Fit
        )
    }
}

private fun AppScreenRoute.isJoinedServerScreen(): Boolean {
    return this == AppScreenRoute.Lobby ||
        this == AppScreenRoute.PostGameLobby ||
        this == AppScreenRoute.SyncingPlayers ||
        this == AppScreenRoute.GameDashboard ||
        this == AppScreenRoute.ShowPlayerQr ||
        this == AppScreenRoute.ScanPlayerQr ||
        this == AppScreenRoute.Radar
}

private fun shouldEnforcePlayZoneBoundary(gameSnapshot: GameSnapshot): Boolean {
    if (!gameSnapshot.isActive) return false

    val now = System.currentTimeMillis()
    // No boundary check while the start delay is still running.
    if (gameSnapshot.gameplayStartDelayEndsAtMillis > now) {
        return false
    }

    val isZombieGame = gameSnapshot.gameMode.equals("zombie_tag", ignoreCase = true) ||
        gameSnapshot.gameMode.equals("zombie tag", ignoreCase = true)
    if (!isZombieGame) return true

    val extractionPhase = gameSnapshot.zombieExtractionLiveState?.phase.orEmpty()
    if (extractionPhase.equals("release_delay", ignoreCase = true)) {
        return false
    }

    // A release time of zero or less means no hold is scheduled, so the boundary applies at once.
    return gameSnapshot.zombieTagReleaseAtMillis <= 0L ||
        now >= gameSnapshot.zombieTagReleaseAtMillis
}

@Composable
private fun rememberGameplayStartDelayRemainingSeconds(snapshot: GameSnapshot): Int {
    val startDelayEndsAt = snapshot.gameplayStartDelayEndsAtMillis
    // Keyed on the deadline so a new start delay starts from a fresh clock reading.
    val nowMillis = remember(startDelayEndsAt) { mutableStateOf(System.currentTimeMillis()) }

    LaunchedEffect(startDelayEndsAt, snapshot.status) {
        while (snapshot.isActive && startDelayEndsAt > 0L && System.currentTimeMillis() < startDelayEndsAt) {
            nowMillis.value = System.currentTimeMillis()
            delay(250)
        }
        // Final read after the loop so the count lands on 0 instead of stopping at the last 250 ms
        // tick.
        nowMillis.value = System.currentTimeMillis()
    }

    // Rounds up so any partial second still shows, e.g. 1500 ms left gives (1500 + 999) / 1000 =
    // 2, and 1 ms left gives 1.
    return if (!snapshot.isActive || startDelayEndsAt <= 0L) {
        0
    } else {
        ((((startDelayEndsAt - nowMillis.value) + 999L) / 1000L).coerceAtLeast(0L)).toInt()
    }
}

/**
 * Fallback order is explicit id, then mode and round id, then start time, then release time, then
 * status. For example "Zombie-Tag" with no ids and startedAtMillis 5000 gives
 * "zombie_tag|started_5000".
 */
private fun GameSnapshot.effectiveStartSyncGenerationKey(): String {
    val explicit = startSyncGenerationId.trim()
    if (explicit.isNotBlank()) return explicit

    // Maps "Zombie Tag" and "zombie-tag" to the same "zombie_tag" key.
    val normalizedMode = gameMode.trim().lowercase().replace('-', '_').replace(' ', '_')
    val roundId = when (normalizedMode) {
        "zombie_tag" -> zombieTagRoundId
        "ghost_hunt" -> ghostHuntRoundId
        "zombie_extraction" -> zombieExtractionRoundId
        else -> ""
    }.trim()

    if (roundId.isNotBlank()) {
        return "$normalizedMode|$roundId"
    }

    return when {
        startedAtMillis > 0L -> "$normalizedMode|started_${startedAtMillis}"
        startSyncReleaseAtMillis > 0L -> "$normalizedMode|release_${startSyncReleaseAtMillis}"
        else -> "$normalizedMode|${status.trim().lowercase()}"
    }
}
