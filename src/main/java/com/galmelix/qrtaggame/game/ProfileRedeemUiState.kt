/*
 * UI state for a redeem action: an in-progress flag plus optional success or error messages.
 */
package com.galmelix.qrtaggame.game

data class ProfileRedeemUiState(
    val isRedeeming: Boolean = false,
    val success: String? = null,
    val error: String? = null
)
