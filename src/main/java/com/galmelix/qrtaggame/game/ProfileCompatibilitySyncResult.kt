/*
 * Records whether a compatibility sync was attempted, whether it changed anything, and its error
 * text.
 */
package com.galmelix.qrtaggame.game

data class ProfileCompatibilitySyncResult(
    val attempted: Boolean = false,
    val changed: Boolean = false,
    val error: String = ""
)
