package com.galmelix.qrtaggame.shop

/**
 * Hard-coded shelf entries whose price labels are fixed strings, not prices returned by Google
 * Play.
 */
object ShopFallbackShelf {
    /**
     * Emoji fields use UTF-16 escapes, so characters outside the basic plane appear as surrogate
     * pairs.
     */
    val zombieTag = ShopShelfItem(
        productId = "mode_zombie_tag",
        groupLabel = "Premium mode",
        title = "Zombie Tag",
        description = "One player starts infected. Survivors dodge the horde, raid supply crates, and try to stay human.",
        emoji = "\uD83E\uDDDF",
        priceLabel = "$1.99",
        playAssetName = "play_icon_zombie_tag",
        footnote = "One-time mode",
    )

    val zombieExtraction = ShopShelfItem(
        productId = "mode_zombie_extraction",
        groupLabel = "Co-op survival",
        title = "Zombie Extraction",
        description = "Escape the undead, grab supplies, and reach extraction alive.",
        emoji = "\uD83D\uDCE1",
        priceLabel = "$3.99",
        playAssetName = "play_icon_zombie_extraction",
        footnote = "One-time mode",
    )

    /**
     * Priced at $4.99, below the $5.98 the two zombie modes cost separately.
     */
    val zombiePack = ShopShelfItem(
        productId = "bundle_zombie_pack",
        groupLabel = "Undead bundle",
        title = "The Zombie Pack",
        description = "Both zombie modes in one nasty bundle: chase your friends, then survive the swarm together.",
        emoji = "\u2623\uFE0F",
        priceLabel = "$4.99",
        playAssetName = "play_icon_zombie_pack",
        footnote = "One-time bundle",
    )

    val haunted = ShopShelfItem(
        productId = "theme_haunted",
        groupLabel = "Cosmetic theme",
        title = "Haunted Theme",
        description = "Ghostly cards, creepy trim, and spooky menu polish for players who like their chaos cursed.",
        emoji = "\uD83D\uDC7B",
        priceLabel = "$1.99",
        playAssetName = "play_icon_theme_haunted",
        footnote = "One-time theme",
    )

    /**
     * Subscriptions use sub_ ids and a per-month price label. Their emoji field holds short text,
     * not an emoji.
     */
    val plus = ShopShelfItem(
        productId = "sub_plus",
        groupLabel = "More players, more chaos",
        title = "Plus Host Plan",
        description = "Host bigger Android games, include premium modes while active, and unlock fuller host settings.",
        emoji = "HOST",
        priceLabel = "$4.99/mo",
        playAssetName = "play_icon_plus_plan",
        footnote = "Subscription",
    )

    val pro = ShopShelfItem(
        productId = "sub_pro",
        groupLabel = "Event-grade hosting",
        title = "Pro Host Plan",
        description = "Designed for big hosts, venues, and organized events with the best caps and premium cosmetics.",
        emoji = "PRO",
        priceLabel = "$9.99/mo",
        playAssetName = "play_icon_pro_plan",
        footnote = "Subscription",
    )
}
