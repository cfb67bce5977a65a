package com.galmelix.qrtaggame.game

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.galmelix.qrtaggame.ui.gametheme.GameTheme
import java.util.Locale

// Layered gradient backdrop: theme layers are skipped when only the role overlay is wanted.
@Composable
private fun ZombieTagThemeRoleBackdrop(
    theme: GameTheme,
    visuals: ZombieTagRoleVisuals,
    modifier: Modifier = Modifier,
    overlayOnly: Boolean = false
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // The theme layers go first so that the role layers tint them rather than being covered by
        // them.
        if (!overlayOnly) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                theme.surfaceAlt.copy(alpha = 0.94f),
                                theme.primaryDarkColor.copy(alpha = 0.76f),
                                theme.backgroundColor.copy(alpha = 0.96f)
                            )
                        )
                    )
            )
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.radialGradient(
                            colors = listOf(
                                theme.primaryColor.copy(alpha = 0.34f),
                                theme.secondaryColor.copy(alpha = 0.14f),
                                Color.Transparent
                            )
                        )
                    )
            )
        }

        // Box children paint in declaration order, so this role tint always sits above the theme
        // layers. The alphas are halved or lower in overlay-only mode, so whatever lies beneath
        // stays visible.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            visuals.roleAccent.copy(alpha = if (overlayOnly) 0.06f else 0.18f),
                            Color.Transparent,
                            visuals.roleDark.copy(alpha = if (overlayOnly) 0.18f else 0.28f)
                        )
                    )
                )
        )
        // The highlight fades to transparent at the edge, so it brightens the centre without a
        // hard border.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.radialGradient(
                        colors = listOf(
                            visuals.roleHighlight.copy(alpha = if (overlayOnly) 0.10f else 0.22f),
                            Color.Transparent
                        )
                    )
                )
        )
    }
}

@Composable
private fun toZombieTagHex(color: Color): String {
    // Masking with 0xFFFFFF drops the alpha byte, so opaque red 0xFFFF0000 becomes "#FF0000" and
    // translucent colours lose their transparency. Locale.US keeps the hex digits ASCII on every
    // device locale.
    return String.format(Locale.US, "#%06X", color.toArgb() and 0xFFFFFF)
}
