/*
 * Checks that HomeScreen sends each button to its own callback and stops hosting while maintenance
 * is active. The platform status lives in a mutableStateOf that is read inside setContent, so
 * assigning a new status later recomposes the screen without setting the content again. Each
 * callback appends a name to opened, and the test compares that list in order.
 */
package com.galmelix.qrtaggame.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.galmelix.qrtaggame.game.UserProfile
import com.galmelix.qrtaggame.host.AndroidHostPlatformStatus
import com.galmelix.qrtaggame.ui.gametheme.GameThemeDefaults
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HomeScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun buttonsReachTheirCallbacksAndHostIsDisabledWhileHostingIsBlocked() {
        var platformStatus by mutableStateOf(AndroidHostPlatformStatus(loaded = true))
        val opened = mutableListOf<String>()
        rule.setContent {
            HomeScreen(
                theme = GameThemeDefaults.default,
                uid = "u1",
                userProfile = UserProfile(displayName = "Casper", avatarIndex = 3),
                platformStatus = platformStatus,
                onOpenProfile = { opened += "profile" },
                onJoinGame = { opened += "join" },
                onHostGame = { opened += "host" },
                onOpenShop = { opened += "shop" },
                onSignOut = { opened += "signOut" }
            )
        }

        rule.onNodeWithText("Casper").assertExists()
        for (button in listOf("PROFILE", "JOIN A GAME", "HOST A GAME", "SHOP", "LOG OUT")) {
            // Each button is scrolled into view first, because at this screen size the lower
            // buttons can lie below the fold and a click needs a node that is shown.
            rule.onNodeWithText(button).performScrollTo().performClick()
        }
        assertEquals(listOf("profile", "join", "host", "shop", "signOut"), opened)

        // The social link opens on this device's browser; nothing is reached from the test.
        rule.onNodeWithText("Discord").performScrollTo().performClick()
        // Robolectric records the started activity instead of opening it, and the activity's data
        // must be HOME_DISCORD_URL.
        assertEquals(HOME_DISCORD_URL, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)

        // Maintenance is switched on with a message while loaded stays true. The state change
        // alone recomposes the screen.
        platformStatus = AndroidHostPlatformStatus(loaded = true, maintenanceActive = true, maintenanceMessage = "Back after the storm.")
        rule.onNodeWithText("Maintenance mode").performScrollTo()
        // The reason stands in the banner and under the disabled Host button.
        rule.onAllNodesWithText("Back after the storm.").assertCountEquals(2)
        rule.onNodeWithText("HOST A GAME").performScrollTo().performClick()
        // The disabled Host button ignores the click, so opened still holds only the five earlier
        // entries.
        assertEquals(5, opened.size)
    }
}
