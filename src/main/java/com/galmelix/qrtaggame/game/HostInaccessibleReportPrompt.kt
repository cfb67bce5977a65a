/*
 * Pairs one report's id with its message text.
 */
package com.galmelix.qrtaggame.game

/**
 * receivedAtMillis defaults to the wall-clock time at construction.
 */
data class HostInaccessibleReportPrompt(
    val reportId: String,
    val message: String,
    val receivedAtMillis: Long = System.currentTimeMillis(),
)
