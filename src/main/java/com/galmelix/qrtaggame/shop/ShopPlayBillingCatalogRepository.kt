/*
 * Wraps Google Play Billing for the shop: it connects a BillingClient, queries the one-time and
 * subscription catalogs, opens purchase dialogs and sends completed purchases to a Firebase
 * callable for server-side checks. Every result the UI sees goes into one MutableStateFlow, and
 * each step copies only the fields it owns. The catalog path runs loadCatalog, then setup, then
 * queryCatalog, which calls queryProductType twice in a chain and fills the productDetailsById
 * cache that launchSandboxPurchase reads, so a purchase needs a finished catalog load first. Play
 * then reports results to onPurchasesUpdated, which passes each purchase through
 * handlePurchaseForBackendVerification and verifyPurchaseWithBackend; backend calls run in
 * repositoryScope until close cancels it.
 */
package com.galmelix.qrtaggame.shop

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Registers itself as the purchase listener, so Play purchase results arrive in
 * onPurchasesUpdated. onBackendEntitlementVerified runs on the main dispatcher once per backend
 * batch in which at least one product verified; by default it does nothing.
 */
class ShopPlayBillingCatalogRepository(
    context: Context,
    private val onBackendEntitlementVerified: () -> Unit = {}
) : PurchasesUpdatedListener {

    // The billing client is built from this application context, not from the context the caller
    // passed in.
    private val appContext = context.applicationContext
    // SupervisorJob keeps one failed verification coroutine from cancelling its siblings or the
    // scope. Main.immediate runs state updates and the entitlement callback on the main thread,
    // with no extra dispatch when launch is already called from it.
    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // Callables are looked up in this Firebase region, so verifyGooglePlayPurchase is resolved
    // there.
    private val functions = FirebaseFunctions.getInstance("us-central1")
    private val _state = MutableStateFlow(ShopPlayBillingCatalogState())
    val state: StateFlow<ShopPlayBillingCatalogState> = _state

    // Filled only by queryCatalog and keyed by product id. launchSandboxPurchase reads only from
    // here, so a product can be bought only after the latest catalog query returned it. The map is
    // replaced whole each time, and a failed query for one type removes that type's entries.
    private var productDetailsById: Map<String, ProductDetails> = emptyMap()

    // Pending purchases are enabled for one-time products only; they reach onPurchasesUpdated in
    // PENDING state and are never sent to the backend.
    private val billingClient = BillingClient.newBuilder(appContext)
        .setListener(this)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build()
        )
        .enableAutoServiceReconnection()
        .build()

    // Starts a catalog load; the actual query happens either right away or after billing setup
    // succeeds.
    fun loadCatalog() {
        // Ignores calls while a load is running. loading goes back to false only on setup failure,
        // on disconnection, or in queryCatalog's final update.
        if (_state.value.loading) return
        // Clears the old missing-id list for the reload, while the previous products map stays
        // visible until queryCatalog replaces it.
        _state.update {
            it.copy(
                attempted = true,
                loading = true,
                message = "Connecting to Google Play catalog...",
                missingProductIds = emptySet()
            )
        }

        // The client is already connected, so setup is skipped.
        if (billingClient.isReady) {
            queryCatalog()
            return
        }

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Only OK counts as connected; any other code leaves the client unusable for
                // queries.
                val connected = billingResult.responseCode == BillingClient.BillingResponseCode.OK
                _state.update {
                    it.copy(
                        connected = connected,
                        responseCode = billingResult.responseCode,
                        message = if (connected) {
                            "Connected to Google Play. Loading product catalog..."
                        } else {
                            // Play's debug text may be empty, so a fixed message takes its place.
                            billingResult.debugMessage.ifBlank { "Google Play Billing setup failed." }
                        }
                    )
                }
                // On failure, clearing loading lets the next loadCatalog call get past the
                // re-entry guard.
                if (connected) queryCatalog() else _state.update { it.copy(loading = false) }
            }

            // Both progress flags are cleared so the UI does not stay stuck waiting; the loaded
            // products stay in state.
            override fun onBillingServiceDisconnected() {
                _state.update {
                    it.copy(
                        loading = false,
                        connected = false,
                        message = "Google Play Billing service disconnected. Tap refresh to retry.",
                        purchaseInProgress = false,
                        backendVerificationInProgress = false
                    )
                }
            }
        })
    }

    // Checks three preconditions in order (QA flag, connection, cached details). Any failure
    // writes purchaseMessage and returns without opening Play.
    fun launchSandboxPurchase(activity: Activity, productId: String, billingQaEnabled: Boolean) {
        if (!billingQaEnabled) {
            _state.update {
                it.copy(
                    purchaseInProgress = false,
                    purchaseMessage = "Purchases are locked for normal closed beta accounts. Enable billing QA on this account and add the same Google account under Play Console license testing.",
                    purchaseProductId = productId
                )
            }
            return
        }

        if (!billingClient.isReady) {
            _state.update {
                it.copy(
                    purchaseInProgress = false,
                    purchaseMessage = "Google Play Billing is not connected yet. Refresh the catalog from the Play-installed build, then try again.",
                    purchaseProductId = productId
                )
            }
            // Starts a reconnect and catalog load, but the purchase is not retried; the user has
            // to ask again once the catalog is loaded.
            loadCatalog()
            return
        }

        // Only ids returned by the last catalog query are found here.
        val productDetails = productDetailsById[productId]
        if (productDetails == null) {
            _state.update {
                it.copy(
                    purchaseInProgress = false,
                    purchaseMessage = "Google Play did not return $productId. Confirm the product/base plan is active and visible in this test country.",
                    purchaseProductId = productId
                )
            }
            return
        }

        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails)
            .apply {
                // Uses the first subscription offer's token, or else the first one-time offer's
                // token; blank tokens are never set.
                offerTokenFor(productDetails)
                    ?.takeIf { it.isNotBlank() }
                    ?.let { setOfferToken(it) }
            }
            .build()

        // Each billing flow holds exactly one product.
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams))
            .build()

        // Progress is shown before launching, because launchBillingFlow only reports whether the
        // dialog could open.
        _state.update {
            it.copy(
                purchaseProductId = productId,
                purchaseInProgress = true,
                purchaseMessage = "Opening Google Play sandbox purchase flow for $productId...",
                backendVerificationStatus = "Waiting for Google Play purchase result."
            )
        }

        // purchaseInProgress stays true only if the dialog opened. The final outcome arrives later
        // in onPurchasesUpdated.
        val result = billingClient.launchBillingFlow(activity, billingFlowParams)
        // An OK here means only that the dialog opened. The purchase outcome comes later through
        // onPurchasesUpdated.
        _state.update {
            it.copy(
                responseCode = result.responseCode,
                purchaseInProgress = result.responseCode == BillingClient.BillingResponseCode.OK,
                purchaseResponseCode = result.responseCode,
                purchaseMessage = if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    "Google Play purchase dialog opened for $productId. Use a license-tester test payment method only."
                } else {
                    result.debugMessage.ifBlank { "Google Play could not open the purchase dialog." }
                }
            )
        }
    }

    // Chains the two queries so the subscription query starts only after the one-time query
    // finishes, then writes both into state in one update.
    private fun queryCatalog() {
        queryProductType(BillingClient.ProductType.INAPP, ShopPlayProductIds.oneTimeProducts) { oneTime, oneTimeMissing, oneTimeMessage, oneTimeCode, oneTimeDetails ->
            queryProductType(BillingClient.ProductType.SUBS, ShopPlayProductIds.subscriptions) { subs, subsMissing, subsMessage, subsCode, subsDetails ->
                val allProducts = oneTime + subs
                // If an id came back under both types, associateBy keeps the later entry, which is
                // the subscription one.
                productDetailsById = (oneTimeDetails + subsDetails).associateBy { it.productId }
                val missing = oneTimeMissing + subsMissing
                // subsCode is null only when there were no subscription ids to query. Example:
                // INAPP returns OK and SUBS returns an error code, so the SUBS code is reported.
                val code = subsCode ?: oneTimeCode
                // Checked in order: any products returned beats failure text, and failure text
                // beats the generic empty message.
                val message = when {
                    allProducts.isNotEmpty() && missing.isEmpty() -> "Google Play catalog connected. All planned products were returned."
                    allProducts.isNotEmpty() -> "Google Play catalog connected. Some products are not published/returned yet."
                    // Both queries' failure texts are joined with a space; if they are the same,
                    // distinct keeps one copy.
                    oneTimeMessage.isNotBlank() || subsMessage.isNotBlank() -> listOf(oneTimeMessage, subsMessage).filter { it.isNotBlank() }.distinct().joinToString(" ")
                    else -> "Google Play catalog connected, but no planned products were returned yet."
                }
                _state.update {
                    it.copy(
                        attempted = true,
                        loading = false,
                        connected = billingClient.isReady,
                        responseCode = code,
                        message = message,
                        products = allProducts.associateBy { product -> product.productId },
                        missingProductIds = missing
                    )
                }
            }
        }
    }

    // Sends one request for all ids of one product type and calls onComplete once, either right
    // away for an empty list or from the query listener. On error, every requested id is reported
    // as missing.
    private fun queryProductType(
        productType: String,
        productIds: List<String>,
        onComplete: (
            products: List<ShopPlayBillingProduct>,
            missing: Set<String>,
            message: String,
            responseCode: Int?,
            details: List<ProductDetails>
        ) -> Unit
    ) {
        // No request is sent. A null response code tells queryCatalog that this type was not
        // queried.
        if (productIds.isEmpty()) {
            onComplete(emptyList(), emptySet(), "", null, emptyList())
            return
        }

        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                productIds.map { productId ->
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(productType)
                        .build()
                }
            )
            .build()

        billingClient.queryProductDetailsAsync(params) { billingResult, detailsResult ->
            val details = if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                detailsResult.productDetailsList!!
            } else {
                emptyList()
            }
            val products = details.map { it.toShopProduct() }
            val returnedIds = products.map { it.productId }.toSet()
            // Missing is measured against the requested ids. Example: requested [a, b], returned
            // [a], so missing is {b}.
            val missing = productIds.filter { it !in returnedIds }.toSet()
            onComplete(
                products,
                missing,
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) "" else {
                    billingResult.debugMessage.ifBlank { "Google Play product query failed for $productType." }
                },
                billingResult.responseCode,
                details
            )
        }
    }

    // Passes the arguments by position, so their order has to match ShopPlayBillingProduct's
    // constructor.
    private fun ProductDetails.toShopProduct(): ShopPlayBillingProduct {
        return ShopPlayBillingProduct(
            productId,
            productType,
            title,
            name,
            description,
            formattedPriceFor(this)
        )
    }

    // Uses the first one-time offer's price if it is not blank. Otherwise it uses the first
    // pricing phase of the first subscription offer, and falls back to an empty string.
    private fun formattedPriceFor(details: ProductDetails): String {
        details.oneTimePurchaseOfferDetailsList
            ?.firstOrNull()
            ?.formattedPrice
            ?.takeIf { it.isNotBlank() }
            ?.let { return it }

        return details.subscriptionOfferDetails
            ?.firstOrNull()
            ?.pricingPhases
            ?.pricingPhaseList
            ?.firstOrNull()
            ?.formattedPrice
            .orEmpty()
    }

    // A blank subscription token falls through to the one-time offer's token, which may itself be
    // null.
    private fun offerTokenFor(details: ProductDetails): String? {
        return details.subscriptionOfferDetails?.firstOrNull()?.offerToken
            ?.takeIf { it.isNotBlank() }
            ?: details.oneTimePurchaseOfferDetailsList?.firstOrNull()?.offerToken
    }

    // Play calls this with the result of a purchase flow started on this client. productIds joins
    // every distinct product across the purchases for the failure messages, and is empty when
    // purchases is null.
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        val productIds = purchases
            ?.flatMap { it.products }
            ?.distinct()
            ?.joinToString(", ")
            .orEmpty()

        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // A null list under OK is treated like an empty one.
                val activePurchases = purchases.orEmpty()
                if (activePurchases.isEmpty()) {
                    _state.update {
                        it.copy(
                            purchaseInProgress = false,
                            purchaseResponseCode = billingResult.responseCode,
                            purchaseMessage = "Google Play returned OK with no purchase records.",
                            backendVerificationInProgress = false,
                            backendVerificationStatus = "No purchase token was available for backend verification."
                        )
                    }
                } else {
                    // Each purchase is handled separately, so several purchases each start their
                    // own backend batch and state updates.
                    activePurchases.forEach { purchase ->
                        handlePurchaseForBackendVerification(purchase)
                    }
                }
            }
            // A cancel clears both progress flags and changes no entitlement.
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                _state.update {
                    it.copy(
                        purchaseInProgress = false,
                        purchaseResponseCode = billingResult.responseCode,
                        purchaseMessage = "Sandbox purchase canceled. No entitlement changed.",
                        purchaseProductId = productIds,
                        backendVerificationInProgress = false,
                        backendVerificationStatus = "Purchase was canceled before backend verification."
                    )
                }
            }
            else -> {
                _state.update {
                    it.copy(
                        purchaseInProgress = false,
                        purchaseResponseCode = billingResult.responseCode,
                        purchaseMessage = billingResult.debugMessage.ifBlank { "Google Play purchase callback failed." },
                        purchaseProductId = productIds,
                        backendVerificationInProgress = false,
                        backendVerificationStatus = "Google Play did not return a completed purchase for backend verification."
                    )
                }
            }
        }
    }

    // Only PURCHASED purchases go on to the backend; pending and other states only update the
    // status text.
    private fun handlePurchaseForBackendVerification(purchase: Purchase) {
        val productIds = purchase.products.distinct()
        val joinedProductIds = productIds.joinToString(", ")
        when (purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> {
                // Ids this build does not know are dropped. Example: products [a, x] where a is a
                // one-time id and x is unknown give targets [(a, "INAPP")], and x is ignored.
                val targets = productIds.mapNotNull { productId ->
                    backendProductTypeFor(productId)?.let { productId to it }
                }
                // No product in the purchase is known, so nothing is sent to the backend.
                if (targets.isEmpty()) {
                    _state.update {
                        it.copy(
                            purchaseInProgress = false,
                            purchaseMessage = "Google Play purchase completed, but the product id is not recognized by this app build.",
                            purchaseProductId = joinedProductIds,
                            backendVerificationInProgress = false,
                            backendVerificationStatus = "Backend verification skipped for unknown product id: $joinedProductIds."
                        )
                    }
                    return
                }
                // All targets share the purchase's single token.
                verifyPurchaseWithBackend(purchase.purchaseToken, targets)
            }
            // Pending payments are reported and left alone. No callback for a later completion is
            // handled here beyond a new onPurchasesUpdated call.
            Purchase.PurchaseState.PENDING -> {
                _state.update {
                    it.copy(
                        purchaseInProgress = false,
                        purchaseMessage = "Sandbox purchase is pending for $joinedProductIds. No entitlement changed until Google Play completes payment.",
                        purchaseProductId = joinedProductIds,
                        backendVerificationInProgress = false,
                        backendVerificationStatus = "Pending purchases are not sent for production grants."
                    )
                }
            }
            else -> {
                _state.update {
                    it.copy(
                        purchaseInProgress = false,
                        purchaseMessage = "Sandbox purchase state was not completed for $joinedProductIds. No entitlement changed.",
                        purchaseProductId = joinedProductIds,
                        backendVerificationInProgress = false,
                        backendVerificationStatus = "Purchase state was not grantable."
                    )
                }
            }
        }
    }

    // Marks verification as in progress, then calls the backend once for each (productId,
    // productType) pair inside repositoryScope and reports the combined result.
    private fun verifyPurchaseWithBackend(
        purchaseToken: String,
        products: List<Pair<String, String>>
    ) {
        val productLabel = products.joinToString(", ") { it.first }
        _state.update {
            it.copy(
                purchaseInProgress = true,
                purchaseMessage = "Purchase received for $productLabel. Verifying with the secure Firebase backend...",
                purchaseProductId = productLabel,
                backendVerificationInProgress = true,
                backendVerificationStatus = "Calling verifyGooglePlayPurchase in us-central1."
            )
        }

        repositoryScope.launch {
            // map is inline, so the suspend calls run one after another, and each waits for its
            // backend reply before the next starts.
            val results = products.map { (productId, productType) ->
                verifySingleProductWithBackend(
                    productId = productId,
                    productType = productType,
                    purchaseToken = purchaseToken
                )
            }
            val verifiedResults = results.filter { it.ok }
            // Builds one line per product and fills in text when the backend leaves fields empty.
            // Example: ok=true with empty status and message for product p gives "p: verified —
            // Backend verified p."
            val backendMessage = results.joinToString("\n") { result ->
                val status = result.status.ifBlank { if (result.ok) "verified" else "failed" }
                val message = result.message.ifBlank {
                    if (result.ok) "Backend verified ${result.productId}." else "Backend verification failed for ${result.productId}."
                }
                "${result.productId}: $status — $message"
            }
            // The callback fires once per batch, however many products verified, and before the
            // state update.
            if (verifiedResults.isNotEmpty()) {
                onBackendEntitlementVerified()
            }
            _state.update {
                // Computed inside update from the current value, so each batch's count adds onto
                // what earlier batches stored.
                val nextVerifiedCount = it.backendVerifiedPurchaseCount + verifiedResults.size
                it.copy(
                    purchaseInProgress = false,
                    backendVerificationInProgress = false,
                    backendVerificationStatus = backendMessage,
                    backendVerifiedPurchaseCount = nextVerifiedCount,
                    purchaseMessage = if (verifiedResults.isNotEmpty()) {
                        "Backend verified ${verifiedResults.size} Google Play purchase${if (verifiedResults.size == 1) "" else "s"}. Account access is refreshing."
                    } else {
                        "Backend verification did not grant access. Check the status message and Firebase Functions logs."
                    },
                    purchaseProductId = productLabel
                )
            }
        }
    }

    // Turns every outcome into a result object: a Firebase error or any other exception becomes
    // ok=false with a status and message, not a thrown error.
    private suspend fun verifySingleProductWithBackend(
        productId: String,
        productType: String,
        purchaseToken: String
    ): ShopBackendPurchaseVerificationResult {
        return try {
            // dryRun is always false here, so the backend gets a real grant request.
            val payload = hashMapOf(
                "productId" to productId,
                "productType" to productType,
                "purchaseToken" to purchaseToken,
                "dryRun" to false
            )
            val callable = functions.getHttpsCallable("verifyGooglePlayPurchase")
            // await suspends until the Firebase Task completes and rethrows its failure as an
            // exception.
            val result = callable.call(payload).await()
            parseBackendVerificationResult(productId, productType, result.data)
        } catch (error: FirebaseFunctionsException) {
            // The status is the lowercased error code name; for example, PERMISSION_DENIED becomes
            // "permission_denied".
            ShopBackendPurchaseVerificationResult(
                false,
                error.code.name.lowercase(),
                productId,
                productType,
                error.message ?: "Firebase callable verification failed."
            )
        } catch (error: Exception) {
            // Errors other than Firebase's are reported under the fixed status "client_error".
            ShopBackendPurchaseVerificationResult(
                false,
                "client_error",
                productId,
                productType,
                error.message ?: "Could not contact the Firebase verification backend."
            )
        }
    }

    // Reads the callable's reply field by field. Reply data that is not a map becomes an empty
    // map, which yields ok=false. A missing or mistyped productId or productType falls back to the
    // requested values, and an ok that is not a Boolean counts as false.
    private fun parseBackendVerificationResult(
        fallbackProductId: String,
        fallbackProductType: String,
        data: Any?
    ): ShopBackendPurchaseVerificationResult {
        val map = data as? Map<*, *> ?: emptyMap<Any?, Any?>()
        return ShopBackendPurchaseVerificationResult(
            map["ok"] as? Boolean ?: false,
            map["status"] as? String ?: "",
            map["productId"] as? String ?: fallbackProductId,
            map["productType"] as? String ?: fallbackProductType,
            map["message"] as? String ?: ""
        )
    }

    // The one-time list is checked first, so an id in both lists maps to "INAPP". These strings
    // are sent to the backend as productType.
    private fun backendProductTypeFor(productId: String): String? {
        return when (productId) {
            in ShopPlayProductIds.oneTimeProducts -> "INAPP"
            in ShopPlayProductIds.subscriptions -> "SUBS"
            else -> null
        }
    }

    // Cancelling the scope stops backend calls still running and the state updates that would
    // follow them. runCatching discards any exception from endConnection.
    fun close() {
        repositoryScope.cancel()
        runCatching {
            if (billingClient.isReady) billingClient.endConnection()
        }
    }
}
