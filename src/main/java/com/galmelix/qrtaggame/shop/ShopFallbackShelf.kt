/*
 * Defines six fixed shop shelf entries, four one-time items and two subscriptions, each with a
 * product id, fallback title, description, price label, icon name and a kind label. Prices and
 * text here are hard-coded strings, not amounts, so nothing is computed from them.
 */
package com.galmelix.qrtaggame.shop

/**
 * Being an object, the six items are built once, on first access, and every caller shares the same
 * instances.
 */
object ShopFallbackShelf {
    /**
     * iconText values use UTF-16 escapes, so characters outside the basic plane appear as surrogate
     * pairs.
     */
    val zombieTag = ShopShelfItem(
        productId = "mode_zombie_tag",
        subtitle = "Premium mode",
        fallbackTitle = "Zombie Tag",
        fallbackDescription = "One player starts infected. Survivors dodge the horde, raid supply crates, and try to stay human.",
        iconText = "\uD83E\uDDDF",
        fallbackPrice = "$1.99",
        fallbackIconName = "play_icon_zombie_tag",
        productKind = "One-time mode",
    )

    /**
     * Same one-time mode kind as zombieTag, with a higher fallback price label.
     */
    val zombieExtraction = ShopShelfItem(
        productId = "mode_zombie_extraction",
        subtitle = "Co-op survival",
        fallbackTitle = "Zombie Extraction",
        fallbackDescription = "Escape the undead, grab supplies, and reach extraction alive.",
        iconText = "\uD83D\uDCE1",
        fallbackPrice = "$3.99",
        fallbackIconName = "play_icon_zombie_extraction",
        productKind = "One-time mode",
    )

    /**
     * The bundle's $4.99 label is below the two mode labels added together: $1.99 + $3.99 = $5.98.
     */
    val zombiePack = ShopShelfItem(
        productId = "bundle_zombie_pack",
        subtitle = "Undead bundle",
        fallbackTitle = "The Zombie Pack",
        fallbackDescription = "Both zombie modes in one nasty bundle: chase your friends, then survive the swarm together.",
        iconText = "\u2623\uFE0F",
        fallbackPrice = "$4.99",
        fallbackIconName = "play_icon_zombie_pack",
        productKind = "One-time bundle",
    )

    /**
     * A cosmetic item priced like zombieTag at $1.99, but its kind is a theme, not a mode.
     */
    val haunted = ShopShelfItem(
        productId = "theme_haunted",
        subtitle = "Cosmetic theme",
        fallbackTitle = "Haunted Theme",
        fallbackDescription = "Ghostly cards, creepy trim, and spooky menu polish for players who like their chaos cursed.",
        iconText = "\uD83D\uDC7B",
        fallbackPrice = "$1.99",
        fallbackIconName = "play_icon_theme_haunted",
        productKind = "One-time theme",
    )

    /**
     * Subscriptions use sub_ ids and a per-month price label. Their iconText holds short text,
     * not an emoji.
     */
    val plus = ShopShelfItem(
        productId = "sub_plus",
        subtitle = "More players, more chaos",
        fallbackTitle = "Plus Host Plan",
        fallbackDescription = "Host bigger Android games, include premium modes while active, and unlock fuller host settings.",
        iconText = "HOST",
        fallbackPrice = "$4.99/mo",
        fallbackIconName = "play_icon_plus_plan",
        productKind = "Subscription",
    )

    /**
     * The Pro label, $9.99/mo, is double the Plus label of $4.99/mo, and both use the same
     * per-month text form.
     */
    val pro = ShopShelfItem(
        productId = "sub_pro",
        subtitle = "Event-grade hosting",
        fallbackTitle = "Pro Host Plan",
        fallbackDescription = "Designed for big hosts, venues, and organized events with the best caps and premium cosmetics.",
        iconText = "PRO",
        fallbackPrice = "$9.99/mo",
        fallbackIconName = "play_icon_pro_plan",
        productKind = "Subscription",
    )
}
