/*
 * Streams a server's lobby roster into a producer scope from a Firestore snapshot listener on its
 * players collection, until the scope closes. Each snapshot is logged, parsed, deduplicated and
 * sorted by join time. The last accepted roster is kept between callbacks and resent on errors and
 * on smaller cached snapshots.
 */
package com.galmelix.qrtaggame.host

import com.galmelix.qrtaggame.logging.AndroidFirestoreUsageLogger
import java.util.Locale
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

internal class LobbyPlayersWatcher(
    private val session: AndroidHostSession,
    private val repository: AndroidHostRepository,
) {
    suspend fun watch(scope: ProducerScope<List<AndroidHostLobbyPlayer>>) {
        // An inactive session emits one empty roster and closes the scope without registering any
        // listener.
        if (!session.isActive) {
            scope.trySend(emptyList())
            scope.close()
            return
        }
        // Last roster accepted by the callback; only the callback reads and replaces it.
        var lastNonEmptyPlayers = emptyList<AndroidHostLobbyPlayer>()
        val listener = repository.firestore.collection("servers").document(session.serverId)
            .collection("players")
            .addSnapshotListener { snapshot, error ->
                AndroidFirestoreUsageLogger.listen(
                    path = "servers/${session.serverId}/players",
                    reason = "android_host_listen_lobby_players",
                    documentCount = snapshot?.size() ?: 0,
                    changeCount = snapshot?.documentChanges?.size,
                    fromCache = snapshot?.metadata?.isFromCache,
                    error = error?.message,
                )
                // On an error or a missing snapshot the last accepted roster is resent, or an
                // empty list if there is none.
                if (error != null || snapshot == null) {
                    if (lastNonEmptyPlayers.isNotEmpty()) {
                        scope.trySend(lastNonEmptyPlayers)
                    } else {
                        scope.trySend(emptyList())
                    }
                    return@addSnapshotListener
                }
                // Documents the repository cannot read are dropped, and among ids equal ignoring
                // case the first document is kept.
                val players = snapshot.documents
                    .mapNotNull { document -> repository.readLobbyPlayer(document, session) }
                    .distinctBy { player -> player.playerId.lowercase(Locale.ROOT) }
                    .sortedWith(LobbyJoinedAtComparator())
                // A cached snapshot with fewer players than the last roster is ignored in favour of that roster.
                if (snapshot.metadata.isFromCache && lastNonEmptyPlayers.isNotEmpty() && players.size < lastNonEmptyPlayers.size) {
                    AndroidFirestoreUsageLogger.info(
                        reason = "android_host_lobby_cached_roster_regression_held",
                        extra = "serverId=${session.serverId} gameId=${session.gameId} cachedPlayers=${players.size} freshPlayers=${lastNonEmptyPlayers.size}",
                    )
                    scope.trySend(lastNonEmptyPlayers)
                    return@addSnapshotListener
                }
                // Example: with a last roster of 4, a fresh snapshot of 3 replaces it, and a
                // cached snapshot of 5 does too.
                if (!snapshot.metadata.isFromCache || players.size >= lastNonEmptyPlayers.size) {
                    lastNonEmptyPlayers = players
                }
                scope.trySend(players)
            }
        // Suspends until the scope closes, then unregisters the listener.
        scope.awaitClose { listener.remove() }
    }
}
