/*
 * Holds a profile-save progress flag and optional success or error message text.
 */
package com.galmelix.qrtaggame.game

data class ProfileSaveUiState(
    val isSaving: Boolean = false,
    val success: String? = null,
    val error: String? = null
)
