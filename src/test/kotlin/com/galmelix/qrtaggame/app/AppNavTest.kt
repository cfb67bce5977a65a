/*
 * Drives the whole app on Robolectric, from sign-up through each Home screen, hosting a game on
 * this phone and a second player joining and tagging a host. A RuleChain wraps the activity rule
 * in a TestWatcher, so each test's auth state is set before MainActivity starts. The helpers share
 * one loop, waitFor, which steps the Compose clock by hand; click and waitForText are built on it.
 * The join test swaps in a camera preview through showAppWithScanner, and scan passes values to
 * whichever callback that preview last stored, so showAppWithScanner must run before scan.
 */
package com.galmelix.qrtaggame.app

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.galmelix.qrtaggame.MainActivity
import com.galmelix.qrtaggame.compliance.LegalAgreementPreference
import com.galmelix.qrtaggame.host.AndroidHostSetupConfig
import com.galmelix.qrtaggame.host.AndroidHostViewModel
import com.galmelix.qrtaggame.scan.LocalQrCameraPreview
import com.google.firebase.auth.FirebaseAuth
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppNavTest {
    /**
     * Not a rule of its own: it runs only as the inner rule of chain, which is what lets the
     * watcher act before the activity is created.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    // Runs before the activity starts: every test begins signed out, as a fresh install does.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : TestWatcher() {
        override fun starting(description: Description) {
            FirebaseAuth.getInstance().signOut()
            // Test methods named with the prefix "newPlayer" keep this signed-out state and see
            // the terms and sign-in screens.
            if (description.methodName.startsWith("newPlayer")) return
            // Everyone else starts as a player who has agreed to the terms and is signed in.
            LegalAgreementPreference.accept(context)
            // The nanoTime suffix gives every run a new address, so it never meets an account left
            // by an earlier test.
            FirebaseAuth.getInstance().createUserWithEmailAndPassword("ghoul-${System.nanoTime()}@example.test", "graveyard")
        }
    }).around(rule)

    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    // Home's mascot clock ticks every frame, so the test moves the clock itself instead of waiting
    // for the app to fall idle.
    private fun waitFor(what: String, timeoutMillis: Long = 10_000, done: () -> Boolean) {
        // Nothing here sets this back to true, so from the first wait onward the clock moves only
        // when a wait steps it.
        rule.mainClock.autoAdvance = false
        // The deadline uses wall time, not the Compose clock, so timeoutMillis limits real seconds
        // however many 100 ms steps fit in them.
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (!done()) {
            // On timeout, check throws IllegalStateException carrying the semantics tree printed
            // to depth 99, showing what was on screen instead.
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what in " + rule.onAllNodes(isRoot()).printToString(maxDepth = 99) }
            rule.mainClock.advanceTimeBy(100)
            // Runs the work posted to the main looper, so results delivered there can change state
            // before done is checked again.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Matches whole texts regardless of case, so "JOIN A GAME" also finds a node reading "Join a
     * Game".
     */
    private fun waitForText(text: String, timeoutMillis: Long = 10_000) =
        waitFor(text, timeoutMillis) { rule.onAllNodesWithText(text, ignoreCase = true).fetchSemanticsNodes().isNotEmpty() }

    // Waits until the control is enabled, then clicks it where it stands, scrolled into view or not.
    private fun click(text: String, timeoutMillis: Long = 10_000) {
        // A node qualifies when its text matches, ignoring case, and it carries a click action.
        val enabled = hasText(text, ignoreCase = true) and hasClickAction()
        waitFor(text, timeoutMillis) { rule.onAllNodes(enabled).fetchSemanticsNodes().isNotEmpty() }
        // Sends the OnClick action instead of a touch at coordinates, and onFirst takes the first
        // match when several nodes qualify.
        rule.onAllNodes(enabled).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    // The camera is a device: here the scan screens get decoded values in place of its frames.
    private var scanner: ((List<String>) -> Boolean)? = null
    private var newContentComposed = false

    private fun showAppWithScanner() {
        // Unlike the Home test, this grants the camera, so a scan screen has permission to show
        // the preview.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        rule.runOnUiThread {
            rule.activity.setContent {
                newContentComposed = true
                // The preview lambda stores the scan callback and ignores its second argument.
                CompositionLocalProvider(LocalQrCameraPreview provides { onQrValuesScanned, _ -> scanner = onQrValuesScanned }) {
                    OopsYoureDeadApp()
                }
            }
        }
        // The new content composes on a later frame; until then clicks land in the content it replaces.
        waitFor("the new content") { newContentComposed }
    }

    private fun scan(value: String) {
        // Clearing it first means the wait below passes only after a preview stores a callback
        // again, not on one left by an earlier screen.
        scanner = null
        waitFor("the scanner") { scanner != null }
        // check fails the test if the scan screen rejects the value.
        rule.runOnUiThread { check(scanner!!(listOf(value))) }
    }

    @Test
    fun newPlayerAgreesToTheTermsCreatesAnAccountAndReachesHome() {
        // The terms' checkbox is found as the only toggleable node and is scrolled into view
        // before the click.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        rule.onNodeWithText("I Agree").performClick()
        waitFor("the terms to close") { rule.onAllNodesWithText("I Agree").fetchSemanticsNodes().isEmpty() }
        waitForText("Email")
        rule.onNodeWithText("Email").performTextInput("ghoul-${System.nanoTime()}@example.test")
        rule.onNodeWithText("Password").performTextInput("graveyard")
        click("CREATE ACCOUNT")
        waitForText("JOIN A GAME")
    }

    @Test
    fun eachHomeButtonReachesItsScreenAndBackReturns() {
        waitForText("JOIN A GAME")
        // Each entry pairs a Home button with a text on its screen and that screen's way back;
        // without showAppWithScanner no camera permission is granted, so joining shows "Camera
        // Needed".
        for ((button, screen, back) in listOf(
            Triple("PROFILE", "PLAYER FILE", "BACK"),
            Triple("JOIN A GAME", "Camera Needed", "CANCEL"),
            Triple("HOST A GAME", "Android Host Setup", "BACK"),
            Triple("SHOP", "Shop", "BACK"),
        )) {
            click(button)
            waitForText(screen)
            click(back)
            waitForText("JOIN A GAME")
        }
        click("LOG OUT")
        waitForText("CREATE ACCOUNT")
    }

    @Test
    fun playerHostsAGameOnThisPhoneFromSetupToStop() {
        // The phone stands at the play zone's center, which "Use Current Location" reads.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 49.2827; longitude = -123.1207; time = System.currentTimeMillis() }
        shadowOf(context.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        waitForText("JOIN A GAME")
        click("HOST A GAME")
        click("Use Current Location")
        click("CREATE LOBBY")
        click("START GAME")
        waitForText("SYNCING PLAYERS")
        // Waits up to 30 seconds for the play screen after syncing.
        waitForText("Acquire Target", 30_000)
        click("Stop")
        click("Confirm Stop")
        click("Leave Server", 20_000)
        click("Leave")
        waitForText("JOIN A GAME")
    }

    @Test
    fun secondPlayerJoinsThroughTheInvitePayloadAndTagsTheHostByItsPlayerCode() {
        val host = AndroidHostViewModel()
        // The host is a separate view model outside the UI, with host id "host_crypt" and a play
        // zone of 100 m radius around the same point.
        host.createHostSession("host_crypt", "Hosty", "sprite", "", "", 0, AndroidHostSetupConfig(serverName = "Crypt Night", playZoneCenterLat = 49.2827, playZoneCenterLng = -123.1207, playZoneRadiusMeters = 100))
        waitFor("the hosted lobby") { host.state.value.session != null }
        val session = host.state.value.session!!
        showAppWithScanner()

        click("JOIN A GAME")
        scan(session.joinPayload)
        // The confirmation reads the server that the scanned code names.
        waitForText("Crypt Night")
        rule.onNodeWithText("Display Name").performTextInput("Wraith")
        click("Join Game")
        waitForText("Game Lobby")
        waitForText("Hosty")
        // Checks the join from the host's side, not only on this screen.
        waitFor("Wraith in the host's lobby") { host.state.value.players.any { it.displayName == "Wraith" } }

        host.startAndroidHostedGame()
        click("SCAN", 30_000)
        // The scanned code names the player id given to createHostSession and the hosted server.
        scan("qrtaggame://player?playerId=host_crypt&serverId=${session.serverId}")
        // single throws unless exactly one player has that id; the wait ends when the host's state
        // marks it as no longer alive.
        waitFor("the host tagged out") { host.state.value.players.single { it.playerId == "host_crypt" }.isAlive.not() }
    }
}
