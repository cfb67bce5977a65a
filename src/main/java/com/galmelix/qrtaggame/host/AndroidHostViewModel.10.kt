package com.galmelix.qrtaggame.host

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galmelix.qrtaggame.game.SignalRLocationPingMessage
import com.galmelix.qrtaggame.game.SignalRZombieExtractionLiveState
import com.galmelix.qrtaggame.game.SignalRZombieExtractionPlayerStateUpdate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class AndroidHostViewModel : ViewModel() {
    internal val _state = MutableStateFlow(AndroidHostUiState())
    private val remoteRadarLastSentAtByPlayerId = mutableMapOf<String, Long>()
    private val remoteRadarLastImportantSignatureByPlayerId = mutableMapOf<String, String>()
    private val zombieExtractionPrivateStateLastSentAtByPlayerId = mutableMapOf<String, Long>()
    private val zombieExtractionPrivateStateLastImportantSignatureByPlayerId = mutableMapOf<String, String>()
    internal val hostSignalRClient = AndroidHostSignalRAuthorityClient()

    private fun applyZombieTagBiteRuntimeUpdate(
        session: AndroidHostSession,
        result: AndroidHostTagProcessResult
    ) {
        // Only accepted player tags in zombie_tag sessions change teams; every other result is
        // ignored.
        if (!session.gameMode.equals("zombie_tag", ignoreCase = true)) return
        if (!result.accepted) return
        if (!result.actionType.equals("tag_player", ignoreCase = true)) return

        val tagged = result.targetPlayerId
        val tagger = result.sourcePlayerId
        if (tagged.isBlank() || tagger.isBlank()) return

        // The game ID is also sent as the round ID in the private update below.
        val currentGameId = session.gameId
        _state.value = _state.value.copy(
            players = _state.value.players.map { player ->
                if (player.playerId.equals(tagged, ignoreCase = true)) {
                    player.copy(
                        teamId = "zombies",
                        teamName = "Zombies",
                        teamColor = "#67C15E",
                        eliminated = true,
                        currentRole = "zombie"
                    )
                } else if (player.playerId.equals(tagger, ignoreCase = true)) {
                    player.copy(
                        teamId = "zombies",
                        teamName = "Zombies",
                        teamColor = "#67C15E",
                        score = player.score + 1,
                        eliminated = true,
                        currentRole = "zombie"
                    )
                } else {
                    player
                }
            }
        )

        // A bite changes the private team/role/state of two players, so each of them gets
        // a radar update and a private state update right away.
        val nowUnixMillis = System.currentTimeMillis()
        // Deduplicating case-insensitively means a player who tags themself gets one set of
        // updates, not two.
        listOf(tagged, tagger).distinctBy { it.lowercase(Locale.US) }.forEach { affectedPlayerId ->
            sendRadarForPlayer(session, affectedPlayerId, isAliveOverride = true)
            // The score is read after the state update above, so the tagger's incremented score is
            // what gets sent.
            val score = _state.value.players.firstOrNull { it.playerId.equals(affectedPlayerId, ignoreCase = true) }?.score ?: 0
            viewModelScope.launch {
                hostSignalRClient.sendZombieExtractionPlayerStateUpdate(SignalRZombieExtractionPlayerStateUpdate(
                    hostServerId = session.serverId,
                    gameId = session.gameId,
                    playerId = affectedPlayerId,
                    roundId = currentGameId,
                    health = 0,
                    playerState = "zombie",
                    contributionScore = score,
                    updatedAtUnixMillis = nowUnixMillis
                ))
            }
        }
    }

    private fun enforcePlayZoneForLocation(
        session: AndroidHostSession,
        message: SignalRLocationPingMessage
    ) {
        // No play zone rule is enforced here; only the inputs are checked.
        if (session.serverId.isBlank()) return
        val playerId = message.playerId.takeIf { it.isNotBlank() } ?: return
    }

    /**
     * This is the haversine great-circle distance on a sphere of mean radius 6371 km. For example,
     * 0.001° of latitude comes to about 111 m.
     */
    private fun distanceMeters(fromLat: Double, fromLng: Double, toLat: Double, toLng: Double): Double {
        val earthRadius = 6371000.0
        val dLat = Math.toRadians(toLat - fromLat)
        val dLng = Math.toRadians(toLng - fromLng)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(fromLat)) * cos(Math.toRadians(toLat)) *
            sin(dLng / 2) * sin(dLng / 2)
        return earthRadius * (2 * atan2(sqrt(a), sqrt(1 - a)))
    }

    /**
     * After clearing, every player's next check is treated as a first send.
     */
    internal fun clearRemoteBroadcastThrottleState() {
        remoteRadarLastSentAtByPlayerId.clear()
        remoteRadarLastImportantSignatureByPlayerId.clear()
        zombieExtractionPrivateStateLastSentAtByPlayerId.clear()
        zombieExtractionPrivateStateLastImportantSignatureByPlayerId.clear()
    }

    // Spreads broadcasts over 250 ms ticks: each key gets one tick per interval, picked by its hash.
    private fun isZombieExtractionRemoteBroadcastSlotOpen(
        key: String,
        nowUnixMillis: Long,
        desiredIntervalMillis: Long
    ): Boolean {
        // Worked example: a 2000 ms interval gives 8 ticks, and a key whose hash mod 8 is 3 is
        // open only while (now / 250) % 8 == 3. That is one 250 ms window in every 2 s, so a
        // caller that misses that window waits for the next cycle.
        val tickMillis = 250L.coerceAtLeast(1L)
        // Keeps the modulo divisor at least 1 when the desired interval is under one tick.
        val intervalTicks = (desiredIntervalMillis / tickMillis).coerceAtLeast(1L)
        // Converting to Long before abs keeps Int.MIN_VALUE positive, so jitterTicks always lies
        // in 0 until intervalTicks.
        val jitterTicks = abs(key.hashCode().toLong()) % intervalTicks
        return (nowUnixMillis / tickMillis) % intervalTicks == jitterTicks
    }

    private fun shouldSendRemoteRadarLocationUpdate(
        session: AndroidHostSession,
        player: AndroidHostLobbyPlayer,
        isAlive: Boolean,
        playerState: String,
        zombieExtraction: SignalRZombieExtractionLiveState?,
        nowUnixMillis: Long
    ): Boolean {
        val isZombieExtractionSession = session.gameMode.equals("zombie_extraction", ignoreCase = true)
        // Other modes are never throttled and leave no throttle state behind.
        if (!isZombieExtractionSession) return true

        // Lowercased keys match the case-insensitive player ID comparisons, so differently cased
        // IDs share one throttle entry.
        val playerKey = player.playerId.lowercase(Locale.US)
        val signature = buildString {
            append(session.gameId).append('|')
            append(session.status).append('|')
            append(player.teamId).append('|')
            append(isAlive).append('|')
            append(playerState).append('|')
            append(zombieExtraction?.roundId.orEmpty()).append('|')
            append(zombieExtraction?.phase.orEmpty()).append('|')
            append(zombieExtraction?.activeZombieCount ?: 0).append('|')
            append(zombieExtraction?.beaconPartsCollected ?: 0).append('|')
            append(zombieExtraction?.beaconPartsRequired ?: 0).append('|')
            append(zombieExtraction?.livingSurvivorCount ?: 0).append('|')
            append(zombieExtraction?.eligibleSurvivorCount ?: 0).append('|')
            append(zombieExtraction?.extractionActive ?: false).append('|')
            append((zombieExtraction?.objectives.orEmpty()).joinToString(",") {
                "${it.objectiveId}:${it.role}:${it.state}:${it.active}"
            }).append('|')
            append((zombieExtraction?.effects.orEmpty()).joinToString(",") {
                "${it.effectId}:${it.effectType}:${it.state}:${it.sourcePlayerId}:${it.endsAtUnixMillis}"
            })
        }

        val previousSignature = remoteRadarLastImportantSignatureByPlayerId[playerKey]
        val lastSentAt = remoteRadarLastSentAtByPlayerId[playerKey] ?: 0L
        val importantStateChanged = previousSignature != null && previousSignature != signature
        // A changed signature counts as due, but it still waits for this player's slot. Radar
        // updates therefore never bypass the spread.
        val heartbeatExpired = previousSignature == null || lastSentAt <= 0L || importantStateChanged || nowUnixMillis - lastSentAt >= 2000L
        val sendSlotOpen = isZombieExtractionRemoteBroadcastSlotOpen(playerKey, nowUnixMillis, 2000L)
        val should = heartbeatExpired && sendSlotOpen
        // Throttle maps are written only when a send is allowed. A skipped change is compared
        // again on the next call against the last signature actually sent.
        if (!should) return false

        remoteRadarLastImportantSignatureByPlayerId[playerKey] = signature
        remoteRadarLastSentAtByPlayerId[playerKey] = nowUnixMillis
        return true
    }

    private fun zombieExtractionPrivateStateImportantSignature(update: SignalRZombieExtractionPlayerStateUpdate): String =
        buildString {
            append(update.gameId).append('|')
            append(update.roundId).append('|')
            append(update.health).append('|')
            append(update.maxHealth).append('|')
            append(update.playerState).append('|')
            append(update.carriedItem).append('|')
            append(update.shieldUntilUnixMillis).append('|')
            append(update.beaconPartsCollected).append('|')
            append(update.supplyCratesOpened).append('|')
            append(update.supplyItemsUsed).append('|')
            append(update.damageTaken).append('|')
            append(update.contributionScore)
        }

    private fun shouldSendZombieExtractionPrivateStateRemote(
        update: SignalRZombieExtractionPlayerStateUpdate,
        nowUnixMillis: Long
    ): Boolean {
        val playerKey = update.playerId.lowercase(Locale.US)
        val signature = zombieExtractionPrivateStateImportantSignature(update)
        val previousSignature = zombieExtractionPrivateStateLastImportantSignatureByPlayerId[playerKey]
        val lastSentAt = zombieExtractionPrivateStateLastSentAtByPlayerId[playerKey] ?: 0L
        val importantStateChanged = previousSignature != null && previousSignature != signature
        val heartbeatExpired = nowUnixMillis - lastSentAt >= 2500L
        val firstSend = previousSignature == null || lastSentAt <= 0L
        // The "private:" prefix hashes differently from the radar key, so this player's private
        // slot usually falls on a different tick than their radar slot.
        val sendSlotOpen = isZombieExtractionRemoteBroadcastSlotOpen("private:$playerKey", nowUnixMillis, 2500L)
        // A changed private state is sent at once, regardless of slot. Only the first send and the
        // 2500 ms heartbeat wait for the slot.
        val should = importantStateChanged || ((firstSend || heartbeatExpired) && sendSlotOpen)
        if (!should) return false

        zombieExtractionPrivateStateLastImportantSignatureByPlayerId[playerKey] = signature
        zombieExtractionPrivateStateLastSentAtByPlayerId[playerKey] = nowUnixMillis
        return true
    }

}
