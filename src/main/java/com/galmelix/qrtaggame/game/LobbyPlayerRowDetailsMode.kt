/*
 * Two modes, Lobby and PostGame, for a lobby player row's details.
 */
package com.galmelix.qrtaggame.game

enum class LobbyPlayerRowDetailsMode {
    Lobby,
    PostGame,
}
