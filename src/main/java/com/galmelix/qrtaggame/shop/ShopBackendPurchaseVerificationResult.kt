/*
 * Holds one backend purchase check result, with its status and message text.
 */
package com.galmelix.qrtaggame.shop

data class ShopBackendPurchaseVerificationResult(
    val ok: Boolean,
    val status: String,
    val productId: String,
    val productType: String,
    val message: String,
)
