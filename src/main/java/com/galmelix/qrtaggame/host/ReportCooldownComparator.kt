/*
 * Orders report cooldown entries from the oldest reportedAtMillis to the newest.
 */
package com.galmelix.qrtaggame.host

private class ReportCooldownComparator<T> : Comparator<Map.Entry<String, AndroidHostReportCooldownStamp>> {
 override fun compare(a: Map.Entry<String, AndroidHostReportCooldownStamp>, b: Map.Entry<String, AndroidHostReportCooldownStamp>): Int = compareValues(a.value.reportedAtMillis, b.value.reportedAtMillis)
}
