package com.galmelix.qrtaggame.game

import com.google.firebase.firestore.Query
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

internal suspend fun ProducerScope<String?>.watchLatestEvent(repository: GameRepository, serverId: String) {
    // Emits the newest event's message (null while the log is empty), then each newer one, and
    // keeps the channel open until it is closed or cancelled.
    val registration = repository.firestore.collection("servers").document(serverId).collection("events")
        .orderBy("createdAtMillis", Query.Direction.DESCENDING)
        .limit(1L)
        .addSnapshotListener { snapshot, _ ->
            trySend(snapshot?.documents?.firstOrNull()?.data?.get("message") as? String)
        }
    awaitClose { registration.remove() }
}
