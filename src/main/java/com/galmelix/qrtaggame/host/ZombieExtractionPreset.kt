/*
 * Maps ids casual, normal and panic to presets; fromText ignores case and returns Normal for null
 * or unknown text.
 */
package com.galmelix.qrtaggame.host

enum class ZombieExtractionPreset(val id: String) {
    Casual("casual"),
    Normal("normal"),
    Panic("panic");

    companion object {
        fun fromText(value: String?): ZombieExtractionPreset {
            return entries.firstOrNull { it.id.equals(value, ignoreCase = true) } ?: Normal
        }
    }
}
