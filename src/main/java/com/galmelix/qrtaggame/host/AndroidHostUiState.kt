/*
 * Holds one immutable snapshot of the host screen: busy flags for each operation, unlocked modes
 * and themes, the plan tier, the current session, lobby players, pending objective issues and user
 * messages. Derived properties compute counts and limits from these fields.
 */
package com.galmelix.qrtaggame.host

data class AndroidHostUiState(
    val loadingTier: Boolean = false,
    val unlockedGameModes: Set<String> = emptySet(),
    val unlockedThemes: Set<String> = emptySet(),
    val cloudCatalogue: AndroidHostCloudCatalog = AndroidHostCloudCatalog(),
    val creating: Boolean = false,
    val starting: Boolean = false,
    val stopping: Boolean = false,
    val processingJoins: Boolean = false,
    val processingGameplayActions: Boolean = false,
    val androidEngineActive: Boolean = false,
    val signalRConnected: Boolean = false,
    val tier: AndroidHostTier = AndroidHostTier.Free,
    val session: AndroidHostSession? = null,
    val players: List<AndroidHostLobbyPlayer> = emptyList(),
    val pendingInaccessibleObjectiveIssues: List<AndroidHostInaccessibleObjectiveIssue> = emptyList(),
    val message: String? = null,
    val error: String? = null,
) {
    val playerCount: Int get() = players.size
    /**
     * A session's own cap takes precedence over the tier limit even when that session is inactive.
     */
    val playerLimit: Int get() = session?.maxPlayers ?: tier.maxPlayers
    /**
     * False both when there is no session and when the session reports inactive.
     */
    val hasSession: Boolean get() = session?.isActive == true
}
