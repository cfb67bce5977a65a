package com.galrevan.theme

import androidx.compose.ui.graphics.Color

/**
 * One palette of [GameThemes], in the order its presets pass their positional arguments: an id, a
 * name, sixteen colors, then the entitlement flag and key, the asset pack and the icon.
 */
data class GameTheme(
    val id: String,
    val name: String,
    val background: Color,
    val surface: Color,
    val surfaceAlt: Color,
    val border: Color,
    val primary: Color,
    val secondary: Color,
    val accent: Color,
    val danger: Color,
    val safe: Color,
    val warning: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val info: Color,
    val hostile: Color,
    val gold: Color,
    val glow: Color,
    val requiresEntitlement: Boolean = false,
    val entitlementKey: String = "",
    val assetPackKey: String = "",
    val iconKey: String = "",
)
