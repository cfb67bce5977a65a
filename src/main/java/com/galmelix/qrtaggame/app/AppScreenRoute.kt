/*
 * Defines fifteen route constants; declaration order sets each ordinal, so reordering changes
 * ordinal values.
 */
package com.galmelix.qrtaggame.app

internal enum class AppScreenRoute {
    Splash,
    Home,
    Profile,
    Shop,
    AndroidHostSetup,
    AndroidHostLobby,
    Lobby,
    PostGameLobby,
    SyncingPlayers,
    ScanGameQr,
    ConfirmJoin,
    GameDashboard,
    ShowPlayerQr,
    ScanPlayerQr,
    Radar
}
