/*
 * UI state for loading entitlements: a loading flag, optional error text, and the loaded data.
 */
package com.galmelix.qrtaggame.game

data class ProfileEntitlementsUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val data: ProfileEntitlementsData = ProfileEntitlementsData()
)
