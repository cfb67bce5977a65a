/*
 * Returns player-facing text in the active language for Compose UI. BadEnglish reads the default
 * resources directly. Other languages try BundledPlayerStrings first, then a context built for the
 * language's locale tag. If that context or its lookup fails, the text comes from the default
 * resources.
 */
@file:JvmName("PlayerStringResourcesKt")

package com.galmelix.qrtaggame.localization

import android.content.Context
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import java.util.Locale

@Composable
fun playerStringResource(
    @StringRes id: Int,
    vararg formatArgs: Any
): String {
    val language = LocalPlayerLanguage.current

    if (language == PlayerLanguage.BadEnglish) {
        // Bad English reads straight from the default resources.
        return stringResource(id, *formatArgs)
    }

    val bundledValue = BundledPlayerStrings.get(language, id)
    if (bundledValue != null) {
        // Bundled copy takes precedence over locale-specific resources.
        return formatBundledPlayerString(bundledValue, *formatArgs)
    }

    val context = LocalContext.current

    // The context is kept per context and language, so it is not rebuilt on every recomposition,
    // and a null localeTag leaves it null.
    val localizedContext = remember(context, language) {
        language.localeTag?.let { context.withSafePlayerLocale(it) }
    }

    return localizedContext?.safeGetString(id, *formatArgs)
        ?: stringResource(id, *formatArgs)
}

private fun formatBundledPlayerString(value: String, vararg formatArgs: Any): String {
    // Text with no arguments is returned as it is, so a literal % in bundled copy is never parsed.
    if (formatArgs.isEmpty()) return value

    // A format error, for example %d given a String, returns the unformatted template.
    return runCatching {
        String.format(Locale.getDefault(), value, *formatArgs)
    }.getOrDefault(value)
}

private fun Context.safeGetString(
    @StringRes id: Int,
    vararg formatArgs: Any
): String? {
    return runCatching {
        // With no arguments the plain getString is used, so no formatting is applied to the
        // resource.
        if (formatArgs.isEmpty()) {
            resources.getString(id)
        } else {
            resources.getString(id, *formatArgs)
        }
    }.getOrNull()
}
