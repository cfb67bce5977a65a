/*
 * Holds the platform flags loaded for an Android host and derives from them whether hosting is
 * blocked, the reason text and the banners to show. Every flag defaults to a permissive or empty
 * value, so a default instance blocks nothing and produces no banners. Wherever a server message
 * is blank, fixed fallback text is used instead. The banners property joins the setup banners, in
 * the order maintenance, version policy and registration pause, with the optional announcement
 * placed last.
 */
package com.galmelix.qrtaggame.host

data class AndroidHostPlatformStatus(
    val loaded: Boolean = false,
    val maintenanceActive: Boolean = false,
    val maintenanceMessage: String = "",
    val globalAnnouncementActive: Boolean = false,
    val globalAnnouncementTitle: String = "",
    val globalAnnouncementMessage: String = "",
    val versionPolicyActive: Boolean = false,
    val versionPolicyMode: String = "metadata_only",
    val versionPolicyBlocking: Boolean = false,
    val versionPolicyWarning: Boolean = false,
    val versionPolicyMessage: String = "",
    val androidUpdateUrl: String = "",
    val bugReportingEnabled: Boolean = true,
    val newServerRegistrationAllowed: Boolean = true,
    val newAccountRegistrationAllowed: Boolean = true
) {
    /**
     * A registration pause does not feed into this; only maintenance or a blocking version policy
     * blocks hosting.
     */
    val hostingBlocked: Boolean
        get() = maintenanceActive || versionPolicyBlocking

    val newServerRegistrationBlocked: Boolean
        get() = !newServerRegistrationAllowed

    val newServerRegistrationBlockReason: String
        get() = "New server registration is paused in Admin. Existing hosted sessions can continue, but new Android-hosted lobbies are temporarily unavailable."

    val hostingBlockReason: String
        get() = when {
            // Maintenance is checked first, so when both flags are set, the maintenance message
            // wins.
            maintenanceActive -> maintenanceMessage.ifBlank { "The platform is in maintenance mode. Hosting is temporarily unavailable." }
            versionPolicyBlocking -> versionPolicyMessage.ifBlank { "This Android Host version is no longer allowed to host. Please update before starting a game." }
            else -> ""
        }

    val hostSetupBanners: List<AndroidHostPlatformBanner>
        get() = buildList {
            if (maintenanceActive) {
                add(
                    AndroidHostPlatformBanner(
                        severity = "error",
                        title = "Maintenance mode",
                        message = maintenanceMessage.ifBlank { "Hosting is temporarily unavailable while the platform is in maintenance mode." }
                    )
                )
            }
            // Blocking outranks warning: with both true, a single error banner titled "Update
            // required" is added.
            if (versionPolicyBlocking || versionPolicyWarning) {
                add(
                    AndroidHostPlatformBanner(
                        severity = if (versionPolicyBlocking) "error" else "warning",
                        title = if (versionPolicyBlocking) "Update required" else "Update recommended",
                        message = versionPolicyMessage.ifBlank {
                            if (versionPolicyBlocking) {
                                "Update this Android Host before hosting."
                            } else {
                                "A newer Android Host build is recommended."
                            }
                        }
                    )
                )
            }
            // A registration pause adds only a warning banner, since hostingBlocked ignores it.
            if (newServerRegistrationBlocked) {
                add(
                    AndroidHostPlatformBanner(
                        severity = "warning",
                        title = "New hosts paused",
                        message = newServerRegistrationBlockReason
                    )
                )
            }
        }

    val globalAnnouncementBanner: AndroidHostPlatformBanner?
        get() {
            if (!globalAnnouncementActive) {
                return null
            }
            // The message falls back to the title. If the title is also blank, the title becomes
            // "Platform announcement" and the message becomes the Admin hint.
            return AndroidHostPlatformBanner(
                severity = "info",
                title = globalAnnouncementTitle.ifBlank { "Platform announcement" },
                message = globalAnnouncementMessage.ifBlank { globalAnnouncementTitle.ifBlank { "Check Admin for the latest platform announcement." } }
            )
        }

    /**
     * For example, maintenance plus an active announcement gives two banners: the maintenance
     * error, then the info banner.
     */
    val banners: List<AndroidHostPlatformBanner>
        get() = hostSetupBanners + listOfNotNull(globalAnnouncementBanner)
}
