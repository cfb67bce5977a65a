package com.galmelix.qrtaggame.game

import androidx.compose.ui.graphics.Color

/**
 * Data class: equality compares all seven colors, both alpha Floats and the role avatar.
 */
internal data class ZombieTagRoleVisuals(
    val roleAccent: Color,
    val roleDark: Color,
    val roleHighlight: Color,
    val panelFill: Color,
    val titleColor: Color,
    val survivorRadarColor: Color,
    val zombieRadarColor: Color,
    val backgroundImageAlpha: Float,
    val blackScrimAlpha: Float,
    val roleAvatar: String,
)
