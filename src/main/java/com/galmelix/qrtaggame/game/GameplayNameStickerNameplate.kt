/*
 * Draws a tilted "HELLO MY NAME IS" sticker in the top-end corner that shows the current player's
 * handle. The handle is cleaned up once and remembered, then drawn into a fixed 134×58 dp white
 * card. The card holds a red header band, a 30 dp name area and a red footer band, which add up to
 * exactly the card's height. The name is painted three times with small offsets and rotations to
 * look like hand-written ink. A faint vertical strip is drawn over the card's left edge.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

/**
 * A null player, or a handle that is blank after cleanup, shows the fallback "PLAYER".
 */
@Composable
fun GameplayNameStickerNameplate(
    player: GamePlayer?,
    modifier: Modifier = Modifier
) {
    // Recomputed only when the handle or the playerId changes. Example: " Ann\n  Lee " becomes "
    // Ann   Lee " after the newline replace, then " Ann Lee " after the whitespace collapse, then
    // "Ann Lee" after trim. A 25-character result keeps only its first 18 characters, and an
    // all-whitespace handle falls through to "PLAYER".
    val playerName = remember(player?.handle, player?.playerId) {
        player?.handle
            ?.replace("\n", " ")
            ?.replace(Regex("\\s+"), " ")
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.take(18)
            ?: "PLAYER"
    }

    // statusBarsPadding keeps the sticker below the status bar. zIndex 36 draws it above siblings
    // with a lower zIndex in the same parent, and TopEnd pins the card to the corner of whatever
    // space the caller's modifier gives.
    Box(
        modifier = modifier
            .statusBarsPadding()
            .padding(top = 8.dp, end = 8.dp)
            .zIndex(36f),
        contentAlignment = Alignment.TopEnd
    ) {
        // The required sizes ignore incoming constraints, so the card is always 134×58 dp. The
        // graphicsLayer comes first, so the shadow, clip, fill and border all rotate with it. The
        // shadow is placed before the clip so that it is not cut off.
        Box(
            modifier = Modifier
                .requiredWidth(134.dp)
                .requiredHeight(58.dp)
                .graphicsLayer {
                    // Rotates the card 7.5 degrees clockwise.
                    rotationZ = 7.5f
                    // This elevation is in pixels and uses the layer's default rectangular shape,
                    // so it adds to the rounded shadow below.
                    shadowElevation = 10f
                }
                .shadow(
                    8.dp,
                    RoundedCornerShape(9.dp),
                    clip = false
                )
                .clip(RoundedCornerShape(9.dp))
                .background(Color.White)
                .border(
                    1.5.dp,
                    Color(0xFF151515),
                    RoundedCornerShape(9.dp)
                )
        ) {
            // The bands stack as 20 + 30 + 8 = 58 dp, which fills the card with no gap.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(20.dp)
                        .background(Color(0xFFE50909))
                        .padding(horizontal = 4.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The two lines take 12 + 6 = 18 sp, which fits the 20 dp band at a font scale
                    // of 1. Larger font scales can push them past the band.
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = "HELLO",
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 0.8.sp,
                            lineHeight = 12.sp,
                            maxLines = 1
                        )
                        Text(
                            text = "MY NAME IS",
                            color = Color.White,
                            fontSize = 5.5.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 0.5.sp,
                            lineHeight = 6.sp,
                            maxLines = 1
                        )
                    }
                }

                // Name is drawn as three stacked, slightly offset layers.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(30.dp)
                        .background(Color(0xFFFDFDFD))
                        .padding(horizontal = 7.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // This is the first and lowest layer: a near-opaque white copy nudged up-left
                    // by fractions of a pixel. It peeks out around the black top layer as a
                    // highlight.
                    Text(
                        text = playerName,
                        modifier = Modifier
                            .fillMaxWidth()
                            .graphicsLayer {
                                translationX = -0.7f
                                translationY = -0.3f
                                rotationZ = -3.2f
                            },
                        color = Color.White.copy(alpha = 0.92f),
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Clip,
                        maxLines = 1,
                        style = TextStyle(
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Black,
                            fontFamily = FontFamily.Cursive,
                            letterSpacing = (-0.25).sp,
                            lineHeight = 20.sp
                        )
                    )
                    // This middle layer is a translucent red copy shifted down-right and rotated
                    // 2.6 degrees instead of 3.2. It has no negative letterSpacing, so its glyphs
                    // spread slightly wider than the other two layers.
                    Text(
                        text = playerName,
                        modifier = Modifier
                            .fillMaxWidth()
                            .graphicsLayer {
                                translationX = 0.75f
                                translationY = 0.65f
                                rotationZ = -2.6f
                            },
                        color = Color(0xFFE50909).copy(alpha = 0.32f),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = FontFamily.Cursive,
                        textAlign = TextAlign.Center,
                        lineHeight = 20.sp,
                        overflow = TextOverflow.Clip,
                        maxLines = 1
                    )
                    // The top layer is drawn last in the Box, so it sits over the other two. It
                    // shares the first layer's -3.2 degree rotation, and a zero-offset blurred
                    // white shadow gives it a soft halo. With Clip and one line, a long
                    // 18-character cursive name wider than the 120 dp inner width is cut at both
                    // edges.
                    Text(
                        text = playerName,
                        modifier = Modifier
                            .fillMaxWidth()
                            .graphicsLayer(rotationZ = -3.2f),
                        color = Color(0xFF050505),
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Clip,
                        maxLines = 1,
                        style = TextStyle(
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Black,
                            fontFamily = FontFamily.Cursive,
                            letterSpacing = (-0.25).sp,
                            lineHeight = 20.sp,
                            shadow = Shadow(
                                color = Color.White.copy(alpha = 0.55f),
                                offset = Offset(0f, 0f),
                                blurRadius = 1.6f
                            )
                        )
                    )
                }

                // This 8 dp footer band completes the 58 dp stack.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp)
                        .background(Color(0xFFE50909)),
                    contentAlignment = Alignment.TopStart
                ) {
                    // align(CenterStart) overrides the band's TopStart contentAlignment, so the
                    // caption is centred vertically in the 8 dp band.
                    Text(
                        text = "TAGPLAY.EXAMPLE",
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .padding(start = 7.dp),
                        color = Color.White,
                        fontSize = 4.6.sp,
                        fontWeight = FontWeight.Black,
                        lineHeight = 5.sp,
                        maxLines = 1
                    )
                }
            }

            // This strip is a sibling placed after the Column, so it draws over the bands at the
            // card's left middle. It is clipped to the card's rounded shape.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .requiredWidth(2.dp)
                    .requiredHeight(40.dp)
                    .background(Color.Black.copy(alpha = 0.08f))
            )
        }
    }
}
