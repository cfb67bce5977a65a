/*
 * Defines five fixed button tones as plain enum constants with no extra data.
 */
package com.galmelix.qrtaggame.ui.oyd

enum class OydButtonTone {
    Primary,
    Secondary,
    Danger,
    Shop,
    Muted,
}
