package com.galmelix.qrtaggame.game

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Private to this file. The default state is idle: no image, not loading, and an empty error
 * message.
 */
private data class ServerJoinQrBitmapState(
    val image: ImageBitmap? = null,
    val isLoading: Boolean = false,
    val errorMessage: String = ""
)
