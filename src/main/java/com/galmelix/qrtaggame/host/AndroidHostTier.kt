/*
 * Turns plan text and an optional player cap into a host tier with a display name, a player limit
 * and a plan id. fromText picks one of three presets by keyword, and fromPlanFields builds on it,
 * then replaces the limit and name with the given fields when they are usable.
 */
package com.galmelix.qrtaggame.host

import java.util.Locale

data class AndroidHostTier(
    val displayName: String,
    val maxPlayers: Int,
    val planId: String = "free",
) {
    companion object {
        val Free = AndroidHostTier("Free", 8, "free")
        val Plus = AndroidHostTier("Plus", 12, "plus")
        val Pro = AndroidHostTier("Pro", 20, "pro")

        fun fromText(value: String?): AndroidHostTier {
            val text = value.orEmpty().trim().lowercase(Locale.US)
            return when {
                // "pro" is tested first, so text holding both keywords, such as "pro plus", maps
                // to Pro; null or blank input falls through to Free.
                text.contains("pro") -> Pro
                text.contains("plus") || text.contains("premium") -> Plus
                else -> Free
            }
        }

        fun fromPlanFields(
            planId: String?,
            planName: String?,
            maxPlayersPerGame: Int?,
        ): AndroidHostTier {
            // planId wins whenever it is non-null, even if blank, in which case planName is
            // ignored and the tier is Free.
            val tier = fromText(planId ?: planName)
            // A cap of 1 falls back to the tier default, 300 becomes 250, and null uses the tier
            // limit.
            val limit = maxPlayersPerGame
                ?.takeIf { it >= 2 }
                ?.coerceAtMost(250)
                ?: tier.maxPlayers
            return AndroidHostTier(
                displayName = planName?.trim().orEmpty().ifBlank { tier.displayName },
                maxPlayers = limit,
                planId = tier.planId,
            )
        }
    }
}
