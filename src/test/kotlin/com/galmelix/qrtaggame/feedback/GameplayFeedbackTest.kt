/*
 * Checks that sound and haptic preferences round-trip through GameplayFeedbackPreferences and that
 * playGameplayFeedback honours them. Defaults are read first, then both flags are saved, reloaded
 * and handed to a GameplayFeedbackController. With sound off, a cue plays no sound but still
 * vibrates. After sound is turned back on, the same cue plays.
 */
package com.galmelix.qrtaggame.feedback

import android.content.Context
import android.media.SoundPool
import android.os.VibratorManager
import androidx.test.core.app.ApplicationProvider
import com.galmelix.qrtaggame.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameplayFeedbackTest {
    @Test
    fun settingsAreSavedAndADisabledSoundIsNotPlayed() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals(GameplayFeedbackSettings(), GameplayFeedbackPreferences.load(context))
        GameplayFeedbackPreferences.saveSoundEffects(context, false)
        GameplayFeedbackPreferences.saveHaptics(context, true)
        val settings = GameplayFeedbackPreferences.load(context)
        assertEquals(GameplayFeedbackSettings(soundEffectsEnabled = false, hapticsEnabled = true), settings)

        // The controller's private soundPool field is read by reflection so its Robolectric shadow
        // can be marked loaded and asked what was played.
        val controller = GameplayFeedbackController(context).apply { this.settings = settings }
        val soundPool = shadowOf(
            GameplayFeedbackController::class.java.getDeclaredField("soundPool")
                .apply { isAccessible = true }.get(controller) as SoundPool,
        )
        // Marks the cue's sound as loaded, so a missing playback can come only from the sound
        // setting.
        soundPool.notifyResourceLoaded(R.raw.objective_complete, true)
        val vibrator = shadowOf(context.getSystemService(VibratorManager::class.java)!!.defaultVibrator)

        playGameplayFeedback(controller, GameplaySoundCue.ObjectiveComplete, GameplayHaptic.Success, settings)
        assertFalse(soundPool.wasResourcePlayed(R.raw.objective_complete))
        // Success vibrates for 42 ms and the Click haptic below for 12 ms, so the vibrator reading
        // also tells which haptic ran.
        assertEquals(42L, vibrator.milliseconds)

        GameplayFeedbackPreferences.saveSoundEffects(context, true)
        controller.settings = GameplayFeedbackPreferences.load(context)
        playGameplayFeedback(controller, GameplaySoundCue.ObjectiveComplete, GameplayHaptic.Click, controller.settings)
        assertTrue(soundPool.wasResourcePlayed(R.raw.objective_complete))
        assertEquals(12L, vibrator.milliseconds)
    }
}
