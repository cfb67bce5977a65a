/*
 * Checks that the legal agreement gate blocks play until its box is ticked and I Agree is pressed,
 * and that acceptance outlasts a restart. The restart is imitated by bumping the key around the
 * gate, which throws away its composition state. The gate can then stay hidden only if the
 * acceptance was kept outside that state.
 */
package com.galmelix.qrtaggame.compliance

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LegalAgreementGateTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun blocksUntilTickedAndAgreedAndStaysAcceptedAfterRestart() {
        var launch by mutableIntStateOf(0)
        // A new key starts the gate afresh, as a new start of the app would.
        rule.setContent { key(launch) { LegalAgreementGate() } }

        rule.onNodeWithText("Before You Play").assertExists()
        // The button is disabled while the box is unticked, so this click has no effect and the
        // gate still shows.
        rule.onNodeWithText("I Agree").assertIsNotEnabled().performClick()
        rule.onNodeWithText("Before You Play").assertExists()

        rule.onNode(isToggleable()).performScrollTo().performClick()
        rule.onNodeWithText("I Agree").assertIsEnabled().performClick()
        rule.onNodeWithText("Before You Play").assertDoesNotExist()

        // Changing launch rebuilds the gate from scratch; waitForIdle lets that recomposition
        // finish before the check.
        launch++
        rule.waitForIdle()
        rule.onNodeWithText("Before You Play").assertDoesNotExist()
    }
}
