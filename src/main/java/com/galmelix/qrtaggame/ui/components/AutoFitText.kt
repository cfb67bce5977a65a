/*
 * Fits text to its width through layout feedback: each overflowing layout lowers the font size
 * state and hides drawing, which recomposes and lays out again, until a layout fits or the minimum
 * is reached and drawing is turned on. Both states reset when the text or either bound changes.
 */
package com.galmelix.qrtaggame.ui.components

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Single-line text that shrinks its font size, one sp per layout pass and not
 * below [minFontSize], until it no longer overflows its width. Content is only
 * drawn once the final size has been reached.
 */
@Composable
fun AutoFitSingleLineText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    maxFontSize: TextUnit,
    minFontSize: TextUnit = 10.sp,
    style: TextStyle = LocalTextStyle.current,
    fontWeight: FontWeight? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null
) {
    // Keyed on the text and bounds, so new text starts again from maxFontSize instead of keeping
    // an earlier, smaller size.
    var fontSizeState by remember(text, maxFontSize, minFontSize) { mutableStateOf(maxFontSize) }
    var shouldDraw by remember(text, maxFontSize, minFontSize) { mutableStateOf(false) }

    Text(
        text = text,
        modifier = modifier.drawWithContent {
            // Skipping drawContent keeps the clipped, oversized layouts from the shrinking steps
            // off screen.
            if (shouldDraw) drawContent()
        },
        color = color,
        fontSize = fontSizeState,
        fontWeight = fontWeight,
        letterSpacing = letterSpacing,
        textAlign = textAlign,
        overflow = TextOverflow.Clip,
        softWrap = false,
        maxLines = 1,
        onTextLayout = { result ->
            if (result.didOverflowWidth && fontSizeState.value > minFontSize.value) {
                // For example, 11.5sp overflowing with a 10.8sp minimum gives 10.5sp, which is
                // clamped up to 10.8sp.
                fontSizeState = (fontSizeState.value - 1f).coerceAtLeast(minFontSize.value).sp
                shouldDraw = false
            } else {
                // At the minimum size, any remaining overflow is drawn clipped.
                shouldDraw = true
            }
        },
        style = style
    )
}
