package com.galmelix.qrtaggame.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.galmelix.qrtaggame.R
import com.galmelix.qrtaggame.copy.PlayerCopy
import com.galmelix.qrtaggame.game.UserProfile
import com.galmelix.qrtaggame.host.AndroidHostPlatformStatus
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.ui.components.AppScreen
import com.galmelix.qrtaggame.ui.components.SpriteAvatar
import com.galmelix.qrtaggame.ui.gametheme.GameTheme
import com.galmelix.qrtaggame.ui.oyd.OydActionButton
import com.galmelix.qrtaggame.ui.oyd.OydButtonTone
import com.galmelix.qrtaggame.ui.oyd.OydCard
import com.galmelix.qrtaggame.ui.oyd.OydFeatureRow
import com.galmelix.qrtaggame.ui.oyd.OydSectionHeader

/**
 * The invite address opened by the first social row. It is internal, so other code in the module
 * can read it too.
 */
internal const val HOME_DISCORD_URL = "https://discord.example/"

/**
 * Home: the player's profile summary, the platform's banners (maintenance, version policy, paused
 * registration, announcement), and the ways on: join a game, host one, the profile, the shop and
 * sign out; then the safety notice and the socials. Hosting is disabled while the platform blocks
 * it, with the reason under the button. The route loads the platform status and the account's
 * access on entry.
 */
@Composable
fun HomeScreen(
    theme: GameTheme,
    uid: String,
    userProfile: UserProfile,
    platformStatus: AndroidHostPlatformStatus,
    onOpenProfile: () -> Unit,
    onJoinGame: () -> Unit,
    onHostGame: () -> Unit,
    onOpenShop: () -> Unit,
    onSignOut: () -> Unit
) {
    // The URI handler is a composition local, so it has to be read here during composition. The
    // click lambda further down only calls the handler captured here.
    val uriHandler = LocalUriHandler.current
    AppScreen(gameTheme = theme) {
        // The column scrolls because the banner list has no fixed length and the whole screen can
        // be taller than the display. Every child is spaced 12 dp from the next.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The header's title and eyebrow both come from the theme, so a different GameTheme
            // relabels the top of the screen.
            OydSectionHeader(title = theme.appTitle, gameTheme = theme, eyebrow = theme.displayName)

            OydCard(gameTheme = theme, modifier = Modifier.fillMaxWidth(), accent = theme.secondaryColor) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // A player who never chose an avatar shows the fallback figure.
                        if (userProfile.avatarIndex >= 0) {
                            // The avatar is drawn from the pack's sheet at the chosen index. Its
                            // fallback text is the display name, or a question mark when the name
                            // is blank.
                            SpriteAvatar(
                                sheetUrl = userProfile.avatarPackUrl,
                                avatarIndex = userProfile.avatarIndex,
                                size = 56.dp,
                                fallbackText = userProfile.displayName.ifBlank { "?" }
                            )
                        } else {
                            Text(playerStringResource(PlayerCopy.Home.profileFallbackAvatar), style = MaterialTheme.typography.headlineMedium)
                        }
                        // A blank display name falls back to the account id, so the card never
                        // shows an empty name. weight(1f) gives the name all the width left after
                        // the avatar.
                        Text(
                            userProfile.displayName.ifBlank { uid },
                            color = theme.textColor,
                            fontWeight = FontWeight.Black,
                            style = MaterialTheme.typography.titleLarge,
                            modifier = Modifier.weight(1f)
                        )
                    }
                    // The profile button uses the muted tone, so it reads as secondary to the join
                    // and host buttons below.
                    OydActionButton(
                        text = playerStringResource(PlayerCopy.Profile.tabProfile),
                        gameTheme = theme,
                        tone = OydButtonTone.Muted,
                        onClick = onOpenProfile
                    )
                }
            }

            // Banners are drawn one row each, in the order platformStatus lists them. The severity
            // string picks the accent: exactly "error" is danger, exactly "warning" is warning,
            // and any other value, including an empty or unknown one, gets the info colour.
            // Example: a severity of "Warning" with a capital W matches neither branch and is
            // drawn as info.
            platformStatus.banners.forEach { banner ->
                OydFeatureRow(
                    title = banner.title,
                    body = banner.message,
                    gameTheme = theme,
                    accentColor = when (banner.severity) {
                        "error" -> theme.dangerColor
                        "warning" -> theme.warningColor
                        else -> theme.info
                    }
                )
            }

            OydActionButton(
                text = playerStringResource(PlayerCopy.Home.joinGame),
                gameTheme = theme,
                subtitle = playerStringResource(PlayerCopy.Home.enterChaos),
                onClick = onJoinGame
            )
            // The subtitle is hostingBlockReason as given, and enabled is the negation of
            // hostingBlocked. The two fields are read separately, so whether the button works
            // follows hostingBlocked alone.
            OydActionButton(
                text = playerStringResource(PlayerCopy.Home.hostGame),
                gameTheme = theme,
                subtitle = platformStatus.hostingBlockReason,
                tone = OydButtonTone.Secondary,
                enabled = !platformStatus.hostingBlocked,
                onClick = onHostGame
            )
            OydActionButton(
                text = playerStringResource(PlayerCopy.Home.shop),
                gameTheme = theme,
                subtitle = playerStringResource(PlayerCopy.Home.shopTeaser),
                tone = OydButtonTone.Shop,
                onClick = onOpenShop
            )
            // Sign out calls onSignOut directly, with no confirmation step on this screen.
            OydActionButton(
                text = playerStringResource(PlayerCopy.Profile.logoutButton),
                gameTheme = theme,
                tone = OydButtonTone.Danger,
                onClick = onSignOut
            )

            // The safety notice is always shown, whatever the platform status says, with the
            // warning accent.
            OydFeatureRow(
                title = playerStringResource(PlayerCopy.Home.safetyTitle),
                body = playerStringResource(PlayerCopy.Home.safetyBody),
                gameTheme = theme,
                accentColor = theme.warningColor
            )

            OydSectionHeader(title = playerStringResource(PlayerCopy.Home.socialsTitle), gameTheme = theme)
            // Discord opens its invite; Facebook and Instagram are not open yet.
            HomeSocialRow(theme, R.drawable.ic_social_discord, playerStringResource(PlayerCopy.Home.discord)) {
                uriHandler.openUri(HOME_DISCORD_URL)
            }
            // These two rows pass null, so HomeSocialRow leaves them unclickable and draws their
            // labels muted.
            HomeSocialRow(theme, R.drawable.ic_social_facebook, playerStringResource(PlayerCopy.Home.facebookPlaceholder), null)
            HomeSocialRow(theme, R.drawable.ic_social_instagram, playerStringResource(PlayerCopy.Home.instagramPlaceholder), null)

            Text(
                playerStringResource(PlayerCopy.Home.copyright),
                color = theme.mutedTextColor,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

/**
 * A null onClick switches the whole row: it decides whether the clickable modifier is added and
 * how the label is styled. Chaining an empty Modifier in the null case keeps the modifier chain
 * the same in both branches.
 */
@Composable
private fun HomeSocialRow(theme: GameTheme, iconId: Int, label: String, onClick: (() -> Unit)?) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description because the label beside it already names the entry.
        // It is drawn at a fixed 32 dp whatever the drawable's own size.
        Image(painter = painterResource(iconId), contentDescription = null, modifier = Modifier.size(32.dp))
        // Active rows use the normal text colour in bold and inactive ones the muted colour in
        // normal weight, so the player can tell them apart without tapping.
        Text(
            label,
            color = if (onClick != null) theme.textColor else theme.mutedTextColor,
            fontWeight = if (onClick != null) FontWeight.Bold else FontWeight.Normal
        )
    }
}
