/*
 * Orders team keys by the display name of the first lobby player on that team, normalized through
 * teamSortName. A player with a blank teamId falls under the key "Lobby".
 */
package com.galmelix.qrtaggame.host

import com.galmelix.qrtaggame.game.GamePlayer
import com.galmelix.qrtaggame.game.displayTeamName
import com.galmelix.qrtaggame.game.teamSortName
import kotlin.comparisons.compareValues

class AndroidHostLobbyTeamComparator<T>(private val lobbyPlayers: List<GamePlayer>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val firstTeam = a as String
        val secondTeam = b as String
        // If no player matches, the raw key is sorted instead. Each compare scans the whole player
        // list.
        val aTeam = lobbyPlayers.firstOrNull { player -> player.teamId.ifBlank { "Lobby" } == firstTeam }
            ?.let { it.displayTeamName() }
            ?: firstTeam
        val bTeam = lobbyPlayers.firstOrNull { player -> player.teamId.ifBlank { "Lobby" } == secondTeam }
            ?.let { it.displayTeamName() }
            ?: secondTeam
        return compareValues(teamSortName(aTeam), teamSortName(bTeam))
    }
}
