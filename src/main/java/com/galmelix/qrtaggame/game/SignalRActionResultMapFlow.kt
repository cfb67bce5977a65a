/*
 * Wraps a notice flow so that each collection passes the notices through
 * SignalRActionResultMapCollector, emitting a GameActionResult or null per notice.
 */
package com.galmelix.qrtaggame.game

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SignalRActionResultMapFlow(
    private val source: Flow<SignalRActionResultNoticeMessage>,
    private val serverId: String,
    private val gameId: String,
    private val actionId: String,
    private val attemptStartedAtMillis: Long,
) : Flow<GameActionResult?> {
    override suspend fun collect(collector: FlowCollector<GameActionResult?>) {
        // Nothing runs until collect is called. Each call collects the source again with its own
        // new collector.
        source.collect(
            SignalRActionResultMapCollector(
                downstream = collector,
                serverId = serverId,
                gameId = gameId,
                actionId = actionId,
                attemptStartedAtMillis = attemptStartedAtMillis,
            ),
        )
    }
}
