/*
 * Pairs a profile's access grants with an optional compatibility entitlement, defaulting to no
 * grants and null.
 */
package com.galmelix.qrtaggame.game

data class ProfileEntitlementsData(
    val grants: List<ProfileAccessGrant> = emptyList(),
    val compatibility: ProfileCompatibilityEntitlement? = null
)
