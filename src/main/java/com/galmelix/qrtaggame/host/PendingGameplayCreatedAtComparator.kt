/*
 * Orders pending gameplay actions by creation time in milliseconds, oldest first; equal times
 * compare as ties.
 */
package com.galmelix.qrtaggame.host

internal class PendingGameplayCreatedAtComparator : Comparator<AndroidHostGameplayAction> {
    override fun compare(a: AndroidHostGameplayAction, b: AndroidHostGameplayAction): Int {
        return compareValues(a.createdAtMillis, b.createdAtMillis)
    }
}
