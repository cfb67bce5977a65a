/*
 * Handles each batch of pending actions, running all join actions first and then the gameplay
 * actions in list order.
 */
package com.galmelix.qrtaggame.host

import kotlinx.coroutines.flow.FlowCollector

internal class PendingActionsCollector(private val viewModel: AndroidHostViewModel, private val session: AndroidHostSession) : FlowCollector<AndroidHostPendingActions> {
 override suspend fun emit(value: AndroidHostPendingActions) {
  val actions = value
  for (joinAction in actions.joinActions) viewModel.processJoinActionOnce(session, joinAction)
  // Reports of an inaccessible objective go to their own handler, and every other gameplay action
  // goes to processGameplayActionOnce.
  for (gameplayAction in actions.gameplayActions) if (gameplayAction.type.equals("report_inaccessible_objective", ignoreCase = true)) viewModel.handleInaccessibleObjectiveReportAction(session, gameplayAction) else viewModel.processGameplayActionOnce(session, gameplayAction)
 }
}
