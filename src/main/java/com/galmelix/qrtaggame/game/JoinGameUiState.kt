/*
 * Immutable UI state for joining a game; flags default false, message null.
 */
package com.galmelix.qrtaggame.game

data class JoinGameUiState(
    val isJoining: Boolean = false,
    val joinedRequestSent: Boolean = false,
    val message: String? = null,
    val joined: Boolean = false,
)
