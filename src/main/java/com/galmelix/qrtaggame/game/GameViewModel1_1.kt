package com.galmelix.qrtaggame.game

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each SignalR action result notice to every UI recorder of the view model.
 */
class GameViewModel1_1(
    private val viewModel: GameViewModel
) : FlowCollector<SignalRActionResultNoticeMessage> {
    /**
     * Every notice goes to all seven recorders in this order; an exception from one skips the rest
     * and propagates to the collecting flow.
     */
    override suspend fun emit(value: SignalRActionResultNoticeMessage) {
        viewModel.recordTagActionResultForUi(value)
        viewModel.recordGhostHuntActionResultForUi(value)
        viewModel.recordZombieTagBiteNoticeForUi(value)
        viewModel.recordPlayerOutActionResultNoticeForUi(value)
        viewModel.recordZombieExtractionPlayerDiedNoticeForUi(value)
        viewModel.recordHostInaccessibleReportNoticeForUi(value)
        viewModel.recordInaccessibleObjectiveReportNoticeForUi(value)
    }
}
