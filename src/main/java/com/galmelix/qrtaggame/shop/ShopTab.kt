/*
 * Defines the three shop tabs, each carrying a full label and a short label.
 */
package com.galmelix.qrtaggame.shop

internal enum class ShopTab(
    val label: String,
    val shortLabel: String
) {
    GameModes("Game Modes", "Modes"),
    Themes("Themes", "Themes"),
    Subscriptions("Subscriptions", "Plans")
}
