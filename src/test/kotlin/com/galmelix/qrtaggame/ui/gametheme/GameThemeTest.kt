/*
 * Robolectric tests that check, first, when GameThemeEntitlements.isThemeOwned treats a theme as
 * owned, across grant states and compatibility plans, and second, how the display mode moves from
 * saved preference to rendered colors. The second test saves Day through DisplayModePreference and
 * reads it back into Compose state. It renders the neon-80s theme through DisplayModeWindowEffect
 * and GameThemeMaterialBridge, capturing the resulting Material colors, then flips the state to
 * Night and checks again.
 */
package com.galmelix.qrtaggame.ui.gametheme

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.galmelix.qrtaggame.game.ProfileAccessGrant
import com.galmelix.qrtaggame.game.ProfileCompatibilityEntitlement
import com.galmelix.qrtaggame.game.ProfileEntitlementsData
import com.galmelix.qrtaggame.game.ProfileEntitlementsUiState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameThemeTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun themeThatNeedsAnEntitlementIsRefusedUnlessOwned() {
        // Haunted stands in for a theme that needs an entitlement, while the default theme below
        // needs none.
        val haunted = GameThemeDefaults.get("Haunted")
        val grant = ProfileAccessGrant(itemType = "theme", itemId = "theme_haunted", effectiveState = "active", googlePlayPurchaseTokenHash = "abc")
        fun owned(data: ProfileEntitlementsData) = GameThemeEntitlements.isThemeOwned(haunted, ProfileEntitlementsUiState(data = data))

        assertFalse(owned(ProfileEntitlementsData()))
        // The default theme is owned even with an empty entitlements state.
        assertTrue(GameThemeEntitlements.isThemeOwned(GameThemeDefaults.default, ProfileEntitlementsUiState()))
        assertTrue(owned(ProfileEntitlementsData(grants = listOf(grant))))
        // Only an effectiveState of "active" counts, so the same grant marked "expired" is
        // refused.
        assertFalse(owned(ProfileEntitlementsData(grants = listOf(grant.copy(effectiveState = "expired")))))
        // A grant bought with the purchase that was last revoked no longer unlocks the theme.
        val revoked = ProfileCompatibilityEntitlement(lastGooglePlayRevokedPurchaseTokenHash = "ABC")
        // The revoked hash is "ABC" while the grant's is "abc", so this holds only if the hashes
        // are compared without regard to case.
        assertFalse(owned(ProfileEntitlementsData(grants = listOf(grant), compatibility = revoked)))
        val plan = ProfileCompatibilityEntitlement(status = "active", unlockedThemes = listOf("haunted"))
        // A plan unlocks the theme with no grant at all, and it lists the bare name "haunted"
        // rather than the grant's "theme_haunted".
        assertTrue(owned(ProfileEntitlementsData(compatibility = plan)))
        // An expiry 1 ms after the epoch is long past, so the same plan no longer unlocks the
        // theme.
        assertFalse(owned(ProfileEntitlementsData(compatibility = plan.copy(subscriptionExpiresAtMillis = 1L))))
    }

    @Test
    fun dayModeIsSavedAndSwapsInTheDaylightPalette() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // A fresh app context has nothing saved, so load falls back to Night.
        assertEquals(DisplayMode.Night, DisplayModePreference.load(context))
        DisplayModePreference.save(context, DisplayMode.Day)
        // Held in Compose state so that assigning Night later recomposes the content with the new
        // mode.
        var mode by mutableStateOf(DisplayModePreference.load(context))
        var background = Color.Unspecified
        var primary = Color.Unspecified
        rule.setContent {
            val theme = GameThemeDefaults.get("neon-80s").forDisplayMode(mode)
            DisplayModeWindowEffect(mode, theme)
            GameThemeMaterialBridge(theme) {
                background = MaterialTheme.colorScheme.background
                primary = MaterialTheme.colorScheme.primary
            }
        }
        // Lets composition and the window effect run before the captured values are read.
        rule.waitForIdle()
        // These are the fixed daylight colors, not the neon-80s theme's own.
        assertEquals(Color(0xFFF1EEE5), background)
        assertEquals(Color(0xFFA00064), primary)
        // Day mode sets the window brightness to full.
        assertEquals(1f, rule.activity.window.attributes.screenBrightness)

        mode = DisplayMode.Night
        rule.waitForIdle()
        // Back in Night, the colors return to the theme's own fields.
        assertEquals(GameThemeDefaults.get("neon-80s").backgroundColor, background)
        assertEquals(GameThemeDefaults.get("neon-80s").primaryColor, primary)
    }
}
