/*
 * Holds one immutable snapshot of the active game screen's state; every field has a default of
 * null, an empty string, an empty list or zero, so a no-argument instance is valid.
 */
package com.galmelix.qrtaggame.game

import com.galmelix.qrtaggame.scan.GameInvite

/**
 * As a data class it gets value equality and copy(), so a change makes a new instance with only
 * the named fields replaced.
 */
data class ActiveGameUiState(
    val invite: GameInvite? = null,
    val player: GamePlayer? = null,
    val message: String? = null,
    val latestItemName: String? = null,
    val latestZombieTagBiteNoticeKey: String = "",
    val inaccessibleReportCooldownKey: String = "",
    val inaccessibleReportCooldownUntilMillis: Long = 0L,
    val inaccessibleReportCooldownDurationMillis: Long = 0L,
    val pendingHostInaccessibleReports: List<HostInaccessibleReportPrompt> = emptyList(),
    val latestInaccessibleReportNoticeKey: String = "",
    val latestInaccessibleReportNoticeMessage: String = "",
    val latestInaccessibleReportNoticeAtMillis: Long = 0L,
    val errorMessage: String? = null,
    val statusText: String? = null,
    val lastActionStatus: String? = null,
    val connectionError: String? = null,
    val activationMessage: String? = null,
    val latestGameName: String? = null,
    val latestTimeText: String? = null,
    val lastFirestoreLifetimeUpdateMinuteSlot: Long = 0L,
)
