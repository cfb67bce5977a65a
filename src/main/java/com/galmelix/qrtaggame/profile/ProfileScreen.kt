/*
 * Renders the player area as a Compose screen with five tabs: profile editing and settings,
 * lifetime stats, trophies, account access, and code redemption. ProfileScreen holds the selected
 * tab, asks for the showcase and entitlement data when it is first shown, and hands each tab its
 * slice of the hoisted UiState objects and callbacks. State kept inside this code is limited to
 * the selected tab, the draft name and avatar, each menu's open flag, and the typed code;
 * everything else comes from parameters and goes out through callbacks. The stat, trophy and grant
 * cards, and the formatters at the end, turn raw doubles, keys and epoch millis into display
 * strings.
 */
package com.galmelix.qrtaggame.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galmelix.qrtaggame.R
import com.galmelix.qrtaggame.copy.PlayerCopy
import com.galmelix.qrtaggame.feedback.GameplayFeedbackSettings
import com.galmelix.qrtaggame.game.DEFAULT_AVATAR_COUNT
import com.galmelix.qrtaggame.game.PlayerTrophy
import com.galmelix.qrtaggame.game.ProfileAccessGrant
import com.galmelix.qrtaggame.game.ProfileEntitlementsUiState
import com.galmelix.qrtaggame.game.ProfileRedeemUiState
import com.galmelix.qrtaggame.game.ProfileSaveUiState
import com.galmelix.qrtaggame.game.ProfileShowcaseUiState
import com.galmelix.qrtaggame.game.UserProfile
import com.galmelix.qrtaggame.game.activeCompatibilityGameModes
import com.galmelix.qrtaggame.game.activeCompatibilityPlanId
import com.galmelix.qrtaggame.localization.PlayerLanguage
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.ui.components.AppScreen
import com.galmelix.qrtaggame.ui.components.AppTextField
import com.galmelix.qrtaggame.ui.gametheme.DisplayMode
import com.galmelix.qrtaggame.ui.gametheme.GameTheme
import com.galmelix.qrtaggame.ui.gametheme.GameThemeDefaults
import com.galmelix.qrtaggame.ui.gametheme.GameThemeEntitlements
import com.galmelix.qrtaggame.ui.oyd.OydActionButton
import com.galmelix.qrtaggame.ui.oyd.OydBadge
import com.galmelix.qrtaggame.ui.oyd.OydButtonTone
import com.galmelix.qrtaggame.ui.oyd.OydFeatureRow
import com.galmelix.qrtaggame.ui.oyd.OydMiniCard
import com.galmelix.qrtaggame.ui.oyd.OydSectionHeader
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToLong

/**
 * Key of the distance entry in the lifetime stats map. ProfileStats lifts it out into a fixed
 * first row and filters it from the sorted remainder, so it never appears twice.
 */
private const val TOTAL_DISTANCE_STAT_KEY = "totalDistanceMeters"

/**
 * The player file, in tabs: the profile (display name, avatar from the sprite sheet, save, the
 * language, default theme, display mode, sound and haptics settings, and log out), lifetime stats,
 * trophies, account access and code redemption. On entry it loads the stats and trophies, then the
 * account's access. focusEntitlements opens it on the redeem area.
 *
 * onSaveProfile gets the display name and the avatar index. Only themes the account owns can be
 * chosen; the others are listed with their DLC label.
 */
@Composable
fun ProfileScreen(
    theme: GameTheme,
    userProfile: UserProfile,
    saveUiState: ProfileSaveUiState,
    showcaseUiState: ProfileShowcaseUiState,
    entitlementsUiState: ProfileEntitlementsUiState,
    redeemUiState: ProfileRedeemUiState,
    focusEntitlements: Boolean,
    language: PlayerLanguage,
    onLanguageSelected: (PlayerLanguage) -> Unit,
    selectedThemeId: String,
    onThemeSelected: (String) -> Unit,
    displayMode: DisplayMode,
    onDisplayModeSelected: (DisplayMode) -> Unit,
    feedbackSettings: GameplayFeedbackSettings,
    onSoundEffectsChanged: (Boolean) -> Unit,
    onHapticsChanged: (Boolean) -> Unit,
    onBack: () -> Unit,
    onSaveProfile: (displayName: String, avatarIndex: Int) -> Unit,
    onLoadShowcase: () -> Unit,
    onLoadEntitlements: () -> Unit,
    onRedeemCode: (String) -> Unit,
    onSignOut: () -> Unit
) {
    // Keyed on focusEntitlements, so the tab starts on Redeem when the flag is true and is reset
    // to the matching tab whenever the flag changes. A tab the player picks survives
    // recomposition, but plain remember does not keep it once the screen leaves composition.
    var selectedTab by remember(focusEntitlements) {
        mutableStateOf(if (focusEntitlements) ProfileTab.Redeem else ProfileTab.Profile)
    }
    // The Unit key runs this once each time the screen enters composition, not on every
    // recomposition. The showcase is requested before the entitlements, and both results come back
    // later through the UiState parameters.
    LaunchedEffect(Unit) {
        onLoadShowcase()
        onLoadEntitlements()
    }

    AppScreen(gameTheme = theme) {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // A blank display name falls back to the Profile tab label, so the header title is
            // never empty.
            OydSectionHeader(
                title = userProfile.displayName.ifBlank { playerStringResource(PlayerCopy.Profile.tabProfile) },
                gameTheme = theme,
                eyebrow = playerStringResource(R.string.copy_profile_player_file_badge),
                subtitle = playerStringResource(R.string.copy_profile_player_file_subtitle)
            )
            // One button per entry of ProfileTab.entries, in declaration order, each weighted
            // equally so they share the row width. The current tab gets the Primary tone and the
            // rest Muted.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                ProfileTab.entries.forEach { tab ->
                    OydActionButton(
                        text = playerStringResource(tab.labelResId),
                        gameTheme = theme,
                        modifier = Modifier.weight(1f),
                        tone = if (tab == selectedTab) OydButtonTone.Primary else OydButtonTone.Muted,
                        onClick = { selectedTab = tab }
                    )
                }
            }
            // The weight gives the active tab all the height left between the header and the back
            // button. This keeps the back button at the bottom and gives the lazy lists inside a
            // bounded height to fill.
            Box(modifier = Modifier.weight(1f)) {
                // Only the selected tab is composed, so state remembered inside a tab, such as an
                // unsaved name or a typed code, is dropped when the player switches to another
                // tab.
                when (selectedTab) {
                    ProfileTab.Profile -> ProfileEditTab(
                        theme, userProfile, saveUiState, entitlementsUiState, language, onLanguageSelected,
                        selectedThemeId, onThemeSelected, displayMode, onDisplayModeSelected, feedbackSettings,
                        onSoundEffectsChanged, onHapticsChanged, onSaveProfile, onSignOut
                    )
                    // The stats tab gets onLoadShowcase again for its refresh button. Stats and
                    // trophies read the same showcase state, so a refresh started here also
                    // updates the trophies tab.
                    ProfileTab.Stats -> ProfileStats(theme, showcaseUiState, onLoadShowcase)
                    ProfileTab.Trophies -> ProfileTrophies(theme, showcaseUiState)
                    ProfileTab.Entitlements -> ProfileEntitlements(theme, entitlementsUiState, onLoadEntitlements)
                    ProfileTab.Redeem -> ProfileRedeem(theme, redeemUiState, onRedeemCode)
                }
            }
            // Back sits outside the weighted tab area, so it stays visible on every tab.
            OydActionButton(
                text = playerStringResource(PlayerCopy.Common.back),
                gameTheme = theme,
                tone = OydButtonTone.Secondary,
                onClick = onBack
            )
        }
    }
}

/**
 * The name field and the avatar grid, the save button with its result, then the settings and log
 * out. The avatar chosen here is kept until it is saved.
 */
@Composable
private fun ProfileEditTab(
    gameTheme: GameTheme,
    userProfile: UserProfile,
    saveUiState: ProfileSaveUiState,
    entitlementsUiState: ProfileEntitlementsUiState,
    language: PlayerLanguage,
    onLanguageSelected: (PlayerLanguage) -> Unit,
    selectedThemeId: String,
    onThemeSelected: (String) -> Unit,
    displayMode: DisplayMode,
    onDisplayModeSelected: (DisplayMode) -> Unit,
    feedbackSettings: GameplayFeedbackSettings,
    onSoundEffectsChanged: (Boolean) -> Unit,
    onHapticsChanged: (Boolean) -> Unit,
    onSaveProfile: (displayName: String, avatarIndex: Int) -> Unit,
    onSignOut: () -> Unit
) {
    // Draft name, keyed on the saved name. Typing changes only this local copy until save, and
    // when userProfile.displayName changes, the draft is replaced by the new saved value.
    var displayName by remember(userProfile.displayName) { mutableStateOf(userProfile.displayName) }
    // Draft avatar with the same rule: a tap moves the selection locally, and a new saved
    // avatarIndex resets it.
    var selectedAvatarIndex by remember(userProfile.avatarIndex) { mutableStateOf(userProfile.avatarIndex) }
    // Indices 0 to DEFAULT_AVATAR_COUNT - 1, built once per composition of this tab. If the count
    // were 12, this would be 0..11, and its size sets the number of avatar cells in the grid.
    val avatarIndices: List<Any?> = remember { (0 until DEFAULT_AVATAR_COUNT).toList() }
    // One colour set built from the theme's surface colour, text colour and primary colour at 28%
    // alpha. It is shared by the language and theme menus.
    val dropdownColors = DropdownContrastColors(gameTheme.surfaceColor, gameTheme.textColor, gameTheme.primaryColor.copy(alpha = 0.28f))
    // Resolved from the id so the theme menu can show the current theme's display name and compare
    // options by id.
    val selectedTheme = GameThemeDefaults.get(selectedThemeId)

    // Adaptive columns fit as many cells at least 48dp wide as the width allows. With 8dp spacing,
    // a 320dp width gives (320 + 8) / (48 + 8) = 5 whole columns, and each cell stretches to share
    // the leftover space.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(48.dp),
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Spans the full line, so the name field and avatar label sit above the grid instead of
        // inside one cell.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each keystroke updates only the local draft; nothing is sent until the save
                // button is pressed.
                AppTextField(
                    value = displayName,
                    label = playerStringResource(PlayerCopy.Profile.displayNameLabel),
                    onValueChange = { displayName = it },
                    modifier = Modifier.fillMaxWidth(),
                    textColor = gameTheme.textColor,
                    labelColor = gameTheme.mutedTextColor,
                    borderColor = gameTheme.borderColor.copy(alpha = 0.78f),
                    focusedBorderColor = gameTheme.primaryColor
                )
                Text(playerStringResource(PlayerCopy.Profile.avatarLabel), color = gameTheme.textColor, fontWeight = FontWeight.Bold)
            }
        }
        // One cell per avatar index, each spanning a single column. The item content is handed the
        // current selection and a lambda that sets the local selectedAvatarIndex.
        items(
            avatarIndices.size,
            ProfileEditTabKeyLambda({ it!! }, avatarIndices),
            ProfileEditTabSpanLambda({ GridItemSpan(1) }, avatarIndices),
            ProfileEditTabContentTypeLambda(ProfileEditTabDefaultKey, avatarIndices)
        ) { index ->
            ProfileEditTabItemContent(avatarIndices, selectedAvatarIndex, gameTheme, { selectedAvatarIndex = it }, userProfile, displayName)(this, index)
        }
        // A full-width footer holds the save button, its result and all settings, so they scroll
        // together with the avatar grid in one lazy container.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Sends the draft name exactly as typed, untrimmed and possibly blank, together
                // with the chosen avatar index. The button is disabled while a save is in
                // progress, which blocks a second request from here.
                OydActionButton(
                    text = playerStringResource(PlayerCopy.Profile.saveButton),
                    gameTheme = gameTheme,
                    enabled = !saveUiState.isSaving,
                    onClick = { onSaveProfile(displayName, selectedAvatarIndex) }
                )
                // Success and error are separate nullable fields. If both are set, both lines
                // appear, success first.
                saveUiState.success?.let { Text(it, color = gameTheme.safe, fontWeight = FontWeight.Bold) }
                saveUiState.error?.let { Text(it, color = gameTheme.dangerColor, fontWeight = FontWeight.Bold) }
                // Every language is enabled. The current one is found by equality with language
                // and gets the selected background.
                ProfileDropdown(
                    gameTheme = gameTheme,
                    label = playerStringResource(PlayerCopy.Profile.languageLabel),
                    hint = playerStringResource(PlayerCopy.Profile.languageHint),
                    selectedText = playerStringResource(language.labelResId),
                    options = PlayerLanguage.entries,
                    colors = dropdownColors,
                    optionText = { playerStringResource(it.labelResId) },
                    optionEnabled = { true },
                    optionSelected = { it == language },
                    onSelected = onLanguageSelected
                )
                // Lists every theme from GameThemeDefaults.all(). Owned themes show their plain
                // name; others get the locked label after a middle dot and are disabled. Because
                // disabled menu items ignore taps, onThemeSelected is called only with ids of
                // themes that count as owned against the current entitlements state.
                ProfileDropdown(
                    gameTheme = gameTheme,
                    label = playerStringResource(PlayerCopy.Profile.defaultThemeLabel),
                    hint = playerStringResource(PlayerCopy.Profile.defaultThemeHint),
                    selectedText = selectedTheme.displayName,
                    options = GameThemeDefaults.all(),
                    colors = dropdownColors,
                    optionText = { option ->
                        if (GameThemeEntitlements.isThemeOwned(option, entitlementsUiState)) {
                            option.displayName
                        } else {
                            "${option.displayName} · ${GameThemeEntitlements.lockedThemeLabel(option)}"
                        }
                    },
                    optionEnabled = { GameThemeEntitlements.isThemeOwned(it, entitlementsUiState) },
                    optionSelected = { it.id == selectedTheme.id },
                    onSelected = { onThemeSelected(it.id) }
                )
                // Display mode has no menu; it is a row of buttons, one per mode.
                OydSectionHeader(
                    title = playerStringResource(R.string.copy_profile_display_mode_title),
                    gameTheme = gameTheme,
                    subtitle = playerStringResource(R.string.copy_profile_display_mode_hint)
                )
                // One equally weighted button per DisplayMode entry. Day uses the day strings and
                // every other mode uses the night strings; the current mode gets the Primary tone.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    DisplayMode.entries.forEach { mode ->
                        OydActionButton(
                            text = playerStringResource(if (mode == DisplayMode.Day) R.string.copy_profile_display_mode_day else R.string.copy_profile_display_mode_night),
                            gameTheme = gameTheme,
                            modifier = Modifier.weight(1f),
                            subtitle = playerStringResource(if (mode == DisplayMode.Day) R.string.copy_profile_display_mode_day_detail else R.string.copy_profile_display_mode_night_detail),
                            tone = if (mode == displayMode) OydButtonTone.Primary else OydButtonTone.Muted,
                            onClick = { onDisplayModeSelected(mode) }
                        )
                    }
                }
                // Each switch shows the value passed in and reports flips straight to its
                // callback. No local copy is kept, so the switch only moves once the caller passes
                // back the new setting.
                ProfileSwitchRow(gameTheme, playerStringResource(PlayerCopy.Profile.soundEffectsLabel), feedbackSettings.soundEffectsEnabled, onSoundEffectsChanged)
                ProfileSwitchRow(gameTheme, playerStringResource(PlayerCopy.Profile.hapticsLabel), feedbackSettings.hapticsEnabled, onHapticsChanged)
                // Log out comes last, uses the Danger tone, and calls onSignOut directly, with no
                // confirmation step in this composable.
                OydActionButton(
                    text = playerStringResource(PlayerCopy.Profile.logoutButton),
                    gameTheme = gameTheme,
                    tone = OydButtonTone.Danger,
                    onClick = onSignOut
                )
            }
        }
    }
}

/**
 * A setting with a menu of options: the button shows the current one and opens the menu; an option
 * that is not enabled is listed but cannot be picked.
 */
@Composable
private fun <T> ProfileDropdown(
    gameTheme: GameTheme,
    label: String,
    hint: String,
    selectedText: String,
    options: List<T>,
    colors: DropdownContrastColors,
    optionText: @Composable (T) -> String,
    optionEnabled: (T) -> Boolean,
    optionSelected: (T) -> Boolean,
    onSelected: (T) -> Unit
) {
    // Each dropdown keeps its own open flag, so opening one menu leaves the other closed.
    var expanded by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OydSectionHeader(title = label, gameTheme = gameTheme, subtitle = hint)
        Box {
            // The button only opens the menu. Its text is always selectedText, which the caller
            // derives from the current value rather than from the last tap.
            OydActionButton(text = selectedText, gameTheme = gameTheme, tone = OydButtonTone.Secondary, onClick = { expanded = true })
            // Tapping outside the menu or pressing back calls onDismissRequest, which closes it
            // without a selection.
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
                modifier = Modifier.background(colors.container)
            ) {
                // Options appear in the order given. A disabled item ignores taps, so onSelected
                // fires only for enabled options, and the menu closes after each pick. The
                // selected option is marked by the selectedContainer background rather than a
                // check mark.
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(optionText(option)) },
                        onClick = {
                            onSelected(option)
                            expanded = false
                        },
                        modifier = if (optionSelected(option)) Modifier.background(colors.selectedContainer) else Modifier,
                        enabled = optionEnabled(option),
                        colors = MenuDefaults.itemColors(textColor = colors.content)
                    )
                }
            }
        }
    }
}

/**
 * A labelled switch row. The switch is controlled by checked and does not toggle itself.
 */
@Composable
private fun ProfileSwitchRow(gameTheme: GameTheme, label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The label takes the remaining width, which pushes the switch to the end of the row.
        Text(label, color = gameTheme.textColor, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * Movement first, then every other lifetime stat in key order.
 */
@Composable
private fun ProfileStats(gameTheme: GameTheme, showcaseUiState: ProfileShowcaseUiState, onLoadShowcase: () -> Unit) {
    // Map from stat key to value. An absent distance counts as 0.0, which also selects the
    // empty-movement note below.
    val stats = showcaseUiState.showcase.lifetimeStats
    val distanceMeters = stats[TOTAL_DISTANCE_STAT_KEY] ?: 0.0
    // The movement row is always built, even with no stats at all, so rows always holds at least
    // one entry.
    val movement = ProfileStatRow(
        key = TOTAL_DISTANCE_STAT_KEY,
        label = playerStringResource(PlayerCopy.Profile.movementLabel),
        value = DistanceFormatter(distanceMeters),
        emoji = "👣",
        note = playerStringResource(if (distanceMeters > 0.0) R.string.copy_stat_total_distance_note else R.string.copy_profile_movement_empty_note)
    )
    // The remaining stats, without the distance key, are sorted by key in natural String order,
    // where uppercase sorts before lowercase. For example, keys zombieWins and ghostTags give the
    // order movement, ghostTags, zombieWins. The list is typed List<Any?>, and the key lambda
    // casts entries back to ProfileStatRow.
    val rows: List<Any?> = listOf(movement) + stats.filterKeys { it != TOTAL_DISTANCE_STAT_KEY }.toSortedMap()
        .map { (key, value) -> lifetimeStatRow(key, value) }

    LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OydSectionHeader(
                    title = playerStringResource(PlayerCopy.Profile.lifetimeStatsTitle),
                    gameTheme = gameTheme,
                    subtitle = playerStringResource(PlayerCopy.Profile.lifetimeStatsSubtitle)
                )
                // The loading text and the error can show alongside rows built from whatever
                // showcase is currently held.
                if (showcaseUiState.loading) {
                    Text(playerStringResource(R.string.copy_profile_loading_stats), color = gameTheme.mutedTextColor)
                }
                showcaseUiState.error?.let { Text(it, color = gameTheme.dangerColor, fontWeight = FontWeight.Bold) }
                // Refresh is disabled while loading, so this button cannot start a second request.
                OydActionButton(
                    text = playerStringResource(R.string.copy_profile_refresh),
                    gameTheme = gameTheme,
                    tone = OydButtonTone.Muted,
                    enabled = !showcaseUiState.loading,
                    onClick = onLoadShowcase
                )
            }
        }
        // Each row is keyed by its stat key. The keys are unique because they come from map keys,
        // and the distance key is removed from the rest before the movement row is added.
        items(
            rows.size,
            ProfileStatsKeyLambda({ (it as ProfileStatRow).key }, rows),
            ProfileStatsContentTypeLambda(ProfileStatsDefaultKey, rows)
        ) { ProfileStatsItemContent(rows, gameTheme)(this, it) }
        // A size of one means only the movement row exists. The empty-stats card is held back
        // while loading, so it does not flash before data arrives.
        if (rows.size == 1 && !showcaseUiState.loading) {
            item {
                OydFeatureRow(
                    title = playerStringResource(R.string.copy_profile_no_other_stats_title),
                    body = playerStringResource(R.string.copy_profile_no_other_stats_message),
                    gameTheme = gameTheme,
                    accentColor = gameTheme.info
                )
            }
        }
    }
}

/**
 * A stat's label and note are the strings named after its key: totalGamesPlayed reads
 * copy_stat_total_games_played_label and _note. A key without them shows as itself, noted as an
 * extra lifetime stat.
 */
@Composable
private fun lifetimeStatRow(key: String, value: Double): ProfileStatRow {
    // Strings are looked up by name at run time. A new stat key therefore needs no code change
    // here, only string resources named after it.
    val context = LocalContext.current
    val name = "copy_stat_" + key.replace(Regex("(?<=[a-z0-9])(?=[A-Z])|(?<=[a-z])(?=[0-9])"), "_").lowercase(Locale.US)
    // getIdentifier returns 0 when this package has no string of that name, and the checks below
    // test for that 0.
    val labelId = context.resources.getIdentifier("${name}_label", "string", context.packageName)
    val noteId = context.resources.getIdentifier("${name}_note", "string", context.packageName)
    // A missing label falls back to the raw key, and a missing note falls back to the shared
    // extra-stat note. formatStatValue writes 12.0 as 12 and 3.14 as 3.1, with a dot in every
    // locale.
    return ProfileStatRow(
        key = key,
        label = if (labelId != 0) playerStringResource(labelId) else key,
        value = formatStatValue(value),
        emoji = when {
            // The emoji is chosen by key prefix, checked in this order with case-sensitive
            // startsWith. zombieTags gets the zombie icon, and a key that matches no prefix gets
            // the medal.
            key.startsWith("ghost") -> "👻"
            key.startsWith("zombie") -> "🧟"
            key.startsWith("captureTheFlag") -> "🚩"
            key.startsWith("teamElimination") -> "⚔️"
            else -> "🏅"
        },
        note = playerStringResource(if (noteId != 0) noteId else R.string.copy_stat_extra_lifetime_note)
    )
}

@Composable
internal fun StatCard(gameTheme: GameTheme, row: ProfileStatRow) {
    // Stat cards use the secondary accent colour; trophy cards use gold or the border colour.
    OydMiniCard(gameTheme = gameTheme, modifier = Modifier.fillMaxWidth(), accentColor = gameTheme.secondaryColor) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(row.emoji, style = MaterialTheme.typography.titleLarge)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(row.label, color = gameTheme.textColor, fontWeight = FontWeight.Bold)
                // The note line is skipped when blank, so a row without a note shows only its
                // label next to the value.
                if (row.note.isNotBlank()) {
                    Text(row.note, color = gameTheme.mutedTextColor, style = MaterialTheme.typography.bodySmall)
                }
            }
            // The value comes after the weighted column, so a long label wraps instead of pushing
            // the value out of the row.
            Text(row.value, color = gameTheme.gold, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/**
 * Earned trophies first, then the locked ones.
 */
@Composable
private fun ProfileTrophies(gameTheme: GameTheme, showcaseUiState: ProfileShowcaseUiState) {
    // Both lists come from the same showcase as the stats tab, so one load fills both tabs.
    val earned = showcaseUiState.showcase.earnedTrophies
    val locked = showcaseUiState.showcase.lockedTrophies
    val loading = showcaseUiState.loading

    LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OydSectionHeader(
                    title = playerStringResource(PlayerCopy.Profile.trophiesTitle),
                    gameTheme = gameTheme,
                    subtitle = playerStringResource(PlayerCopy.Profile.trophiesSubtitle)
                )
                // Loading text and error can show above trophies from a previous load.
                if (loading) {
                    Text(playerStringResource(R.string.copy_profile_loading_trophies), color = gameTheme.mutedTextColor)
                }
                showcaseUiState.error?.let { Text(it, color = gameTheme.dangerColor, fontWeight = FontWeight.Bold) }
                OydBadge(playerStringResource(PlayerCopy.Profile.earnedLabel), gameTheme, accentColor = gameTheme.gold)
            }
        }
        // Trophies are keyed by achievementId. Earned and locked trophies share one LazyColumn, so
        // an id must not appear in both lists, because lazy list keys must be unique.
        items(earned.size, TrophyKeyLookup({ it.achievementId }, earned), TrophyContentTypeLookup(ProfileTrophiesDefaultKey, earned)) {
            TrophyItemContent(earned, gameTheme)(this, it)
        }
        // The no-trophies message waits until loading ends, as in the stats tab.
        if (earned.isEmpty() && !loading) {
            item {
                OydFeatureRow(
                    title = playerStringResource(R.string.copy_profile_no_trophies_title),
                    body = playerStringResource(R.string.copy_profile_no_trophies_message),
                    gameTheme = gameTheme,
                    accentColor = gameTheme.info
                )
            }
        }
        // The locked badge is shown even when the locked list is empty; its own empty message then
        // follows it.
        item { OydBadge(playerStringResource(PlayerCopy.Profile.stillLockedLabel), gameTheme, accentColor = gameTheme.borderColor) }
        items(locked.size, TrophyKeyLookup({ it.achievementId }, locked), TrophyContentTypeLookup(ProfileTrophiesDefaultKey, locked)) {
            TrophyItemContent(locked, gameTheme)(this, it)
        }
        if (locked.isEmpty() && !loading) {
            item {
                OydFeatureRow(
                    title = playerStringResource(R.string.copy_profile_no_locked_trophies_title),
                    body = playerStringResource(R.string.copy_profile_no_locked_trophies_message),
                    gameTheme = gameTheme,
                    accentColor = gameTheme.info
                )
            }
        }
    }
}

/**
 * An earned trophy shows when it was earned; a locked one its progress towards the target, where
 * it has one. A trophy without a title or description shows the mystery text.
 */
@Composable
internal fun TrophyCard(gameTheme: GameTheme, trophy: PlayerTrophy) {
    // Unlocked takes precedence over progress. An unlocked trophy shows its date, or the
    // unknown-time text when unlockedAtMillis is 0 or less. A locked trophy with a positive target
    // shows current against target, with current capped at the target: current 12 with target 10
    // passes 10 and 10, and current 2.5 passes 2.5 and 10. Any other trophy shows the plain
    // not-earned text.
    val status = when {
        trophy.unlocked -> playerStringResource(
            R.string.copy_profile_trophy_earned_at,
            if (trophy.unlockedAtMillis > 0L) formatProfileDate(trophy.unlockedAtMillis) else playerStringResource(R.string.copy_profile_trophy_unknown_time)
        )
        trophy.targetValue > 0.0 -> playerStringResource(
            R.string.copy_profile_trophy_progress,
            formatStatValue(trophy.currentValue.coerceAtMost(trophy.targetValue)),
            formatStatValue(trophy.targetValue)
        )
        else -> playerStringResource(R.string.copy_profile_trophy_not_earned)
    }
    // The gold accent and status colour mark unlocked trophies; locked ones use the border and
    // muted colours.
    OydMiniCard(gameTheme = gameTheme, modifier = Modifier.fillMaxWidth(), accentColor = if (trophy.unlocked) gameTheme.gold else gameTheme.borderColor) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(trophy.iconEmoji, style = MaterialTheme.typography.headlineSmall)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // A blank title or description falls back to the mystery strings, each checked on
                // its own.
                Text(
                    trophy.title.ifBlank { playerStringResource(R.string.copy_profile_trophy_mystery_title) },
                    color = gameTheme.textColor,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    trophy.description.ifBlank { playerStringResource(R.string.copy_profile_trophy_mystery_description) },
                    color = gameTheme.mutedTextColor,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(status, color = if (trophy.unlocked) gameTheme.gold else gameTheme.mutedTextColor, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

/**
 * The account's plan and limits from the compatibility entitlement, then one card per access
 * grant.
 */
@Composable
private fun ProfileEntitlements(gameTheme: GameTheme, entitlementsUiState: ProfileEntitlementsUiState, onLoadEntitlements: () -> Unit) {
    // Typed List<Any?>; the key lambda casts entries back to ProfileAccessGrant.
    val grants: List<Any?> = entitlementsUiState.data.grants
    val compatibility = entitlementsUiState.data.compatibility

    LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OydSectionHeader(
                    title = playerStringResource(R.string.copy_profile_entitlements_title),
                    gameTheme = gameTheme,
                    subtitle = playerStringResource(R.string.copy_profile_entitlements_live_subtitle)
                )
                // Loading text and error can show beside grants and compatibility data from an
                // earlier load.
                if (entitlementsUiState.loading) {
                    Text(playerStringResource(R.string.copy_profile_access_loading), color = gameTheme.mutedTextColor)
                }
                entitlementsUiState.error?.let {
                    // The error title and the message are joined with a newline, so they appear on
                    // separate lines.
                    Text(playerStringResource(R.string.copy_profile_access_error_title) + "\n" + it, color = gameTheme.dangerColor, fontWeight = FontWeight.Bold)
                }
                // Without a compatibility entitlement, a single empty message is shown. Otherwise
                // four label: value lines are joined by newlines, and the game modes are joined
                // with the default comma-and-space separator.
                OydFeatureRow(
                    title = playerStringResource(R.string.copy_profile_compatibility_title),
                    body = if (compatibility == null) {
                        playerStringResource(R.string.copy_profile_compatibility_empty)
                    } else {
                        listOf(
                            playerStringResource(R.string.copy_profile_plan_label) + ": " + activeCompatibilityPlanId(compatibility),
                            playerStringResource(R.string.copy_profile_max_servers_label) + ": " + compatibility.maxServers,
                            playerStringResource(R.string.copy_profile_max_players_label) + ": " + compatibility.maxPlayersPerGame,
                            playerStringResource(R.string.copy_profile_dlc_modes_label) + ": " + activeCompatibilityGameModes(compatibility).joinToString()
                        ).joinToString("\n")
                    },
                    gameTheme = gameTheme,
                    accentColor = gameTheme.info
                )
                OydActionButton(
                    text = playerStringResource(R.string.copy_profile_refresh_button),
                    gameTheme = gameTheme,
                    tone = OydButtonTone.Muted,
                    enabled = !entitlementsUiState.loading,
                    onClick = onLoadEntitlements
                )
            }
        }
        // Each card is keyed by item type and id joined by a colon: type theme with id neon gives
        // theme:neon. Two grants for the same item therefore must not both be in the list.
        items(
            grants.size,
            ProfileEntitlementsKeyLambda({ (it as ProfileAccessGrant).let { grant -> "${grant.itemType}:${grant.itemId}" } }, grants),
            ProfileEntitlementsContentTypeLambda(ProfileEntitlementsDefaultKey, grants)
        ) { ProfileEntitlementsItemContent(grants, gameTheme)(this, it) }
        // The empty-access card waits for loading to end, so it does not show before the first
        // result.
        if (grants.isEmpty() && !entitlementsUiState.loading) {
            item {
                OydFeatureRow(
                    title = playerStringResource(R.string.copy_profile_access_empty_title),
                    body = playerStringResource(R.string.copy_profile_access_empty_body),
                    gameTheme = gameTheme,
                    accentColor = gameTheme.secondaryColor
                )
            }
        }
    }
}

/**
 * One access grant: its item, its effective state, whether it is permanent, timed or scheduled,
 * and until when it runs or when it ended.
 */
@Composable
internal fun ProfileAccessGrantCard(gameTheme: GameTheme, grant: ProfileAccessGrant) {
    // The state string picks the label and the colour. Active, scheduled and revoked are matched
    // exactly; any other value shows as expired in the warning colour.
    val (stateLabel, stateColor) = when (grant.effectiveState) {
        "active" -> R.string.copy_profile_access_status_active to gameTheme.safe
        "scheduled" -> R.string.copy_profile_access_status_scheduled to gameTheme.info
        "revoked" -> R.string.copy_profile_access_status_revoked to gameTheme.dangerColor
        else -> R.string.copy_profile_access_status_expired to gameTheme.warningColor
    }
    // A scheduled grant is described as scheduled whatever its accessMode. Otherwise only
    // permanent reads as permanent, and every other mode reads as timed.
    val mode = when {
        grant.effectiveState == "scheduled" -> R.string.copy_profile_access_scheduled
        grant.accessMode == "permanent" -> R.string.copy_profile_access_permanent
        else -> R.string.copy_profile_access_timed
    }
    // Copied into a local val so the null check below smart-casts it to a non-null value for
    // formatProfileDate.
    val expiresAt = grant.effectiveExpiresAtMillis
    OydMiniCard(gameTheme = gameTheme, modifier = Modifier.fillMaxWidth(), accentColor = stateColor) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The name falls back to the item id, and then to the unknown-item text when both
                // are blank.
                Text(
                    grant.itemName.ifBlank { grant.itemId }.ifBlank { playerStringResource(R.string.copy_profile_unknown_access_item) },
                    color = gameTheme.textColor,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                OydBadge(playerStringResource(stateLabel), gameTheme, accentColor = stateColor)
            }
            Text(playerStringResource(mode), color = gameTheme.mutedTextColor, style = MaterialTheme.typography.bodySmall)
            // With no expiry, no date line is shown. Active and scheduled grants read as running
            // until the date; revoked, expired and any other state read as having ended on it.
            if (expiresAt != null) {
                Text(
                    playerStringResource(
                        if (grant.effectiveState == "active" || grant.effectiveState == "scheduled") R.string.copy_profile_access_until else R.string.copy_profile_access_expired_on,
                        formatProfileDate(expiresAt)
                    ),
                    color = gameTheme.mutedTextColor,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * The redeem form: a code field, a submit button, the result lines and a fixed note. It uses a
 * plain scrolling Column because the content is short and not a list.
 */
@Composable
private fun ProfileRedeem(gameTheme: GameTheme, redeemUiState: ProfileRedeemUiState, onRedeemCode: (String) -> Unit) {
    // The typed code lives only while this tab is composed; switching tabs clears it. This
    // composable does not clear it after a redemption.
    var code by remember { mutableStateOf("") }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        OydSectionHeader(
            title = playerStringResource(R.string.copy_profile_redeem_title),
            gameTheme = gameTheme,
            subtitle = playerStringResource(R.string.copy_profile_redeem_live_subtitle)
        )
        AppTextField(
            value = code,
            label = playerStringResource(R.string.copy_profile_redeem_code_label),
            onValueChange = { code = it },
            modifier = Modifier.fillMaxWidth(),
            textColor = gameTheme.textColor,
            labelColor = gameTheme.mutedTextColor,
            borderColor = gameTheme.borderColor.copy(alpha = 0.78f),
            focusedBorderColor = gameTheme.primaryColor
        )
        // Enabled only for non-blank input while no redemption is running. The code is sent
        // untrimmed, and the label switches to the redeeming text during a request.
        OydActionButton(
            text = playerStringResource(if (redeemUiState.isRedeeming) R.string.copy_profile_redeeming_button else R.string.copy_profile_redeem_button),
            gameTheme = gameTheme,
            tone = OydButtonTone.Shop,
            enabled = code.isNotBlank() && !redeemUiState.isRedeeming,
            onClick = { onRedeemCode(code) }
        )
        // Success and error are separate fields, so both lines can appear at once.
        redeemUiState.success?.let { Text(it, color = gameTheme.safe, fontWeight = FontWeight.Bold) }
        redeemUiState.error?.let { Text(it, color = gameTheme.dangerColor, fontWeight = FontWeight.Bold) }
        Text(playerStringResource(R.string.copy_profile_redeem_live_note), color = gameTheme.mutedTextColor, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Metres below a kilometre as whole metres ("850 m"), longer distances in kilometres with two
 * decimals ("2.40 km").
 */
internal fun formatDistance(meters: Double): String =
    if (meters < 1000.0) "${meters.roundToLong()} m" else String.format(Locale.US, "%.2f km", meters / 1000.0)

/**
 * Whole numbers without decimals, others with one.
 */
private fun formatStatValue(value: Double): String =
    if (value % 1.0 == 0.0) value.toLong().toString() else String.format(Locale.US, "%.1f", value)

/**
 * Epoch millis formatted with a medium date style and a short time style, in the device's default
 * locale and time zone, so the same instant reads differently across devices.
 */
private fun formatProfileDate(millis: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(millis))
