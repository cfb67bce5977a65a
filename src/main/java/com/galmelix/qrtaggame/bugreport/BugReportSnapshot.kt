/*
 * Gathers the signed-in user's game, sync and location state into one immutable record and
 * flattens it into string-keyed maps for a bug report. The map methods read only this record plus
 * the current wall clock, so elapsed times are measured when a map is built, not when the record
 * was made. The game map uses the derived role and host labels, and debug events are added only on
 * request.
 */
package com.galmelix.qrtaggame.bugreport

import com.galmelix.qrtaggame.game.ActiveGameUiState
import com.galmelix.qrtaggame.game.GameSnapshot
import com.galmelix.qrtaggame.game.GameSyncSettings
import com.galmelix.qrtaggame.game.LocationUploadState
import com.galmelix.qrtaggame.game.PlayZoneBoundaryState

data class BugReportSnapshot(
    val userId: String,
    val displayName: String,
    val currentScreen: String,
    val activeGameState: ActiveGameUiState,
    val gameSnapshot: GameSnapshot,
    val syncSettings: GameSyncSettings,
    val locationUploadState: LocationUploadState,
    val isHostUser: Boolean,
    val androidHostSessionActive: Boolean,
    val recentEvents: List<BugReportRecentEvent>,
) {
    /**
     * Host comes first: a host user who also has a player entry still reports "host", and a user
     * with neither reports only "signedIn".
     */
    val playerRole: String
        get() = when {
            isHostUser -> "host"
            activeGameState.player != null -> "client"
            else -> "signedIn"
        }

    /**
     * An active Android host session wins over a non-blank owner id; a blank owner id with no
     * local session gives "unknown".
     */
    val hostType: String
        get() = when {
            androidHostSessionActive -> "Android Host"
            gameSnapshot.ownerUserId.isNotBlank() -> "Windows Host / Remote Host"
            else -> "unknown"
        }

    fun appMap(packageName: String): Map<String, Any?> = mapOf(
        "platform" to "Android",
        "appVersionName" to "Beta Phase 45D.1A",
        "versionCode" to 4514,
        "appPhase" to "45D.1A",
        "buildType" to "beta",
        "packageName" to packageName,
        "currentScreen" to currentScreen,
    )

    fun gameMap(): Map<String, Any?> {
        val invite = activeGameState.invite
        val player = activeGameState.player
        val startedAt = gameSnapshot.startedAtMillis
        // A start time of 0 or less means no round has started and gives 0; a start time in the
        // future is clamped to 0 rather than going negative. For example, a start 90500 ms ago
        // gives 90.
        val roundDurationSeconds = if (startedAt > 0L) {
            ((System.currentTimeMillis() - startedAt).coerceAtLeast(0L) / 1000L).toInt()
        } else 0
        return mapOf(
            "gameId" to (invite?.gameId ?: ""),
            "joinCode" to (invite?.joinCode ?: ""),
            "gameMode" to gameSnapshot.gameMode,
            "gameState" to gameSnapshot.status,
            "hostType" to hostType,
            "hostPhase" to if (androidHostSessionActive) "45D.1A" else "",
            "serverPhase" to "",
            "relayPhase" to "",
            "playerId" to (player?.playerId ?: ""),
            "playerRole" to playerRole,
            "teamId" to (player?.teamId ?: ""),
            "lobbyGeneration" to (player?.lobbyGenerationUnixMillis ?: 0L),
            "playerCount" to gameSnapshot.players.size,
            "roundElapsedSeconds" to roundDurationSeconds,
            "allowProximityTagging" to gameSnapshot.allowProximityTagging,
            "objectivesCount" to gameSnapshot.objectives.size,
            "locationsCount" to gameSnapshot.locations.size,
        )
    }

    fun connectionMap(): Map<String, Any?> = mapOf(
        "signalRState" to if (syncSettings.isSignalREnabled) "enabled" else "disabled",
        "realtimeTransportMode" to syncSettings.realtimeTransportMode.name,
        "useSignalRForGps" to syncSettings.useSignalRForGps,
        "useSignalRForRadar" to syncSettings.useSignalRForRadar,
        "useSignalRForActionWakeups" to syncSettings.useSignalRForActionWakeups,
        "useSignalRForActionResults" to syncSettings.useSignalRForActionResults,
        "serverConnectionStatus" to gameSnapshot.connectionStatus,
    )

    fun locationMap(): Map<String, Any?> {
        val upload = locationUploadState
        val now = System.currentTimeMillis()
        // -1 marks a missing fix; otherwise the age is in whole seconds, clamped at 0.
        val ageSeconds = if (upload.lastLocationUpdatedAtMillis > 0L) {
            ((now - upload.lastLocationUpdatedAtMillis).coerceAtLeast(0L) / 1000L).toInt()
        } else -1
        // Order matters: missing permission is reported even when an old fix exists, and a fix
        // exactly 15 seconds old is still fresh while 16 is stale.
        val freshness = when {
            !upload.hasPermission -> "permissionDenied"
            upload.lastLocationUpdatedAtMillis <= 0L -> "missing"
            ageSeconds <= 15 -> "fresh"
            else -> "stale"
        }
        return mapOf(
            "locationFreshness" to freshness,
            "accuracyBucket" to upload.lastAccuracyMeters.accuracyBucket(),
            "insidePlayZone" to (upload.boundaryState !is PlayZoneBoundaryState.Outside),
            "playZoneBoundaryState" to upload.boundaryState.label(),
            "distanceToRelevantObjectBucket" to "unknown",
            "gpsAgeSecondsBucket" to ageSeconds.secondsBucket(),
        )
    }

    fun debugMap(includeDebugInfo: Boolean): Map<String, Any?> {
        // With debug info off, both keys are still present with empty values, so the map keeps the
        // same shape.
        if (!includeDebugInfo) return mapOf("eventCount" to 0, "recentEvents" to emptyList<Map<String, Any?>>())
        // Only the last 50 events are kept, in their list order, so eventCount is never above 50.
        return recentEvents.takeLast(50).map { it.toMap() }.let { events ->
            mapOf("eventCount" to events.size, "recentEvents" to events)
        }
    }
}
