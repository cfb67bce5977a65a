/*
 * Works out which plan, game modes and themes a stored profile entitlement grants at a given time.
 * Each public query first runs the activity check, which requires status "active", a subscription
 * state outside a blocked set, and an expiry that is absent or in the future. If the check fails,
 * the plan falls back to "free" and the mode and theme lists are empty. Active lists merge
 * allowed, subscription-included and unlocked entries, then normalize and deduplicate them.
 */
package com.galmelix.qrtaggame.game

import java.util.Locale

/**
 * Every field has a default, so a record built with no arguments has an empty status and counts as
 * inactive.
 */
data class ProfileCompatibilityEntitlement(
    val entitlementSchemaVersion: Int = 0,
    val contentCatalogVersion: Int = 0,
    val planId: String = "",
    val planName: String = "",
    val status: String = "",
    val maxServers: Int = 0,
    val maxPlayersPerGame: Int = 0,
    val maxAndroidHostPlayers: Int = 0,
    val maxWindowsHostPlayers: Int = 0,
    val minLocationUploadSeconds: Int = 0,
    val allowedGameModes: List<String> = emptyList(),
    val unlockedGameModes: List<String> = emptyList(),
    val allowedThemes: List<String> = emptyList(),
    val unlockedThemes: List<String> = emptyList(),
    val subscriptionIncludedGameModes: List<String> = emptyList(),
    val subscriptionIncludedThemes: List<String> = emptyList(),
    val features: Map<String, Boolean> = emptyMap(),
    val subscriptionStatus: String = "",
    val subscriptionExpiresAtMillis: Long? = null,
    val lastGooglePlayRevokedPurchaseTokenHash: String = "",
    val lastGooglePlayRevokedProductId: String = "",
    val updatedAtMillis: Long? = null,
    val lastRedemptionCodeHash: String = ""
) {
}

/**
 * These fixed lists apply only to records below schema version 2: plus and pro plans get both game
 * modes, and only pro gets the theme.
 */
val profileSubscriptionGameModeDlc = listOf("zombie_tag", "zombie_extraction")
val profileSubscriptionThemeDlc = listOf("haunted")

/**
 * Only an exact, case-sensitive "plus" or "pro" survives; null, "Pro" or " plus" all yield "free".
 */
fun normalizedPlanId(value: String?): String = when (value) {
    "plus" -> "plus"
    "pro" -> "pro"
    else -> "free"
}

fun isCompatibilityEntitlementActive(
    compatibility: ProfileCompatibilityEntitlement?,
    nowMillis: Long = System.currentTimeMillis(),
): Boolean {
    if (compatibility == null) return false
    // The status match ignores case, so "ACTIVE" passes, but surrounding spaces are not trimmed
    // here.
    if (!compatibility.status.equals("active", ignoreCase = true)) return false
    // Trimming and upper-casing let "expired " match the blocked "EXPIRED"; an empty state is not
    // in the set and passes.
    val subscriptionStatus = compatibility.subscriptionStatus.trim().uppercase(Locale.US)
    if (subscriptionStatus in setOf(
            "SUBSCRIPTION_STATE_EXPIRED", "SUBSCRIPTION_STATE_PAUSED",
            "SUBSCRIPTION_STATE_ON_HOLD", "SUBSCRIPTION_STATE_REVOKED",
            "SUBSCRIPTION_STATE_PENDING_PURCHASE_CANCELED", "EXPIRED",
            "REVOKED", "CANCELED_WITHOUT_ACCESS",
        )
    ) {
        return false
    }
    val expiresAt = compatibility.subscriptionExpiresAtMillis
    // A null expiry means no time limit, and an expiry equal to nowMillis already counts as
    // expired.
    return expiresAt == null || expiresAt > nowMillis
}

fun activeCompatibilityPlanId(
    compatibility: ProfileCompatibilityEntitlement?,
    nowMillis: Long = System.currentTimeMillis(),
): String =
    if (isCompatibilityEntitlementActive(compatibility, nowMillis)) {
        normalizedPlanId(compatibility?.planId)
    } else {
        "free"
    }

private val ProfileCompatibilityEntitlement.effectiveSubscriptionIncludedGameModes:
    List<String>
    get() = when {
        // From version 2 on, the stored list is used even when empty, so the plan no longer adds
        // defaults; a version 1 "plus" record instead gets zombie_tag and zombie_extraction.
        entitlementSchemaVersion >= 2 -> subscriptionIncludedGameModes
        normalizedPlanId(planId) == "plus" || normalizedPlanId(planId) == "pro" ->
            profileSubscriptionGameModeDlc
        else -> emptyList()
    }

private val ProfileCompatibilityEntitlement.effectiveSubscriptionIncludedThemes:
    List<String>
    get() = when {
        entitlementSchemaVersion >= 2 -> subscriptionIncludedThemes
        normalizedPlanId(planId) == "pro" -> profileSubscriptionThemeDlc
        else -> emptyList()
    }

fun activeCompatibilityGameModes(
    compatibility: ProfileCompatibilityEntitlement?,
    nowMillis: Long = System.currentTimeMillis(),
): List<String> {
    if (!isCompatibilityEntitlementActive(compatibility, nowMillis)) return emptyList()
    // The activity check already returns false for null; this line lets the compiler treat
    // compatibility as non-null below.
    if (compatibility == null) return emptyList()
    return (
        compatibility.allowedGameModes +
            compatibility.effectiveSubscriptionIncludedGameModes +
            compatibility.unlockedGameModes
        )
        .map { it.trim().lowercase(Locale.US).replace(" ", "_").replace("-", "_") }
        .filter(String::isNotBlank)
        .distinct()
}

fun activeCompatibilityThemes(
    compatibility: ProfileCompatibilityEntitlement?,
    nowMillis: Long = System.currentTimeMillis(),
): List<String> {
    if (!isCompatibilityEntitlementActive(compatibility, nowMillis)) return emptyList()
    if (compatibility == null) return emptyList()
    return (
        compatibility.allowedThemes +
            compatibility.effectiveSubscriptionIncludedThemes +
            compatibility.unlockedThemes
        )
        .map { it.trim().lowercase(Locale.US).replace(" ", "_").replace("-", "_") }
        .filter(String::isNotBlank)
        .distinct()
}
