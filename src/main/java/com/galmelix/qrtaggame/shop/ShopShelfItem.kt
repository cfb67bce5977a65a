package com.galmelix.qrtaggame.shop

data class ShopShelfItem(
    val productId: String,
    val fallbackTitle: String,
    val subtitle: String,
    val fallbackDescription: String,
    val iconText: String,
    val fallbackPrice: String,
    val fallbackIconName: String,
    val productKind: String
) {
    /**
     * The Play title is cleaned first, and a blank result falls back to the local title just like
     * a missing product.
     */
    fun titleFrom(product: ShopPlayBillingProduct?): String =
        product?.displayName
            ?.shopCleanGooglePlayTitle()
            ?.takeIf { it.isNotBlank() }
            ?: fallbackTitle

    fun descriptionFrom(product: ShopPlayBillingProduct?): String =
        product?.description?.takeIf { it.isNotBlank() } ?: fallbackDescription

    /**
     * When product details are missing or blank, the local price is shown instead.
     */
    fun priceFrom(product: ShopPlayBillingProduct?): String =
        product?.formattedPrice?.takeIf { it.isNotBlank() } ?: fallbackPrice
}

/**
 * Google Play gives a product's title with the app's name in brackets after it, e.g.
 * "Zombie Tag (Oops, You're Dead)". The last bracketed part and the spaces around it are dropped.
 */
fun String.shopCleanGooglePlayTitle(): String =
    replace(Regex("""\s*\([^()]*\)\s*$"""), "").trim()
