package com.galmelix.qrtaggame.game

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Tiny bridge so background listeners can request closing the tagging QR before showing a tag notification.
 */
object GameplayQrAutoDismissBus {
    /**
     * There is no replay, so requests made while nobody collects are lost.
     */
    private val _dismissTaggingQrRequests = MutableSharedFlow<Long>(
        extraBufferCapacity = 8
    )
    val dismissTaggingQrRequests: SharedFlow<Long> = _dismissTaggingQrRequests.asSharedFlow()

    fun requestDismissBeforeTagNotification() {
        // tryEmit never suspends. If slow collectors have filled the 8-slot buffer, the request is
        // dropped.
        _dismissTaggingQrRequests.tryEmit(System.currentTimeMillis())
    }
}
