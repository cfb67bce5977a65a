/*
 * Drives the bug report overlay under Robolectric and checks what reaches Firestore and Storage.
 * Each test signs up a fresh user, so reportsBy can pick out that user's reports, then taps BUG to
 * open the form. The first test sends a note with a screenshot and a debug log. It checks the
 * stored paths, count and sizes, then shows that a second submission right after is refused. The
 * second test shows that a blank note is refused and nothing is stored.
 */
package com.galmelix.qrtaggame.bugreport

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.galmelix.qrtaggame.game.ActiveGameUiState
import com.galmelix.qrtaggame.game.GameSnapshot
import com.galmelix.qrtaggame.game.GameSyncSettings
import com.galmelix.qrtaggame.game.LocationUploadState
import com.galmelix.qrtaggame.ui.gametheme.GameThemeDefaults
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BugReportButtonOverlayTest {
    @get:Rule
    val rule = createComposeRule()

    /** Signs a new player in and shows the overlay for them; answers their uid. */
    private fun showOverlayForNewPlayer(): String {
        // A random email per call gives each test its own uid, so reports from other tests never
        // match the createdByUserId query in reportsBy. Reading .result at once needs the sign-up
        // task to have finished by then.
        val uid = FirebaseAuth.getInstance()
            .createUserWithEmailAndPassword("bug-${UUID.randomUUID()}@example.org", "secret1").result.user!!.uid
        // The snapshot is built once, so snapshotProvider hands the overlay the same
        // defaults-built state on every call.
        val snapshot = BugReportSnapshot(
            uid, "Tester", "GameDashboard", ActiveGameUiState(), GameSnapshot(), GameSyncSettings(),
            LocationUploadState(), false, false, emptyList(),
        )
        rule.setContent { BugReportButtonOverlay(GameThemeDefaults.default, enabled = true, snapshotProvider = { snapshot }) }
        // Opening the form comes last, so every caller starts with the form already on screen.
        rule.onNodeWithText("BUG").performClick()
        return uid
    }

    /**
     * Every report assertion goes through this query, so counts stay limited to the current test's
     * user.
     */
    private fun reportsBy(uid: String): List<DocumentSnapshot> =
        FirebaseFirestore.getInstance().collection("bugReports").whereEqualTo("createdByUserId", uid).get().result.documents

    /**
     * Polls the semantics tree for up to 10 seconds, because the texts waited for appear only
     * after work that finishes after the click returns.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun reportWithScreenshotIsStoredWithAttachmentsAndASecondWithinTheCooldownIsRefused() {
        val uid = showOverlayForNewPlayer()
        rule.onNodeWithText("What happened?").performTextInput("Radar froze after the bite")
        // Picks the second toggleable node in the form, so the test depends on the order of the
        // toggles.
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick() // Attach compact debug log
        rule.onNodeWithText("Attach screenshot").performScrollTo().performClick()
        // Attach confirms the screenshot, and the submit label becomes Submit + Files only after
        // that, which the next line waits for.
        rule.onNodeWithText("Attach").performClick()
        waitForText("Submit + Files")
        rule.onNodeWithText("Submit + Files").performScrollTo().performClick()
        waitForText("Bug report sent with screenshot and debug log. Thank you!")

        val report = reportsBy(uid).single()
        assertEquals("Radar froze after the bite", report.getString("description"))
        val summary = report.get("attachmentSummary") as Map<*, *>
        // Both paths sit under the new report's own document id, so they can only be built after
        // the report is read back.
        val screenshotPath = "bugReports/${report.id}/attachments/screenshot.jpg"
        val debugLogPath = "bugReports/${report.id}/attachments/debug-log.txt"
        // attachmentCount 2 covers the screenshot plus the debug log; Firestore hands whole
        // numbers back as Long, hence 2L.
        assertEquals(listOf(screenshotPath, debugLogPath, 2L), listOf(summary["screenshotStoragePath"], summary["debugLogStoragePath"], summary["attachmentCount"]))
        val stored = FirebaseStorage.getInstance().objects
        // The size recorded in the summary must equal the number of bytes actually stored for the
        // screenshot.
        assertEquals(summary["screenshotSizeBytes"], stored.getValue(screenshotPath).bytes.size.toLong())
        // The debug log text must contain the report's description.
        assertTrue(String(stored.getValue(debugLogPath).bytes).contains("Radar froze after the bite"))

        // A second note sent right after the first must hit the cooldown message and leave the
        // stored count at one.
        rule.onNodeWithText("What happened?").performTextInput("Still frozen")
        rule.onNodeWithText("Submit").performScrollTo().performClick()
        rule.onNodeWithText("Give it a few seconds before sending another report.").assertExists()
        assertEquals(1, reportsBy(uid).size)
    }

    @Test
    fun emptyDescriptionIsRefused() {
        val uid = showOverlayForNewPlayer()
        // Three spaces are refused like an empty note, and no report is written for this uid.
        rule.onNodeWithText("What happened?").performTextInput("   ")
        rule.onNodeWithText("Submit").performScrollTo().performClick()
        rule.onNodeWithText("Add a short note first.").assertExists()
        assertTrue(reportsBy(uid).isEmpty())
    }
}
