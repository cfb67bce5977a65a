/*
 * Lists the kinds of notification, from player and objective events to server and game status
 * changes.
 */
package com.galmelix.qrtaggame.game

enum class GameNotificationType {
    PlayerJoined,
    PlayerLeft,
    AchievementEarned,
    ObjectiveClaimed,
    Tagged,
    Died,
    ServerOffline,
    ServerCancelled,
    GameStarted,
    GameEnded,
    SystemMessage
}
