/*
 * Tests email sign-up, sign-out, sign-in and the wrong-password error on SignInScreen with a real
 * AuthViewModel. showApp shows the sign-in screen while the state holds no user and a text with
 * the user's uid otherwise, so each assertion on the screen also checks the state. Every test
 * starts signed out, and a fresh AuthViewModel is built after each step to check what a later
 * start of the app would find.
 */
package com.galmelix.qrtaggame.auth

import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.galmelix.qrtaggame.app.SignInScreen
import com.galmelix.qrtaggame.ui.gametheme.GameThemeDefaults
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// A phone-sized screen: on the default 470dp-high one the form's buttons are squeezed off the bottom.
@Config(qualifiers = "w411dp-h891dp")
class SignInTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * JUnit makes a new instance for each test, so each test uses its own address.
     */
    private val email = "ghoul-${System.nanoTime()}@example.test"

    @Before
    fun signedOut() {
        FirebaseAuth.getInstance().signOut()
    }

    // As AppNav does: the sign-in screen stands only while nobody is signed in.
    private fun showApp(authViewModel: AuthViewModel) = rule.setContent {
        // collectAsState recomposes on every state change, which switches between the two branches
        // below.
        val authState by authViewModel.state.collectAsState()
        val user = authState.user
        if (user == null) SignInScreen(GameThemeDefaults.default, authState, authViewModel) else Text("Signed in as ${user.uid}")
    }

    private fun submit(password: String, button: String) {
        rule.onNodeWithText("Email").performTextInput(email)
        rule.onNodeWithText("Password").performTextInput(password)
        // The button is found by exact, case-sensitive text, such as "CREATE ACCOUNT" or "LOG IN".
        rule.onNodeWithText(button).performClick()
    }

    @Test
    fun createAccountSignOutAndSignInAgain() {
        val authViewModel = AuthViewModel()
        showApp(authViewModel)

        submit("graveyard", "CREATE ACCOUNT")
        // !! fails the test if the click left no user in the state.
        val uid = authViewModel.state.value.user!!.uid
        rule.onNodeWithText("Signed in as $uid").assertExists()
        // The next start of the app finds the player still signed in and skips sign-in.
        assertEquals(uid, AuthViewModel().state.value.user?.uid)

        rule.runOnIdle { authViewModel.signOut() }
        rule.onNodeWithText("LOG IN").assertExists()
        // After signOut a new view model also finds no user.
        assertNull(AuthViewModel().state.value.user)

        submit("graveyard", "LOG IN")
        rule.onNodeWithText("Signed in as $uid").assertExists()
    }

    @Test
    fun wrongPasswordShowsTheError() {
        val authViewModel = AuthViewModel()
        // The account is created and signed out on the view model before anything is composed, so
        // the screen opens on sign-in.
        authViewModel.createAccount(email, "graveyard")
        authViewModel.signOut()
        showApp(authViewModel)

        submit("cemetery", "LOG IN")
        // The text is read from the state, so the test checks that the error is shown without
        // depending on its wording.
        val error = authViewModel.state.value.error!!
        rule.onNodeWithText(error).assertExists()
        assertNull(authViewModel.state.value.user)
    }
}
