package com.galmelix.qrtaggame.game

import com.galmelix.qrtaggame.scan.GameInvite

/**
 * Every field has a default, so ActiveGameUiState() is the state before any invite, player,
 * message, cooldown or pending host report exists.
 */
data class ActiveGameUiState(
    val invite: GameInvite? = null,
    val player: GamePlayer? = null,
    val resultMessage: String? = null,
    val latestEventMessage: String? = null,
    val latestZombieTagBiteNoticeKey: String = "",
    val inaccessibleReportCooldownKey: String = "",
    val inaccessibleReportCooldownUntilMillis: Long = 0L,
    val inaccessibleReportCooldownDurationMillis: Long = 0L,
    val pendingHostInaccessibleReports: List<HostInaccessibleReportPrompt> = emptyList(),
    val latestInaccessibleReportNoticeKey: String = "",
    val latestInaccessibleReportNoticeMessage: String = "",
    val latestInaccessibleReportNoticeAtMillis: Long = 0L,
)
