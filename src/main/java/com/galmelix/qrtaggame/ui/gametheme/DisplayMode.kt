package com.galmelix.qrtaggame.ui.gametheme

enum class DisplayMode(val preferenceId: String) {
    Night("night"),
    Day("day");

    companion object {
        /**
         * Matching ignores case, so "DAY" gives Day; null or unknown values give Night.
         */
        fun fromPreference(value: String?): DisplayMode =
            entries.firstOrNull { it.preferenceId.equals(value, ignoreCase = true) } ?: Night
    }
}
