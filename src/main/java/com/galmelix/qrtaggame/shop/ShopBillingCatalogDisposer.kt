package com.galmelix.qrtaggame.shop

import androidx.compose.runtime.DisposableEffectResult

// Closes the billing catalog repository when the shop screen leaves composition.
class ShopBillingCatalogDisposer(
    private val billingCatalogRepository: ShopPlayBillingCatalogRepository,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        billingCatalogRepository.close()
    }
}
