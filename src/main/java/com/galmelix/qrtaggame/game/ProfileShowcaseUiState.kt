/*
 * Pairs loading and error state with showcase data, defaulting to an empty showcase.
 */
package com.galmelix.qrtaggame.game

data class ProfileShowcaseUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val showcase: ProfileShowcaseData = ProfileShowcaseData()
)
