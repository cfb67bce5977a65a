package com.galmelix.qrtaggame.host

private class InaccessibleObjectiveIssueComparator<T> : Comparator<AndroidHostInaccessibleObjectiveIssue> {
 // Issues without a positive creation time sort last.
 override fun compare(a: AndroidHostInaccessibleObjectiveIssue, b: AndroidHostInaccessibleObjectiveIssue): Int = compareValues(a.createdAtMillis.takeIf { it > 0L } ?: Long.MAX_VALUE, b.createdAtMillis.takeIf { it > 0L } ?: Long.MAX_VALUE)
}
