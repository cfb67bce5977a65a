/*
 * Declares a file-private holder for nine theme accent colors, visible only inside this file.
 */
package com.galmelix.qrtaggame.ui.gametheme

import androidx.compose.ui.graphics.Color

private data class DaylightAccentPalette(
    val primary: Color,
    val primaryDark: Color,
    val secondary: Color,
    val success: Color,
    val warning: Color,
    val danger: Color,
    val friendly: Color,
    val enemy: Color,
    val objective: Color,
)
