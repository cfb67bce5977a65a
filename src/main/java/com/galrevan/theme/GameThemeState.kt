/*
 * Provides the current GameTheme to Compose, defaulting to GameThemes.Default.
 */
package com.galrevan.theme

import androidx.compose.runtime.compositionLocalOf

val LocalGameTheme = compositionLocalOf { GameThemes.Default }
