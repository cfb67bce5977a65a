/*
 * Breaks the ties of a document comparator by putting the most recently updated document first.
 */
package com.galmelix.qrtaggame.game

import com.google.firebase.firestore.DocumentSnapshot

internal class UpdatedAtThenDescendingComparator(
    private val primaryComparator: Comparator<DocumentSnapshot>,
) : Comparator<DocumentSnapshot> {
    override fun compare(left: DocumentSnapshot, right: DocumentSnapshot): Int {
        val primary = primaryComparator.compare(left, right)
        if (primary != 0) return primary

        // Uses the updatedAt timestamp, else updatedAtUnixMillis, else joinedAtUnixMillis, else 0,
        // so undated documents sort last.
        fun DocumentSnapshot.updatedMillis(): Long =
            getTimestamp("updatedAt")?.toDate()?.time
                ?: getLong("updatedAtUnixMillis")
                ?: getLong("joinedAtUnixMillis")
                ?: 0L
        // The arguments are swapped for descending order, so 2000 ms sorts before 1000 ms.
        return compareValues(right.updatedMillis(), left.updatedMillis())
    }
}
