/*
 * Outcome of a supply item use: accepted flag and message are required, while the other fields
 * default to empty or zero.
 */
package com.galmelix.qrtaggame.host

data class AndroidHostZombieSupplyItemResult(
    val accepted: Boolean,
    val message: String,
    val errorCode: String = "",
    val itemType: String = "",
    val affectedZombieCount: Int = 0
)
