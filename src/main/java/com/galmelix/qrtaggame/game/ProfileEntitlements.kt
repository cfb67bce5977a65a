/*
 * Turns stored redemption codes and entitlement documents into typed records, checks whether a
 * code may be redeemed, and builds the updated compatibility entitlement a redemption writes. A
 * code is read with toRedemptionCodeData, checked by validateRedemptionCode, and then
 * compatibilityWriteNeeded decides whether buildCompatibilityEntitlement must merge its plan and
 * unlocks into the user's current entitlement map. Plan-derived fields always come from the shared
 * profilePlanPresets table, picked through planRank so a redemption never lowers a plan. Stored
 * access grants are read by mapProfileAccessGrant and reduced by effectiveAccessRecords to one
 * effective record per item.
 */
package com.galmelix.qrtaggame.game

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Date
import java.util.Locale

/**
 * Upper bound on grants per code, enforced in validateRedemptionCode together with a lower bound
 * of 1.
 */
private const val MAX_TRANSACTION_GRANTS = 7

/**
 * Base game modes placed first in every preset's allowed modes; the free preset allows only these.
 */
val profileCoreGameModes = listOf("team_elimination", "capture_the_flag", "ghost_hunt")

/**
 * Upper-cases with a fixed locale, then drops every character outside A-Z and 0-9, so "ab-12 cd"
 * becomes "AB12CD".
 */
fun normalizeRedemptionCode(value: String): String =
    value.uppercase(Locale.US).replace(Regex("[^A-Z0-9]"), "")

/**
 * Gives the lowercase hex SHA-256 of the UTF-8 bytes, always 64 characters because each of the 32
 * bytes is formatted as two digits.
 */
fun sha256RedemptionCode(value: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
    return digest.joinToString("") { "%02x".format(it) }
}

/**
 * Builds an id from the current time in base 36 plus 12 random characters drawn with SecureRandom
 * from 36 lowercase letters and digits.
 */
fun makeRedemptionTransactionId(): String {
    val alphabet = "abcdefghijklmnopqrstuvwxyz0123456789"
    val random = SecureRandom()
    val suffix = buildString {
        repeat(12) { append(alphabet[random.nextInt(alphabet.length)]) }
    }
    return "red_${System.currentTimeMillis().toString(36)}_$suffix"
}

/**
 * Appends the grant position to the transaction id, so index 0 of "red_abc_xyz" gives
 * "red_abc_xyz_g0".
 */
fun grantId(transactionId: String, index: Int): String = "${transactionId}_g$index"

/**
 * Covers only type, id and access mode, so the item name and duration can differ without changing
 * the signature checked against a code's stored grantSignatures.
 */
fun redemptionGrantSignature(grant: RedemptionGrantDefinition): String =
    "${grant.itemType}:${grant.itemId}:${grant.accessMode}"

/**
 * Converts Firestore timestamps, dates or raw numbers to epoch milliseconds; fractional numbers
 * are truncated and any other type, including null, yields null.
 */
fun timestampMillis(value: Any?): Long? = when (value) {
    is Timestamp -> value.toDate().time
    is Date -> value.time
    is Number -> value.toLong()
    else -> null
}

/**
 * A missing document body is read as an empty map, so every field falls back to its default.
 */
fun DocumentSnapshot.toRedemptionCodeData(): RedemptionCodeData {
    val source = data ?: emptyMap<String, Any?>()
    // Entries that are not maps are dropped, which shrinks the grant list and then fails the
    // signature count check in validation; missing grant fields become empty strings or 0.
    val grants = (source["grants"] as? List<*>)?.mapNotNull { raw ->
        val item = raw as? Map<*, *> ?: return@mapNotNull null
        RedemptionGrantDefinition(
            itemType = item["itemType"] as? String ?: "",
            itemId = item["itemId"] as? String ?: "",
            itemNameSnapshot = item["itemNameSnapshot"] as? String ?: "",
            accessMode = item["accessMode"] as? String ?: "",
            durationSeconds = (item["durationSeconds"] as? Number)?.toLong() ?: 0L,
        )
    } ?: emptyList()
    // Unknown enum-like values collapse to safe defaults: adminStatus to "active",
    // compatibilityPlanId to "none", any useLimitMode but "unlimited" to "limited", and codeHash
    // falls back to the document id.
    return RedemptionCodeData(
        schemaVersion = (source["schemaVersion"] as? Number)?.toInt() ?: 1,
        codeHash = source["codeHash"] as? String ?: id,
        campaignName = (source["campaignName"] as? String)?.takeIf(String::isNotBlank) ?: "access code",
        adminStatus = when (source["adminStatus"] as? String) {
            "paused" -> "paused"
            "revoked" -> "revoked"
            else -> "active"
        },
        grants = grants,
        grantSignatures = (source["grantSignatures"] as? List<*>)?.filterIsInstance<String>()
            ?: emptyList(),
        compatibilityVersion = (source["compatibilityVersion"] as? Number)?.toInt() ?: 0,
        compatibilityPlanId = when (val planId = source["compatibilityPlanId"] as? String) {
            "plus", "pro" -> planId
            else -> "none"
        },
        compatibilityUnlockedGameModes = (source["compatibilityUnlockedGameModes"] as? List<*>)
            ?.filterIsInstance<String>()
            ?: emptyList(),
        compatibilityUnlockedThemes = (source["compatibilityUnlockedThemes"] as? List<*>)
            ?.filterIsInstance<String>()
            ?: emptyList(),
        redeemFromMillis = timestampMillis(source["redeemFrom"]),
        redeemByMillis = timestampMillis(source["redeemBy"]),
        useLimitMode = if (source["useLimitMode"] == "unlimited") "unlimited" else "limited",
        maxUses = (source["maxUses"] as? Number)?.toInt() ?: 0,
        usesConsumed = (source["usesConsumed"] as? Number)?.toInt() ?: 0,
        perUserLimit = (source["perUserLimit"] as? Number)?.toInt() ?: 1,
        redemptionVersion = (source["redemptionVersion"] as? Number)?.toInt() ?: 0,
    )
}

/**
 * Returns normally only when every check passes; otherwise throws IllegalStateException carrying a
 * user-facing message for the first check that fails, in the order written below.
 */
fun validateRedemptionCode(code: RedemptionCodeData) {
    val now = System.currentTimeMillis()
    // Only schema 2 with compatibility version 1 is redeemable, so codes read with default
    // versions (1 and 0) are rejected here.
    if (code.schemaVersion != 2 || code.redemptionVersion < 0 || code.compatibilityVersion != 1) {
        throw IllegalStateException("This code has not been prepared for secure redemption and game-client access sync.")
    }
    if (code.compatibilityPlanId !in setOf("none", "plus", "pro")) {
        throw IllegalStateException("The code compatibility plan metadata is invalid.")
    }
    if (code.grants.size !in 1..MAX_TRANSACTION_GRANTS) {
        throw IllegalStateException("This code must contain between 1 and 7 grant items.")
    }
    if (code.grantSignatures.size != code.grants.size) {
        throw IllegalStateException("The code grant metadata is incomplete.")
    }
    // Signatures are compared position by position, so grants [A, B] with signatures [sig(B),
    // sig(A)] fail even though both signatures exist.
    if (code.grants.mapIndexed { index, grant ->
            code.grantSignatures.getOrNull(index) != redemptionGrantSignature(grant)
        }.contains(true)
    ) {
        throw IllegalStateException("The code grant metadata is invalid.")
    }
    if (code.adminStatus != "active") {
        throw IllegalStateException(if (code.adminStatus == "paused") "This code is paused." else "This code has been revoked.")
    }
    // The start time is optional and the check is exclusive, so a code is redeemable from exactly
    // redeemFromMillis onward.
    if (code.redeemFromMillis != null && now < code.redeemFromMillis) {
        throw IllegalStateException("This code is not active yet.")
    }
    // An end time is required: a code with no redeemBy counts as expired, and one is still
    // accepted when now equals redeemByMillis.
    if (code.redeemByMillis == null || now > code.redeemByMillis) {
        throw IllegalStateException("This code has expired.")
    }
    // With the default maxUses of 0 a limited code is always rejected; with maxUses 5 and
    // usesConsumed 5 it is also rejected. perUserLimit is not checked here.
    if (code.useLimitMode == "limited" && code.usesConsumed >= code.maxUses) {
        throw IllegalStateException("This code has no uses remaining.")
    }
}

/**
 * Any unknown id ranks 0, the same as free or "none", so it can never win a comparison against
 * plus or pro.
 */
fun planRank(planId: String): Int = when (planId) {
    "pro" -> 2
    "plus" -> 1
    else -> 0
}

/**
 * Keyed by plan id; each preset's game modes, themes and feature flags only grow from free to plus
 * to pro, with plus adding the subscription game-mode DLC and the wasteland theme and pro adding
 * the theme DLC.
 */
val profilePlanPresets: Map<String, ProfilePlanPreset> = mapOf(
    "free" to ProfilePlanPreset(
        "free", "Free", 1, 8, 8, 12, 20,
        profileCoreGameModes,
        listOf("default"),
        mapOf(
            "cloudScoreboard" to true,
            "customThemes" to false,
            "advancedStats" to false,
            "exportReports" to false,
            "gameModeDlcIncluded" to false,
            "premiumDlcThemesIncluded" to false,
            "commercialEventHosting" to false,
        ),
    ),
    "plus" to ProfilePlanPreset(
        "plus", "Plus", 2, 12, 12, 25, 15,
        profileCoreGameModes + profileSubscriptionGameModeDlc,
        listOf("default", "wasteland"),
        mapOf(
            "cloudScoreboard" to true,
            "customThemes" to true,
            "advancedStats" to false,
            "exportReports" to false,
            "gameModeDlcIncluded" to true,
            "premiumDlcThemesIncluded" to false,
            "commercialEventHosting" to false,
        ),
    ),
    "pro" to ProfilePlanPreset(
        "pro", "Pro", 5, 20, 20, 100, 10,
        profileCoreGameModes + profileSubscriptionGameModeDlc,
        listOf("default", "wasteland") + profileSubscriptionThemeDlc,
        mapOf(
            "cloudScoreboard" to true,
            "customThemes" to true,
            "advancedStats" to true,
            "exportReports" to true,
            "gameModeDlcIncluded" to true,
            "premiumDlcThemesIncluded" to true,
            "commercialEventHosting" to true,
        ),
    ),
)

/**
 * Non-list input gives an empty list, and non-string elements are dropped.
 */
fun stringList(value: Any?): List<String> =
    (value as? List<*>)?.filterIsInstance<String>() ?: emptyList()

/**
 * Keeps only string keys with Boolean values, so {"a": true, "b": "yes", 3: false} becomes {"a":
 * true}.
 */
fun booleanFeatureMap(value: Any?): Map<String, Boolean> =
    (value as? Map<*, *>)?.mapNotNull { (key, entry) ->
        val name = key as? String ?: return@mapNotNull null
        val enabled = entry as? Boolean ?: return@mapNotNull null
        name to enabled
    }?.toMap() ?: emptyMap()

fun mapCompatibilityEntitlement(data: Map<String, Any?>): ProfileCompatibilityEntitlement {
    // Missing numbers default to 0 and missing strings to "", so an absent document maps to an
    // empty, inactive-looking entitlement.
    val entitlementSchemaVersion = (data["entitlementSchemaVersion"] as? Number)?.toInt() ?: 0
    val planId = data["planId"] as? String ?: ""
    val legacyMaxPlayers = (data["maxPlayersPerGame"] as? Number)?.toInt() ?: 0
    // Older documents have no Android host cap; fall back to the per-game cap or the plan preset.
    val maxAndroidHostPlayers = (data["maxAndroidHostPlayers"] as? Number)?.toInt()
        ?: if (entitlementSchemaVersion >= 2) legacyMaxPlayers
        else profilePlanPresets[normalizedPlanId(planId)]?.maxAndroidHostPlayers
        ?: 8
    return ProfileCompatibilityEntitlement(
        entitlementSchemaVersion = entitlementSchemaVersion,
        contentCatalogVersion = (data["contentCatalogVersion"] as? Number)?.toInt() ?: 0,
        planId = planId,
        planName = data["planName"] as? String ?: "",
        status = data["status"] as? String ?: "",
        maxServers = (data["maxServers"] as? Number)?.toInt() ?: 0,
        maxPlayersPerGame = (data["maxPlayersPerGame"] as? Number)?.toInt() ?: 0,
        maxAndroidHostPlayers = maxAndroidHostPlayers,
        maxWindowsHostPlayers = (data["maxWindowsHostPlayers"] as? Number)?.toInt() ?: 0,
        minLocationUploadSeconds = (data["minLocationUploadSeconds"] as? Number)?.toInt() ?: 0,
        allowedGameModes = stringList(data["allowedGameModes"]),
        unlockedGameModes = stringList(data["unlockedGameModes"]),
        allowedThemes = stringList(data["allowedThemes"]),
        unlockedThemes = stringList(data["unlockedThemes"]),
        subscriptionIncludedGameModes = stringList(data["subscriptionIncludedGameModes"]),
        subscriptionIncludedThemes = stringList(data["subscriptionIncludedThemes"]),
        features = booleanFeatureMap(data["features"]),
        subscriptionStatus = data["subscriptionStatus"] as? String ?: "",
        subscriptionExpiresAtMillis = timestampMillis(data["subscriptionExpiresAt"]),
        lastGooglePlayRevokedPurchaseTokenHash =
            data["lastGooglePlayRevokedPurchaseTokenHash"] as? String ?: "",
        lastGooglePlayRevokedProductId = data["lastGooglePlayRevokedProductId"] as? String ?: "",
        updatedAtMillis = timestampMillis(data["updatedAt"]),
        lastRedemptionCodeHash = data["lastRedemptionCodeHash"] as? String ?: "",
    )
}

/**
 * Rebuilds every plan-derived field from the preset of the stored plan, discarding stored values
 * for those keys; a plan id without a preset uses the free preset.
 */
fun currentPlanFields(current: Map<String, Any?>): Map<String, Any?> {
    val planId = normalizedPlanId(current["planId"] as? String)
    val preset = profilePlanPresets[planId] ?: profilePlanPresets.getValue("free")
    return mapOf(
        "entitlementSchemaVersion" to 2,
        "contentCatalogVersion" to 1,
        "planId" to planId,
        "planName" to preset.planName,
        "maxServers" to preset.maxServers,
        "maxPlayersPerGame" to preset.maxPlayersPerGame,
        "maxAndroidHostPlayers" to preset.maxAndroidHostPlayers,
        "maxWindowsHostPlayers" to preset.maxWindowsHostPlayers,
        "minLocationUploadSeconds" to preset.minLocationUploadSeconds,
        "allowedGameModes" to preset.allowedGameModes,
        "allowedThemes" to preset.allowedThemes,
        "subscriptionIncludedGameModes" to when (planId) {
            "plus", "pro" -> profileSubscriptionGameModeDlc
            else -> emptyList()
        },
        "subscriptionIncludedThemes" to when (planId) {
            "pro" -> profileSubscriptionThemeDlc
            else -> emptyList()
        },
        "features" to preset.features,
    )
}

/**
 * True only for compatibility version 1 codes that raise a plan or unlock at least one mode or
 * theme.
 */
fun compatibilityCodeHasEffect(code: RedemptionCodeData): Boolean =
    code.compatibilityVersion == 1 &&
        (code.compatibilityPlanId != "none" ||
            code.compatibilityUnlockedGameModes.isNotEmpty() ||
            code.compatibilityUnlockedThemes.isNotEmpty())

/**
 * Lets a redemption skip the entitlement write when the code would change nothing.
 */
fun compatibilityWriteNeeded(
    current: Map<String, Any?>,
    currentExists: Boolean,
    code: RedemptionCodeData,
): Boolean {
    if (!compatibilityCodeHasEffect(code)) return false
    // With no existing entitlement any effective code needs a write.
    if (!currentExists) return true
    val currentPlan = normalizedPlanId(current["planId"] as? String)
    // A lower or equal plan never counts, so a current pro user redeeming a plus code with no
    // unlocks gets false.
    val planChanges = planRank(code.compatibilityPlanId) > planRank(currentPlan)
    // Unlock lists are compared case-insensitively to match the lowercased lists
    // buildCompatibilityEntitlement stores.
    val currentModes = stringList(current["unlockedGameModes"]).map { it.lowercase(Locale.US) }.toSet()
    val currentThemes = stringList(current["unlockedThemes"]).map { it.lowercase(Locale.US) }.toSet()
    val modesChange = code.compatibilityUnlockedGameModes.any { it.lowercase(Locale.US) !in currentModes }
    val themesChange = code.compatibilityUnlockedThemes.any { it.lowercase(Locale.US) !in currentThemes }
    return planChanges || modesChange || themesChange
}

/**
 * Produces the full entitlement map to store: the current document overlaid with plan fields,
 * merged unlocks and audit fields, with the revision bumped on every call.
 */
fun buildCompatibilityEntitlement(
    current: Map<String, Any?>,
    currentExists: Boolean,
    code: RedemptionCodeData,
    userId: String,
    codeHash: String,
    transactionId: String,
    serverTimestamp: Any,
): Map<String, Any?> {
    val currentPlan = normalizedPlanId(current["planId"] as? String)
    // "none" means the code carries no plan, so the current plan is kept.
    val requestedPlan = code.compatibilityPlanId
        .takeUnless { it == "none" }
        ?: currentPlan
    // Never downgrades: current plus with a pro code moves to pro, while current pro with a plus
    // code stays pro.
    val targetPlan =
        if (planRank(requestedPlan) > planRank(currentPlan)) requestedPlan else currentPlan
    // Both branches write the same key set, so moving to a new plan replaces every plan-derived
    // field already in the document.
    val planFields = if (targetPlan == currentPlan) {
        currentPlanFields(current)
    } else {
        val preset = profilePlanPresets[targetPlan] ?: profilePlanPresets.getValue("free")
        mapOf(
            "entitlementSchemaVersion" to 2,
            "contentCatalogVersion" to 1,
            "planId" to preset.planId,
            "planName" to preset.planName,
            "maxServers" to preset.maxServers,
            "maxPlayersPerGame" to preset.maxPlayersPerGame,
            "maxAndroidHostPlayers" to preset.maxAndroidHostPlayers,
            "maxWindowsHostPlayers" to preset.maxWindowsHostPlayers,
            "minLocationUploadSeconds" to preset.minLocationUploadSeconds,
            "allowedGameModes" to preset.allowedGameModes,
            "allowedThemes" to preset.allowedThemes,
            "subscriptionIncludedGameModes" to when (targetPlan) {
                "plus", "pro" -> profileSubscriptionGameModeDlc
                else -> emptyList()
            },
            "subscriptionIncludedThemes" to when (targetPlan) {
                "pro" -> profileSubscriptionThemeDlc
                else -> emptyList()
            },
            "features" to preset.features,
        )
    }

    // Lowercases existing and new keys, drops blanks and removes duplicates keeping first
    // occurrence, so ["Ghost_Hunt"] plus ["ghost_hunt", "X"] gives ["ghost_hunt", "x"].
    fun mergedKeys(key: String, additional: List<String>): List<String> =
        (
            stringList(current[key]).map { it.lowercase(Locale.US) } +
                additional.map { it.lowercase(Locale.US) }
            )
            .filter { it.isNotBlank() }
            .distinct()

    // Order matters: current values come first, plan fields overwrite them, and the assignments
    // below overwrite both.
    val result = linkedMapOf<String, Any?>()
    result.putAll(current)
    result.putAll(planFields)
    result["status"] = "active"
    result["unlockedGameModes"] = mergedKeys(
        "unlockedGameModes",
        code.compatibilityUnlockedGameModes,
    )
    result["unlockedThemes"] = mergedKeys(
        "unlockedThemes",
        code.compatibilityUnlockedThemes,
    )
    // Keeps only entries with string keys; a missing or malformed value becomes an empty map.
    result["customFields"] = (current["customFields"] as? Map<*, *>)
        ?.mapNotNull { (key, value) -> (key as? String)?.let { it to value } }
        ?.toMap()
        ?: emptyMap<String, Any?>()
    result["grantSource"] = "redemption"
    // Creation fields are set only for a new document; an existing document keeps its createdAt,
    // and createdBy falls back to the redeeming user only when absent.
    if (!currentExists) {
        result["createdAt"] = serverTimestamp
        result["createdBy"] = userId
    } else {
        result["createdAt"] = current["createdAt"]
        result["createdBy"] = current["createdBy"] as? String ?: userId
    }
    result["updatedAt"] = serverTimestamp
    result["updatedBy"] = userId
    // Missing revision counts as 0, so the first write stores 1.
    result["revision"] = ((current["revision"] as? Number)?.toInt() ?: 0) + 1
    result["lastRedemptionCodeHash"] = codeHash
    result["lastRedemptionTransactionId"] = transactionId
    return result
}

/**
 * Returns 8 for a missing or inactive entitlement; otherwise takes the first value of at least 2
 * from the host cap, the per-game cap, the plan preset, then 8, so a host cap of 0 with a per-game
 * cap of 12 gives 12.
 */
fun activeAndroidHostPlayerCap(
    compatibility: ProfileCompatibilityEntitlement?,
    nowMillis: Long = System.currentTimeMillis(),
): Int {
    if (!isCompatibilityEntitlementActive(compatibility, nowMillis)) return 8
    if (compatibility == null) return 8
    return compatibility.maxAndroidHostPlayers.takeIf { it >= 2 }
        ?: compatibility.maxPlayersPerGame.takeIf { it >= 2 }
        ?: profilePlanPresets[normalizedPlanId(compatibility.planId)]
            ?.maxAndroidHostPlayers
        ?: 8
}

fun mapProfileAccessGrant(doc: DocumentSnapshot): ProfileAccessGrant {
    val data = doc.data ?: emptyMap<String, Any?>()
    return ProfileAccessGrant(
        grantId = data["grantId"] as? String ?: doc.id,
        itemType = data["itemType"] as? String ?: "",
        itemId = data["itemId"] as? String ?: "",
        itemName = data["itemName"] as? String ?: "",
        status = data["status"] as? String ?: "",
        accessMode = data["accessMode"] as? String ?: "",
        startsAtMillis = timestampMillis(data["startsAt"]),
        expiresAtMillis = timestampMillis(data["expiresAt"]),
        createdAtMillis = timestampMillis(data["createdAt"]),
        googlePlayPurchaseTokenHash = data["googlePlayPurchaseTokenHash"] as? String ?: "",
        googlePlayTransactionId = data["googlePlayTransactionId"] as? String ?: "",
    )
}

fun effectiveAccessRecords(grants: List<ProfileAccessGrant>): List<ProfileAccessGrant> {
    // Read once so every item is judged against the same instant.
    val now = System.currentTimeMillis()
    // One record per item: an active permanent grant wins, then the active grant that runs
    // longest, then the earliest scheduled one, and otherwise the newest grant as revoked or expired.
    return grants.groupBy { "${it.itemType}:${it.itemId}" }.values.map { records ->
        records.firstOrNull { it.status == "active" && it.accessMode == "permanent" }?.copy(
            effectiveState = "active",
            effectiveExpiresAtMillis = null,
        )
            ?: records
                .filter { it.status == "active" && (it.expiresAtMillis ?: Long.MIN_VALUE) > now }
                .maxByOrNull { it.expiresAtMillis ?: Long.MIN_VALUE }
                ?.let { grant ->
                    grant.copy(
                        effectiveState = "active",
                        effectiveExpiresAtMillis = grant.expiresAtMillis,
                    )
                }
            ?: records
                .filter { it.status == "active" && (it.startsAtMillis ?: Long.MIN_VALUE) > now }
                .minByOrNull { it.startsAtMillis ?: Long.MAX_VALUE }
                ?.let { grant ->
                    grant.copy(
                        effectiveState = "scheduled",
                        effectiveExpiresAtMillis = grant.expiresAtMillis,
                    )
                }
            ?: (records.maxByOrNull { it.createdAtMillis ?: 0L } ?: ProfileAccessGrant()).let { grant ->
                grant.copy(
                    effectiveState = if (grant.status == "revoked") "revoked" else "expired",
                    effectiveExpiresAtMillis = grant.expiresAtMillis,
                )
            }
    }
}
