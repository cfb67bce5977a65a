/*
 * Holds one game objective, whose objectiveType string or optional zombieExtractionRole decides
 * whether it acts as a flag, base, ghost or zombie extraction item. Every field has a default, so
 * a record can be built with no arguments, and each check below re-reads the strings on every
 * access, ignoring case.
 */
package com.galmelix.qrtaggame.game

data class GameObjective(
    val objectiveId: String = "",
    val objectiveType: String = "",
    val name: String = "",
    val description: String = "",
    val teamId: String = "",
    val teamName: String = "",
    val teamColorHex: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val radiusMeters: Double = 0.0,
    val holdSecondsRequired: Int = 5,
    val active: Boolean = true,
    val currentOwnerTeamId: String = "",
    val carrierPlayerId: String = "",
    val atHome: Boolean = true,
    val role: String = "",
    val pointValue: Int = 0,
    val ghostType: String = "",
    val ghostDisplayName: String = "",
    val ghostState: String = "",
    val ghostCapturedByPlayerId: String = "",
    val ghostCapturedByHandle: String = "",
    val ghostRoundId: String = "",
    val zombieExtractionRole: String = "",
    val zombieExtractionRoundId: String = "",
    val zombieExtractionState: String = "",
    val updatedAtMillis: Long = 0L,
    val createdAtMillis: Long = 0L
) {
    val isFlag: Boolean get() = objectiveType.equals("ctf_flag", ignoreCase = true)
    val isBase: Boolean get() = objectiveType.equals("ctf_base", ignoreCase = true)
    /**
     * Either objectiveType or role set to "ghost" is enough on its own.
     */
    val isGhost: Boolean get() = objectiveType.equals("ghost", ignoreCase = true) || role.equals("ghost", ignoreCase = true)
    /**
     * Each zombie check accepts the full objectiveType or the shorter role value, so role
     * "beacon_part" with an empty type still returns true.
     */
    val isZombieBeaconPart: Boolean get() = objectiveType.equals("zombie_beacon_part", ignoreCase = true) || zombieExtractionRole.equals("beacon_part", ignoreCase = true)
    val isZombieSupplyCrate: Boolean get() = objectiveType.equals("zombie_supply_crate", ignoreCase = true) || zombieExtractionRole.equals("supply_crate", ignoreCase = true)
    val isZombie: Boolean get() = objectiveType.equals("zombie", ignoreCase = true) || zombieExtractionRole.equals("zombie", ignoreCase = true)
    val isZombieExtractionZone: Boolean get() = objectiveType.equals("zombie_extraction_zone", ignoreCase = true) || zombieExtractionRole.equals("extraction_zone", ignoreCase = true)

    val isZombieAlarmEffect: Boolean get() = objectiveType.equals("zombie_alarm_effect", ignoreCase = true) || zombieExtractionRole.equals("alarm_clock", ignoreCase = true)
    val isZombieStunEffect: Boolean get() = objectiveType.equals("zombie_stun_effect", ignoreCase = true) || zombieExtractionRole.equals("stun_beacon", ignoreCase = true)
    val isZombieRepellentEffect: Boolean get() = objectiveType.equals("zombie_repellent_effect", ignoreCase = true) || zombieExtractionRole.equals("repellent_flare", ignoreCase = true)
    /**
     * True when any one of the three effect checks above matches.
     */
    val isZombieTemporaryEffect: Boolean get() = isZombieAlarmEffect || isZombieStunEffect || isZombieRepellentEffect

    /**
     * Broader than the specific checks: any type starting with "zombie_" or any non-blank role
     * counts, such as an unlisted "zombie_x" type. The isZombie term adds the bare type "zombie",
     * which has no underscore.
     */
    val isZombieExtractionObjective: Boolean
        get() = objectiveType.startsWith("zombie_", ignoreCase = true) || zombieExtractionRole.isNotBlank() || isZombie

    val ghostTypeName: String
        get() = ghostDisplayName.ifBlank {
            // This mapping runs only when ghostDisplayName is blank. An unknown or empty ghostType
            // falls through to "Drifter".
            when (ghostType.lowercase()) {
                "trickster" -> "Flicker"
                "shy" -> "Whisper"
                "aggressive" -> "Wraith"
                else -> "Drifter"
            }
        }
}
