/*
 * Forwards only notices whose serverId, gameId and actionId all equal the configured values,
 * ignoring letter case. Any other notice is silently dropped.
 */
package com.galmelix.qrtaggame.game

import kotlinx.coroutines.flow.FlowCollector

internal class SignalRActionResultMatchCollector(
    private val downstream: FlowCollector<SignalRActionResultNoticeMessage>,
    private val serverId: String,
    private val gameId: String,
    private val actionId: String,
) : FlowCollector<SignalRActionResultNoticeMessage> {
    override suspend fun emit(value: SignalRActionResultNoticeMessage) {
        // Example: actionId "ABC" matches "abc", but a differing gameId alone drops the notice.
        if (
            value.serverId.equals(serverId, ignoreCase = true) &&
            value.gameId.equals(gameId, ignoreCase = true) &&
            value.actionId.equals(actionId, ignoreCase = true)
        ) {
            downstream.emit(value)
        }
    }
}
