/*
 * Bundles pending join and gameplay actions, with each list defaulting to empty.
 */
package com.galmelix.qrtaggame.host

data class AndroidHostPendingActions(
    val joinActions: List<AndroidHostJoinAction> = emptyList(),
    val gameplayActions: List<AndroidHostGameplayAction> = emptyList(),
)
