package com.galmelix.qrtaggame.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galmelix.qrtaggame.auth.AuthViewModel
import com.galmelix.qrtaggame.compliance.LegalAgreementGate
import com.galmelix.qrtaggame.game.GameViewModel
import com.galmelix.qrtaggame.host.AndroidHostViewModel
import com.galmelix.qrtaggame.localization.PlayerLanguagePreference
import com.galmelix.qrtaggame.localization.PlayerLanguageProvider
import com.galmelix.qrtaggame.ui.gametheme.DefaultThemePreference
import com.galmelix.qrtaggame.ui.gametheme.DisplayModePreference
import com.galmelix.qrtaggame.ui.gametheme.DisplayModeWindowEffect
import com.galmelix.qrtaggame.ui.gametheme.GameThemeDefaults
import com.galmelix.qrtaggame.ui.gametheme.GameThemeMaterialBridge
import com.galmelix.qrtaggame.ui.gametheme.forDisplayMode

/** Root composable — creates the ViewModels and hands them down to AppNav. */
@Composable
fun OopsYoureDeadApp() {
    // viewModel() ties these to the nearest ViewModelStoreOwner, so they outlive recomposition.
    val authModel: AuthViewModel  = viewModel()
    val gameModel: GameViewModel  = viewModel()
    val hostModel: AndroidHostViewModel = viewModel()

    // Used both for the one-time loads inside remember and for the saves in the change callbacks.
    val ctx = LocalContext.current

    // App-level default theme id — player-chosen and persisted on-device.
    var activeThemeId by remember { mutableStateOf(DefaultThemePreference.load(ctx)) }

    // Display mode — persisted independently of theme.
    var activeDisplayMode by remember { mutableStateOf(DisplayModePreference.load(ctx)) }

    // Resolve theme from the current theme id and display mode on every recomposition.
    val activeTheme = GameThemeDefaults.get(activeThemeId).forDisplayMode(activeDisplayMode)

    // App-level language preference — player-chosen and persisted on-device.
    var activeLanguage by remember { mutableStateOf(PlayerLanguagePreference.load(ctx)) }

    // Bridge the active game theme into Material3, then wrap the tree in the language provider.
    GameThemeMaterialBridge(activeTheme) {
        // Gets the same resolved theme as the Material bridge, so window styling and content match
        // the display mode.
        DisplayModeWindowEffect(activeDisplayMode, activeTheme)
        // Both AppNav and LegalAgreementGate sit inside this provider, so the gate follows the
        // player's language too.
        PlayerLanguageProvider(language = activeLanguage) {
            // onThemeChange saves the id of the theme GameThemeDefaults.get returns rather than
            // the raw argument, so state and storage hold the same resolved id. Each change
            // callback sets state before saving, so recomposition follows even if the save is
            // slow.
            AppNav(
                gameTheme = activeTheme,
                authViewModel = authModel,
                gameViewModel = gameModel,
                androidHostViewModel = hostModel,
                playerLanguage = activeLanguage,
                onPlayerLanguageChange = { lang ->
                    activeLanguage = lang
                    PlayerLanguagePreference.save(ctx, lang)
                },
                defaultThemeId = activeThemeId,
                onDefaultThemeChange = { themeId ->
                    val resolved = GameThemeDefaults.get(themeId).id
                    activeThemeId = resolved
                    DefaultThemePreference.save(ctx, resolved)
                },
                displayMode = activeDisplayMode,
                // Only the display-mode preference updates here.
                onDisplayModeChange = { mode ->
                    activeDisplayMode = mode
                    DisplayModePreference.save(ctx, mode)
                },
            )
            // Session legal-agreement enforcement, composed after AppNav so it sits over it.
            LegalAgreementGate()
        }
    }
}
