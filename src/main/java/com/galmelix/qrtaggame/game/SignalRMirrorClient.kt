package com.galmelix.qrtaggame.game

private const val SIGNALR_MIRROR_TAG = "SignalRMirrorClient"

private const val SIGNALR_START_TIMEOUT_SECONDS = 8L

private const val SIGNALR_SEND_TIMEOUT_SECONDS = 4L

/**
 * False for NaN and both infinities; every other value, including zero, passes.
 */
private fun Double.isFinite(): Boolean = !isNaN() && !isInfinite()
