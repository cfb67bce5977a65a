/*
 * Stores the chosen display mode by its preference id in app-private shared preferences, and reads
 * it back with Night as the default when nothing is stored.
 */
package com.galmelix.qrtaggame.ui.gametheme

import android.content.Context
import android.content.SharedPreferences

object DisplayModePreference {
    private const val PREFS_NAME = "oops_display_mode_prefs"
    private const val KEY_DISPLAY_MODE = "display_mode"

    fun load(context: Context): DisplayMode =
        DisplayMode.fromPreference(prefs(context).getString(KEY_DISPLAY_MODE, DisplayMode.Night.preferenceId))

    fun save(context: Context, displayMode: DisplayMode) {
        // apply() updates memory at once and writes to disk in the background.
        prefs(context).edit().putString(KEY_DISPLAY_MODE, displayMode.preferenceId).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
