package com.galmelix.qrtaggame.host

/**
 * Unlike the tag result, every field must be supplied.
 */
internal data class AndroidHostTeamAssignment(
    val teamId: String,
    val teamName: String,
    val teamColorHex: String
)
