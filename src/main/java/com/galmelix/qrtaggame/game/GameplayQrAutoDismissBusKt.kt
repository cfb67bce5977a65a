/*
 * Helpers that decide whether a player counts as out for dismissing the tagging QR, using the
 * snapshot's copy of that player when one exists.
 */
@file:JvmName("GameplayQrAutoDismissBusKt")

package com.galmelix.qrtaggame.game

fun GamePlayer?.isOutForTaggingQrDismiss(): Boolean {
    if (this == null) return false
    // Trimming and lowercasing lets a value such as " Tagged " match the set.
    val state = playerState.trim().lowercase()
    return !isAlive || state in setOf("tagged", "out", "dead", "died", "eliminated", "zombie", "infected", "bitten")
}

fun resolveLocalGameplayPlayerForQrDismiss(
    player: GamePlayer?,
    gameSnapshot: GameSnapshot
): GamePlayer? {
    // A null player or blank id returns the given player unchanged. The lookup ignores case and
    // falls back to the given player when no id matches.
    val id = player?.playerId?.takeIf { it.isNotBlank() } ?: return player
    return gameSnapshot.players.firstOrNull { it.playerId.equals(id, ignoreCase = true) }
        ?: player
}
