/*
 * Immutable value holding a team's id, name, color string and score.
 */
package com.galmelix.qrtaggame.game

/**
 * Every property has a default, so the team can be built with no arguments.
 */
data class GameTeam(
    val teamId: String    = "",
    val name: String      = "",
    val colorHex: String  = "",
    val score: Int        = 0
)
