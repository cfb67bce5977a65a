/*
 * Maps a list index to its trophy's content type using the supplied function.
 */
package com.galmelix.qrtaggame.profile

import com.galmelix.qrtaggame.game.PlayerTrophy

class TrophyContentTypeLookup(
    private val contentType: (PlayerTrophy) -> Any?,
    private val items: List<PlayerTrophy>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
