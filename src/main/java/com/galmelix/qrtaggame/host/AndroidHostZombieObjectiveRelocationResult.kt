/*
 * Immutable value describing whether an objective relocation succeeded, with its message and
 * details.
 */
package com.galmelix.qrtaggame.host

/**
 * Fields other than relocated and message have defaults, so a result can be built from those two
 * alone; the coordinates are nullable.
 */
data class AndroidHostZombieObjectiveRelocationResult(
    val relocated: Boolean,
    val message: String,
    val errorCode: String = "",
    val objectiveId: String = "",
    val objectiveRole: String = "",
    val objectiveLabel: String = "",
    val oldLatitude: Double? = null,
    val oldLongitude: Double? = null,
    val newLatitude: Double? = null,
    val newLongitude: Double? = null,
    val bonusSeconds: Int = 0,
    val shieldSeconds: Int = 0
)
