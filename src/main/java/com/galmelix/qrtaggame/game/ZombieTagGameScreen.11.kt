package com.galmelix.qrtaggame.game

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.galmelix.qrtaggame.R
import java.util.Locale

private fun formatZombieTagTime(totalSeconds: Int): String {
    val safeSeconds = totalSeconds.coerceAtLeast(0)
    val minutes = safeSeconds / 60
    val seconds = safeSeconds % 60
    return String.format(Locale.US, "%02d:%02d", minutes, seconds)
}

private fun resolveZombieTagShrinkWarningSecondsRemaining(
    nowMillis: Long,
    gameSnapshot: GameSnapshot,
    liveState: SignalRZombieExtractionLiveState?,
    releaseAtMillis: Long
): Int {
    if (!gameSnapshot.isActive()) return 0
    val explicitNextShrinkAtMillis = liveState?.nextArenaShrinkAtUnixMillis
        ?.takeIf { it > 0L }
        ?: 0L
    // A server-provided shrink time is trusted until it is more than 2.5 s in the past.
    val nextShrinkAtMillis = explicitNextShrinkAtMillis
        .takeIf { it > nowMillis - 2_500L }
        ?: estimateZombieTagNextShrinkAtMillis(
            nowMillis = nowMillis,
            gameSnapshot = gameSnapshot,
            liveState = liveState,
            releaseAtMillis = releaseAtMillis
        )
    val remainingMillis = nextShrinkAtMillis - nowMillis
    // A countdown only appears from 5 s before the shrink until 2.5 s after it. Outside that
    // window, or with no known time, it returns 0.
    if (nextShrinkAtMillis <= 0L || remainingMillis > 5_000L || remainingMillis < -2_500L) {
        return 0
    }
    // A shrink that is up to 2.5 s overdue keeps showing 1 rather than disappearing.
    if (remainingMillis <= 0L) return 1
    // Rounds up to whole seconds, so 4,001 ms shows 5 and 1 ms shows 1. The clamp keeps the
    // countdown between 1 and 5.
    return ((remainingMillis + 999L) / 1000L).coerceIn(1L, 5L).toInt()
}

private fun estimateZombieTagNextShrinkAtMillis(
    nowMillis: Long,
    gameSnapshot: GameSnapshot,
    liveState: SignalRZombieExtractionLiveState?,
    releaseAtMillis: Long
): Long {
    val safeLiveState = liveState ?: return 0L
    // No estimate is made once the arena is at 25 % or less.
    if (safeLiveState.currentArenaPercent <= 25) return 0L
    val shrinkStartDelaySeconds = safeLiveState.shrinkStartDelaySeconds.coerceIn(0, 1800)
    val shrinkBaseAtMillis = when {
        safeLiveState.roundStartsAtUnixMillis > 0L -> safeLiveState.roundStartsAtUnixMillis
        releaseAtMillis > 0L -> releaseAtMillis
        else -> return 0L
    }
    val firstShrinkAtMillis = shrinkBaseAtMillis + shrinkStartDelaySeconds * 1000L
    if (firstShrinkAtMillis <= 0L) return 0L
    val intervalMillis = safeLiveState.shrinkTickIntervalSeconds.coerceIn(15, 600) * 1000L
    // The first shrink comes one full interval after the start delay. With base 0, delay 30 s and
    // interval 60 s, it lands at 90 s. At now = 200 s that gives completed = 1, so the result is
    // 210 s, the next boundary after now.
    val firstShrinkAfterRoundStartMillis = firstShrinkAtMillis + intervalMillis
    if (nowMillis < firstShrinkAfterRoundStartMillis) return firstShrinkAfterRoundStartMillis
    val elapsedSinceFirstShrink = (nowMillis - firstShrinkAfterRoundStartMillis).coerceAtLeast(0L)
    val completedIntervals = elapsedSinceFirstShrink / intervalMillis
    return firstShrinkAfterRoundStartMillis + ((completedIntervals + 1L) * intervalMillis)
}

private fun playZombieTagBiteAudio(context: Context) {
    try {
        context.resources.openRawResourceFd(R.raw.zombie_braaaains)?.use { descriptor ->
            val player = MediaPlayer()
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            player.setDataSource(
                descriptor.fileDescriptor,
                descriptor.startOffset,
                descriptor.length
            )
            player.setVolume(1f, 1f)
            player.setOnCompletionListener { completedPlayer -> completedPlayer.release() }
            // Returning true marks the error as handled, so the completion listener does not run
            // and release it a second time.
            player.setOnErrorListener { errorPlayer, _, _ ->
                errorPlayer.release()
                true
            }
            player.prepare()
            player.start()
        }
    } catch (_: Exception) {
    }
}

private fun pulseZombieTagBiteVibration(context: Context) {
    runCatching {
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                ?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        } ?: return@runCatching

        if (!vibrator.hasVibrator()) return@runCatching
        val pattern = longArrayOf(0L, 90L, 35L, 160L, 45L, 240L)
        val amplitudes = intArrayOf(0, 255, 0, 210, 0, 255)
        // Off and on steps alternate in milliseconds. -1 plays the pattern once without repeating.
        vibrator.vibrate(VibrationEffect.createWaveform(pattern, amplitudes, -1))
    }
}

private fun zombieTagDecoySourcePlayerId(effect: SignalRZombieExtractionTemporaryEffect): String {
    val direct = effect.sourcePlayerId.trim().ifBlank { effect.playerId.trim() }
    if (direct.isNotBlank()) return direct
    // When both ids are blank, the source is parsed from the effect id.
    return zombieTagDecoySourcePlayerId(effect.effectId)
}

// Strips the "zt_decoy_" prefix and, when present, the last two "_"-separated segments.
private fun zombieTagDecoySourcePlayerId(rawPlayerId: String): String {
    val value = rawPlayerId.trim()
    if (!value.startsWith("zt_decoy_", ignoreCase = true)) return ""
    val withoutPrefix = value.substring("zt_decoy_".length)
    val parts = withoutPrefix.split("_")
    // For "zt_decoy_a_b_c_d" this gives "a_b". With three or fewer segments after the prefix, the
    // whole remainder is kept.
    return if (parts.size > 2) {
        parts.dropLast(2).joinToString("_")
    } else {
        withoutPrefix
    }
}

private fun zombieTagDecoySourcePlayerName(
    effect: SignalRZombieExtractionTemporaryEffect,
    sourcePlayerId: String,
    playerNameById: Map<String, String>
): String {
    return listOf(
        effect.sourcePlayerName.trim(),
        effect.playerName.trim(),
        effect.handle.trim(),
        effect.displayName.trim(),
        playerNameById[sourcePlayerId.lowercase(Locale.US)].orEmpty()
    ).firstOrNull { it.isNotBlank() } ?: sourcePlayerId
}
