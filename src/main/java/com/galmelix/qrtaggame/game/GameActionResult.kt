/*
 * Holds the outcome of a join request and derives its acceptance, rejection and user-facing text
 * from the raw fields, matching status or result without regard to case.
 */
package com.galmelix.qrtaggame.game

data class GameActionResult(
    val status: String = "",
    val result: String = "",
    val message: String = "",
    val errorCode: String = "",
    val resultTimeMillis: Long = 0L,
    val joinRequestId: String = ""
) {
    val accepted: Boolean
        get() = status.equals("accepted", ignoreCase = true) ||
            status.equals("processed", ignoreCase = true) ||
            result.equals("accepted", ignoreCase = true) ||
            result.equals("processed", ignoreCase = true)

    val rejected: Boolean
        get() = status.equals("rejected", ignoreCase = true) ||
            result.equals("rejected", ignoreCase = true)

    /**
     * Server text takes priority: a message wins over an errorCode, and only when both are blank
     * is a fixed accepted or rejected text used.
     */
    val displayMessage: String
        get() = when {
            message.isNotBlank() -> message
            errorCode.isNotBlank() -> errorCode
            accepted -> "Joined game successfully."
            rejected -> "Join request was rejected."
            else -> ""
        }
}
