/*
 * Enumerates the player languages the game can show. Each language pairs a stored id with a label
 * string resource and an optional locale tag, and fromId turns a saved id back into a language.
 */
package com.galmelix.qrtaggame.localization

import androidx.annotation.StringRes
import com.galmelix.qrtaggame.R

enum class PlayerLanguage(
    val id: String,
    @StringRes val labelResId: Int,
    internal val localeTag: String?
) {
    English(
        id = "english",
        labelResId = R.string.copy_profile_language_english,
        localeTag = PLAIN_ENGLISH_LOCALE_TAG
    ),

    // Uses the app's default resources, so no locale override.
    BadEnglish(
        id = "bad_english",
        labelResId = R.string.copy_profile_language_bad_english,
        localeTag = null
    ),
    French(
        id = "french",
        labelResId = R.string.copy_profile_language_french,
        localeTag = FRENCH_LOCALE_TAG
    ),
    Spanish(
        id = "spanish",
        labelResId = R.string.copy_profile_language_spanish,
        localeTag = SPANISH_LOCALE_TAG
    );

    companion object {
        fun fromId(id: String?): PlayerLanguage {
            // Ids must match exactly, so a null, missing or unknown id such as "English" falls
            // back to BadEnglish.
            return values().firstOrNull { it.id == id } ?: BadEnglish
        }
    }
}
