/*
 * Data about one player, objective and reason, timestamped; every field defaults to empty text or
 * zero.
 */
package com.galmelix.qrtaggame.host

data class AndroidHostInaccessibleObjectiveIssue(
    val actionId: String = "",
    val playerId: String = "",
    val displayName: String = "",
    val objectiveId: String = "",
    val objectiveType: String = "",
    val objectiveLabel: String = "",
    val reason: String = "",
    val createdAtMillis: Long = 0L
)
