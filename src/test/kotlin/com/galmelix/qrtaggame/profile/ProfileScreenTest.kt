/*
 * Runs the profile screen against a real GameViewModel and Firebase in Robolectric, wired the way
 * the app's profile route wires it. showProfile collects the view model's flows into ProfileScreen
 * and sends each callback back to the model with the uid of the account made when the test class
 * is built. One test saves a name and avatar, then swaps in a new view model that loads them back.
 * The other seeds a redemption code document and goes from a locked DLC theme, through a failed
 * and a successful redemption, to choosing that theme.
 */
package com.galmelix.qrtaggame.profile

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.galmelix.qrtaggame.feedback.GameplayFeedbackSettings
import com.galmelix.qrtaggame.game.GameViewModel
import com.galmelix.qrtaggame.game.normalizeRedemptionCode
import com.galmelix.qrtaggame.game.sha256RedemptionCode
import com.galmelix.qrtaggame.localization.PlayerLanguage
import com.galmelix.qrtaggame.ui.gametheme.DisplayMode
import com.galmelix.qrtaggame.ui.gametheme.GameThemeDefaults
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Date
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ProfileScreenTest {
    @get:Rule
    val rule = createComposeRule()

    // A fresh account, signed in as the app has it when the profile opens.
    private val uid = FirebaseAuth.getInstance()
        .createUserWithEmailAndPassword("wraith-${System.nanoTime()}@example.test", "graveyard").result.user!!.uid
    /**
     * Held in Compose state so that replacing the view model recomposes showProfile's content with
     * the new model's flows.
     */
    private var viewModel by mutableStateOf(GameViewModel())
    /**
     * Held in state so that a theme picked through onThemeSelected flows back into ProfileScreen
     * and can be asserted.
     */
    private var selectedThemeId by mutableStateOf(GameThemeDefaults.default.id)

    // Joined to the view model as AppNav's Profile route joins it.
    private fun showProfile() = rule.setContent {
        // Reading viewModel once into model ties the collected flows and the callbacks to the same
        // instance.
        val model = viewModel
        val profile by model.userProfile.collectAsState()
        val save by model.profileSaveState.collectAsState()
        val showcase by model.profileShowcaseState.collectAsState()
        val entitlements by model.profileEntitlementsState.collectAsState()
        val redeem by model.profileRedeemState.collectAsState()
        ProfileScreen(
            theme = GameThemeDefaults.default,
            userProfile = profile,
            saveUiState = save,
            showcaseUiState = showcase,
            entitlementsUiState = entitlements,
            redeemUiState = redeem,
            focusEntitlements = false,
            language = PlayerLanguage.BadEnglish,
            onLanguageSelected = {},
            selectedThemeId = selectedThemeId,
            onThemeSelected = { selectedThemeId = it },
            displayMode = DisplayMode.Night,
            onDisplayModeSelected = {},
            feedbackSettings = GameplayFeedbackSettings(),
            onSoundEffectsChanged = {},
            onHapticsChanged = {},
            onBack = {},
            onSaveProfile = { displayName, avatarIndex -> model.saveUserProfile(uid, displayName, avatarIndex) },
            onLoadShowcase = { model.loadProfileShowcase(uid, force = true) },
            onLoadEntitlements = { model.refreshProfileEntitlements(uid) },
            onRedeemCode = { code -> model.redeemProfileCode(uid, code) },
            onSignOut = {}
        )
    }

    /**
     * Scrolls the one container that supports scroll-to-index until a node with the text is in
     * view; onNode fails if none or several match.
     */
    private fun scrollProfileTabTo(text: String) {
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
    }

    @Test
    fun savesNameAndAvatarAndTheyLoadBack() {
        showProfile()
        // At this point the only settable text field is the display name.
        rule.onNode(hasSetTextAction()).performTextReplacement("Casper")
        // Offline the avatar sheet does not load and each avatar shows the name's initial; the
        // fourth one is avatar 3.
        rule.onAllNodesWithText("C")[3].performClick()
        scrollProfileTabTo("SAVE PROFILE")
        rule.onNodeWithText("SAVE PROFILE").performClick()
        rule.onNodeWithText("Profile saved.").assertExists()

        // The next start of the app loads the saved profile.
        rule.runOnIdle { viewModel = GameViewModel().apply { loadUserProfile(uid) } }
        // Scrolling back to the top brings the name field back into the composition so its text
        // can be checked.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        rule.onNode(hasSetTextAction()).assertTextContains("Casper")
        // 3 is the index of the fourth "C" clicked above.
        assertEquals(3, viewModel.userProfile.value.avatarIndex)
    }

    @Test
    fun aBadCodeShowsItsErrorAndAWrittenCodeGrantsTheThemeThatOnlyThenCanBeChosen() {
        // The random suffix gives each run a fresh code document, which matters since maxUses and
        // perUserLimit are 1.
        val code = "HAUNT-" + UUID.randomUUID().toString().take(8)
        // The document id is the hash of the normalized code, so the app finds it from whatever
        // the player types; the lowercase entry later depends on normalization mapping it to this
        // same id.
        FirebaseFirestore.getInstance().collection("redemptionCodes").document(sha256RedemptionCode(normalizeRedemptionCode(code))).set(
            mapOf(
                "schemaVersion" to 2, "compatibilityVersion" to 1, "adminStatus" to "active",
                "grants" to listOf(mapOf("itemType" to "theme", "itemId" to "theme_haunted", "itemNameSnapshot" to "Haunted", "accessMode" to "permanent")),
                "grantSignatures" to listOf("theme:theme_haunted:permanent"),
                "redeemBy" to Timestamp(Date(System.currentTimeMillis() + 86_400_000L)), "useLimitMode" to "limited", "maxUses" to 1, "perUserLimit" to 1,
            ),
        )
        showProfile()

        // Not owned yet: listed with its DLC label, it cannot be chosen.
        scrollProfileTabTo("DEFAULT WASTELAND")
        // Clicking the label of the currently selected theme opens the theme list.
        rule.onNodeWithText("DEFAULT WASTELAND").performClick()
        // Clicking a disabled item must not change the selection, which the next assertion shows.
        rule.onNodeWithText("Haunted · DLC").assertIsNotEnabled().performClick()
        rule.onNodeWithText("Tactical Camo").performClick()
        // Tactical Camo is selectable, and the Haunted click before it left the selection alone.
        assertEquals("tactical-camo", selectedThemeId)

        // Moves to the redeem tab, whose code field is then the only settable text field.
        rule.onNodeWithText("REDEEM").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("NO-SUCH-CODE")
        rule.onNodeWithText("REDEEM CODE").performClick()
        rule.onNodeWithText("The redemption code was not found.").assertExists()
        rule.onNode(hasSetTextAction()).performTextReplacement(code.lowercase())
        rule.onNodeWithText("REDEEM CODE").performClick()
        // One grant in the seeded document gives the count of 1 in this message.
        rule.onNodeWithText("Code redeemed. 1 access grant added.").assertExists()

        rule.onNodeWithText("ACCESS").performClick()
        rule.onNodeWithText("Haunted").assertExists()
        rule.onNodeWithText("ACTIVE").assertExists()

        // After the earlier choice, the theme list's label reads "TACTICAL CAMO", so that is what
        // reopens it.
        rule.onNodeWithText("PROFILE").performClick()
        scrollProfileTabTo("TACTICAL CAMO")
        rule.onNodeWithText("TACTICAL CAMO").performClick()
        // Once the grant is owned, the item loses its DLC label and becomes enabled.
        rule.onNodeWithText("Haunted").assertIsEnabled().performClick()
        assertEquals("haunted", selectedThemeId)
    }
}
