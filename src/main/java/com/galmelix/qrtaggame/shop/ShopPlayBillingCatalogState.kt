/*
 * Records one Google Play catalog check, plus the purchase and backend verification steps after
 * it. Every field has a default, so a no-argument instance describes the state before any check.
 */
package com.galmelix.qrtaggame.shop

data class ShopPlayBillingCatalogState(
    val attempted: Boolean = false,
    val loading: Boolean = false,
    val connected: Boolean = false,
    val responseCode: Int? = null,
    val message: String = "Google Play catalog has not been checked yet.",
    val products: Map<String, ShopPlayBillingProduct> = emptyMap(),
    val missingProductIds: Set<String> = emptySet(),
    val purchaseInProgress: Boolean = false,
    val purchaseResponseCode: Int? = null,
    val purchaseMessage: String = "Sandbox purchases are disabled unless this account has billing QA enabled.",
    val purchaseProductId: String = "",
    val backendVerificationInProgress: Boolean = false,
    val backendVerificationStatus: String = "Backend verification has not run yet.",
    val backendVerifiedPurchaseCount: Int = 0,
) {
    /**
     * Returns null for any id not loaded, including during loading or after a failed fetch.
     */
    fun product(productId: String): ShopPlayBillingProduct? {
        return products[productId]
    }

    /**
     * Branch order decides ties: loading wins even for a found id, and found wins over missing.
     * Example: attempted and connected true, with the id in neither collection, gives "Not
     * checked".
     */
    fun statusFor(productId: String): String {
        return when {
            loading -> "Checking Google Play..."
            products.containsKey(productId) -> "Found in Google Play"
            productId in missingProductIds -> "Not returned by Google Play yet"
            attempted && connected -> "Not checked"
            attempted -> "Google Play catalog unavailable"
            else -> "Not checked yet"
        }
    }
}
