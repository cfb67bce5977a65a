/*
 * Carries one notice for a player in a game; unless given, sentAtUtcMillis takes the construction
 * time and severity is info.
 */
package com.galmelix.qrtaggame.game

data class GameNoticeMessage(
    val serverId: String = "",
    val gameId: String = "",
    val playerId: String = "",
    val messageId: String = "",
    val sentAtUtcMillis: Long = System.currentTimeMillis(),
    val noticeType: String = "",
    val title: String = "",
    val message: String = "",
    val severity: String = "info"
)
