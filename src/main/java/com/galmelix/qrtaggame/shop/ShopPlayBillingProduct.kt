package com.galmelix.qrtaggame.shop

/**
 * formattedPrice defaults to empty, so callers must handle a product with no price.
 */
data class ShopPlayBillingProduct(
    val productId: String,
    val productType: String,
    val title: String,
    val name: String,
    val description: String,
    val formattedPrice: String = "",
) {
    // Prefers the title, then the name, then the product id.
    val displayName: String
        get() = title.ifBlank { name.ifBlank { productId } }
}
