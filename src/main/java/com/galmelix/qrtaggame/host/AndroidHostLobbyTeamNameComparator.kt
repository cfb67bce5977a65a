/*
 * Orders players by displayed team name, with a blank name replaced by "zzzz", so unnamed teams
 * sort after most named ones.
 */
package com.galmelix.qrtaggame.host

import com.galmelix.qrtaggame.game.GamePlayer
import com.galmelix.qrtaggame.game.displayTeamName

class AndroidHostLobbyTeamNameComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val firstPlayer = a as GamePlayer
        val secondPlayer = b as GamePlayer
        return (firstPlayer.displayTeamName().ifBlank { "zzzz" } compareTo
            secondPlayer.displayTeamName().ifBlank { "zzzz" })
    }
}
