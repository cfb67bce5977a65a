/*
 * Resolves an index to the key the given function computes for the trophy there.
 */
package com.galmelix.qrtaggame.profile

import com.galmelix.qrtaggame.game.PlayerTrophy

class TrophyKeyLookupAlt(
    private val key: (PlayerTrophy) -> Any,
    private val items: List<PlayerTrophy>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
