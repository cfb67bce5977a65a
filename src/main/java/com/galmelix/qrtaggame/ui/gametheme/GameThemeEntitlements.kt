/*
 * Decides whether a theme may be used. A theme without requiresEntitlement passes at once.
 * Otherwise the profile's compatibility theme list is checked first, then its purchase grants, and
 * grants tied to the last revoked purchase token are skipped. A simpler overload checks a plain
 * set of unlocked ids instead. The two normalize helpers make ids that differ in case, spaces,
 * hyphens or underscores compare equal.
 */
package com.galmelix.qrtaggame.ui.gametheme

import com.galmelix.qrtaggame.game.ProfileEntitlementsUiState
import com.galmelix.qrtaggame.game.activeCompatibilityThemes
import java.util.Locale

object GameThemeEntitlements {
    const val HAUNTED_THEME_ID = "haunted"
    const val HAUNTED_ENTITLEMENT_KEY = "theme_haunted"

    /**
     * For example, " Zombie_Tag" becomes "zombie-tag", and null or blank input becomes the default
     * theme's id.
     */
    fun normalizeThemeId(value: String?): String =
        value?.trim()?.lowercase(Locale.US)?.replace(" ", "-")?.replace("_", "-")?.takeIf { it.isNotBlank() } ?: GameThemeDefaults.default.id

    /**
     * Applies the same cleanup with underscore as the separator, so "Theme-Haunted" becomes
     * "theme_haunted". Null or blank input gives an empty string.
     */
    fun normalizeEntitlementId(value: String?): String =
        value?.trim()?.lowercase(Locale.US)?.replace(" ", "_")?.replace("-", "_")?.takeIf { it.isNotBlank() }.orEmpty()

    fun isThemeOwned(theme: GameTheme, entitlementsState: ProfileEntitlementsUiState): Boolean {
        if (!theme.requiresEntitlement) return true

        val selectedThemeId = normalizeThemeId(theme.id)
        // When entitlementKey is blank, the theme's own id serves as the required entitlement.
        val requiredEntitlement = normalizeEntitlementId(theme.entitlementKey.ifBlank { theme.id })
        val themeEntitlement = normalizeEntitlementId(theme.id)
        val compatibility = entitlementsState.data.compatibility
        val compatibilityThemes = activeCompatibilityThemes(compatibility)
        // Trimmed and lowercased so it compares with grant hashes normalized the same way below.
        val revokedTokenHash = compatibility?.lastGooglePlayRevokedPurchaseTokenHash.orEmpty().trim().lowercase(Locale.US)

        val compatibilityThemeIds = compatibilityThemes.map(::normalizeThemeId).toSet()
        val compatibilityEntitlementIds = compatibilityThemes.map(::normalizeEntitlementId).toSet()

        // Each compatibility entry is compared both as a theme id and as an entitlement id, so
        // "Haunted" and "theme-haunted" both unlock Haunted.
        if (selectedThemeId in compatibilityThemeIds || requiredEntitlement in compatibilityEntitlementIds || themeEntitlement in compatibilityEntitlementIds) {
            return true
        }

        return entitlementsState.data.grants.any { grant ->
            if (!grant.effectiveState.equals("active", ignoreCase = true)) return@any false
            // A grant bought with the purchase that was last revoked no longer counts.
            val grantTokenHash = grant.googlePlayPurchaseTokenHash.trim().lowercase(Locale.US)
            // A blank grant hash is never compared, so a grant without a token hash is not
            // rejected here.
            if (grantTokenHash.isNotBlank() && grantTokenHash == revokedTokenHash) return@any false

            // Index 3 joins type, id and name with spaces, lowercased and with hyphens turned into
            // underscores. A name such as "Theme-Haunted Pack" therefore contains "theme_haunted"
            // and matches by substring.
            val grantSignals = listOf(
                normalizeEntitlementId(grant.itemType),
                normalizeEntitlementId(grant.itemId),
                normalizeEntitlementId(grant.itemName),
                listOf(grant.itemType, grant.itemId, grant.itemName).joinToString(" ").lowercase(Locale.US).replace("-", "_"),
            )
            // Only a grant whose type normalizes to theme, dlc or feature can unlock a theme,
            // whatever its id or name.
            val typeMatches = grantSignals[0] in listOf("theme", "dlc", "feature")
            typeMatches && (
                grantSignals[1] == requiredEntitlement ||
                    grantSignals[1] == themeEntitlement ||
                    grantSignals[2] == requiredEntitlement ||
                    grantSignals[2] == themeEntitlement ||
                    grantSignals[3].contains(requiredEntitlement)
                )
        }
    }

    fun isThemeOwned(themeId: String, entitlementsState: ProfileEntitlementsUiState): Boolean =
        isThemeOwned(GameThemeDefaults.get(themeId), entitlementsState)

    /**
     * Checks a caller-supplied set only, with no revocation or grant-type checks. Unknown ids
     * resolve to the default theme through get().
     */
    fun isThemeOwned(themeId: String, unlockedThemeIds: Set<String>): Boolean {
        val theme = GameThemeDefaults.get(themeId)
        if (!theme.requiresEntitlement) return true

        val normalizedUnlocked = unlockedThemeIds.map(::normalizeThemeId).toSet()
        val normalizedEntitlements = unlockedThemeIds.map(::normalizeEntitlementId).toSet()
        return normalizeThemeId(theme.id) in normalizedUnlocked ||
            normalizeEntitlementId(theme.id) in normalizedEntitlements ||
            normalizeEntitlementId(theme.entitlementKey) in normalizedEntitlements
    }

    fun lockedThemeLabel(theme: GameTheme): String =
        if (theme.requiresEntitlement) "DLC" else ""
}
