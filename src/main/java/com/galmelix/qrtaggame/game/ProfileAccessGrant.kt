/*
 * Holds one grant of an item to a profile, with its status, access mode, nullable millisecond
 * timestamps and hashed Google Play purchase details.
 */
package com.galmelix.qrtaggame.game

/**
 * Every property has a default, so an empty constructor call works and unset fields read as empty
 * strings or null.
 */
data class ProfileAccessGrant(
    val grantId: String = "",
    val itemType: String = "",
    val itemId: String = "",
    val itemName: String = "",
    val status: String = "",
    val accessMode: String = "",
    val startsAtMillis: Long? = null,
    val expiresAtMillis: Long? = null,
    val createdAtMillis: Long? = null,
    val effectiveState: String = "",
    val effectiveExpiresAtMillis: Long? = null,
    val googlePlayPurchaseTokenHash: String = "",
    val googlePlayTransactionId: String = ""
)
