package com.galmelix.qrtaggame.game

/**
 * Defaults describe the idle state: not joining, no request sent, no error.
 */
data class JoinGameUiState(
    val joining: Boolean = false,
    val joinedRequestSent: Boolean = false,
    val error: String? = null,
)
