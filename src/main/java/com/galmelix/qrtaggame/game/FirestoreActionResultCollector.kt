/*
 * Passes each non-null action result from a Firestore flow to the view model's join-result
 * handling, labelled with source firestore. A null emission is skipped, so an absent result
 * changes nothing.
 */
package com.galmelix.qrtaggame.game

import com.galmelix.qrtaggame.scan.GameInvite

import kotlinx.coroutines.flow.FlowCollector

internal class FirestoreActionResultCollector(
    private val model: GameViewModel,
    private val invite: GameInvite,
    private val actionId: String
) : FlowCollector<GameActionResult?> {
    override suspend fun emit(value: GameActionResult?) {
        value?.let { actionResult ->
            model.applyJoinActionResult(
                invite = invite,
                joinRequestId = actionId,
                result = actionResult,
                source = "firestore"
            )
        }
    }
}
