/*
 * Stores the chosen PlayerLanguage by its id in a private SharedPreferences file, and load
 * reverses save. A missing or unrecognised stored id loads as BadEnglish.
 */
package com.galmelix.qrtaggame.localization

import android.content.Context
import android.content.SharedPreferences

object PlayerLanguagePreference {
    private const val PREFS_NAME = "oops_player_copy_prefs"
    private const val KEY_LANGUAGE = "player_language"

    fun load(context: Context): PlayerLanguage {
        val id = prefs(context).getString(KEY_LANGUAGE, null)
        return PlayerLanguage.fromId(id)
    }

    fun save(context: Context, language: PlayerLanguage) {
        prefs(context)
            .edit()
            .putString(KEY_LANGUAGE, language.id)
            .apply()
    }

    private fun prefs(context: Context): SharedPreferences {
        return context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
}
