package com.galmelix.qrtaggame

import android.util.TypedValue
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsWithAppThemeAndWritesUsageLogs() {
        val activity = rule.activity
        assertEquals("Oops, You're Dead", activity.getString(R.string.app_name))

        // The manifest starts the activity on the splash theme; onCreate switches to the app theme.
        val background = TypedValue()
        activity.theme.resolveAttribute(android.R.attr.windowBackground, background, true)
        assertNotEquals(R.drawable.launch_splash, background.resourceId)

        val logDir = File(activity.getExternalFilesDir(null) ?: activity.filesDir, "firestore-logs")
        // The process keeps the logger: the first start creates the logs, a later one points it
        // here, where each test begins with empty files.
        logDir.mkdirs()
        AndroidFirestoreUsageLogger.info("usage_log_probe")
        assertTrue(File(logDir, "android-info.log").readText().contains("usage_log_probe"))
    }
}
