/*
 * Holds one redemption code record as plain immutable values: a code hash, campaign name, admin
 * status, a list of grants and a list of signature strings, compatibility fields, optional redeem
 * millis bounds and use-count limits.
 */
package com.galmelix.qrtaggame.game

/**
 * Every property has a default, so Kotlin also generates a no-argument constructor on the JVM;
 * both millis bounds default to null.
 */
data class RedemptionCodeData(
    val schemaVersion: Int = 1,
    val codeHash: String = "",
    val campaignName: String = "access code",
    val adminStatus: String = "active",
    val grants: List<RedemptionGrantDefinition> = emptyList(),
    val grantSignatures: List<String> = emptyList(),
    val compatibilityVersion: Int = 0,
    val compatibilityPlanId: String = "none",
    val compatibilityUnlockedGameModes: List<String> = emptyList(),
    val compatibilityUnlockedThemes: List<String> = emptyList(),
    val redeemFromMillis: Long? = null,
    val redeemByMillis: Long? = null,
    val useLimitMode: String = "limited",
    val maxUses: Int = 0,
    val usesConsumed: Int = 0,
    val perUserLimit: Int = 1,
    val redemptionVersion: Int = 0
)
