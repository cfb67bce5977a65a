package com.galmelix.qrtaggame.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.galmelix.qrtaggame.ui.gametheme.GameTheme
import java.util.Locale

// Full-screen overlay shown while players sync before gameplay unlocks.
@Composable
private fun GameplayStartSyncDelayOverlay(
    remainingSeconds: Int,
    gameMode: String,
    gameTheme: GameTheme
) {
    // The overlay recomposes every time remainingSeconds changes. Keying on gameMode means the tip
    // and name lookups run again only when the mode changes, not on every tick.
    val tip = remember(gameMode) { gameplayStartSyncDelayTip(gameMode) }
    // Same keying as the tip, so the display name is recomputed only for a new gameMode.
    val modeName = remember(gameMode) { gameplayStartSyncModeDisplayName(gameMode) }
    // The delay is fixed at 10 seconds. coerceAtLeast(1) keeps the total at 1 or more if the
    // constant is edited. That also keeps the coerceIn range below valid, since coerceIn throws
    // when its minimum exceeds its maximum.
    val totalDelaySeconds = 10.coerceAtLeast(1)
    // Out-of-range input is clamped before display and before it reaches the pulse bars. For
    // example, -2 shows 0 and 15 shows 10.
    val safeRemainingSeconds = remainingSeconds.coerceIn(0, totalDelaySeconds)
    val usesDaylightTheme = gameTheme.isDaylight
    // The daylight theme takes its colours from gameTheme. Otherwise a fixed dark palette is used,
    // and the theme's colours are ignored.
    val gradientColors = if (usesDaylightTheme) {
        listOf(
            gameTheme.surfaceAlt,
            gameTheme.backgroundColor,
            Color(0xFFE3DED2)
        )
    } else {
        listOf(
            Color(0xFF05080D),
            Color(0xFF0D101A),
            Color(0xFF040506)
        )
    }
    val accentColor = if (usesDaylightTheme) gameTheme.primaryDarkColor else Color(0xFFFFD166)
    val labelColor = if (usesDaylightTheme) gameTheme.mutedTextColor else Color(0xFFBFF7FF)
    // Both branches are Long literals, so one Color() call covers them.
    val inkColor = Color(if (usesDaylightTheme) 0xFF17191D else 0xFF050607)
    val outlineColor = if (usesDaylightTheme) gameTheme.borderColor else Color(0xFF141414)
    val dangerColor = if (usesDaylightTheme) gameTheme.dangerColor else Color(0xFFFF5C87)
    val infoColor = if (usesDaylightTheme) gameTheme.secondaryColor else Color(0xFF00D5FF)
    val paperCardBrush = if (usesDaylightTheme) {
        listOf(
            Color(0xFFFFFFFF),
            Color(0xFFFFFBEC),
            Color(0xFFF4E7B5),
            Color(0xFFE6CA74)
        )
    } else {
        listOf(
            Color(0xFFF4DE73),
            Color(0xFFD1A653),
            Color(0xFF7A552F),
            Color(0xFF251713)
        )
    }
    // Used as a thin inner border on the paper rather than as a drop shadow.
    val paperShadowColor = if (usesDaylightTheme) gameTheme.primaryDarkColor.copy(alpha = 0.30f) else Color(0x55FFF1B8)
    val countdownRingBrush = if (usesDaylightTheme) {
        listOf(
            Color.White,
            Color(0xFFFFF5C9),
            gameTheme.warningColor.copy(alpha = 0.72f),
            gameTheme.primaryDarkColor
        )
    } else {
        listOf(
            Color(0xFFFFF2B1),
            Color(0xFFFFD166),
            Color(0xFF5B2B10)
        )
    }
    val countdownBubbleColor = if (usesDaylightTheme) gameTheme.surfaceColor else Color(0xF008090F)
    val countdownColor = if (usesDaylightTheme) gameTheme.primaryDarkColor else Color(0xFFFFD166)
    val secondsLabelColor = if (usesDaylightTheme) gameTheme.textColor else Color(0xFFEDE7D9)
    val syncBadgeColor = if (usesDaylightTheme) gameTheme.surfaceColor.copy(alpha = 0.98f) else Color(0xDD05070B)
    val syncBadgeOutlineColor = if (usesDaylightTheme) gameTheme.primaryDarkColor else Color(0xCCFFD166)
    val syncBadgeTextColor = if (usesDaylightTheme) gameTheme.primaryDarkColor else Color(0xFFFFD166)
    // Headline text uses the theme's text colour in both modes.
    val headlineColor = gameTheme.textColor
    val modeBodyColor = if (usesDaylightTheme) gameTheme.mutedTextColor else Color(0xFFFFF1B8)
    val panelColor = if (usesDaylightTheme) gameTheme.surfaceColor.copy(alpha = 0.98f) else Color(0xCC08090F)
    val panelOutlineColor = if (usesDaylightTheme) gameTheme.borderColor else Color(0xAAFFD166)
    val noteColor = if (usesDaylightTheme) gameTheme.primaryDarkColor else Color(0xFFFFD166)
    val footerColor = if (usesDaylightTheme) gameTheme.mutedTextColor else Color(0xFFB9B6FF)
    val cardShape = RoundedCornerShape(3.dp)
    val paperShape = RoundedCornerShape(1.dp)
    val badgeShape = RoundedCornerShape(999.dp)
    val panelShape = RoundedCornerShape(3.dp)
    val countdownShape = RoundedCornerShape(18.dp)

    // The background comes before padding, so the gradient fills the whole screen, including the
    // 66dp top inset. zIndex(4f) lifts the overlay above siblings in the same parent that have a
    // lower zIndex.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(gradientColors))
            .zIndex(4f)
            .padding(start = 16.dp, top = 66.dp, end = 16.dp, bottom = 18.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    "OOPS, YOU'RE ALMOST LIVE",
                    color = accentColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center
                )
                // Locale.ROOT gives the same uppercase mode name on every device. Locale-specific
                // rules, such as Turkish dotted I, cannot change it.
                Text(
                    modeName.uppercase(Locale.ROOT),
                    color = gameTheme.textColor,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center
                )
                Text(
                    "Players, radar, roles, and objectives are locking in.",
                    color = labelColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
            }

            // The inset is applied before rotate, so the whole stack tilts by -0.8 degrees. The
            // inset gives the offset backing layers, which shift up to 4dp, some room.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.96f)
                    .padding(start = 4.dp, top = 4.dp, end = 4.dp, bottom = 8.dp)
                    .rotate(-0.8f)
            ) {
                // matchParentSize copies the card's size without affecting how the Box is
                // measured. This layer is drawn first, so it sits behind the card and peeks out
                // down-left by 3dp and 4dp.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .offset(x = (-3).dp, y = 4.dp)
                        .background(dangerColor, cardShape)
                )
                // Offset in the opposite direction from the danger layer, so a second colour shows
                // up-right behind the card.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .offset(x = 4.dp, y = (-3).dp)
                        .background(infoColor, cardShape)
                )
                // This child alone sets the Box size that the two backing layers follow. Shadow is
                // applied before background so it sits under the fill. The 3dp padding after the
                // border leaves an ink frame around the paper.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(12.dp, cardShape)
                        .background(inkColor, cardShape)
                        .border(BorderStroke(if (usesDaylightTheme) 2.dp else 1.dp, outlineColor), cardShape)
                        .padding(3.dp)
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                Brush.verticalGradient(paperCardBrush),
                                paperShape
                            )
                            .border(BorderStroke(1.dp, inkColor), paperShape)
                            .padding(3.dp)
                    ) {
                        // matchParentSize matches the parent's area inside its 3dp padding. This
                        // border is therefore inset 3dp from the ink border, forming a double
                        // rule. It is drawn before the Column, which has no background, so it
                        // stays visible.
                        Box(
                            modifier = Modifier
                                .matchParentSize()
                                .border(BorderStroke(1.dp, paperShadowColor), paperShape)
                        )
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 20.dp, vertical = 22.dp),
                            verticalArrangement = Arrangement.spacedBy(18.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(18.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // A fixed 124dp square. The 6dp padding leaves the radial ring
                                // visible as a frame around the bubble.
                                Box(
                                    modifier = Modifier
                                        .size(124.dp)
                                        .background(
                                            Brush.radialGradient(
                                                countdownRingBrush
                                            ),
                                            countdownShape
                                        )
                                        .border(BorderStroke(if (usesDaylightTheme) 3.dp else 2.dp, inkColor), countdownShape)
                                        .padding(6.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // The bubble fills the padded 112dp interior. Its 12dp corners
                                    // are the ring's 18dp corners minus the 6dp padding, so the
                                    // two curves stay concentric.
                                    Column(
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .background(countdownBubbleColor, RoundedCornerShape(12.dp)),
                                        verticalArrangement = Arrangement.Center,
                                        horizontalAlignment = Alignment.CenterHorizontally
                                    ) {
                                        // Shows the clamped count, so a negative or oversized
                                        // input never reaches the screen.
                                        Text(
                                            safeRemainingSeconds.toString(),
                                            color = countdownColor,
                                            fontSize = 48.sp,
                                            fontWeight = FontWeight.Black,
                                            textAlign = TextAlign.Center
                                        )
                                        Text(
                                            "SECONDS",
                                            color = secondsLabelColor,
                                            fontSize = 11.sp,
                                            fontWeight = FontWeight.Black,
                                            textAlign = TextAlign.Center
                                        )
                                    }
                                }
                                // weight(1f) takes the row width left after the 124dp countdown
                                // and the 18dp spacing.
                                Column(
                                    modifier = Modifier.weight(1f),
                                    verticalArrangement = Arrangement.spacedBy(10.dp)
                                ) {
                                    // Order matters here: the fill and outline wrap the padding,
                                    // so the text sits inside the pill. The 999dp radius fully
                                    // rounds the ends at any badge height.
                                    Text(
                                        "SYNCING PLAYERS",
                                        modifier = Modifier
                                            .background(syncBadgeColor, badgeShape)
                                            .border(BorderStroke(if (usesDaylightTheme) 2.dp else 1.dp, syncBadgeOutlineColor), badgeShape)
                                            .padding(horizontal = 12.dp, vertical = 6.dp),
                                        color = syncBadgeTextColor,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Black,
                                        textAlign = TextAlign.Center
                                    )
                                    Text(
                                        "Loading the round before the chaos starts.",
                                        color = headlineColor,
                                        fontSize = 22.sp,
                                        fontWeight = FontWeight.Black,
                                        textAlign = TextAlign.Start
                                    )
                                    Text(
                                        "Keep your phone ready. Gameplay unlocks when the gate hits zero.",
                                        color = modeBodyColor,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        textAlign = TextAlign.Start
                                    )
                                    // Receives the clamped value, so it never sees more than
                                    // totalDelaySeconds or less than zero.
                                    GameplayStartSyncPulseBars(
                                        safeRemainingSeconds,
                                        totalDelaySeconds,
                                        gameTheme
                                    )
                                }
                            }
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(panelColor, panelShape)
                                    .border(BorderStroke(if (usesDaylightTheme) 2.dp else 1.dp, panelOutlineColor), panelShape)
                                    .padding(horizontal = 16.dp, vertical = 14.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                                horizontalAlignment = Alignment.Start
                            ) {
                                Text(
                                    "SURVIVAL TIP",
                                    color = noteColor,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Black,
                                    textAlign = TextAlign.Start
                                )
                                Text(
                                    tip,
                                    color = headlineColor,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    textAlign = TextAlign.Start
                                )
                            }
                        }
                    }
                }
            }

            Text(
                "No buttons yet. No panic yet. Just vibes and GPS.",
                modifier = Modifier.fillMaxWidth(0.90f),
                color = footerColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
        }
    }
}
