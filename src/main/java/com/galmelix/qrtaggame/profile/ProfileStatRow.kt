/*
 * One labelled statistic row, whose note defaults to empty.
 */
package com.galmelix.qrtaggame.profile

internal data class ProfileStatRow(
    val key: String,
    val label: String,
    val value: String,
    val emoji: String,
    val note: String = "",
)
