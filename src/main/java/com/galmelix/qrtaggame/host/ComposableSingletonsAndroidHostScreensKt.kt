@file:Suppress("FunctionName", "PrivatePropertyName", "ClassName")

package com.galmelix.qrtaggame.host

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.galmelix.qrtaggame.copy.HostCopy
import com.galmelix.qrtaggame.localization.playerStringResource

/**
 * Each val is one button label as a RowScope composable. Being object properties, each is built
 * once and the same instance is shared by every caller.
 */
internal object `ComposableSingletons$AndroidHostScreensKt` {
    val `lambda$494565845`: @Composable RowScope.() -> Unit = {
        Text(playerStringResource(HostCopy.Setup.useCurrentLocation))
    }

    /**
     * The back label is drawn in FontWeight.Black and kept to one line.
     */
    val `lambda$-2141846493`: @Composable RowScope.() -> Unit = {
        Text(
            playerStringResource(HostCopy.Common.back),
            fontWeight = FontWeight.Black,
            maxLines = 1
        )
    }

    val `lambda$-1212299157`: @Composable RowScope.() -> Unit = {
        Text("Decline")
    }

    val `lambda$831103977`: @Composable RowScope.() -> Unit = {
        Text("Accept")
    }

    /**
     * With maxLines = 1 and the default clip overflow, a longer translation is cut off rather than
     * wrapping and making the row taller.
     */
    val `lambda$1141022614`: @Composable RowScope.() -> Unit = {
        Text(
            playerStringResource(HostCopy.Map.zoomOut),
            maxLines = 1
        )
    }

    val `lambda$1607745933`: @Composable RowScope.() -> Unit = {
        Text(
            playerStringResource(HostCopy.Map.zoomAuto),
            maxLines = 1
        )
    }

    val `lambda$-457334130`: @Composable RowScope.() -> Unit = {
        Text(
            playerStringResource(HostCopy.Map.zoomIn),
            maxLines = 1
        )
    }

    val `lambda$1437701984`: @Composable RowScope.() -> Unit = {
        Text(
            playerStringResource(HostCopy.Map.resetCtfMarkers),
            maxLines = 1
        )
    }

    val `lambda$1636688862`: @Composable RowScope.() -> Unit = {
        Text(playerStringResource(HostCopy.Common.close))
    }
}
