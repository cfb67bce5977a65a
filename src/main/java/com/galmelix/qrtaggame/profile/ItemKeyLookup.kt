/*
 * Maps a list index to the non-null key the supplied function derives from that trophy.
 */
package com.galmelix.qrtaggame.profile

import com.galmelix.qrtaggame.game.PlayerTrophy

class TrophyKeyLookup(
    private val key: (PlayerTrophy) -> Any,
    private val items: List<PlayerTrophy>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
