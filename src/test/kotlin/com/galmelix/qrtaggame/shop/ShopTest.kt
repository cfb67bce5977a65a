/*
 * Tests the shop in two parts. One renders the fallback product shelf from entitlement state,
 * shows that an unlocked mode flips from LOCKED to OWNED, and checks which callback each button
 * reaches. The other feeds the billing repository a purchase that the backend does not verify, and
 * shows that no access refresh happens and the state reports the failure.
 */
package com.galmelix.qrtaggame.shop

import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.galmelix.qrtaggame.app.ShopPlaceholderScreen
import com.galmelix.qrtaggame.game.ProfileCompatibilityEntitlement
import com.galmelix.qrtaggame.game.ProfileEntitlementsData
import com.galmelix.qrtaggame.game.ProfileEntitlementsUiState
import com.galmelix.qrtaggame.ui.gametheme.GameThemeDefaults
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ShopTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun showsTheFallbackShelfWithOwnershipAndReachesItsCallbacks() {
        // Kept in state so that assigning new entitlements recomposes the shop.
        var entitlements by mutableStateOf(ProfileEntitlementsUiState())
        // Records the order in which the callbacks fire.
        val opened = mutableListOf<String>()
        rule.setContent {
            ShopPlaceholderScreen(
                theme = GameThemeDefaults.default,
                entitlements = entitlements,
                onRefresh = { opened += "refresh" },
                onBuyContent = { opened += "profile" },
                onUpgradeHost = { opened += "redeem" },
                onBack = { opened += "back" }
            )
        }

        // No store is reached: the catalogue returns nothing and the fallback shelf shows, all locked.
        rule.onNodeWithText("Zombie Tag").assertExists()
        rule.onNodeWithText("$4.99 · One-time bundle").assertExists()
        // With no entitlements, all three fallback products show LOCKED.
        rule.onAllNodesWithText("LOCKED").assertCountEquals(3)

        // An active compatibility entitlement that unlocks zombie_extraction turns one item to
        // OWNED, so locked drops from 3 to 2.
        entitlements = ProfileEntitlementsUiState(
            data = ProfileEntitlementsData(compatibility = ProfileCompatibilityEntitlement(status = "active", unlockedGameModes = listOf("zombie_extraction")))
        )
        rule.onAllNodesWithText("LOCKED").assertCountEquals(2)
        rule.onAllNodesWithText("OWNED").assertCountEquals(1)

        rule.onNodeWithText("PLANS").performClick()
        rule.onNodeWithText("Plus Host Plan").assertExists()
        rule.onNodeWithText("$9.99/mo · Subscription").assertExists()
        // A substring match because the button's text is longer; performScrollTo brings each
        // button into view before the click.
        rule.onNodeWithText("OPEN REDEEM", substring = true).performScrollTo().performClick()
        rule.onNodeWithText("PROFILE").performScrollTo().performClick()
        rule.onNodeWithText("REFRESH").performScrollTo().performClick()
        rule.onNodeWithText("BACK").performScrollTo().performClick()
        // The order follows the clicks; OPEN REDEEM reaches onUpgradeHost and PROFILE reaches
        // onBuyContent.
        assertEquals(listOf("redeem", "profile", "refresh", "back"), opened)
    }

    @Test
    fun aPurchaseTheBackendDoesNotVerifyGrantsNothing() {
        var accessRefreshed = false
        // The flag is set only if the repository asks for an access refresh.
        val repository = ShopPlayBillingCatalogRepository(RuntimeEnvironment.getApplication()) { accessRefreshed = true }
        // A purchase built from raw JSON with an empty signature; purchaseState 0 reads back as
        // PURCHASED.
        val purchase = Purchase("""{"productId":"theme_haunted","purchaseToken":"token-${System.nanoTime()}","purchaseState":0}""", "")
        assertEquals(Purchase.PurchaseState.PURCHASED, purchase.purchaseState)

        // Calls the billing listener directly with an OK result, as the billing library would
        // after a purchase.
        repository.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), listOf(purchase))
        // Idling runs the verification work posted to the main looper before the state is read.
        shadowOf(Looper.getMainLooper()).idle()

        val state = repository.state.value
        assertFalse(accessRefreshed)
        assertFalse(state.backendVerificationInProgress)
        // With nothing verified, the count stays 0, and the status names the product and the
        // not_verified result.
        assertEquals(0, state.backendVerifiedPurchaseCount)
        assertEquals("theme_haunted: not_verified — The purchase could not be verified.", state.backendVerificationStatus)
        // Closing releases the repository's billing resources at the end of the test.
        repository.close()
    }
}
