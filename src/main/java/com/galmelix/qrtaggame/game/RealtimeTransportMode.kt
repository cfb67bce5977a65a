/*
 * Realtime transport choices, parsed from text.
 */
package com.galmelix.qrtaggame.game

enum class RealtimeTransportMode {
    FirestoreOnly,
    SignalRMirror,
    SignalRPrimary;

    companion object {
        fun fromFirestore(value: String?): RealtimeTransportMode {
            // Matches the trimmed name in any case; null, blank or unknown text falls back to
            // FirestoreOnly.
            return entries.firstOrNull { it.name.equals(value?.trim(), ignoreCase = true) } ?: FirestoreOnly
        }
    }
}
