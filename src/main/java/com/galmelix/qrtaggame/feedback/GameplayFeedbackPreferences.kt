/*
 * Persists the two feedback switches in a private SharedPreferences file and rebuilds a
 * GameplayFeedbackSettings from them.
 */
package com.galmelix.qrtaggame.feedback

import android.content.Context
import android.content.SharedPreferences

object GameplayFeedbackPreferences {
    private const val PREFS_NAME = "oops_gameplay_feedback_prefs"
    private const val KEY_SOUND_EFFECTS = "sound_effects_enabled"
    private const val KEY_HAPTICS = "haptics_enabled"

    /**
     * A missing key reads as true, so a fresh install starts with sound and haptics on.
     */
    fun load(context: Context): GameplayFeedbackSettings {
        val prefs = prefs(context)
        return GameplayFeedbackSettings(
            soundEffectsEnabled = prefs.getBoolean(KEY_SOUND_EFFECTS, true),
            hapticsEnabled = prefs.getBoolean(KEY_HAPTICS, true),
        )
    }

    /**
     * Saving does not change a controller's settings, which must be reassigned from load.
     */
    fun saveSoundEffects(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_SOUND_EFFECTS, enabled).apply()
    }

    fun saveHaptics(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_HAPTICS, enabled).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
