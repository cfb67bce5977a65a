/*
 * Holds one journal entry's name, description and type as immutable text values.
 */
package com.galmelix.qrtaggame.game

internal data class GhostJournalEntry(
    val name: String,
    val description: String,
    val type: String
)
