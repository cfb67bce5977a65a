/*
 * Holds the objective that a radar press picked, for the report callback.
 */
package com.galmelix.qrtaggame.game

data class RadarReportTarget(
    val objectiveId: String,
    val objectiveType: String,
    val objectiveLabel: String,
    val latitude: Double,
    val longitude: Double
)
