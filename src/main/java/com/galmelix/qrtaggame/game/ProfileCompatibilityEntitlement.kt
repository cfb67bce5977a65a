package com.galmelix.qrtaggame.game

/**
 * Every property has a default, so the class can be built with no arguments; an absent field then
 * reads as zero, an empty string, list or map, or null for both millisecond timestamps.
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
