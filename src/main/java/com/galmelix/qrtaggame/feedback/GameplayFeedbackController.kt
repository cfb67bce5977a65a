/*
 * Plays gameplay sound cues through a SoundPool and fires short vibrations, each gated by a
 * settings object read on every call. All samples load in the constructor, and a cue stays silent
 * until its load-complete callback reports success. play returns a stream ID that callers keep for
 * stop, which is how looping cues are ended; release frees the pool last.
 */
package com.galmelix.qrtaggame.feedback

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.galmelix.qrtaggame.R

class GameplayFeedbackController(context: Context) {
    /**
     * Application context, so the controller holds no Activity.
     */
    private val appContext = context.applicationContext
    /**
     * Sample IDs whose load finished with status 0, filled by the listener below; play refuses any
     * ID not in this set.
     */
    private val loadedSoundIds = mutableSetOf<Int>()
    private val soundPool = SoundPool.Builder()
        .setMaxStreams(8)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
        )
        .build()
    /**
     * Maps each cue to the sample ID returned by load; init gives every GameplaySoundCue an entry.
     */
    private val soundIds = mutableMapOf<GameplaySoundCue, Int>()

    /**
     * Replacing this takes effect on the next play or pulse call.
     */
    var settings: GameplayFeedbackSettings = GameplayFeedbackSettings()

    init {
        // Set before any load call, so no completion callback is missed.
        soundPool.setOnLoadCompleteListener { _, sampleId, status ->
            if (status == 0) loadedSoundIds.add(sampleId)
        }
        soundIds[GameplaySoundCue.CountdownTick] = soundPool.load(appContext, R.raw.countdown_tick, 1)
        soundIds[GameplaySoundCue.GameStart] = soundPool.load(appContext, R.raw.game_start, 1)
        soundIds[GameplaySoundCue.GhostAttack] = soundPool.load(appContext, R.raw.ghost_attack, 1)
        soundIds[GameplaySoundCue.PlayerTagged] = soundPool.load(appContext, R.raw.slap, 1)
        soundIds[GameplaySoundCue.TrapLoop] = soundPool.load(appContext, R.raw.trap_loop, 1)
        soundIds[GameplaySoundCue.TeamScore] = soundPool.load(appContext, R.raw.score, 1)
        soundIds[GameplaySoundCue.OpponentScore] = soundPool.load(appContext, R.raw.opponent_score, 1)
        soundIds[GameplaySoundCue.ObjectivePickup] = soundPool.load(appContext, R.raw.objective_pickup, 1)
        soundIds[GameplaySoundCue.ObjectiveComplete] = soundPool.load(appContext, R.raw.objective_complete, 1)
        soundIds[GameplaySoundCue.WarningPulse] = soundPool.load(appContext, R.raw.warning_pulse, 1)
        soundIds[GameplaySoundCue.Shield] = soundPool.load(appContext, R.raw.shield, 1)
    }

    fun play(
        cue: GameplaySoundCue,
        volume: Float = 1.0f,
        loop: Boolean = false,
    ): Int {
        // Returns 0 when sound is off, the sample is not yet loaded, or playback throws; SoundPool
        // also returns 0 on failure, and stop ignores it.
        if (!settings.soundEffectsEnabled) return 0L.toInt()
        val soundId = soundIds[cue] ?: return 0L.toInt()
        if (soundId !in loadedSoundIds) return 0L.toInt()
        return runCatching {
            // For example, 1.4 becomes 1.0 and -0.2 becomes 0.0, applied to both channels.
            val safeVolume = volume.coerceIn(0f, 1f)
            // Priority 1 and rate 1f; loop -1 repeats until stop, 0 plays once.
            soundPool.play(
                soundId,
                safeVolume,
                safeVolume,
                1,
                if (loop) -1 else 0,
                1f,
            )
        }.getOrDefault(0L.toInt())
    }

    fun stop(streamId: Int) {
        if (streamId == 0L.toInt()) return
        runCatching { soundPool.stop(streamId) }
    }

    /**
     * The presets rise in strength: tap 12 ms at 38, action 26 ms at 82, success 42 ms at 115,
     * danger 54 ms at 165.
     */
    fun buttonTap() {
        if (!settings.hapticsEnabled) return
        pulse(durationMillis = 12, amplitude = 38)
    }

    fun actionPulse() {
        if (!settings.hapticsEnabled) return
        pulse(durationMillis = 26, amplitude = 82)
    }

    fun dangerPulse() {
        if (!settings.hapticsEnabled) return
        pulse(durationMillis = 54, amplitude = 165)
    }

    fun successPulse() {
        if (!settings.hapticsEnabled) return
        pulse(durationMillis = 42, amplitude = 115)
    }

    fun pulse(
        durationMillis: Long,
        amplitude: Int,
    ) {
        // Checked again because pulse is public and callers can reach it directly.
        if (!settings.hapticsEnabled) return
        runCatching {
            // API 31 and later get the vibrator from VibratorManager; older releases use
            // VIBRATOR_SERVICE.
            val vibrator = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                    (appContext.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                        ?.defaultVibrator
                }
                else -> {
                    @Suppress("DEPRECATION")
                    appContext.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                }
            }
            if (vibrator?.hasVibrator() == true) {
                // For example, 5 ms at amplitude 300 becomes 8 ms at 255; any exception is
                // swallowed.
                vibrator.vibrate(
                    VibrationEffect.createOneShot(
                        durationMillis.coerceAtLeast(8L),
                        amplitude.coerceIn(1, 255),
                    ),
                )
            }
        }
    }

    fun release() {
        runCatching { soundPool.release() }
    }
}
