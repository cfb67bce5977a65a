/*
 * Lists the two ways a notification can be shown: toast or modal.
 */
package com.galmelix.qrtaggame.game

enum class GameNotificationDisplayMode {
    Toast,
    Modal

}
