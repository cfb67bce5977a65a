package com.galmelix.qrtaggame.game

import androidx.compose.ui.graphics.ImageBitmap

/**
 * The default state is idle: no image, not loading, and an empty error
 * message.
 */
data class ServerJoinQrBitmapState(
    val image: ImageBitmap? = null,
    val isLoading: Boolean = false,
    val error: String = ""
)
