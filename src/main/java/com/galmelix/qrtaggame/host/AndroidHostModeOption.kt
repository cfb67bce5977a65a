/*
 * Visible only within the module: a mode id and icon, plus resource ids for its title, subtitle
 * and defaults.
 */
package com.galmelix.qrtaggame.host

internal data class AndroidHostModeOption(
    val id: String,
    val titleResId: Int,
    val icon: String,
    val subtitleResId: Int,
    val defaultsResId: Int
)
