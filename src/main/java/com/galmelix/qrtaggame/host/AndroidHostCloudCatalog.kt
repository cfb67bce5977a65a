/*
 * Holds a cloud-supplied catalogue of game modes, DLC definitions, availability records and
 * localized text, and decides whether a mode may be played. Name lookups try a localization key
 * first, then the catalogue's display name, then the caller's fallback. availabilityForMode runs a
 * fixed chain of gates: the enforcement switch, the mode record, the mode's release state, its
 * availability record, the required DLC's definition, that DLC's availability record, and finally
 * the caller's unlocked set. The first gate that fails returns its reason. Ids are passed through
 * androidHostNormalizeCatalogueId before every map lookup or comparison.
 */
package com.galmelix.qrtaggame.host

data class AndroidHostCloudCatalog(
    val loaded: Boolean = false,
    val enforcementActive: Boolean = false,
    val message: String = "",
    val platformStatus: AndroidHostPlatformStatus = AndroidHostPlatformStatus(),
    val localization: AndroidHostCloudLocalization = AndroidHostCloudLocalization(),
    val gameModes: Map<String, AndroidHostCloudGameModeDefinition> = emptyMap(),
    val dlcDefinitions: Map<String, AndroidHostCloudDlcDefinition> = emptyMap(),
    val availabilityRecords: List<AndroidHostCloudContentAvailability> = emptyList()
) {
    /**
     * For example, with no "gameMode.x.name" text and a blank displayName for mode x, the fallback
     * is returned; the result is blank only when all three sources are blank.
     */
    fun localizedGameModeName(modeId: String, fallback: String = ""): String {
        val normalized = androidHostNormalizeCatalogueId(modeId)
        return localization.text("gameMode.$normalized.name", "")
            .ifBlank { gameModes[normalized]?.displayName.orEmpty() }
            .ifBlank { fallback }
    }

    fun localizedGameModeDescription(modeId: String, fallback: String = ""): String {
        val normalized = androidHostNormalizeCatalogueId(modeId)
        return localization.text("gameMode.$normalized.description", "")
            .ifBlank { gameModes[normalized]?.description.orEmpty() }
            .ifBlank { fallback }
    }

    fun localizedDlcName(dlcId: String, fallback: String = ""): String {
        val normalized = androidHostNormalizeCatalogueId(dlcId)
        return localization.text("dlc.$normalized.name", "")
            .ifBlank { dlcDefinitions[normalized]?.displayName.orEmpty() }
            .ifBlank { fallback }
    }

    fun availabilityForMode(
        modeId: String,
        unlockedGameModes: Set<String>
    ): AndroidHostModeAvailability {
        val normalizedMode = androidHostNormalizeCatalogueId(modeId)
        // With enforcement off, every mode is reported available with no reason or release state,
        // whatever the catalogue holds.
        if (!enforcementActive) {
            return AndroidHostModeAvailability(normalizedMode, true)
        }

        // A mode with no catalogue record is allowed rather than blocked, but carries an
        // explanatory reason.
        val mode = gameModes[normalizedMode]
            ?: return AndroidHostModeAvailability(normalizedMode, true, "No cloud catalogue record yet.")
        // The enabled flag is checked before the release state, so a mode that is both disabled
        // and hidden reports "Disabled in Admin.".
        if (!mode.enabled) {
            return AndroidHostModeAvailability(normalizedMode, false, "Disabled in Admin.", mode.releaseStatus)
        }
        if (androidHostIsBlockedReleaseState(mode.releaseStatus)) {
            return AndroidHostModeAvailability(
                normalizedMode,
                false,
                releaseReason(mode.releaseStatus),
                mode.releaseStatus
            )
        }

        // Only the first matching record counts, so duplicates for the same mode are ignored. A
        // null result from evaluateAvailabilityRecord means the record is absent or raised no
        // objection, and the checks continue.
        val modeAvailability = availabilityRecords.firstOrNull {
            it.contentType.equals("gameMode", ignoreCase = true) &&
                androidHostNormalizeCatalogueId(it.contentId) == normalizedMode
        }
        evaluateAvailabilityRecord(normalizedMode, modeAvailability)?.let { return it }

        // A blank id means the mode needs no DLC, and control goes straight to the final available
        // result.
        val requiredDlcId = requiredDlcIdForMode(mode, normalizedMode)
        if (requiredDlcId.isNotBlank()) {
            val dlc = dlcDefinitions[requiredDlcId]
            // A DLC id with no definition is not blocked here. It still faces its availability
            // record and the unlock check.
            if (dlc != null) {
                if (!dlc.enabled) {
                    return AndroidHostModeAvailability(
                        normalizedMode,
                        false,
                        "Required DLC is disabled in Admin.",
                        dlc.releaseStatus
                    )
                }
                if (androidHostIsBlockedReleaseState(dlc.releaseStatus)) {
                    return AndroidHostModeAvailability(
                        normalizedMode,
                        false,
                        releaseReason(dlc.releaseStatus),
                        dlc.releaseStatus
                    )
                }
            }

            val dlcAvailability = availabilityRecords.firstOrNull {
                it.contentType.equals("dlc", ignoreCase = true) &&
                    androidHostNormalizeCatalogueId(it.contentId) == requiredDlcId
            }
            evaluateAvailabilityRecord(normalizedMode, dlcAvailability)?.let { availability ->
                return availability.copy(
                    reason = availability.reason.ifBlank {
                        "${localizedDlcName(requiredDlcId, dlc?.displayName?.takeIf { it.isNotBlank() } ?: requiredDlcId)} DLC is unavailable in Admin."
                    }
                )
            }

            // Unlocked entries are normalized so that they compare with the normalized ids. Owning
            // either the mode itself or the DLC id is enough to pass.
            val unlocked = unlockedGameModes.map { androidHostNormalizeCatalogueId(it) }.toSet()
            if (normalizedMode !in unlocked && requiredDlcId !in unlocked) {
                val dlcName = localizedDlcName(
                    requiredDlcId,
                    dlc?.displayName?.takeIf { it.isNotBlank() } ?: mode.displayName.ifBlank { requiredDlcId }
                )
                return AndroidHostModeAvailability(normalizedMode, false, "Requires $dlcName DLC.")
            }
        }

        // Reaching this point means every gate passed. A "testing" release stays playable but
        // carries a reason.
        return AndroidHostModeAvailability(
            modeId = normalizedMode,
            available = true,
            reason = if (mode.releaseStatus.equals("testing", ignoreCase = true)) "Testing release." else "",
            releaseState = mode.releaseStatus
        )
    }

    /**
     * An explicit requiredDlcId wins. Otherwise the first DLC, in map iteration order, that lists
     * this mode in includedGameModeIds is used. An empty string means no DLC is required.
     */
    private fun requiredDlcIdForMode(
        mode: AndroidHostCloudGameModeDefinition,
        modeId: String
    ): String {
        val declared = androidHostNormalizeCatalogueId(mode.requiredDlcId)
        if (declared.isNotBlank()) return declared
        return dlcDefinitions.entries.firstOrNull { (_, dlc) ->
            dlc.includedGameModeIds.any { androidHostNormalizeCatalogueId(it) == modeId }
        }?.key.orEmpty()
    }

    /**
     * Null means no objection, so callers fall through to later checks. The checks run in this
     * order: enabled, release state, minimum version. A non-blank record message replaces the
     * default reason in each case.
     */
    private fun evaluateAvailabilityRecord(
        modeId: String,
        record: AndroidHostCloudContentAvailability?
    ): AndroidHostModeAvailability? {
        if (record == null) return null
        if (!record.enabled) {
            return AndroidHostModeAvailability(
                modeId,
                false,
                record.message.ifBlank { "Unavailable in Admin." },
                record.releaseState
            )
        }
        if (androidHostIsBlockedReleaseState(record.releaseState)) {
            return AndroidHostModeAvailability(
                modeId,
                false,
                record.message.ifBlank { releaseReason(record.releaseState) },
                record.releaseState
            )
        }
        // 4514 is the version code of this Android Host build
        if (
            record.minimumAndroidVersionCode > 0 &&
            4514 < record.minimumAndroidVersionCode
        ) {
            // For example, a minimum of 4600 blocks this build, while 4514 or 0 passes; zero or
            // below means no version requirement.
            return AndroidHostModeAvailability(
                modeId,
                false,
                record.message.ifBlank {
                    "Requires Android Host version ${record.minimumAndroidVersionCode} or newer."
                },
                record.releaseState
            )
        }
        return null
    }

    /**
     * The state is normalized before matching, and any state not listed gets the generic reason.
     */
    private fun releaseReason(value: String): String =
        when (androidHostNormalizeCatalogueId(value)) {
            "hidden" -> "Hidden in Admin."
            "draft" -> "Not released yet."
            "retired" -> "Retired in Admin."
            "maintenance" -> "Temporarily in maintenance."
            else -> "Unavailable in Admin."
        }
}
