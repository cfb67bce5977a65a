/*
 * Collects error strings and writes each non-blank one, with its invite, into the active game
 * state. Null or blank values leave the state unchanged.
 */
package com.galmelix.qrtaggame.game

import com.galmelix.qrtaggame.scan.GameInvite

import kotlinx.coroutines.flow.FlowCollector

internal class InviteErrorCollector(
    private val model: GameViewModel,
    private val invite: GameInvite
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (!value.isNullOrBlank()) {
            model._activeGameState.value = model._activeGameState.value.copy(invite = invite, errorMessage = value)
        }
    }
}
