package com.galmelix.qrtaggame.shop

/**
 * Google Play product ids used by the shop.
 *
 * - In-app products: mode/pack/theme purchases.
 * - Subscriptions: plan upgrades.
 */
object ShopPlayProductIds {
    const val ModeZombieTag = "mode_zombie_tag"
    const val ModeZombieExtraction = "mode_zombie_extraction"
    const val BundleZombiePack = "bundle_zombie_pack"
    const val ThemeHaunted = "theme_haunted"

    const val SubscriptionPlus = "sub_plus"
    const val SubscriptionPro = "sub_pro"

    /**
     * In-app products and subscriptions are listed apart because Play Billing queries the two by
     * separate product types.
     */
    val oneTimeProducts = listOf(
        ModeZombieTag,
        ModeZombieExtraction,
        BundleZombiePack,
        ThemeHaunted
    )

    val subscriptions = listOf(
        SubscriptionPlus,
        SubscriptionPro
    )
}
