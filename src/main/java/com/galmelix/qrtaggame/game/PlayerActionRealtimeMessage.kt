/*
 * One player action with its sender ids, its target ids and free-form data.
 */
package com.galmelix.qrtaggame.game

/**
 * sentAtUtcMillis defaults to the clock reading taken when each instance is built.
 */
data class PlayerActionRealtimeMessage(
    val serverId: String = "",
    val gameId: String = "",
    val playerId: String = "",
    val messageId: String = "",
    val sentAtUtcMillis: Long = System.currentTimeMillis(),
    val actionType: String = "",
    val targetPlayerId: String = "",
    val targetObjectiveId: String = "",
    val data: Map<String, Any?> = emptyMap()
)
