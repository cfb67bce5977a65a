/*
 * Describes one notification to show: its kind, text, display mode, and flags for vibration,
 * dismissal and persistence.
 */
package com.galmelix.qrtaggame.game

/**
 * The defaults make a system-message toast with autoDismissMillis set to 3500.
 */
data class GameNotification(
    val id: String = "",
    val type: GameNotificationType = GameNotificationType.SystemMessage,
    val title: String = "",
    val message: String = "",
    val displayMode: GameNotificationDisplayMode = GameNotificationDisplayMode.Toast,
    val autoDismissMillis: Long = 3500,
    val concernsCurrentPlayer: Boolean = false,
    val withVibration: Boolean = false,
    val isDismissable: Boolean = false,
    val persistent: Boolean = false
)
