/*
 * Renders the zombie tag game screen and provides small helpers that read or write Compose
 * MutableState holders, so callers change panel flags, timestamps and feedback text through named
 * functions instead of touching .value directly. The composable stacks a themed backdrop, a
 * cropped role image, a dark scrim and an overlay pass, then draws a scrolling column with a
 * header, a details card and one role-specific action area. It holds no game state of its own:
 * panel flags and the report target come in from the caller as MutableState, and the buttons here
 * only set those flags to true. Bite feedback goes through a throttle that stores the text it
 * shows and the time it was shown.
 */
package com.galmelix.qrtaggame.game

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.galmelix.qrtaggame.R
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.ui.gametheme.GameTheme
import com.galmelix.qrtaggame.ui.oyd.OydButtonTone
import com.galmelix.qrtaggame.ui.oyd.OydCard

// Reads and writes the screen's state holders and builds the zombie tag game layout
// with its backdrop, header, action buttons and survivor panel.
private fun isTagPanelShown(state: MutableState<Boolean>): Boolean = state.value
/**
 * Unlike its neighbours this setter is internal, so other files in the module can open the tag
 * panel through the same holder that the survivor QR button sets here.
 */
internal fun setTagPanelShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isBitePanelShown(state: MutableState<Boolean>): Boolean = state.value
private fun setBitePanelShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readLastSeenTime(state: MutableState<Long>): Long = state.value
private fun writeLastSeenTime(state: MutableState<Long>, value: Long) { state.value = value }
private fun readLastUploadTime(state: MutableState<Long>): Long = state.value
private fun writeLastUploadTime(state: MutableState<Long>, value: Long) { state.value = value }
private fun readZoomLevel(state: MutableState<Float?>): Float? = state.value
private fun readRadarTarget(state: MutableState<RadarReportTarget?>): RadarReportTarget? = state.value

private fun isSurvivorPanelOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setSurvivorPanelOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readBiteFeedback(state: MutableState<String>): String = state.value
private fun readStatusMessage(state: MutableState<String>): String = state.value

private fun readBiteTime(state: MutableState<Long>): Long = state.value

private fun writeBiteTime(state: MutableState<Long>, value: Long) { state.value = value }

private fun isZombieScanVisible(state: MutableState<Boolean>): Boolean = state.value
private fun setZombieScanVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isActionBusy(state: MutableState<Boolean>): Boolean = state.value
private fun setActionBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readCaption(state: MutableState<String>): String = state.value

/**
 * Shows a new bite feedback text at most once every 1.5 seconds. A text that arrives inside that
 * window is discarded rather than held, so the caller must send it again for it to appear.
 */
private fun queueZombieTagBiteFeedback(
    feedback: MutableState<String>,
    lastFeedbackAt: MutableState<Long>,
    text: String
) {
    // Blank text, or a repeat of the text already shown, returns early without touching the
    // timestamp, so identical messages never restart the throttle window.
    if (text.isBlank() || text == readBiteFeedback(feedback)) return
    val now = System.currentTimeMillis()
    // For example, if the last text was shown at 10_000 ms, a call at 11_200 gives 1_200 < 1_500
    // and is dropped. A call at 11_600 gives 1_600, so it is shown and the stamp moves to 11_600.
    if (now - readBiteTime(lastFeedbackAt) >= 1_500L) {
        // Text and time are written together, so the stamp always marks when the text now shown
        // appeared.
        setBiteFeedback(feedback, text)
        writeBiteTime(lastFeedbackAt, now)
    }
}

/**
 * Everything is passed in, and the MutableState parameters are only forwarded or set to true here.
 * The caller therefore decides when panels close and what gets reported, and most parameters go
 * straight through to ZombieTagGameDetails.
 */
@Composable
private fun ZombieTagGameContent(
    theme: GameTheme,
    visuals: ZombieTagRoleVisuals,
    imageRes: Int,
    isZombie: Boolean,
    roleCopy: ZombieTagRoleCopy,
    survivorCount: Int,
    zombieCount: Int,
    statusText: String,
    hasScanned: Boolean,
    uploadState: LocationUploadState,
    location: GamePlayerLocation?,
    targetId: String,
    onReport: (String, Double, Double, Double?) -> Unit,
    player: GamePlayer,
    snapshot: GameSnapshot,
    taggingState: ProximityTaggingUiState,
    syncSettings: GameSyncSettings,
    zoneName: String,
    zombies: List<GamePlayer>,
    survivors: List<GamePlayer>,
    sightings: Map<String, PlayerSighting>,
    onAction: (RadarAction) -> Unit,
    isTracking: Boolean,
    trackingState: MutableState<LocationTrackingUiState?>,
    hintText: String,
    caption: String,
    label: String,
    note: String,
    stage: Int,
    elapsedMillis: Long,
    level: Int,
    reportState: MutableState<RadarReportTarget?>,
    scanPanelState: MutableState<Boolean>,
    qrPanelState: MutableState<Boolean>
) {
    // Box children draw in declaration order. The backdrop is the bottom layer, followed by the
    // image, the scrim, the overlay backdrop and finally the scrolling content, so reordering them
    // changes what covers what.
    Box(modifier = Modifier.fillMaxSize()) {
        ZombieTagThemeRoleBackdrop(theme = theme, visuals = visuals, modifier = Modifier.fillMaxSize())
        // The image is decorative, so it has no content description. Its strength comes from
        // visuals.backgroundImageAlpha, and ContentScale.Crop fills the screen at any aspect
        // ratio.
        Image(
            painter = painterResource(imageRes),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(alpha = visuals.backgroundImageAlpha),
            contentScale = ContentScale.Crop
        )
        // This black layer darkens the backdrop and image beneath it by visuals.blackScrimAlpha.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = visuals.blackScrimAlpha))
        )
        // The same backdrop is drawn again with isOverlay = true, above the scrim, so whatever it
        // draws in overlay mode is not darkened.
        ZombieTagThemeRoleBackdrop(
            theme = theme,
            visuals = visuals,
            modifier = Modifier.fillMaxSize(),
            isOverlay = true
        )
        // The bottom spacer reuses this value, so the final gap follows any change made here.
        val spacing = 12.dp
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(spacing),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Together with the 12 dp spacedBy gap, this spacer makes the header start 20 dp below
            // the padded top edge.
            Spacer(modifier = Modifier.height(8.dp))
            // The counts are turned into text here, so the header shows them exactly as given,
            // including zero.
            ZombieTagHeaderPanel(
                theme = theme,
                visuals = visuals,
                isZombie = isZombie,
                title = roleCopy.title,
                subtitle = roleCopy.subtitle,
                survivorCountText = survivorCount.toString(),
                zombieCountText = zombieCount.toString(),
                statusText = statusText,
                modifier = Modifier.fillMaxWidth()
            )
            // The card's alpha values are fixed here, so only its accent and fill change with the
            // role's visuals.
            OydCard(
                theme = theme,
                modifier = Modifier.fillMaxWidth(),
                accent = visuals.roleAccent,
                fill = visuals.panelFill,
                fillAlpha = 0.64f,
                rimAlpha = 0.92f
            ) {
                ZombieTagGameDetails(
                    player = player,
                    snapshot = snapshot,
                    isZombie = isZombie,
                    taggingState = taggingState,
                    syncSettings = syncSettings,
                    hasScanned = hasScanned,
                    theme = theme,
                    zoneName = zoneName,
                    zombies = zombies,
                    survivors = survivors,
                    sightings = sightings,
                    onAction = onAction,
                    isTracking = isTracking,
                    trackingState = trackingState,
                    hintText = hintText,
                    caption = caption,
                    label = label,
                    note = note,
                    stage = stage,
                    visuals = visuals,
                    elapsedMillis = elapsedMillis,
                    level = level,
                    reportState = reportState,
                )
            }
            // The role picks exactly one action area: zombies get the scan button, and survivors
            // get the QR button plus the item report panel.
            if (isZombie) {
                // The button stays disabled until hasScanned is true, and at that same moment its
                // subtitle switches from the waiting text to the scan text.
                ZombieTagActionButton(
                    theme = theme,
                    title = playerStringResource(R.string.zombie_tag_action_zombie_scan),
                    subtitle = if (hasScanned) {
                        playerStringResource(R.string.zombie_tag_action_zombie_scan_subtitle)
                    } else {
                        playerStringResource(R.string.zombie_tag_action_zombie_waiting)
                    },
                    tone = OydButtonTone.Danger,
                    enabled = hasScanned
                ) {
                    // This only opens the bite panel; nothing in this file sets the flag back to
                    // false.
                    setBitePanelShown(scanPanelState, true)
                }
            } else {
                ZombieTagActionButton(
                    theme = theme,
                    title = playerStringResource(R.string.zombie_tag_action_survivor_qr),
                    subtitle = playerStringResource(R.string.zombie_tag_action_survivor_qr_subtitle),
                    tone = OydButtonTone.Shop,
                    enabled = true
                ) {
                    // The survivor QR button is always enabled and only raises qrPanelState.
                    setTagPanelShown(qrPanelState, true)
                }
                // Falls back to the player's known location, dropping coordinates outside the valid range.
                val reportLatitude = uploadState.lastLatitude
                    ?: location?.latitude?.takeIf { it in -90.0..90.0 }
                // The range check applies only to the fallback values. Each coordinate falls back
                // separately, so latitude can come from the last upload while longitude comes from
                // the stored location.
                val reportLongitude = uploadState.lastLongitude
                    ?: location?.longitude?.takeIf { it in -180.0..180.0 }
                // Accuracy has no range check and may stay null; it is passed on to onReport as it
                // is.
                val reportAccuracy = uploadState.lastAccuracyMeters ?: location?.accuracyMeters
                // For example, with no upload values and a stored latitude of 95.0, reportLatitude
                // becomes null, so hasFix is false even if the longitude is valid.
                val hasReportFix = reportLatitude != null && reportLongitude != null
                ZombieTagSurvivorItemPanel(
                    theme = theme,
                    targetId = targetId,
                    hasFix = hasReportFix
                ) {
                    // The report is sent only when both coordinates exist and targetId is not
                    // blank; otherwise the tap does nothing.
                    reportLatitude?.let { lat ->
                        reportLongitude?.let { lng ->
                            if (targetId.isNotBlank()) onReport(targetId, lat, lng, reportAccuracy)
                        }
                    }
                }
            }
            // Because spacedBy adds 12 dp before this spacer, the content ends 24 dp below the
            // last panel, inside the 14 dp padding.
            Spacer(modifier = Modifier.height(spacing))
        }
    }
}
