/*
 * Groups shapes, border widths, paddings and fully opaque ARGB colours into one data class. Every
 * field has a default, so an instance built with no arguments gives the whole set.
 */
package com.galmelix.qrtaggame.ui.oyd

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The data class copy function changes only the values you name and keeps the other defaults.
 */
data class OydVisualTokens(
    val cardShape: RoundedCornerShape = RoundedCornerShape(5.dp),
    val smallCardShape: RoundedCornerShape = RoundedCornerShape(3.dp),
    val pillShape: RoundedCornerShape = RoundedCornerShape(2.dp),
    val cardBorderWidth: Dp = 3.dp,
    val heavyBorderWidth: Dp = 4.dp,
    val screenPadding: Dp = 14.dp,
    val panelPadding: Dp = 14.dp,
    val compactPanelPadding: Dp = 9.dp,
    val brandInk: Color = Color(0xFF050505),
    val brandPaper: Color = Color(0xFFFFF1D2),
    val brandDanger: Color = Color(0xFFFF3B30),
    val brandShop: Color = Color(0xFFFFD166),
)
