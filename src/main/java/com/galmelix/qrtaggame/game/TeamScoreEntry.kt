/*
 * One team's scoreboard row; every field defaults to empty or zero.
 */
package com.galmelix.qrtaggame.game

data class TeamScoreEntry(
    val teamId: String = "",
    val teamName: String = "",
    val teamColorHex: String = "",
    val score: Int = 0,
    val aliveCount: Int = 0,
    val deadCount: Int = 0
)
