/*
 * Banner payload whose severity defaults to "info" and whose title and message default to empty.
 */
package com.galmelix.qrtaggame.host

data class AndroidHostPlatformBanner(
    val severity: String = "info",
    val title: String = "",
    val message: String = "",
)
