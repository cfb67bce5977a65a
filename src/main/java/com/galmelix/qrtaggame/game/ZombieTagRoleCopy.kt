/*
 * Pairs a title and subtitle string as one immutable value with structural equality.
 */
package com.galmelix.qrtaggame.game

internal data class ZombieTagRoleCopy(
    val title: String,
    val subtitle: String,
)
