/*
 * Holds one player's team and score row. The score defaults to zero and the text fields default to
 * empty.
 */
package com.galmelix.qrtaggame.game

data class ScoreboardEntry(
    val playerId: String = "",
    val playerHandle: String = "",
    val teamId: String = "",
    val teamName: String = "",
    val teamColorHex: String = "",
    val score: Int = 0
)
