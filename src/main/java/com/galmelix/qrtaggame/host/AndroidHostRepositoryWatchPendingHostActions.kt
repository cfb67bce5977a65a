/*
 * Streams the pending actions for one host session from Firestore into a coroutine producer. A
 * snapshot listener on the server's actions subcollection, limited to status "pending", logs each
 * snapshot and then has the repository parse every document as both a join action and a gameplay
 * action. Each list is filtered to this session and sorted, and the two go out together as one
 * AndroidHostPendingActions value. On an error or a missing snapshot, empty lists are sent. The
 * listener stays registered until the producer closes.
 */
package com.galmelix.qrtaggame.host

import com.google.firebase.firestore.ListenerRegistration
import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

@OptIn(ExperimentalCoroutinesApi::class)
internal suspend fun ProducerScope<AndroidHostPendingActions>.watchPendingHostActions(
    session: AndroidHostSession,
    repository: AndroidHostRepository,
) {
    // An inactive session gets one empty emission, and the channel then closes, so collectors are
    // not left waiting and no Firestore listener is registered.
    if (!session.isActive) {
        trySend(AndroidHostPendingActions())
        close()
        return
    }
    var listener: ListenerRegistration? = null
    val query = repository.firestore.collection("servers")
        .document(session.serverId)
        .collection("actions")
        .whereEqualTo("status", "pending")
    // Firestore calls this once with the current matches and again after every change, so each
    // emission replaces the whole previous set of pending actions.
    listener = query
        .addSnapshotListener { snapshot, error ->
            AndroidFirestoreUsageLogger.listen(
                path = "servers/${session.serverId}/actions",
                reason = "android_host_listen_pending_actions_unified",
                documentCount = snapshot?.size() ?: 0,
                changeCount = snapshot?.documentChanges?.size,
                fromCache = snapshot?.metadata?.isFromCache,
                error = error?.message,
            )
            if (error == null && snapshot != null) {
                // A blank gameId or joinCode on an action matches any session. serverId and gameId
                // compare case-insensitively, while joinCode must match exactly. Both lists are
                // sorted oldest first.
                val joinActions = snapshot.documents.mapNotNull { repository.readJoinAction(it) }
                    .filter { action ->
                        action.serverId.equals(session.serverId, ignoreCase = true) &&
                            (action.gameId.isBlank() || action.gameId.equals(session.gameId, ignoreCase = true)) &&
                            (action.joinCode.isBlank() || action.joinCode == session.joinCode)
                    }
                    .sortedWith(PendingJoinCreatedAtComparator())

                val gameplayActions = snapshot.documents.mapNotNull { repository.readGameplayAction(it) }
                    .filter { action ->
                        (!action.gameId.isBlank() && !action.gameId.equals(session.gameId, ignoreCase = true)).not() &&
                            (
                                action.type.equals("tag_player", ignoreCase = true) ||
                                    action.type.equals("host_control", ignoreCase = true) ||
                                    action.type.equals("leave_game", ignoreCase = true) ||
                                    action.type.equals("leave", ignoreCase = true) ||
                                    action.type.equals("player_left", ignoreCase = true) ||
                                    action.type.equals("out_of_bounds", ignoreCase = true) ||
                                    action.type.equals("ctf_warmup_ready", ignoreCase = true) ||
                                    action.type.equals("ctf_ready", ignoreCase = true) ||
                                    action.type.equals("capture_flag", ignoreCase = true) ||
                                    action.type.equals("use_zombie_supply_item", ignoreCase = true) ||
                                    action.type.equals("use_zombie_tag_item", ignoreCase = true) ||
                                    action.type.equals("report_inaccessible_objective", ignoreCase = true) ||
                                    isGhostHuntTrapActionType(action.type)
                                )
                    }
                    .sortedWith(PendingGameplayCreatedAtComparator())
                trySend(AndroidHostPendingActions(joinActions = joinActions, gameplayActions = gameplayActions))
            } else {
                // On an error, the collector gets empty lists instead of an exception, and the
                // listener stays registered for later snapshots.
                trySend(AndroidHostPendingActions())
            }
        }
    // Suspends until the collector cancels or the channel closes, then removes the registration so
    // Firestore stops calling back.
    awaitClose { listener?.remove() }
}
