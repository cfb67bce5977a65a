/*
 * Builds the local player's location entry from their profile and last known fix, then merges it
 * into a list of player locations, replacing any entry with the same player ID.
 */
package com.galmelix.qrtaggame.game

private fun buildLocalGhostHuntSelfLocation(
    player: GamePlayer?,
    locationUploadState: LocationUploadState
): GamePlayerLocation? {
    // Yields null unless latitude, longitude, the player and a non-blank ID all exist, so the
    // merge leaves the list unchanged.
    val lat = locationUploadState.lastLatitude ?: return null
    val lng = locationUploadState.lastLongitude ?: return null
    val currentPlayer = player ?: return null
    val playerId = currentPlayer.playerId.ifBlank { return null }
    return GamePlayerLocation(
        playerId = playerId,
        handle = currentPlayer.handle,
        teamId = currentPlayer.teamId,
        teamName = currentPlayer.teamName,
        teamColorHex = currentPlayer.teamColorHex,
        avatarUrl = currentPlayer.avatarUrl,
        avatarType = currentPlayer.avatarType,
        avatarPackId = currentPlayer.avatarPackId,
        avatarPackUrl = currentPlayer.avatarPackUrl,
        avatarIndex = currentPlayer.avatarIndex,
        isAlive = currentPlayer.isAlive,
        playerState = currentPlayer.playerState,
        lat = lat,
        lng = lng,
        accuracyMeters = locationUploadState.lastAccuracyMeters,
        lastUpdateMillis = locationUploadState.lastLocationUpdatedAtMillis
    )
}

private fun mergeLocalSelfLocation(
    locations: List<GamePlayerLocation>,
    localSelfLocation: GamePlayerLocation?
): List<GamePlayerLocation> {
    if (localSelfLocation == null) return locations
    // Removes every entry with a matching playerId and appends the local one at the end, so [A,
    // self, B] becomes [A, B, self].
    return locations.filterNot { it.playerId == localSelfLocation.playerId } + localSelfLocation
}
