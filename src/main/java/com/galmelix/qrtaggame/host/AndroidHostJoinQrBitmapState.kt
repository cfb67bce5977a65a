package com.galmelix.qrtaggame.host

import androidx.compose.ui.graphics.ImageBitmap

/**
 * The default has no image, is not loading, and has an empty error
 * message.
 */
internal data class AndroidHostJoinQrBitmapState(
    val image: ImageBitmap? = null,
    val isLoading: Boolean = false,
    val errorMessage: String = ""
)
