/*
 * Closes the lobby join QR once the session's status or its server and game ids no longer allow
 * joining.
 */
package com.galmelix.qrtaggame.host

import androidx.compose.runtime.MutableState

internal suspend fun hideStaleLobbyJoinQr(
    session: AndroidHostSession,
    showJoinQr: MutableState<Boolean>,
) {
    // Matching ignores case, so "LOBBY" counts, while any other status, including an empty one,
    // hides the QR.
    val sessionPlayable = session.status.equals("Ready", ignoreCase = true) ||
        session.status.equals("Lobby", ignoreCase = true) ||
        session.status.equals("Waiting", ignoreCase = true)
    val sessionAssigned = session.serverId.isNotBlank() && session.gameId.isNotBlank()
    // Only ever clears the flag and never shows the QR again.
    if (showJoinQr.value && (!sessionPlayable || !sessionAssigned)) {
        showJoinQr.value = false
    }
}
