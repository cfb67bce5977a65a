/*
 * Defines the locale tags that PlayerLanguage refers to and a composition local that carries the
 * active language through Compose. It also has a provider composable that sets that language for a
 * subtree. The Context extension builds a context whose resources resolve against a given tag, and
 * playerStringResource uses it to look up non-default strings.
 */
@file:JvmName("PlayerLanguageKt")

package com.galmelix.qrtaggame.localization

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.os.LocaleList
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.CompositionLocalProvider
import java.util.Locale

const val PLAIN_ENGLISH_LOCALE_TAG: String = "qaa"

const val FRENCH_LOCALE_TAG: String = "qab"

const val SPANISH_LOCALE_TAG: String = "qac"

/**
 * Readers with no PlayerLanguageProvider above them get BadEnglish, and a new provided value
 * recomposes the whole provided subtree.
 */
val LocalPlayerLanguage: ProvidableCompositionLocal<PlayerLanguage> =
    staticCompositionLocalOf { PlayerLanguage.BadEnglish }

@Composable
fun PlayerLanguageProvider(
    language: PlayerLanguage,
    content: @Composable () -> Unit
) {
    CompositionLocalProvider(LocalPlayerLanguage provides language) {
        content()
    }
}

// Returns null when the locale context cannot be created.
fun Context.withSafePlayerLocale(languageTag: String): Context? {
    return runCatching {
        val locale = Locale.forLanguageTag(languageTag)
        // Copying the configuration lets only the locale change, while the receiver's own
        // configuration is left as it is.
        val config = Configuration(resources.configuration)
        config.setLocale(locale)
        // This replaces the list set just above, so resource lookup follows the tag's LocaleList.
        config.setLocales(LocaleList.forLanguageTags(languageTag))

        // An exception thrown by any of these steps becomes null through getOrNull.
        ContextWrapper(createConfigurationContext(config))
    }.getOrNull()
}
