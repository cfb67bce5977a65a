/*
 * Holds one game event record, naming up to three players by id and handle, with its creation time
 * in milliseconds.
 */
package com.galmelix.qrtaggame.game

data class GameEventItem(
    val eventId: String = "",
    val type: String = "",
    val message: String = "",
    val playerId: String = "",
    val playerHandle: String = "",
    val targetPlayerId: String = "",
    val targetHandle: String = "",
    val taggedByPlayerId: String = "",
    val taggedByHandle: String = "",
    val createdAtMillis: Long = 0L
)
