/*
 * Wraps another achievement comparator and breaks its ties by title. Titles are lowercased with
 * the root locale, so ordering ignores case and does not depend on the device locale.
 */
package com.galmelix.qrtaggame.game

import java.util.Locale

internal class ClientAchievementTitleThenComparator(
    private val primaryComparator: Comparator<ClientAchievementDefinition>,
) : Comparator<ClientAchievementDefinition> {
    override fun compare(left: ClientAchievementDefinition, right: ClientAchievementDefinition): Int {
        val primary = primaryComparator.compare(left, right)
        return if (primary != 0) {
            primary
        } else {
            // Example: titles "Beta" and "alpha" become "beta" and "alpha", so "alpha" sorts
            // first.
            compareValues(left.title.lowercase(Locale.ROOT), right.title.lowercase(Locale.ROOT))
        }
    }
}
