/*
 * Profile whose avatar pack defaults to the shared constants, with avatarIndex starting at -1.
 */
package com.galmelix.qrtaggame.game

data class UserProfile(
    val displayName: String = "",
    val avatarType: String = "sprite",
    val avatarPackId: String = DEFAULT_AVATAR_PACK_ID,
    val avatarPackUrl: String = DEFAULT_AVATAR_PACK_URL,
    val avatarIndex: Int = -1
)
