/*
 * Checks that the chosen player language is stored and changes what the screen shows. The default
 * loads as BadEnglish and renders the same text as the Android string resource. Saving French and
 * loading it again into the state-backed language recomposes the provider, so the same resource
 * then appears in French.
 */
package com.galmelix.qrtaggame.localization

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.galmelix.qrtaggame.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerLanguageTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun chosenLanguageIsSavedAndChangesTheShownString() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals(PlayerLanguage.BadEnglish, PlayerLanguagePreference.load(context))
        // Holding the language in Compose state means a later assignment recomposes
        // PlayerLanguageProvider with the new language.
        var language by mutableStateOf(PlayerLanguagePreference.load(context))
        rule.setContent {
            PlayerLanguageProvider(language) { Text(playerStringResource(R.string.copy_dashboard_time_left, "4:59")) }
        }
        rule.onNodeWithText(context.getString(R.string.copy_dashboard_time_left, "4:59")).assertExists()

        PlayerLanguagePreference.save(context, PlayerLanguage.French)
        language = PlayerLanguagePreference.load(context)
        // The French text is checked as a literal because the test context's getString would still
        // give the default text.
        rule.onNodeWithText("Temps restant : 4:59").assertExists()
    }
}
