/*
 * One grant: item type, id, name snapshot, access mode and duration in seconds.
 */
package com.galmelix.qrtaggame.game

data class RedemptionGrantDefinition(
    val itemType: String = "",
    val itemId: String = "",
    val itemNameSnapshot: String = "",
    val accessMode: String = "",
    val durationSeconds: Long = 0L
)
