package com.galmelix.qrtaggame.host

/**
 * File-private, and unlike the tag result, every field must be supplied.
 */
private data class AndroidHostTeamAssignment(
    val teamId: String,
    val teamName: String,
    val teamColorHex: String
)
