package com.galmelix.qrtaggame.game

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

private suspend fun ProducerScope<String?>.watchLatestEvent() {
    // Emits null once, then keeps the channel open until it is closed or cancelled.
    trySend(null)
    awaitClose()
}
