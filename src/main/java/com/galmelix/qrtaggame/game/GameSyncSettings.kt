/*
 * Holds the game's sync, location and realtime transport settings as one immutable value, and
 * derives the timers and transport choices from them. The derived getters build on each other:
 * isSignalRMirrorLocationEnabled feeds shouldUseSignalRForGpsPrimary, which in turn overrides the
 * location upload interval. The Firestore fallback getters return their flags unchanged.
 */
package com.galmelix.qrtaggame.game

data class GameSyncSettings(
    val syncIntervalSeconds: Long = 5L,
    val testingSyncIntervalSeconds: Long = 1L,
    val useTestingIntervals: Boolean = true,
    val locationUploadSeconds: Long = 15L,
    val locationMinDistanceMeters: Long = 10L,
    val maxLocationAgeSeconds: Long = 60L,
    val enableRealtimeCriticalUpdates: Boolean = true,
    val allowProximityTagging: Boolean = true,
    val proximityTagHoldSeconds: Int = 0,
    val gameDurationMinutes: Long = 45L,
    val maxPlayers: Long = 5L,
    val theme: String = "default",
    val realtimeTransportMode: RealtimeTransportMode = RealtimeTransportMode.FirestoreOnly,
    val signalRRelayUrl: String = "",
    val signalRTestAccessKey: String = "",
    val signalRAccessKey: String = "",
    val mirrorLocationUploads: Boolean = false,
    val useSignalRForGps: Boolean = false,
    val useSignalRForRadar: Boolean = false,
    val useSignalRForNotices: Boolean = false,
    val useSignalRForActionWakeups: Boolean = true,
    val useSignalRForActionResults: Boolean = true,
    val useFirestoreActionResultFallback: Boolean = false,
    val useFirestoreGpsFallback: Boolean = false,
    val useFirestoreRadarLocationFallback: Boolean = false,
    // The host's acknowledgement flag in settings/current; zombie tag's map reads it as the
    // hosting phone.
    val hostAck: Boolean = false
) {
    val activeSyncIntervalMillis: Long
        get() = if (useTestingIntervals) {
            // coerceAtLeast keeps a zero or negative setting from giving a non-positive interval;
            // for example, 0 becomes 1000 ms and the default 1 is also 1000 ms.
            testingSyncIntervalSeconds.coerceAtLeast(1L) * 1000L
        } else {
            syncIntervalSeconds.coerceAtLeast(1L) * 1000L
        }

    val activeLocationUploadMillis: Long
        get() {
            // Clamped to 5–60 seconds, so the default 15 gives 15000 ms, 2 gives 5000 and 120
            // gives 60000.
            val defaultFirestoreUploadSeconds = locationUploadSeconds
                .coerceIn(5L, 60L) * 1000L

            // SignalR-primary GPS mode uses a fixed 5-second upload timer.
            return if (shouldUseSignalRForGpsPrimary) {
                5_000L
            } else {
                defaultFirestoreUploadSeconds
            }
        }

    val effectiveSignalRAccessKey: String
        get() = ""

    /**
     * Any mode other than FirestoreOnly counts, but only with a non-blank relay URL.
     */
    val isSignalREnabled: Boolean
        get() = realtimeTransportMode != RealtimeTransportMode.FirestoreOnly && signalRRelayUrl.isNotBlank()

    // True when SignalR mirror mode is active with a relay URL and location uploads are mirrored.
    val isSignalRMirrorLocationEnabled: Boolean
        get() = realtimeTransportMode == RealtimeTransportMode.SignalRMirror &&
            signalRRelayUrl.isNotBlank() &&
            mirrorLocationUploads

    /**
     * All four conditions must hold: mirror mode, a relay URL, mirrored uploads, and both the GPS
     * and radar flags. If any one is false, the clamped Firestore timer stays in use.
     */
    val shouldUseSignalRForGpsPrimary: Boolean
        get() = isSignalRMirrorLocationEnabled && useSignalRForGps && useSignalRForRadar

    /**
     * The per-feature flags are true by default, but the default FirestoreOnly mode makes this
     * false.
     */
    val shouldUseSignalRActionWakeups: Boolean
        get() = isSignalREnabled && useSignalRForActionWakeups

    /**
     * Same gating as the wakeups getter, so results also go through SignalR only when
     * isSignalREnabled holds.
     */
    val shouldUseSignalRActionResults: Boolean
        get() = isSignalREnabled && useSignalRForActionResults

    val shouldUseFirestoreActionResultFallback: Boolean
        get() = useFirestoreActionResultFallback

    val shouldUseFirestoreGpsFallback: Boolean
        get() = useFirestoreGpsFallback

    val shouldUseFirestoreRadarLocationFallback: Boolean
        get() = useFirestoreRadarLocationFallback
}
