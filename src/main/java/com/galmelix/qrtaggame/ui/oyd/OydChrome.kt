/*
 * Shared Compose building blocks for this package's screens: a card, a compact card, a section
 * header, a badge, a tone-driven action button and a feature row, all styled from a GameTheme.
 * Each piece that needs shapes, paddings or brand colors gets them from OydVisualTokens through
 * rememberOydVisualTokens. Text drawn on a colored fill gets its color from oydReadableTextColor,
 * which picks dark or light text by luminance. OydFeatureRow is built from OydMiniCard and
 * OydBadge, and OydSectionHeader uses OydBadge for its eyebrow, so restyling those two changes the
 * composites as well.
 */
package com.galmelix.qrtaggame.ui.oyd

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galmelix.qrtaggame.feedback.LocalGameplayFeedbackController
import com.galmelix.qrtaggame.ui.components.AutoFitSingleLineText
import com.galmelix.qrtaggame.ui.gametheme.GameTheme
import com.galmelix.qrtaggame.ui.gametheme.HauntedCardDecoration

/**
 * The remembered tokens are keyed only on the theme id, and the constructor takes no arguments. A
 * new theme id builds a new instance but passes it nothing from the theme, and a theme that
 * changes its fields but keeps its id reuses the old tokens.
 */
@Composable
fun rememberOydVisualTokens(gameTheme: GameTheme): OydVisualTokens =
    remember(gameTheme.id) { OydVisualTokens() }

/**
 * Returns darkColor when the background's luminance is above 0.46 and lightColor otherwise. For
 * example, white (luminance 1.0) gets darkColor and black (0.0) gets lightColor. Callers in this
 * file pass the fill color before its alpha is lowered, so a translucent fill is judged as if it
 * were opaque.
 */
fun oydReadableTextColor(
    backgroundColor: Color,
    darkColor: Color = Color(0xFF050505),
    lightColor: Color = Color.White,
): Color = if (backgroundColor.luminance() > 0.46f) darkColor else lightColor

/**
 * Large panel filled with a vertical gradient that runs from fillColor at fillAlpha down to the
 * theme background at 0.92 alpha, with an accent border. Clipping comes first so that both the
 * fill and the border follow the card shape. Padding comes last so it insets only the children.
 */
@Composable
fun OydCard(
    gameTheme: GameTheme,
    modifier: Modifier = Modifier,
    accent: Color = gameTheme.primaryColor,
    fillColor: Color = gameTheme.surfaceColor,
    fillAlpha: Float = 0.90f,
    borderAlpha: Float = 0.80f,
    contentAlignment: Alignment = Alignment.TopStart,
    content: @Composable () -> Unit,
) {
    val tokens = rememberOydVisualTokens(gameTheme)
    Box(
        modifier = modifier
            .clip(tokens.cardShape)
            .background(
                Brush.verticalGradient(
                    listOf(
                        fillColor.copy(alpha = fillAlpha),
                        gameTheme.backgroundColor.copy(alpha = 0.92f),
                    )
                )
            )
            .border(tokens.cardBorderWidth, accent.copy(alpha = borderAlpha), tokens.cardShape)
            .padding(tokens.panelPadding),
        contentAlignment = contentAlignment,
    ) {
        // The decoration is emitted before content so the content draws over it. matchParentSize
        // lets the decoration fill the box without making the box grow to fit it.
        HauntedCardDecoration(gameTheme = gameTheme, modifier = Modifier.matchParentSize(), compact = false)
        content()
    }
}

/**
 * Compact sibling of OydCard. It has a flat surface fill at 0.84 alpha, a fixed 2dp border in
 * accentColor at 0.86 alpha, the smaller token shape and padding, and its decoration in compact
 * mode.
 */
@Composable
fun OydMiniCard(
    gameTheme: GameTheme,
    modifier: Modifier = Modifier,
    accentColor: Color = gameTheme.secondaryColor,
    content: @Composable () -> Unit,
) {
    val tokens = rememberOydVisualTokens(gameTheme)
    Box(
        modifier = modifier
            .clip(tokens.smallCardShape)
            .background(gameTheme.surfaceColor.copy(alpha = 0.84f))
            .border(2.dp, accentColor.copy(alpha = 0.86f), tokens.smallCardShape)
            .padding(tokens.compactPanelPadding),
        contentAlignment = Alignment.TopStart,
    ) {
        HauntedCardDecoration(gameTheme = gameTheme, modifier = Modifier.matchParentSize(), compact = true)
        content()
    }
}

@Composable
fun OydSectionHeader(
    title: String,
    gameTheme: GameTheme,
    modifier: Modifier = Modifier,
    eyebrow: String? = null,
    subtitle: String? = null,
    textAlign: TextAlign = TextAlign.Start,
) {
    // The single textAlign value sets both the alignment of each Text and the column's horizontal
    // alignment. This keeps the badge, which is only as wide as its text, lined up with the title.
    // Justify and any other value fall back to Start.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = when (textAlign) {
            TextAlign.Center -> Alignment.CenterHorizontally
            TextAlign.End -> Alignment.End
            else -> Alignment.Start
        },
    ) {
        // A null, empty or whitespace-only eyebrow or subtitle is skipped entirely, so the 4dp
        // spacing never opens a gap for an empty element.
        if (!eyebrow.isNullOrBlank()) {
            OydBadge(text = eyebrow, gameTheme = gameTheme, accentColor = gameTheme.secondaryColor)
        }
        // The title is capped at two lines with an ellipsis. The subtitle below has no line limit.
        Text(
            text = title,
            color = gameTheme.textColor,
            fontWeight = FontWeight.Black,
            textAlign = textAlign,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.headlineSmall,
        )
        if (!subtitle.isNullOrBlank()) {
            Text(
                text = subtitle,
                color = gameTheme.mutedTextColor,
                fontWeight = FontWeight.SemiBold,
                textAlign = textAlign,
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Pill label whose text is uppercased and kept to one line with an ellipsis. Its text color is
 * chosen against accentColor, the fill is that accent at 0.78 alpha, and the border is the token
 * ink at 0.92 alpha.
 */
@Composable
fun OydBadge(
    text: String,
    gameTheme: GameTheme,
    modifier: Modifier = Modifier,
    accentColor: Color = gameTheme.primaryColor,
) {
    val tokens = rememberOydVisualTokens(gameTheme)
    Text(
        text = text.uppercase(),
        color = oydReadableTextColor(accentColor),
        fontWeight = FontWeight.Black,
        letterSpacing = 0.8.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = modifier
            .clip(tokens.pillShape)
            .background(accentColor.copy(alpha = 0.78f))
            .border(2.dp, tokens.brandInk.copy(alpha = 0.92f), tokens.pillShape)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Tilted, two-layer button. A backing plate in a shadow color sits 4dp down and to the right of a
 * clickable face in a highlight color, and both colors and the tilt are chosen by tone.
 */
@Composable
fun OydActionButton(
    text: String,
    gameTheme: GameTheme,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    tone: OydButtonTone = OydButtonTone.Primary,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val tokens = rememberOydVisualTokens(gameTheme)
    val feedback = LocalGameplayFeedbackController.current
    // The remembered wrapper keeps the same lambda across recompositions until feedback or onClick
    // changes. When a feedback controller is present, its tap cue runs before onClick; when it is
    // null, only onClick runs.
    val handleClick = remember(feedback, onClick) {
        {
            feedback?.buttonTap()
            onClick()
        }
    }
    // For example, Danger gives a dangerColor face over a warningColor plate, and Shop gives a
    // brandShop face over a dangerColor plate.
    val highlight = when (tone) {
        OydButtonTone.Primary -> gameTheme.primaryColor
        OydButtonTone.Secondary -> gameTheme.secondaryColor
        OydButtonTone.Danger -> gameTheme.dangerColor
        OydButtonTone.Shop -> tokens.brandShop
        OydButtonTone.Muted -> gameTheme.surfaceColor
    }
    val shadow = when (tone) {
        OydButtonTone.Primary -> gameTheme.primaryDarkColor
        OydButtonTone.Secondary -> gameTheme.primaryColor
        OydButtonTone.Danger -> gameTheme.warningColor
        OydButtonTone.Shop -> gameTheme.dangerColor
        OydButtonTone.Muted -> gameTheme.borderColor
    }
    // Readable text color is picked against the face color. Disabled buttons drop it to 0.58
    // alpha.
    val contentColor = oydReadableTextColor(highlight).copy(alpha = if (enabled) 1f else 0.58f)
    // Small per-tone rotation in degrees, applied through graphicsLayer rather than through
    // layout.
    val angleDegrees = when (tone) {
        OydButtonTone.Primary -> -0.6f
        OydButtonTone.Secondary -> 0.6f
        OydButtonTone.Danger -> 0.3f
        OydButtonTone.Shop -> -0.8f
        OydButtonTone.Muted -> 0f
    }
    // The outer box is 52dp tall without a subtitle and 60dp with one.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(if (subtitle.isNullOrBlank()) 52.dp else 60.dp)
            .graphicsLayer(rotationZ = angleDegrees),
        contentAlignment = Alignment.TopStart,
    ) {
        // Offset backing plate drawn behind the button face
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 4.dp, top = 4.dp)
                .clip(tokens.smallCardShape)
                .background(shadow.copy(alpha = if (enabled) 0.92f else 0.34f))
        )
        // The face is inset 4dp from the end and bottom, while the plate is inset from the start
        // and top, so the plate shows only along the bottom-right edge. The clickable sits before
        // the inner padding, so the whole face is the touch target. When disabled, it is left out,
        // so taps do nothing and the feedback cue does not fire.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(end = 4.dp, bottom = 4.dp)
                .clip(tokens.smallCardShape)
                .background(highlight.copy(alpha = if (enabled) 0.98f else 0.42f))
                .border(4.dp, tokens.brandInk.copy(alpha = if (enabled) 0.96f else 0.42f), tokens.smallCardShape)
                .then(if (enabled) Modifier.clickable(onClick = handleClick) else Modifier)
                .padding(horizontal = 10.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The label is uppercased and given font-size bounds from 16sp down to 10sp.
                AutoFitSingleLineText(
                    text = text.uppercase(),
                    textAlign = TextAlign.Center,
                    maxFontSize = 16.sp,
                    minFontSize = 10.sp,
                    modifier = Modifier.fillMaxWidth(),
                    color = contentColor,
                    fontWeight = FontWeight.Black,
                )
                if (!subtitle.isNullOrBlank()) {
                    Text(
                        text = subtitle,
                        color = contentColor.copy(alpha = 0.84f),
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.fillMaxWidth(),
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}

/**
 * Mini card holding an accent stripe, a title with an optional badge, and body text.
 */
@Composable
fun OydFeatureRow(
    title: String,
    body: String,
    gameTheme: GameTheme,
    modifier: Modifier = Modifier,
    accentColor: Color = gameTheme.primaryColor,
    badge: String? = null,
) {
    OydMiniCard(gameTheme = gameTheme, modifier = modifier.fillMaxWidth(), accentColor = accentColor) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The stripe is fixed at 7dp wide and at least 54dp tall. The 999dp corner radius is
            // large enough to round both ends fully.
            Box(
                modifier = Modifier
                    .sizeIn(minWidth = 7.dp, maxWidth = 7.dp)
                    .heightIn(min = 54.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(accentColor.copy(alpha = 0.92f))
            )
            // The weight gives this column all the width left after the stripe and the 12dp gap.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The weighted title shrinks first, so the badge keeps its natural width at
                    // the row's end.
                    Text(
                        text = title,
                        color = gameTheme.textColor,
                        fontWeight = FontWeight.Black,
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.weight(1f),
                    )
                    if (!badge.isNullOrBlank()) {
                        OydBadge(text = badge, gameTheme = gameTheme, accentColor = accentColor)
                    }
                }
                // Body text has no line cap, and its fixed 17sp line height keeps spacing steady
                // across lines.
                Text(
                    text = body,
                    color = gameTheme.mutedTextColor,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 17.sp,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
