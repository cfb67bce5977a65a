package com.galmelix.qrtaggame.ui.gametheme

import androidx.compose.ui.graphics.Color

/** Small theme tokens used by the UI. */
data class GameTheme(
    val id: String = "default",
    val appTitle: String = "Oops, You're Dead",
    val displayName: String = "Default Wasteland",
    val primaryColor: Color,
    val primaryDarkColor: Color = primaryColor,
    val secondaryColor: Color = primaryColor,
    val surfaceAlt: Color,
    val backgroundColor: Color,
    val surfaceColor: Color,
    val borderColor: Color = primaryColor,
    val textColor: Color,
    val mutedTextColor: Color = textColor.copy(alpha = 0.72f),
    val safe: Color = Color(0xFF4CAF50),
    val warningColor: Color = Color(0xFFFFBD62),
    val dangerColor: Color = Color(0xFF9D2F2F),
    val info: Color = Color(0xFF62B7FF),
    val hostile: Color = Color(0xFFE05A3B),
    val gold: Color = warningColor,
    val glow: Color = primaryColor.copy(alpha = 0.35f),
    val isDaylight: Boolean = false,
    val requiresEntitlement: Boolean = false,
    val entitlementKey: String = "",
    val visualStyleId: String = "",
    val idleMascotId: String = "",
    val isAnimated: Boolean = false,
    val allowHostedPreviewForGuests: Boolean = true,
)
