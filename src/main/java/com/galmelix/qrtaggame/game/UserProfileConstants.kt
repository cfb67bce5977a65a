/*
 * Default avatar pack settings, which Java callers see on the class UserProfileKt because of
 * JvmName.
 */
@file:JvmName("UserProfileKt")

package com.galmelix.qrtaggame.game

const val DEFAULT_AVATAR_PACK_ID = "free_3d_avatars_001"

const val DEFAULT_AVATAR_PACK_URL = "https://cdn.example/wp-content/uploads/2026/06/avatars.png"

const val DEFAULT_AVATAR_PACK_COLUMNS = 10

const val DEFAULT_AVATAR_PACK_ROWS = 8

/**
 * Gives 10 × 8 = 80 avatars.
 */
const val DEFAULT_AVATAR_COUNT = DEFAULT_AVATAR_PACK_COLUMNS * DEFAULT_AVATAR_PACK_ROWS
