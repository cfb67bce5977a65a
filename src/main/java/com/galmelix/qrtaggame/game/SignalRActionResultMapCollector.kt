/*
 * Turns each matched action result notice into a GameActionResult for the downstream collector,
 * logging the match first. A notice processed more than two minutes before the attempt started is
 * still emitted, but as null rather than a result.
 */
package com.galmelix.qrtaggame.game

import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import kotlinx.coroutines.flow.FlowCollector

internal class SignalRActionResultMapCollector(
    private val downstream: FlowCollector<GameActionResult?>,
    private val serverId: String,
    private val gameId: String,
    private val actionId: String,
    private val attemptStartedAtMillis: Long,
) : FlowCollector<SignalRActionResultNoticeMessage> {
    override suspend fun emit(value: SignalRActionResultNoticeMessage) {
        // A missing or non-positive processedUnixMillis falls back to the local clock, which
        // normally passes the staleness check.
        val eventUnixMillis = value.processedUnixMillis.takeIf { it > 0L } ?: System.currentTimeMillis()
        AndroidFirestoreUsageLogger.info(
            "signalr_action_result_notice_matched",
            "serverId=$serverId gameId=$gameId actionId=$actionId result=${value.result}",
        )
        // Results processed more than two minutes before this attempt started are dropped as stale.
        downstream.emit(
            eventUnixMillis.takeIf {
                // Example: an attempt started at 1,000,000 accepts events at 880,000 or later,
                // while 879,999 yields null. A non-positive attemptStartedAtMillis turns the check
                // off.
                attemptStartedAtMillis <= 0L || eventUnixMillis <= 0L ||
                    eventUnixMillis >= attemptStartedAtMillis - 120000L
            }?.let {
                GameActionResult(
                    value.status,
                    value.result,
                    value.message,
                    value.errorCode,
                    eventUnixMillis,
                    value.joinRequestId,
                )
            },
        )
    }
}
