/*
 * Turns an index into the content type the given function assigns to that list's trophy.
 */
package com.galmelix.qrtaggame.profile

import com.galmelix.qrtaggame.game.PlayerTrophy

class TrophyContentTypeLookupAlt(
    private val contentType: (PlayerTrophy) -> Any?,
    private val items: List<PlayerTrophy>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
