package com.galmelix.qrtaggame.game

/**
 * Message and error are separate nullable fields, both null by default.
 */
data class ProfileRedeemUiState(
    val redeeming: Boolean = false,
    val message: String? = null,
    val error: String? = null
)
