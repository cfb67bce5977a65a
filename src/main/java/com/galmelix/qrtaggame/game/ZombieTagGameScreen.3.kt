package com.galmelix.qrtaggame.game

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galmelix.qrtaggame.R
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.ui.gametheme.GameTheme

private const val ZOMBIE_TAG_ROLE_MAP_HEIGHT_DP = 320

@Composable
private fun ZombieTagRadarContent(
    player: GamePlayer?,
    snapshot: GameSnapshot,
    isZombie: Boolean,
    state: ProximityTaggingUiState,
    settings: GameSyncSettings,
    canTag: Boolean,
    theme: GameTheme,
    localTitle: String,
    teammates: List<GamePlayer>,
    enemies: List<GamePlayer>,
    markers: Map<String, GamePlayerLocation>,
    onTagRequested: (String) -> Unit,
    highlightSupplyCrates: Boolean,
    reportTargetState: MutableState<RadarReportTarget?>,
    topLeftLabel: String,
    topLeftValue: String,
    topRightLabel: String,
    topRightValue: String,
    percentage: Int,
    visuals: ZombieTagRoleVisuals,
    shieldSeconds: Long,
    shrinkSeconds: Int,
    zoomRadiusMetersState: MutableState<Float>
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(ZOMBIE_TAG_ROLE_MAP_HEIGHT_DP.dp)
    ) {
        val localPlayerId = player?.playerId
        val currentSnapshot = snapshot
        val zoomRadiusMeters = zoomRadiusMetersState.value
        val markerAlpha = if (isZombie) 1f else 0.92f
        // Proximity tagging needs both the local setting and the snapshot flag, an active game,
        // the zombie role and canTag; any false disables it.
        RadarView(
            theme = theme,
            localPlayerId = localPlayerId,
            localTitle = localTitle,
            teammates = teammates,
            enemies = enemies,
            markers = markers,
            defaultRadiusMeters = 50.0,
            playZone = currentSnapshot.playZone,
            zoomRadiusMeters = zoomRadiusMeters,
            playZonePortion = .55f,
            zoneAlpha = markerAlpha,
            tagAttempt = state.target,
            proximityTaggingEnabled = settings.allowProximityTagging &&
                currentSnapshot.allowProximityTagging &&
                currentSnapshot.isActive &&
                isZombie &&
                canTag,
            onTagRequested = onTagRequested,
            tagActionLabel = playerStringResource(R.string.zombie_tag_bite_action),
            tagActorLabel = playerStringResource(R.string.zombie_tag_biting_action),
            tagHoldSeconds = currentSnapshot.proximityTagHoldSeconds,
            tagCompletionPrefix = proximityTagHoldHint(
                holdSeconds = currentSnapshot.proximityTagHoldSeconds,
                action = "bite"
            ),
            showGlowingObjectives = true,
            onGlowingObjectiveReport = remember(highlightSupplyCrates, reportTargetState) {
                {
                    // The lambda is remembered per highlight flag and state holder, so it is
                    // rebuilt when highlighting toggles and never reads a stale flag.
                    item: RadarReportTarget ->
                    // Only supply crates can be reported, and only while they are highlighted
                    if (highlightSupplyCrates && item.objectiveType.equals("zombie_supply_crate", ignoreCase = true)) {
                        reportTargetState.value = item
                    }
                }
            }
        )

        RadarCornerBadge(
            theme = theme,
            label = topLeftLabel,
            value = topLeftValue,
            modifier = Modifier
                .align(Alignment.TopStart),
            leading = true
        )
        RadarCornerBadge(
            theme = theme,
            label = topRightLabel,
            value = topRightValue,
            modifier = Modifier
                .align(Alignment.TopEnd),
            highlighted = !isZombie,
            emphasized = isZombie
        )
        RadarCornerBadge(
            theme = theme,
            label = "◌",
            value = "$percentage%",
            modifier = Modifier
                .align(Alignment.BottomEnd),
            accentColor = visuals.roleAccent
        )

        // The shield badge appears only while crates are highlighted and time remains; zero or
        // negative hides it.
        if (highlightSupplyCrates && shieldSeconds > 0) {
            RadarCornerBadge(
                theme = theme,
                label = "\uD83D\uDEE1",
                value = "${shieldSeconds}s",
                modifier = Modifier.align(Alignment.BottomStart),
                emphasized = true
            )
        }

        // Zero or negative seconds hide the shrink banner.
        if (shrinkSeconds > 0) {
            ZombieTagShrinkWarningBanner(
                theme = theme,
                seconds = shrinkSeconds,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .padding(horizontal = 6.dp, vertical = 6.dp)
            )
        }
    }
}

private fun MutableState<Long>.readShieldSeconds(): Long = value

private fun MutableState<Long>.setShieldSeconds(value: Long) {
    this.value = value
}

private fun MutableState<RadarReportTarget?>.reportRadarTarget(
    onGlowingObjectiveReport: (RadarReportTarget, Double?, Double?, Float?) -> Unit,
    target: RadarReportTarget,
    userLocation: GamePlayerLocation?
) {
    // A missing location passes null for latitude, longitude and accuracy alike.
    onGlowingObjectiveReport(
        target,
        userLocation?.latitude,
        userLocation?.longitude,
        userLocation?.accuracyMeters
    )
    // The pending target is cleared only after the callback returns, so the callback still sees it
    // set.
    value = null
}

private fun MutableState<Boolean>.handleSubmittedValue(
    onSubmitted: (String) -> Unit,
    rawValue: String
) {
    // The flag is cleared before the callback, so a callback that sets it back to true keeps that
    // value.
    value = false
    onSubmitted(rawValue)
}

// Splits a status line into a headline and a body at the first sentence break.
private fun splitZombieTagRoleCopy(text: String, fallbackHeadline: String): ZombieTagRoleCopy {
    // Newlines and runs of whitespace collapse to single spaces first, so "Bitten.\nRun" still
    // matches ". " below.
    val normalized = text.replace("\n", " ").replace(Regex("\\s+"), " ").trim()
    // Blank or whitespace-only text yields the fallback headline with an empty body.
    if (normalized.isBlank()) return ZombieTagRoleCopy(fallbackHeadline, "")
    val splitIndex = normalized.indexOf(". ")
    // Headline ends at the first ". " and keeps its period; splitIndex > 0 rejects a leading break
    // and the length check needs a non-empty body. "Bitten. Find a cure" gives "Bitten." and "Find
    // a cure".
    return if (splitIndex > 0 && splitIndex + 2 < normalized.length) {
        ZombieTagRoleCopy(
            normalized.substring(0, splitIndex + 1).trim(),
            normalized.substring(splitIndex + 2).trim()
        )
    } else {
        // Without a usable break, the fallback becomes the headline, or the whole text if the
        // fallback is blank. The body is dropped when it only repeats the fallback, ignoring case.
        ZombieTagRoleCopy(fallbackHeadline.ifBlank { normalized }, normalized.takeUnless { it.equals(fallbackHeadline, ignoreCase = true) }.orEmpty())
    }
}

@Composable
private fun rememberZombieTagRoleVisuals(theme: GameTheme, isZombie: Boolean): ZombieTagRoleVisuals {
    // Colours are recomputed only when the theme or the role changes.
    return remember(theme, isZombie) {
        val roleAccent = if (isZombie) theme.dangerColor else theme.warningColor
        val roleTint = if (isZombie) theme.hostile else theme.info
        val roleGlow = if (isZombie) theme.primaryDarkColor else theme.surfaceAlt
        ZombieTagRoleVisuals(
            roleAccent,
            roleGlow,
            roleTint,
            theme.surfaceColor,
            if (isZombie) theme.dangerColor else theme.warningColor,
            if (isZombie) theme.warningColor else theme.info,
            if (isZombie) theme.safe else theme.hostile,
            if (theme.id.equals("zombie-tag", true)) 0.86f else 0.54f,
            if (isZombie) 0.3f else 0.26f
        )
    }
}
