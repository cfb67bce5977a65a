/*
 * Holds the host remote-control button labels as lambdas that are created once and reused across
 * recompositions. Each has a RowScope receiver so it can fill a Row-based button slot. Each
 * resolves its text from a HostCopy key through playerStringResource when it composes.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import com.galmelix.qrtaggame.copy.HostCopy
import com.galmelix.qrtaggame.localization.playerStringResource

/**
 * Composable lambda singletons used by the host remote controls.
 */
internal object `ComposableSingletons$HostRemoteControlsKt` {
    /**
     * Clip, with softWrap off and maxLines 1, keeps the label on one line and cuts it at the
     * button edge instead of wrapping it or adding an ellipsis.
     */
    internal val `cancelOutlinedLabel`:  @Composable() (RowScope.() -> Unit) = @Composable() {
        Text(
            text = playerStringResource(HostCopy.Common.cancel),
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1,
        )
    }

    /**
     * Uses the same single-line clipping as cancelOutlinedLabel.
     */
    internal val `qrOutlinedLabel`: @Composable() (RowScope.() -> Unit) = @Composable() {
        Text(
            text = playerStringResource(HostCopy.RemoteControls.qr),
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1,
        )
    }

    internal val `resumeButtonLabel`:  @Composable() (RowScope.() -> Unit) = @Composable() {
        Text(playerStringResource(HostCopy.RemoteControls.resume))
    }

    internal val `pauseButtonLabel`:  @Composable() (RowScope.() -> Unit) = @Composable() {
        Text(playerStringResource(HostCopy.RemoteControls.pause))
    }

    internal val `rematchButtonLabel`:  @Composable() (RowScope.() -> Unit) = @Composable() {
        Text(playerStringResource(HostCopy.RemoteControls.rematch))
    }

    internal val `closeOutlinedLabel`:  @Composable() (RowScope.() -> Unit) = @Composable() {
        Text(playerStringResource(HostCopy.Common.close))
    }

    /**
     * Renders the same HostCopy.Common.close text as closeOutlinedLabel, but as a separate lambda
     * instance.
     */
    internal val `closeOutlinedLabel-Alt`:  @Composable() (RowScope.() -> Unit) = @Composable() {
        Text(playerStringResource(HostCopy.Common.close))
    }
}
