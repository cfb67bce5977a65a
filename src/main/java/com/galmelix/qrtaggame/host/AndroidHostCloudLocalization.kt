/*
 * Holds one loaded translation table plus a fallback table, and resolves a key by trimming it and
 * trying the primary entries, then the fallback entries, then the caller's default.
 */
package com.galmelix.qrtaggame.host

data class AndroidHostCloudLocalization(
    val loaded: Boolean = false,
    val active: Boolean = false,
    val locale: String = "",
    val fallbackLocale: String = "",
    val revision: Int = 0,
    val entries: Map<String, String> = emptyMap(),
    val fallbackEntries: Map<String, String> = emptyMap(),
) {
    fun text(key: String, fallback: String = ""): String {
        val normalizedKey = key.trim()
        // While inactive, the default wins even if entries are present.
        if (!active || normalizedKey.isBlank()) {
            return fallback
        }
        // Blank values count as missing, so an empty primary value falls through.
        return entries[normalizedKey]
            ?.takeIf { it.isNotBlank() }
            ?: fallbackEntries[normalizedKey]
                ?.takeIf { it.isNotBlank() }
            ?: fallback
    }
}
