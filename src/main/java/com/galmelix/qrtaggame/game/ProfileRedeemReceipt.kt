/*
 * Summarizes one redemption with its transaction id, grant and redemption counts, a
 * repeat-redemption flag, and its compatibility sync result.
 */
package com.galmelix.qrtaggame.game

data class ProfileRedeemReceipt(
    val transactionId: String = "",
    val grantCount: Int = 0,
    val redemptionCount: Int = 0,
    val alreadyRedeemed: Boolean = false,
    val compatibilitySync: ProfileCompatibilitySyncResult = ProfileCompatibilitySyncResult()
)
