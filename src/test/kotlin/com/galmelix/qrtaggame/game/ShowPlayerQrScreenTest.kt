/*
 * Renders the player QR screen and decodes its image with ZXing, checking that the code carries
 * the joined player's id. Native graphics mode makes captureToImage return real pixels that the
 * decoder can read.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import com.galmelix.qrtaggame.scan.parsePlayerTagInvite
import com.galmelix.qrtaggame.ui.gametheme.GameThemeDefaults
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ShowPlayerQrScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun playerQrDecodesToThePlayersTagPayload() {
        val game = ScreenTestGame("team_elimination")
        // The "&" in the id checks that the payload keeps such characters through encoding and
        // parsing.
        game.player("p_ann&1", "Ann", "red")
        game.join("p_ann&1", "Ann", "red")
        rule.setContent {
            val active by game.viewModel.activeGameState.collectAsState()
            ShowPlayerQrScreen(GameThemeDefaults.default, active, onBack = {})
        }

        // Waits up to 10 s for the QR image node to appear before capturing it.
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Player QR Code").fetchSemanticsNodes().isNotEmpty() }
        val bitmap = rule.onNodeWithContentDescription("Player QR Code").captureToImage().asAndroidBitmap()
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // The ARGB pixels are binarized and decoded as a QR code, and the decoded text goes to the
        // app's own parser.
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
        assertEquals("p_ann&1", parsePlayerTagInvite(text)?.targetPlayerId)
    }
}
