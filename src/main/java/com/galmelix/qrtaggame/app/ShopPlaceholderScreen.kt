/*
 * Shows the shop screen and decides what each product card says. ShopPlaceholderScreen creates one
 * Google Play catalogue repository per composition, starts loading it as the screen enters, and
 * hands it to a disposer when the screen leaves. It reads the repository's state flow for every
 * card. The chosen tab picks a fixed list of fallback shelf items through shopShelfFor. Each item
 * becomes a ShopShelfCard, which joins the catalogue's product data with an ownership flag that
 * shopItemOwned reads from the account's compatibility entitlement. Product icons come from
 * shopIconFor, and items it has no drawable for show their icon text.
 */
package com.galmelix.qrtaggame.app

import androidx.compose.foundation.Image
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galmelix.qrtaggame.R
import com.galmelix.qrtaggame.copy.PlayerCopy
import com.galmelix.qrtaggame.game.ProfileEntitlementsUiState
import com.galmelix.qrtaggame.game.activeCompatibilityGameModes
import com.galmelix.qrtaggame.game.activeCompatibilityPlanId
import com.galmelix.qrtaggame.game.profileSubscriptionGameModeDlc
import com.galmelix.qrtaggame.localization.playerStringResource
import com.galmelix.qrtaggame.shop.ShopBillingCatalogDisposer
import com.galmelix.qrtaggame.shop.ShopFallbackShelf
import com.galmelix.qrtaggame.shop.ShopPlayBillingCatalogRepository
import com.galmelix.qrtaggame.shop.ShopPlayBillingCatalogState
import com.galmelix.qrtaggame.shop.ShopPlayProductIds
import com.galmelix.qrtaggame.shop.ShopShelfItem
import com.galmelix.qrtaggame.shop.ShopTab
import com.galmelix.qrtaggame.ui.components.AppScreen
import com.galmelix.qrtaggame.ui.gametheme.GameTheme
import com.galmelix.qrtaggame.ui.gametheme.GameThemeEntitlements
import com.galmelix.qrtaggame.ui.oyd.OydActionButton
import com.galmelix.qrtaggame.ui.oyd.OydBadge
import com.galmelix.qrtaggame.ui.oyd.OydButtonTone
import com.galmelix.qrtaggame.ui.oyd.OydCard
import com.galmelix.qrtaggame.ui.oyd.OydFeatureRow
import com.galmelix.qrtaggame.ui.oyd.OydMiniCard
import com.galmelix.qrtaggame.ui.oyd.OydSectionHeader

/**
 * The shop: the account's access (tier and active grants), the shelf of Google Play products for
 * the chosen tab, and the way to the profile's redeem area. Prices and titles come from the Google
 * Play catalogue when it answers, otherwise from the fallback shelf. Nothing is bought here: the
 * content and plan buttons open the profile, where codes are redeemed.
 *
 * onBuyContent opens the profile; onUpgradeHost opens it on the redeem area.
 */
@Composable
fun ShopPlaceholderScreen(
    theme: GameTheme,
    entitlements: ProfileEntitlementsUiState,
    onRefresh: () -> Unit,
    onBuyContent: () -> Unit,
    onUpgradeHost: () -> Unit,
    onBack: () -> Unit
) {
    // The context is captured once, by the remembered repository below, so later context changes
    // do not reach it.
    val context = LocalContext.current
    // The repository's callback is built only once, so it goes through this updated state. A newer
    // onRefresh passed by the caller is still the one called, instead of the lambda from the first
    // composition.
    val currentOnRefresh by rememberUpdatedState(onRefresh)
    // A purchase the backend verified changes the account's access, so it is reloaded.
    val billingCatalog = remember { ShopPlayBillingCatalogRepository(context) { currentOnRefresh() } }
    // The key is the remembered repository, so loading starts once each time the screen enters
    // composition and not on every recomposition. The returned disposer is disposed when the
    // screen leaves composition.
    DisposableEffect(billingCatalog) {
        billingCatalog.loadCatalog()
        ShopBillingCatalogDisposer(billingCatalog)
    }
    // Every new catalogue state from the repository recomposes the screen, which updates the
    // message, the cards, their statuses and the purchase line.
    val catalog by billingCatalog.state.collectAsState()
    // The tab is kept only with plain remember, so it resets to GameModes whenever the screen
    // re-enters composition.
    var selectedTab by remember { mutableStateOf(ShopTab.GameModes) }
    // A grant counts only if its effective state is "active" in any letter case. For example
    // "ACTIVE" counts and "expired" does not. The count badge and the access list both use this
    // filtered list.
    val activeGrants = entitlements.data.grants.filter { it.effectiveState.equals("active", ignoreCase = true) }
    // Only the exact plan ids "plus" and "pro" get their own tier label. Any other value returned
    // for the compatibility entitlement shows the free tier.
    val tierLabel = when (activeCompatibilityPlanId(entitlements.data.compatibility)) {
        "plus" -> playerStringResource(PlayerCopy.Shop.plusTierLabel)
        "pro" -> playerStringResource(PlayerCopy.Shop.proTierLabel)
        else -> playerStringResource(PlayerCopy.Shop.freeTierLabel)
    }

    AppScreen(gameTheme = theme) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            OydSectionHeader(
                title = playerStringResource(PlayerCopy.Shop.title),
                gameTheme = theme,
                eyebrow = playerStringResource(PlayerCopy.Shop.eyebrow),
                subtitle = playerStringResource(PlayerCopy.Shop.subtitle)
            )

            OydCard(gameTheme = theme, modifier = Modifier.fillMaxWidth(), accent = theme.primaryColor) {
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OydSectionHeader(
                        title = playerStringResource(PlayerCopy.Shop.ownedTitle),
                        gameTheme = theme,
                        eyebrow = playerStringResource(PlayerCopy.Shop.yourAccessEyebrow)
                    )
                    // While the entitlements are loading, the badges and the access list are
                    // replaced by one loading line, so old or empty data is not shown as the
                    // account's access.
                    if (entitlements.loading) {
                        Text(playerStringResource(PlayerCopy.Shop.loadingAccess), color = theme.mutedTextColor, style = MaterialTheme.typography.bodySmall)
                    } else {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The tier label chosen above is passed into the badge's format
                            // string.
                            OydBadge(playerStringResource(PlayerCopy.Shop.tierBadge, tierLabel), theme, accentColor = theme.gold)
                            // The number shown is the size of the filtered list of active grants,
                            // not of all grants.
                            OydBadge(playerStringResource(PlayerCopy.Shop.activeGrantCount, activeGrants.size), theme, accentColor = theme.info)
                        }
                        // Each active grant shows its item name. A blank name falls back to the
                        // item id, and a blank id falls back to the unknown-item text. For example
                        // a grant with a blank name and id "a1" shows "a1". With no active grants
                        // the row shows only the no-access text. Names are joined one per line.
                        OydFeatureRow(
                            title = playerStringResource(PlayerCopy.Shop.activeAccessLabel),
                            body = activeGrants
                                .map { grant -> grant.itemName.ifBlank { grant.itemId } }
                                .map { name -> name.ifBlank { playerStringResource(PlayerCopy.Shop.unknownAccessItem) } }
                                .ifEmpty { listOf(playerStringResource(PlayerCopy.Shop.noAccessYet)) }
                                .joinToString("\n"),
                            gameTheme = theme,
                            accentColor = theme.safe
                        )
                    }
                    // The error is shown under both the loading state and the loaded state, so a
                    // failed reload still shows its message.
                    entitlements.error?.let {
                        Text(it, color = theme.dangerColor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                    }
                    // Both buttons have weight 1f, so they split the row's width equally.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Refresh reloads both the account's access and the Google Play catalogue.
                        OydActionButton(
                            text = playerStringResource(PlayerCopy.Shop.refreshAccessButton),
                            gameTheme = theme,
                            modifier = Modifier.weight(1f),
                            tone = OydButtonTone.Secondary,
                            onClick = {
                                onRefresh()
                                billingCatalog.loadCatalog()
                            }
                        )
                        OydActionButton(
                            text = playerStringResource(PlayerCopy.Shop.openProfileButton),
                            gameTheme = theme,
                            modifier = Modifier.weight(1f),
                            tone = OydButtonTone.Muted,
                            onClick = onBuyContent
                        )
                    }
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One button is drawn per ShopTab entry, in declaration order. Only the selected
                // tab gets the Shop tone, and tapping a button just changes the selected tab,
                // which picks the shelf below.
                ShopTab.entries.forEach { tab ->
                    OydActionButton(
                        text = tab.shortLabel,
                        gameTheme = theme,
                        modifier = Modifier.weight(1f),
                        tone = if (tab == selectedTab) OydButtonTone.Shop else OydButtonTone.Muted,
                        onClick = { selectedTab = tab }
                    )
                }
            }

            OydCard(gameTheme = theme, modifier = Modifier.fillMaxWidth(), accent = theme.gold) {
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The Subscriptions tab gets the plan header. Every other tab shares the
                    // featured-content header.
                    if (selectedTab == ShopTab.Subscriptions) {
                        OydSectionHeader(
                            title = playerStringResource(PlayerCopy.Shop.subscriptionsTitle),
                            gameTheme = theme,
                            eyebrow = playerStringResource(PlayerCopy.Shop.subscriptionsEyebrow),
                            subtitle = playerStringResource(PlayerCopy.Shop.subscriptionsBody)
                        )
                    } else {
                        OydSectionHeader(
                            title = playerStringResource(PlayerCopy.Shop.featuredTitle),
                            gameTheme = theme,
                            eyebrow = playerStringResource(PlayerCopy.Shop.featuredEyebrow),
                            subtitle = playerStringResource(PlayerCopy.Shop.featuredBody)
                        )
                    }
                    // The catalogue's own message is shown above the shelf on every tab, whatever
                    // the load outcome.
                    Text(catalog.message, color = theme.mutedTextColor, style = MaterialTheme.typography.bodySmall)
                    // The shelf is a fixed list per tab. Ownership is worked out for each item on
                    // every recomposition from the current entitlements, so a refreshed account
                    // updates the badges without reloading the catalogue.
                    shopShelfFor(selectedTab).forEach { item ->
                        ShopShelfCard(theme, item, catalog, shopItemOwned(item.productId, entitlements))
                    }
                    // A purchase Google Play reported is shown with what the backend said of it.
                    if (catalog.purchaseProductId.isNotBlank()) {
                        // The purchase message and the backend verification status are joined on
                        // two lines under the same warning colour.
                        Text(catalog.purchaseMessage + "\n" + catalog.backendVerificationStatus, color = theme.warningColor, style = MaterialTheme.typography.bodySmall)
                    }
                    // This no-purchases notice is drawn on every tab, whatever the purchase state.
                    Text(playerStringResource(PlayerCopy.Shop.noPurchases), color = theme.mutedTextColor, style = MaterialTheme.typography.bodySmall)
                    // The action under the shelf depends on the tab. Plans lead to onUpgradeHost,
                    // and modes and themes lead to onBuyContent.
                    if (selectedTab == ShopTab.Subscriptions) {
                        OydActionButton(
                            text = playerStringResource(PlayerCopy.Shop.openRedeemButton),
                            gameTheme = theme,
                            subtitle = playerStringResource(PlayerCopy.Shop.openRedeemSubtitle),
                            tone = OydButtonTone.Shop,
                            onClick = onUpgradeHost
                        )
                    } else {
                        OydActionButton(
                            text = playerStringResource(PlayerCopy.Shop.redeemToUnlockButton),
                            gameTheme = theme,
                            subtitle = playerStringResource(PlayerCopy.Shop.playStoreLaterSubtitle),
                            tone = OydButtonTone.Shop,
                            onClick = onBuyContent
                        )
                    }
                }
            }

            // The redeem row is static text, shown on every tab.
            OydFeatureRow(
                title = playerStringResource(PlayerCopy.Shop.redeemTitle),
                body = playerStringResource(PlayerCopy.Shop.redeemBody),
                gameTheme = theme,
                accentColor = theme.secondaryColor,
                badge = playerStringResource(PlayerCopy.Shop.profileRedeemBadge)
            )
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
 * One product: its shop icon (or its icon text where no drawable exists), the Google Play title,
 * description and price when the catalogue returned it, the catalogue status, and whether the
 * account owns it (for a plan: whether it is the current one).
 */
@Composable
private fun ShopShelfCard(
    theme: GameTheme,
    item: ShopShelfItem,
    catalog: ShopPlayBillingCatalogState,
    owned: Boolean
) {
    // The card's title, description and price are read from this lookup through the item's
    // titleFrom, descriptionFrom and priceFrom calls below.
    val product = catalog.product(item.productId)
    // A product is treated as a plan only if its id is in the subscription id set. This changes
    // which badge it gets.
    val isPlan = item.productId in ShopPlayProductIds.subscriptions
    // The card's border turns to the safe colour for anything owned, plans included.
    OydMiniCard(gameTheme = theme, modifier = Modifier.fillMaxWidth(), accentColor = if (owned) theme.safe else theme.borderColor) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // A null icon id means there is no drawable for this product, so the icon text is
            // drawn instead.
            val iconId = shopIconFor(item.productId)
            if (iconId != null) {
                Image(painter = painterResource(iconId), contentDescription = null, modifier = Modifier.size(56.dp))
            } else {
                Text(item.iconText, color = theme.gold, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleMedium)
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    OydBadge(item.subtitle, theme, accentColor = theme.info)
                    // The order of the branches matters. An owned plan shows the current badge, a
                    // plan not owned shows no badge at all, any other owned product shows the
                    // owned badge, and everything else shows the locked badge.
                    when {
                        isPlan && owned -> OydBadge(playerStringResource(PlayerCopy.Shop.currentBadge), theme, accentColor = theme.safe)
                        isPlan -> Unit
                        owned -> OydBadge(playerStringResource(PlayerCopy.Shop.ownedBadge), theme, accentColor = theme.safe)
                        else -> OydBadge(playerStringResource(PlayerCopy.Shop.lockedBadge), theme, accentColor = theme.dangerColor)
                    }
                }
                Text(item.titleFrom(product), color = theme.textColor, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleMedium)
                Text(item.descriptionFrom(product), color = theme.mutedTextColor, style = MaterialTheme.typography.bodySmall)
                // The price and the product kind are shown on one line, separated by a middle dot.
                Text("${item.priceFrom(product)} · ${item.productKind}", color = theme.gold, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                // The catalogue reports a status for each product id, shown under the price.
                Text(catalog.statusFor(item.productId), color = theme.mutedTextColor, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/**
 * This is an exhaustive when over the enum, so adding a ShopTab without a branch here stops the
 * build. Every list is built from ShopFallbackShelf items, whatever the catalogue returns.
 */
private fun shopShelfFor(tab: ShopTab): List<ShopShelfItem> = when (tab) {
    ShopTab.GameModes -> listOf(ShopFallbackShelf.zombieTag, ShopFallbackShelf.zombieExtraction, ShopFallbackShelf.zombiePack)
    ShopTab.Themes -> listOf(ShopFallbackShelf.haunted)
    ShopTab.Subscriptions -> listOf(ShopFallbackShelf.plus, ShopFallbackShelf.pro)
}

// The plans have no drawable; their card shows the icon text instead.
private fun shopIconFor(productId: String): Int? = when (productId) {
    // The four mapped ids are the same ones shopItemOwned checks for modes, the bundle and the
    // theme.
    ShopPlayProductIds.ModeZombieTag -> R.drawable.shop_icon_zombie_tag
    ShopPlayProductIds.ModeZombieExtraction -> R.drawable.shop_icon_zombie_extraction
    ShopPlayProductIds.BundleZombiePack -> R.drawable.shop_icon_zombie_bundle
    ShopPlayProductIds.ThemeHaunted -> R.drawable.shop_icon_haunted_theme
    else -> null
}

/**
 * Modes count as owned when the active compatibility entitlement unlocks them (the pack needs both
 * zombie modes), the theme as GameThemeEntitlements judges it, and a plan when it is the active
 * plan.
 */
private fun shopItemOwned(productId: String, entitlements: ProfileEntitlementsUiState): Boolean {
    // Every check below reads from this one compatibility entitlement, except the theme, which
    // takes the whole entitlements state.
    val compatibility = entitlements.data.compatibility
    val gameModes = activeCompatibilityGameModes(compatibility)
    // Unknown product ids are never owned.
    return when (productId) {
        // The mode ids are matched exactly and are case-sensitive against the list of unlocked
        // modes.
        ShopPlayProductIds.ModeZombieTag -> "zombie_tag" in gameModes
        ShopPlayProductIds.ModeZombieExtraction -> "zombie_extraction" in gameModes
        // The bundle counts as owned only if every mode in profileSubscriptionGameModeDlc is
        // unlocked. For example, having zombie_tag alone leaves it locked if the list also holds
        // zombie_extraction.
        ShopPlayProductIds.BundleZombiePack -> gameModes.containsAll(profileSubscriptionGameModeDlc)
        // The theme uses GameThemeEntitlements' own rule instead of the mode list.
        ShopPlayProductIds.ThemeHaunted -> GameThemeEntitlements.isThemeOwned(GameThemeEntitlements.HAUNTED_THEME_ID, entitlements)
        // For the two plans, only the active plan id counts, so at most one of them can show the
        // current badge.
        ShopPlayProductIds.SubscriptionPlus -> activeCompatibilityPlanId(compatibility) == "plus"
        ShopPlayProductIds.SubscriptionPro -> activeCompatibilityPlanId(compatibility) == "pro"
        else -> false
    }
}
