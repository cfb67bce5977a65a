/*
 * Holds one immutable view of a game's state, with every field defaulted so an empty snapshot can
 * be built without arguments. The derived properties below read the free-text status and
 * connection strings case-insensitively, so callers can check flags instead of comparing strings.
 * No status value matches more than one status group. A status outside all of them, including the
 * empty default, leaves every status flag false.
 */
package com.galmelix.qrtaggame.game

data class GameSnapshot(
    val players: List<GamePlayer> = emptyList(),
    val locations: List<GamePlayerLocation> = emptyList(),
    val scoreboard: List<ScoreboardEntry> = emptyList(),
    val status: String = "",
    val gameMode: String = "",
    val ownerUserId: String = "",
    val connectionStatus: String = "",
    val allowProximityTagging: Boolean = true,
    val proximityTagHoldSeconds: Int = 0,
    val startedAtMillis: Long = 0L,
    val endsAtMillis: Long = 0L,
    val pausedRemainingSeconds: Long = 0L,
    val startSyncGenerationId: String = "",
    val startSyncPhase: String = "",
    val startSyncStartedAtMillis: Long = 0L,
    val startSyncReleaseAtMillis: Long = 0L,
    val startSyncDurationSeconds: Int = 0,
    val gameplayStartDelayEndsAtMillis: Long = 0L,
    val gameplayStartDelaySeconds: Int = 0,
    val ctfWarmupEndsAtMillis: Long = 0L,
    val ghostHuntRoundId: String = "",
    val zombieExtractionRoundId: String = "",
    val zombieExtractionRoundSeed: Int = 0,
    val zombieExtractionFoundationOnly: Boolean = false,
    val zombieExtractionStartingZombieCount: Int = 0,
    val zombieExtractionBeaconPartCount: Int = 0,
    val zombieExtractionSupplyCrateCount: Int = 0,
    val zombieExtractionResult: String = "",
    val zombieTagRoundId: String = "",
    val zombieTagReleaseAtMillis: Long = 0L,
    val zombieTagResult: String = "",
    val zombies: List<SignalRZombieRadarUpdate> = emptyList(),
    val zombieExtractionLiveState: SignalRZombieExtractionLiveState? = null,
    val zombieExtractionPlayerStates: Map<String, SignalRZombieExtractionPlayerStateUpdate> = emptyMap(),
    val teams: List<GameTeam> = emptyList(),
    val teamScores: List<TeamScoreEntry> = emptyList(),
    val playZone: PlayZoneSnapshot = PlayZoneSnapshot(),
    val objectives: List<GameObjective> = emptyList()
) {
    // Counts location entries, not players; the two lists are separate, and nothing here keeps
    // their sizes equal.
    val locationCount: Int
        get() = locations.size

    // True only for "offline" or "disconnected" in any letter case, so the empty default does not
    // count as offline.
    val appearsOffline: Boolean
        get() = connectionStatus.equals("offline", ignoreCase = true) ||
            connectionStatus.equals("disconnected", ignoreCase = true)

    // Any of these five words counts as active, in any case. "Paused" is not among them, so a
    // paused game gives isActive false and isPaused true.
    val isActive: Boolean
        get() = status.equals("Active", ignoreCase = true) ||
            status.equals("Started", ignoreCase = true) ||
            status.equals("Running", ignoreCase = true) ||
            status.equals("InProgress", ignoreCase = true) ||
            status.equals("Playing", ignoreCase = true)

    val isPaused: Boolean
        get() = status.equals("Paused", ignoreCase = true)

    val isReady: Boolean
        get() = status.equals("Ready", ignoreCase = true)

    // Waiting, Setup and Cancelled share one flag, so this property alone cannot tell a cancelled
    // game from one that has not started.
    val isWaitingOrCancelled: Boolean
        get() = status.equals("Waiting", ignoreCase = true) ||
            status.equals("Setup", ignoreCase = true) ||
            status.equals("Cancelled", ignoreCase = true)
}
