package com.galmelix.qrtaggame.host

import androidx.lifecycle.ViewModel
import com.galmelix.qrtaggame.game.SignalRLocationPingMessage
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.flow.MutableStateFlow

// Handling of zombie tag item use and bite actions, including rejections and the runtime
// effects they create.
class AndroidHostViewModel : ViewModel() {

    internal val repo = AndroidHostRepository()

    private val _state = MutableStateFlow(AndroidHostUiState())

    private val latestLocationByPlayerId = mutableMapOf<String, SignalRLocationPingMessage>()
    private val zombieTagCarriedItemByPlayerId = mutableMapOf<String, String>()
    private val zombieTagRotMaskUntilByPlayerId = mutableMapOf<String, Long>()
    private val zombieTagPanicShieldUntilByPlayerId = mutableMapOf<String, Long>()
    private val zombieTagDecoyEffectsById = linkedMapOf<String, AndroidHostZombieTagRuntimeEffect>()

    private suspend fun processZombieTagItemAction(
        session: AndroidHostSession,
        action: AndroidHostGameplayAction
    ): AndroidHostTagProcessResult {
        val playerId = action.playerId.ifBlank { action.sourcePlayerId }
        // Per-player maps are keyed by the Locale.US-lowercased id, while the player lookup below
        // ignores case.
        val normalizedPlayerId = playerId.lowercase(Locale.US)
        val now = System.currentTimeMillis()
        val player = _state.value.players.firstOrNull { it.playerId.equals(playerId, true) }
        val carried = zombieTagCarriedItemByPlayerId[normalizedPlayerId].orEmpty()
        // Normalizes free-form input, so " Rot-Mask" becomes "rot_mask".
        val itemType = action.itemType.trim().lowercase(Locale.US).replace("-", "_").replace(" ", "_")

        if (player == null) return rejectZombieTagItemAction(session, action, itemType, "player_not_found", "Survivor not found.")
        // A zombie state or the zombies team is enough to reject.
        if (player.playerState.equals("zombie", true) || player.teamId.equals("zombies", true)) {
            return rejectZombieTagItemAction(session, action, itemType, "zombie_cannot_use_item", "Zombies cannot use survivor items.")
        }
        // Only one carried item is held per player, and it must match the requested type.
        if (carried.isBlank() || !carried.equals(itemType, true)) {
            return rejectZombieTagItemAction(session, action, itemType, "item_not_carried", "You are not carrying that item.")
        }

        val currentLocation = latestLocationByPlayerId[player.playerId]
        when (itemType) {
            "rot_mask" -> zombieTagRotMaskUntilByPlayerId[normalizedPlayerId] = now + session.zombieTag.normalized().rotMaskDurationSeconds * 1000L
            "panic_shield" -> zombieTagPanicShieldUntilByPlayerId[normalizedPlayerId] = now + session.zombieTag.normalized().panicShieldDurationSeconds * 1000L
            "decoy_meat" -> {
                // Fallback order is action coordinates, then last location ping, then play-zone
                // centre, then 0.0.
                val centerLat = action.latitude ?: currentLocation?.latitude ?: session.playZoneCenterLat
                ?: 0.0
                val centerLng = action.longitude ?: currentLocation?.longitude ?: session.playZoneCenterLng
                ?: 0.0
                // A survivor keeps at most one decoy: drop earlier ones by owner or by id prefix
                zombieTagDecoyEffectsById.entries.removeIf { (key, effect) ->
                    effect.sourcePlayerId.equals(player.playerId, true) || key.startsWith("zt_decoy_${player.playerId}_", true)
                }
                val (decoyLat, decoyLng) = randomPointInCircle(centerLat, centerLng, 35.0)
                // The id embeds the player id so the prefix match above finds it.
                // Random.nextInt(1000, 9999) gives 1000..9998.
                val effectId = "zt_decoy_${player.playerId}_${now}_${Random.nextInt(1000, 9999)}"
                zombieTagDecoyEffectsById[effectId] = AndroidHostZombieTagRuntimeEffect(
                    effectId = effectId,
                    effectType = "decoy_meat",
                    latitude = decoyLat,
                    longitude = decoyLng,
                    radiusMeters = 6.0,
                    expiresAtUnixTimeMilliseconds = now + session.zombieTag.normalized().decoyMeatDurationSeconds * 1000L,
                    sourcePlayerId = player.playerId,
                    sourceDisplayName = player.displayName.ifBlank { player.playerId }
                )
            }
            else -> return rejectZombieTagItemAction(session, action, itemType, "unknown_item", "Unknown Zombie Tag item.")
        }

        incrementZombieTagRuntimeStats(
            playerId = playerId,
            uses = 1,
            rotMasks = if (itemType == "rot_mask") 1 else 0,
            decoys = if (itemType == "decoy_meat") 1 else 0,
            shields = if (itemType == "panic_shield") 1 else 0
        )
        // The item is consumed only after a successful use. Every rejection above returns first
        // and leaves it carried.
        zombieTagCarriedItemByPlayerId.remove(normalizedPlayerId)
        tickZombieTagEngineSafely(session)
        return repo.completeZombieTagRuntimeAction(session, action, true, "Survivor item used.", "", itemType)
    }

    private suspend fun rejectZombieTagItemAction(
        session: AndroidHostSession,
        action: AndroidHostGameplayAction,
        itemType: String,
        code: String,
        message: String
    ): AndroidHostTagProcessResult = repo.completeZombieTagRuntimeAction(session, action, false, message, code, itemType)

    private suspend fun processZombieTagBiteAction(
        session: AndroidHostSession,
        action: AndroidHostGameplayAction
    ): AndroidHostTagProcessResult {
        val target = action.targetPlayerId.lowercase(Locale.US)
        val now = System.currentTimeMillis()
        // The shield is checked before the repository sees the bite, so a shielded bite never
        // reaches it. A missing entry counts as 0, which means no shield, and a shield ends once
        // now reaches its expiry.
        if ((zombieTagPanicShieldUntilByPlayerId[target] ?: 0L) > now) {
            return repo.completeZombieTagRuntimeAction(session, action, false, "That survivor panic-shielded the bite.", "panic_shield_active", "")
        }

        val result = repo.processZombieTagBiteAction(session, action, zombieTagRuntimeStatsSnapshot())
        if (result.accepted && result.targetPlayerId.isNotBlank()) {
            // Accepted bites clear the target's carried item, mask and shield, so a bitten player
            // keeps no survivor effects.
            val targetId = result.targetPlayerId.lowercase(Locale.US)
            zombieTagCarriedItemByPlayerId.remove(targetId)
            zombieTagRotMaskUntilByPlayerId.remove(targetId)
            zombieTagPanicShieldUntilByPlayerId.remove(targetId)
        }
        return result
    }

}
