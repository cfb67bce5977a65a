/*
 * Turns a GameTheme into the colors and window settings for the night or day display mode.
 * DisplayMode parses a stored preference string. forDisplayMode either keeps the theme's colors or
 * swaps in a per-theme daylight accent palette with fixed light neutrals, and records the choice
 * in isDaylight. GameThemeMaterialBridge and DisplayModeWindowEffect both read that isDaylight
 * flag. The bridge builds a Material 3 light or dark scheme from it, and the window effect uses it
 * to style the hosting activity's brightness and system bars.
 */
package com.galmelix.qrtaggame.ui.gametheme

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat

/**
 * preferenceId is the string stored in and compared against preferences.
 */
enum class DisplayMode(val preferenceId: String) {
    Night("night"),
    Day("day");

    companion object {
        /**
         * Matching ignores case, so "DAY" gives Day. Null or any unrecognized value falls back to
         * Night.
         */
        fun fromPreference(value: String?): DisplayMode =
            entries.firstOrNull { it.preferenceId.equals(value, ignoreCase = true) } ?: Night
    }
}

/**
 * Its nine colors are filled positionally in daylightAccents, in the order primary, primaryDark,
 * secondary, success, warning, danger, friendly, enemy, objective.
 */
private data class DaylightAccentPalette(
    val primary: Color,
    val primaryDark: Color,
    val secondary: Color,
    val success: Color,
    val warning: Color,
    val danger: Color,
    val friendly: Color,
    val enemy: Color,
    val objective: Color
)

/**
 * The theme id is lowercased before matching, so "Haunted" selects the "haunted" row, and any id
 * not listed gets the final else palette. Arguments are positional: each row of three reads as
 * primary, primaryDark, secondary, then success, warning, danger, then friendly, enemy, objective.
 */
private fun daylightAccents(theme: GameTheme): DaylightAccentPalette = when (theme.id.lowercase()) {
    "candy-apocalypse" -> DaylightAccentPalette(
        Color(0xFFA42669), Color(0xFF6A1744), Color(0xFF006C78), Color(0xFF4D7100),
        Color(0xFF8A5D00), Color(0xFFB3265E), Color(0xFF006C78), Color(0xFFB3265E),
        Color(0xFF4D7100)
    )
    "toxic-slime-lab" -> DaylightAccentPalette(
        Color(0xFF4A6B00), Color(0xFF304700), Color(0xFF00745B), Color(0xFF3F7000),
        Color(0xFF8A5B00), Color(0xFFA73C00), Color(0xFF00745B), Color(0xFFA73C00),
        Color(0xFF4A6B00)
    )
    "neon-80s" -> DaylightAccentPalette(
        Color(0xFFA00064), Color(0xFF65003F), Color(0xFF006D7C), Color(0xFF087A3A),
        Color(0xFF8A6200), Color(0xFFB0003B), Color(0xFF006D7C), Color(0xFFA00064),
        Color(0xFF795B00)
    )
    "tron-sci-fi" -> DaylightAccentPalette(
        Color(0xFF006B7B), Color(0xFF004651), Color(0xFF9A006B), Color(0xFF007653),
        Color(0xFF8A6200), Color(0xFFB3263E), Color(0xFF006B7B), Color(0xFF9A006B),
        Color(0xFF007653)
    )
    "pirate-treasure" -> DaylightAccentPalette(
        Color(0xFF865600), Color(0xFF573800), Color(0xFF006D79), Color(0xFF397223),
        Color(0xFF865600), Color(0xFFAD3528), Color(0xFF006D79), Color(0xFFAD3528),
        Color(0xFF865600)
    )
    "haunted" -> DaylightAccentPalette(
        Color(0xFF68439B), Color(0xFF432967), Color(0xFF5D5667), Color(0xFF3F6B46),
        Color(0xFF786323), Color(0xFF98364F), Color(0xFF585A72), Color(0xFF98364F),
        Color(0xFF68439B)
    )
    "zombie-tag" -> DaylightAccentPalette(
        Color(0xFF9B1C22), Color(0xFF621014), Color(0xFF4D651F), Color(0xFF41651A),
        Color(0xFF8A5A00), Color(0xFFB3261E), Color(0xFF426B1D), Color(0xFFB3261E),
        Color(0xFF735C22)
    )
    "cartoon-chaos" -> DaylightAccentPalette(
        Color(0xFF945300), Color(0xFF623600), Color(0xFF0068A5), Color(0xFF257438),
        Color(0xFF7A6300), Color(0xFFB32652), Color(0xFF0068A5), Color(0xFFB32667),
        Color(0xFF7A6300)
    )
    "retro-arcade" -> DaylightAccentPalette(
        Color(0xFFA00066), Color(0xFF650041), Color(0xFF00756F), Color(0xFF4D7300),
        Color(0xFF8B6100), Color(0xFFB33A31), Color(0xFF00756F), Color(0xFFA00066),
        Color(0xFF8B6100)
    )
    "alien-invasion" -> DaylightAccentPalette(
        Color(0xFF007A4C), Color(0xFF005032), Color(0xFF6E2AA8), Color(0xFF4D7300),
        Color(0xFF8A6200), Color(0xFFAD3156), Color(0xFF007A4C), Color(0xFF6E2AA8),
        Color(0xFF4D7300)
    )
    "superhero-city" -> DaylightAccentPalette(
        Color(0xFFB3261E), Color(0xFF76140F), Color(0xFF0065A5), Color(0xFF087638),
        Color(0xFF8A6300), Color(0xFFB3263D), Color(0xFF005FC1), Color(0xFFB3263D),
        Color(0xFF8A6300)
    )
    "laser-tag-arena" -> DaylightAccentPalette(
        Color(0xFF006C75), Color(0xFF00464D), Color(0xFFA4004E), Color(0xFF487500),
        Color(0xFF8A6200), Color(0xFFB3264A), Color(0xFF006C75), Color(0xFFA4004E),
        Color(0xFF487500)
    )
    "tactical-camo" -> DaylightAccentPalette(
        Color(0xFF4C5F2F), Color(0xFF303D20), Color(0xFF695C37), Color(0xFF3D672B),
        Color(0xFF765D19), Color(0xFF9C2F29), Color(0xFF42662D), Color(0xFF9C2F29),
        Color(0xFF6F5A20)
    )
    else -> DaylightAccentPalette(
        Color(0xFF95500F), Color(0xFF623208), Color(0xFF5A4028), Color(0xFF16733A),
        Color(0xFF865A00), Color(0xFFB3261E), Color(0xFF00649F), Color(0xFFB3261E),
        Color(0xFF765600)
    )
}

/**
 * Returns a copy and leaves the receiver unchanged.
 */
fun GameTheme.forDisplayMode(displayMode: DisplayMode): GameTheme =
    if (displayMode == DisplayMode.Night) {
        // Night changes only isDaylight, so every color is taken from the receiver exactly as it
        // is.
        copy(isDaylight = false)
    } else {
        val daylight = daylightAccents(this)
        // Accents come from the palette, while the background, surface and text neutrals are the
        // same for every theme. borderColor reuses primaryDark and glow is primary at 0.34 alpha.
        // For example, 0xFFA42669 keeps its RGB, and its alpha becomes about 0x57 once converted
        // to ARGB.
        copy(
            primaryColor = daylight.primary,
            primaryDarkColor = daylight.primaryDark,
            secondaryColor = daylight.secondary,
            surfaceAlt = Color(0xFFFFFEF8),
            backgroundColor = Color(0xFFF1EEE5),
            surfaceColor = Color(0xFFFFFFFF),
            borderColor = daylight.primaryDark,
            textColor = Color(0xFF111318),
            mutedTextColor = Color(0xFF42474F),
            safe = daylight.success,
            warningColor = daylight.warning,
            dangerColor = daylight.danger,
            info = daylight.friendly,
            hostile = daylight.enemy,
            gold = daylight.objective,
            glow = daylight.primary.copy(alpha = 0.34f),
            isDaylight = true
        )
    }

/**
 * Wraps content in a MaterialTheme whose color scheme comes from the game theme, so stock Material
 * 3 components use the game colors.
 */
@Composable
fun GameThemeMaterialBridge(
    gameTheme: GameTheme,
    content: @Composable () -> Unit
) {
    // isDaylight, not a DisplayMode, picks the scheme. The light branch sets explicit white
    // on-colors and a fixed warm surfaceVariant. The dark branch leaves onPrimary, onSecondary and
    // onError at the darkColorScheme defaults and reuses surfaceColor as surfaceVariant.
    val colorScheme = if (gameTheme.isDaylight) {
        lightColorScheme(
            primary = gameTheme.primaryColor,
            onPrimary = Color.White,
            secondary = gameTheme.secondaryColor,
            onSecondary = Color.White,
            background = gameTheme.backgroundColor,
            onBackground = gameTheme.textColor,
            surface = gameTheme.surfaceColor,
            onSurface = gameTheme.textColor,
            surfaceVariant = Color(0xFFE7E3D9),
            onSurfaceVariant = gameTheme.mutedTextColor,
            outline = gameTheme.borderColor,
            error = gameTheme.dangerColor,
            onError = Color.White
        )
    } else {
        darkColorScheme(
            primary = gameTheme.primaryColor,
            secondary = gameTheme.secondaryColor,
            background = gameTheme.backgroundColor,
            onBackground = gameTheme.textColor,
            surface = gameTheme.surfaceColor,
            onSurface = gameTheme.textColor,
            surfaceVariant = gameTheme.surfaceColor,
            onSurfaceVariant = gameTheme.mutedTextColor,
            outline = gameTheme.borderColor,
            error = gameTheme.dangerColor
        )
    }
    // Passing MaterialTheme.typography keeps the typography of any enclosing MaterialTheme, or the
    // Material 3 default when there is none.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = MaterialTheme.typography,
        content = content
    )
}

/**
 * Applies brightness and system bar styling to the current activity's window for as long as this
 * composable stays in composition.
 */
@Composable
fun DisplayModeWindowEffect(
    displayMode: DisplayMode,
    gameTheme: GameTheme
) {
    // When the composition's context does not unwrap to an Activity, nothing is changed and no
    // restore is registered.
    val activity = LocalContext.current.findActivity() ?: return
    val window = activity.window

    // Capture the window state before it is changed and restore it when the effect leaves.
    DisposableEffect(window) {
        // The effect is keyed on window, so if the window changes, the old one is restored first
        // and fresh originals are captured from the new one.
        val originalBrightness = window.attributes.screenBrightness
        val originalStatusBarColor = window.statusBarColor
        val originalNavigationBarColor = window.navigationBarColor
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        val originalLightStatusBars = insetsController.isAppearanceLightStatusBars
        val originalLightNavigationBars = insetsController.isAppearanceLightNavigationBars
        // All five captured values are written back, so leaving composition returns the window to
        // how it was found, however many mode changes happened in between.
        onDispose {
            // The attributes are read, edited and assigned back, because changing the returned
            // LayoutParams alone does not apply the change to the window.
            val restoredAttributes = window.attributes
            restoredAttributes.screenBrightness = originalBrightness
            window.attributes = restoredAttributes
            window.statusBarColor = originalStatusBarColor
            window.navigationBarColor = originalNavigationBarColor
            insetsController.isAppearanceLightStatusBars = originalLightStatusBars
            insetsController.isAppearanceLightNavigationBars = originalLightNavigationBars
        }
    }

    // Runs after every successful recomposition, so a new displayMode or gameTheme is applied
    // again without needing keys.
    SideEffect {
        val attributes = window.attributes
        // Day forces full brightness (1f). Night uses BRIGHTNESS_OVERRIDE_NONE, which hands
        // control back to the system brightness setting instead of dimming.
        attributes.screenBrightness = if (displayMode == DisplayMode.Day) {
            1f
        } else {
            WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        }
        window.attributes = attributes
        window.statusBarColor = gameTheme.surfaceAlt.toArgb()
        window.navigationBarColor = gameTheme.backgroundColor.toArgb()
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        // Light appearance draws dark bar icons, which keeps them readable against the light
        // surfaceAlt and backgroundColor set just above in daylight.
        insetsController.isAppearanceLightStatusBars = gameTheme.isDaylight
        insetsController.isAppearanceLightNavigationBars = gameTheme.isDaylight
    }
}

/**
 * Follows the baseContext chain of wrappers until it reaches an Activity. A context that is not a
 * ContextWrapper, or a chain with no Activity in it, gives null.
 */
private fun Context.findActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
