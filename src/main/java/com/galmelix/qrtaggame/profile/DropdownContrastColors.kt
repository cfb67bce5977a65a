/*
 * Groups the container, content and selected-container colors as one value.
 */
package com.galmelix.qrtaggame.profile

import androidx.compose.ui.graphics.Color

internal data class DropdownContrastColors(
    val container: Color,
    val content: Color,
    val selectedContainer: Color,
)
