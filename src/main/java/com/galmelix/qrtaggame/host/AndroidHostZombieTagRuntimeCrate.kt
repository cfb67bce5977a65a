/*
 * Crate tied to an objective at a latitude and longitude, with creation and expiry times;
 * updatedAtMillis defaults to createdAtMillis when omitted.
 */
package com.galmelix.qrtaggame.host

internal data class AndroidHostZombieTagRuntimeCrate(
    val objectiveId: String,
    val latitude: Double,
    val longitude: Double,
    val createdAtMillis: Long,
    val expiresAtMillis: Long,
    val updatedAtMillis: Long = createdAtMillis
)
