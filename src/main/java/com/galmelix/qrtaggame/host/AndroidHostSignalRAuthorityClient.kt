package com.galmelix.qrtaggame.host

private const val ANDROID_HOST_SIGNALR_TAG = "AndroidHostSignalR"

/**
 * Seconds to wait for the host connection to start.
 */
private const val SIGNALR_HOST_START_TIMEOUT_SECONDS = 8L

/**
 * Seconds to wait for one send.
 */
private const val SIGNALR_HOST_SEND_TIMEOUT_SECONDS = 4L
