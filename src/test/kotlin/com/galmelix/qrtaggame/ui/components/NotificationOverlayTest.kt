/*
 * Tests how the notification overlay leaves the screen. A toast with autoDismissMillis is shown
 * under a manual clock, and stays until its time has passed, when onDismiss clears it. A modal
 * notification is then shown and removed by clicking CLOSE.
 */
package com.galmelix.qrtaggame.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.galmelix.qrtaggame.game.GameNotification
import com.galmelix.qrtaggame.game.GameNotificationDisplayMode
import com.galmelix.qrtaggame.ui.gametheme.GameThemeDefaults
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationOverlayTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun toastLeavesAfterItsTimeAndModalOnClose() {
        var notification by mutableStateOf<GameNotification?>(GameNotification(id = "t", title = "New Gremlin", autoDismissMillis = 3_000))
        // A manual clock lets the test move time by exact amounts.
        rule.mainClock.autoAdvance = false
        rule.setContent {
            NotificationOverlay(theme = GameThemeDefaults.default, notification = notification, onDismiss = { notification = null })
        }
        // At 2,000 ms the 3,000 ms toast is still shown.
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithText("New Gremlin").assertExists()
        // 3,500 ms in total passes the 3,000 ms limit, so onDismiss has set notification to null.
        rule.mainClock.advanceTimeBy(1_500)
        rule.onNodeWithText("New Gremlin").assertDoesNotExist()

        // The 60 s timeout is far longer than the test takes, so the modal's removal comes from
        // the CLOSE button.
        notification = GameNotification(id = "m", title = "Server Fell Over", displayMode = GameNotificationDisplayMode.Modal, autoDismissMillis = 60_000)
        // With automatic advancing back on, the new notification composes without manual clock
        // steps.
        rule.mainClock.autoAdvance = true
        rule.onNodeWithText("Server Fell Over").assertExists()
        rule.onNodeWithText("CLOSE").performClick()
        rule.onNodeWithText("Server Fell Over").assertDoesNotExist()
    }
}
