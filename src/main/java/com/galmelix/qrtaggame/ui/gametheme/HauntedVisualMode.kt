/*
 * Two modes for the haunted background; Full gives a stronger image and a lighter scrim.
 */
package com.galmelix.qrtaggame.ui.gametheme

enum class HauntedVisualMode {
    Full,
    Gameplay
}
