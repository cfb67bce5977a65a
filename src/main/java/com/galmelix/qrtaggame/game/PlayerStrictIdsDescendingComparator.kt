/*
 * Orders player documents so that those whose id is in strictIds come first. Members of the same
 * group compare equal.
 */
package com.galmelix.qrtaggame.game

import com.google.firebase.firestore.DocumentSnapshot

internal class PlayerStrictIdsDescendingComparator(
    private val strictIds: Set<String>,
) : Comparator<DocumentSnapshot> {
    override fun compare(left: DocumentSnapshot, right: DocumentSnapshot): Int {
        // The playerId field decides membership, falling back to the document id when that field
        // is absent.
        val rightStrict = strictIds.contains(right.getString("playerId") ?: right.id)
        val leftStrict = strictIds.contains(left.getString("playerId") ?: left.id)
        // The arguments are swapped and false sorts before true, so strict entries go first.
        return compareValues(rightStrict, leftStrict)
    }
}
