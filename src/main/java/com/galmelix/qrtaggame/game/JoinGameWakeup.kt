/*
 * Asks for a SignalR wakeup about a join action, taking the server and game ids from the invite
 * and labelling the action joinGame.
 */
package com.galmelix.qrtaggame.game

import com.galmelix.qrtaggame.scan.GameInvite

suspend fun GameViewModel.sendJoinGameActionWakeup(
    invite: GameInvite,
    playerId: String,
    actionId: String
) {
    sendSignalRActionWakeupIfEnabled(
        serverId = invite.serverId,
        gameId = invite.gameId,
        playerId = playerId,
        actionId = actionId,
        actionType = "joinGame"
    )
}
