/*
 * Narrows a notice flow to one server, game and action by collecting the source through
 * SignalRActionResultMatchCollector. It does no work until collected, and its output type fits
 * SignalRActionResultMapFlow's source.
 */
package com.galmelix.qrtaggame.game

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SignalRActionResultMatchFlow(
    private val source: Flow<SignalRActionResultNoticeMessage>,
    private val serverId: String,
    private val gameId: String,
    private val actionId: String,
) : Flow<SignalRActionResultNoticeMessage> {
    override suspend fun collect(collector: FlowCollector<SignalRActionResultNoticeMessage>) {
        source.collect(SignalRActionResultMatchCollector(collector, serverId, gameId, actionId))
    }
}
