/*
 * Receives each new lobby player list and writes it into the view model's state, merging runtime
 * zombie states when they exist.
 */
package com.galmelix.qrtaggame.host

import kotlinx.coroutines.flow.FlowCollector

internal class LobbyPlayersCollector(private val viewModel: AndroidHostViewModel, private val session: AndroidHostSession) : FlowCollector<List<AndroidHostLobbyPlayer>> {
 override suspend fun emit(value: List<AndroidHostLobbyPlayer>) {
  val refreshedPlayers = value
  val playerStates = viewModel.zombieOutput?.playerStates.orEmpty()
  // In zombie_extraction mode with runtime states, each player takes the state whose id matches,
  // ignoring case, and counts as alive when that state is alive or extracted. Players with no
  // runtime entry, and all players in other modes, stay as received.
  viewModel._state.value = viewModel._state.value.copy(players = if (session.gameMode.equals("zombie_extraction", ignoreCase = true) && playerStates.isNotEmpty()) value.map { player ->
       val runtimePlayer = playerStates.entries.firstOrNull { it.key.equals(player.playerId, ignoreCase = true) }?.value ?: return@map player
       player.copy(isAlive = runtimePlayer.playerState.equals("alive", ignoreCase = true) || runtimePlayer.playerState.equals("extracted", ignoreCase = true), playerState = runtimePlayer.playerState)
      } else refreshedPlayers)
 }
}
