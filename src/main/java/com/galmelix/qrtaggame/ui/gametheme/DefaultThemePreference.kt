/*
 * Persists the default theme id in private shared preferences. load falls back to
 * GameThemeDefaults.default.id when the stored value is missing or blank after trimming. save
 * stores the id that GameThemeDefaults.get returns for the input, not the raw string.
 */
package com.galmelix.qrtaggame.ui.gametheme

import android.content.Context
import android.content.SharedPreferences

object DefaultThemePreference {
    private const val PREFS_NAME = "oops_player_theme_prefs"
    private const val KEY_DEFAULT_THEME_ID = "default_theme_id"

    fun load(context: Context): String {
        return prefs(context).getString(KEY_DEFAULT_THEME_ID, GameThemeDefaults.default.id)
            ?.trim()
            ?.ifBlank { GameThemeDefaults.default.id }
            ?: GameThemeDefaults.default.id
    }

    fun save(context: Context, themeId: String) {
        prefs(context).edit()
            .putString(KEY_DEFAULT_THEME_ID, GameThemeDefaults.get(themeId).id)
            .apply()
    }

    /**
     * Going through applicationContext gives the same preferences file whichever context the
     * caller passes.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
