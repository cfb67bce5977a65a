/*
 * Draws one cell of an avatar-picker grid, where the value at the given index is an avatar number
 * shown as a circular, clickable sprite. The border shows whether that number is the current
 * selection. Tapping the cell passes the number to onAvatarSelected, so the caller must supply
 * items that are all numbers.
 */
package com.galmelix.qrtaggame.profile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.galmelix.qrtaggame.game.UserProfile
import com.galmelix.qrtaggame.ui.components.SpriteAvatar
import com.galmelix.qrtaggame.ui.gametheme.GameTheme

internal class ProfileEditTabItemContent(
    private val items: List<Any?>,
    private val selectedAvatarIndex: Int,
    private val gameTheme: GameTheme,
    private val onAvatarSelected: Function1<Int, Unit>,
    private val userProfile: UserProfile,
    private val displayName: String
) {
    @Composable
    fun Content(scope: LazyGridItemScope, index: Int) {
        // The item must be a non-null Number. A fractional value is truncated, so 3.7 selects
        // avatar 3, and a null or non-numeric item throws on the cast.
        val audioIndex = (items[index] as Number).toInt()
        val selected = selectedAvatarIndex == audioIndex
        // With selectedAvatarIndex 5, item 5 gets a 2.dp border in the primary colour, and item 4
        // gets a 1.dp border in the theme border colour at 28% opacity.
        val border = BorderStroke(
            if (selected) 2.dp else 1.dp,
            if (selected) gameTheme.primaryColor else gameTheme.borderColor.copy(alpha = 0.28f)
        )
        Box(
            modifier = Modifier
                .size(42.dp)
                .clip(CircleShape)
                .border(border, CircleShape)
                .clickable(onClick = { onAvatarSelected.invoke(audioIndex) }),
            contentAlignment = Alignment.Center
        ) {
            // A blank avatarPackUrl falls back to a fixed sprite-sheet URL, and a blank
            // displayName shows "?" as the fallback text.
            val packUrl = userProfile.avatarPackUrl.ifBlank {
                "https://assets.example/wp-content/uploads/2026/06/avatars.png"
            }
            SpriteAvatar(
                sheetUrl = packUrl,
                avatarIndex = audioIndex,
                size = 38.dp,
                fallbackText = displayName.ifBlank { "?" }
            )
        }
    }

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) = Content(scope, index)
}
