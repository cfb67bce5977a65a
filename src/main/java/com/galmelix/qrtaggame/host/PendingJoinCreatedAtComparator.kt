/*
 * Orders pending join actions by creation time in milliseconds, oldest first; equal times compare
 * as ties.
 */
package com.galmelix.qrtaggame.host

internal class PendingJoinCreatedAtComparator : Comparator<AndroidHostJoinAction> {
    override fun compare(a: AndroidHostJoinAction, b: AndroidHostJoinAction): Int {
        return compareValues(a.createdAtMillis, b.createdAtMillis)
    }
}
