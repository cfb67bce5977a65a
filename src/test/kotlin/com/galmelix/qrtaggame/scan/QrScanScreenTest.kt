/*
 * Tests the QR scan screen without a camera, plus the invite parsers. A composition local replaces
 * the camera preview with a stub that captures the screen's result callback, so the test hands
 * decoded strings straight to the screen. The callback's return value tells whether the batch held
 * an invite, and a refusal shows a message. The parser tests cover join and player-tag URIs in
 * custom-scheme and https forms.
 */
package com.galmelix.qrtaggame.scan

import android.Manifest
import android.app.Application
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.galmelix.qrtaggame.ui.gametheme.GameThemeDefaults
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QrScanScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun badCodeIsRefusedWithAMessageAndScanningGoesOn() {
        // The permission grant lets the screen compose the preview; scanned is only set once the
        // stub preview is composed.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        val invites = mutableListOf<GameInvite>()
        // No camera frame arrives here: the decoded values go straight into the screen's result callback.
        lateinit var scanned: (List<String>) -> Boolean
        rule.setContent {
            // The stub ignores its second parameter and only keeps the callback.
            CompositionLocalProvider(LocalQrCameraPreview provides { onQrValuesScanned, _ -> scanned = onQrValuesScanned }) {
                QrScanScreen(
                    gameTheme = GameThemeDefaults.default,
                    onInviteScanned = { invites += it },
                    onCancel = {},
                )
            }
        }

        // A player-tag code is not a game invite: the callback returns false, a message shows, and
        // no invite is passed on.
        rule.runOnIdle { assertFalse(scanned(listOf("qrtaggame://player?playerId=p1"))) }
        rule.onNodeWithText("That QR code is not a valid game invite.").assertExists()
        assertTrue(invites.isEmpty())

        // In a batch, the non-invite URL is skipped and the join code is accepted; a missing
        // joinCode becomes "".
        rule.runOnIdle { assertTrue(scanned(listOf("https://example.org/menu", "qrtaggame://join?serverId=s1&gameId=g1"))) }
        rule.onNodeWithText("Game QR found.").assertExists()
        assertEquals(listOf(GameInvite("s1", "g1", "")), invites)
    }

    @Test
    fun joinAndPlayerCodesParse() {
        // Surrounding whitespace is trimmed before parsing.
        assertEquals(GameInvite("s1", "g1", "AB12"), parseGameInvite(" qrtaggame://join?serverId=s1&gameId=g1&joinCode=AB12 "))
        // An https /join/ path with lowercase parameter names is accepted.
        assertEquals(GameInvite("s2", "g2", ""), parseGameInvite("https://example.org/join/?serverid=s2&gameid=g2"))
        // Any path other than join yields null, even with both ids present.
        assertNull(parseGameInvite("https://example.org/menu?serverId=s2&gameId=g2"))
        // Without gameId there is no invite.
        assertNull(parseGameInvite("qrtaggame://join?serverId=s1"))

        assertEquals(PlayerTagInvite("p7", "s1"), parsePlayerTagInvite("qrtaggame://player?playerId=p7&serverId=s1"))
        // The player id can come from the path, and serverId is left at its default.
        assertEquals(PlayerTagInvite("p8"), parsePlayerTagInvite("qrtaggame://player/p8"))
        assertNull(parsePlayerTagInvite("qrtaggame://join?serverId=s1&gameId=g1"))
    }
}
