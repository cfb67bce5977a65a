/*
 * Typed circular effect centered at a latitude and longitude with a radius in meters, ending at
 * endsAtMillis; the source player fields default to empty.
 */
package com.galmelix.qrtaggame.host

internal data class AndroidHostZombieTagRuntimeEffect(
    val effectId: String,
    val effectType: String,
    val latitude: Double,
    val longitude: Double,
    val radiusMeters: Double,
    val endsAtMillis: Long,
    val sourcePlayerId: String = "",
    val sourcePlayerName: String = ""
)
