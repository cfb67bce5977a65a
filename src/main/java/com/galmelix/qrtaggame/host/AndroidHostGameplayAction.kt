/*
 * Holds one gameplay action as a flat record: every text field defaults to an empty string,
 * coordinates and accuracy default to null, and heldSeconds and createdAtMillis default to zero.
 */
package com.galmelix.qrtaggame.host

/**
 * Since every parameter has a default, a no-argument constructor exists, and a default value
 * cannot show whether a field was set or left out.
 */
data class AndroidHostGameplayAction(
    val actionId: String = "",
    val type: String = "",
    val playerId: String = "",
    val requesterUserId: String = "",
    val sourcePlayerId: String = "",
    val serverId: String = "",
    val gameId: String = "",
    val targetPlayerId: String = "",
    val targetObjectiveId: String = "",
    val targetObjectiveType: String = "",
    val targetObjectiveLabel: String = "",
    val reportReason: String = "",
    val tagMethod: String = "",
    val command: String = "",
    val itemType: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracyMeters: Double? = null,
    val targetLatitude: Double? = null,
    val targetLongitude: Double? = null,
    val heldSeconds: Int = 0,
    val createdAtMillis: Long = 0,
)
