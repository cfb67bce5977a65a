/*
 * Starts the app's single screen: it sets the theme, prepares usage logging, crash context and
 * crash reporting with the application context, then shows the composable app inside a full-screen
 * Material surface.
 */
package com.galmelix.qrtaggame

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.galmelix.qrtaggame.app.OopsYoureDeadApp
import com.galmelix.qrtaggame.logging.AndroidCrashReporter
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import com.galmelix.qrtaggame.logging.CrashContextReporter

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the window is created with this theme.
        setTheme(R.style.Theme_QRTagGame)
        super.onCreate(savedInstanceState)
        AndroidFirestoreUsageLogger.init(applicationContext)
        CrashContextReporter.init(applicationContext)
        // Installed before setContent, so it is in place before any composition runs.
        AndroidCrashReporter.install(applicationContext)

        setContent {
            MaterialTheme {
                Surface(
                    modifier = Modifier
                        .fillMaxSize(),
                ) {
                    // Root composable of the whole UI.
                    OopsYoureDeadApp()
                }
            }
        }
    }
}
