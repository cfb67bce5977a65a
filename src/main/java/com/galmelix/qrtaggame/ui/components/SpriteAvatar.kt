/*
 * Draws one circular avatar cut from a sprite sheet laid out as a grid of columns by rows. The
 * inputs are clamped first. The sheet bitmap is then held in remembered state, which starts with
 * whatever SpriteAvatarSheetCache.getMemory returns and is filled by an effect if still empty.
 * Until a bitmap is present, the first letter of the fallback text is shown. Once the bitmap is
 * loaded, a Canvas copies one square cell into the whole circle.
 */
package com.galmelix.qrtaggame.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

@Composable
fun SpriteAvatar(
    sheetUrl: String = "https://cdn.example/wp-content/uploads/2026/06/avatars.png",
    avatarIndex: Int = 0,
    modifier: Modifier = Modifier,
    size: Dp = 64.dp,
    columns: Int = 10,
    rows: Int = 8,
    fallbackText: String = "?"
) {
    val context = LocalContext.current
    val safeUrl = sheetUrl.ifBlank { "https://cdn.example/wp-content/uploads/2026/06/avatars.png" }

    // Clamping to at least 1 keeps the division and modulo in the Canvas from dividing by zero.
    val safeColumns = columns.coerceAtLeast(1)
    val safeRows = rows.coerceAtLeast(1)
    val totalFrames = safeColumns * safeRows
    // The index never goes past 79, whatever the grid size.
    val safeIndex = avatarIndex.coerceIn(0, min(79, (totalFrames - 1).coerceAtLeast(0)))

    // Keyed on the URL, so a new URL gets fresh state seeded from the cache rather than keeping
    // the previous sheet.
    val sheet = remember(safeUrl) {
        mutableStateOf<ImageBitmap?>(SpriteAvatarSheetCache.getMemory(safeUrl))
    }

    LaunchedEffect(safeUrl) {
        // Skips loading when the memory lookup already filled the state; the effect reruns only
        // when the URL changes.
        if (sheet.value == null) {
            sheet.value = SpriteAvatarSheetCache.getOrLoad(context, safeUrl)
        }
    }

    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(Color.DarkGray),
        contentAlignment = Alignment.Center
    ) {
        val image = sheet.value

        if (image == null) {
            // Because of take(1) followed by ifBlank, an empty or blank fallback text shows "?".
            Text(
                text = fallbackText.take(1).uppercase().ifBlank { "?" },
                color = Color.White
            )
        } else {
            Canvas(modifier = Modifier.size(size).clip(CircleShape)) {
                val cellW = image.width / safeColumns
                val cellH = image.height / safeRows
                // For example, a 1000x640 sheet with 10x8 cells gives cellW 100, cellH 80 and cell
                // 80; index 23 gives col 3 and row 2, so the offset is x 310, y 160.
                val cell = minOf(cellW, cellH)

                val col = safeIndex % safeColumns
                val row = safeIndex / safeColumns

                // Square crop centred inside the grid cell
                val srcOffset = IntOffset(
                    x = col * cellW + (cellW - cell) / 2,
                    y = row * cellH + (cellH - cell) / 2
                )
                val srcSize = IntSize(cell, cell)

                drawImage(
                    image = image,
                    srcOffset = srcOffset,
                    srcSize = srcSize,
                    dstOffset = IntOffset.Zero,
                    dstSize = IntSize(this.size.width.toInt(), this.size.height.toInt()),
                    filterQuality = FilterQuality.High
                )
            }
        }
    }
}
