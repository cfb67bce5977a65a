/*
 * Holds a game objective together with a cached-at time value in milliseconds.
 */
package com.galmelix.qrtaggame.game

internal data class CachedGameplayObjective(
    val objective: GameObjective,
    val cachedAtMillis: Long,
)
