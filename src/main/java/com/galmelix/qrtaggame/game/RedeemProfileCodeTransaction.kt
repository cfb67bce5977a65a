/*
 * Redeems a code for one user inside a single Firestore transaction. It reads the code and the
 * user's claim document, enforces the per-user limit, then writes the code's counters, the claim,
 * a transaction record and one entitlement grant per code grant. Outcomes reach the caller through
 * the Ref holders rather than the return value, which is always null. All reads happen before any
 * write, as Firestore transactions require. Firestore may rerun apply under contention, so the Ref
 * values describe the last attempt.
 */
package com.galmelix.qrtaggame.game

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.Transaction
import kotlin.jvm.internal.Ref
import java.util.Date

internal class RedeemProfileCodeTransaction(
    private val codeRef: DocumentReference,
    private val redeemedCode: Ref.ObjectRef<RedemptionCodeData?>,
    private val grantCount: Ref.IntRef,
    private val claimRef: DocumentReference,
    private val redemptionCount: Ref.IntRef,
    private val receiptTransactionId: Ref.ObjectRef<String?>,
    private val alreadyRedeemed: Ref.BooleanRef,
    private val codeHash: String,
    private val userId: String,
    private val transactionId: String,
    private val transactionRef: DocumentReference,
    private val repository: GameRepository,
) : Transaction.Function<Void?> {
    override fun apply(transaction: Transaction): Void? {
        val snapshot = transaction.get(codeRef)
        // A missing code aborts the transaction through error, so nothing is written.
        if (!snapshot.exists()) error("The redemption code was not found.")
        val code = snapshot.toRedemptionCodeData()
        validateRedemptionCode(code)
        // These are set before the limit check, so redeemedCode and grantCount are filled even on
        // the already-redeemed path.
        redeemedCode.element = code
        grantCount.element = code.grants.size
        val claimSnapshot = transaction.get(claimRef)
        // A claim that does not exist yet gives empty data, so previousCount starts at 0.
        val claimData = claimSnapshot.data.orEmpty()
        val previousCount = (claimData["redemptionCount"] as? Number)?.toInt() ?: 0
        val nextCount = previousCount + 1
        // Example: perUserLimit 1 with a stored count of 1 gives nextCount 2, so this branch runs.
        if (nextCount > code.perUserLimit) {
            // Limit reached: report the already committed redemption instead, if there is one.
            val committedTransactionId = claimData["latestTransactionId"] as? String ?: ""
            // With perUserLimit 0, a first attempt has previousCount 0 and fails here. Otherwise
            // the earlier receipt is reported and nothing is written.
            if (previousCount < 1 || committedTransactionId.isBlank()) {
                error("You have already used this code the maximum number of times.")
            }
            redemptionCount.element = previousCount
            receiptTransactionId.element = committedTransactionId
            alreadyRedeemed.element = true
            return null
        }
        redemptionCount.element = nextCount
        // One id is built per grant from transactionId and its index, so grants, grantIds and
        // grantSignatures line up by index.
        val grantIds = code.grants.mapIndexed { index, _ -> grantId(transactionId, index) }
        // This is the local clock, used only for timed expiry. Stored times use the server
        // timestamp sentinel instead.
        val nowMillis = System.currentTimeMillis()
        val serverNow = FieldValue.serverTimestamp()
        // Counters are written as the read value plus one. Because the transaction read codeRef,
        // Firestore retries if another writer changed it in the meantime.
        transaction.update(
            codeRef,
            mapOf(
                "usesConsumed" to code.usesConsumed + 1,
                "redemptionVersion" to code.redemptionVersion + 1,
                "lastRedeemedAt" to serverNow
            )
        )
        // A set without merge replaces the whole claim, so the first-redemption and creation
        // fields are copied over from claimData to survive the overwrite.
        transaction.set(
            claimRef,
            mapOf(
                "schemaVersion" to 1,
                "codeHash" to codeHash,
                "userId" to userId,
                "redemptionCount" to nextCount,
                "latestTransactionId" to transactionId,
                "latestGrantIds" to grantIds,
                "latestGrantSignatures" to code.grantSignatures,
                "firstRedeemedAt" to (claimData["firstRedeemedAt"] ?: serverNow),
                "lastRedeemedAt" to serverNow,
                "createdAt" to (claimData["createdAt"] ?: serverNow),
                "createdBy" to (claimData["createdBy"] ?: userId),
                "updatedAt" to serverNow,
                "updatedBy" to userId,
            ),
        )
        transaction.set(
            transactionRef,
            mapOf(
                "schemaVersion" to 2,
                "transactionId" to transactionId,
                "userId" to userId,
                "transactionType" to "redemption",
                "status" to "completed",
                "sourceId" to codeHash,
                "summary" to "Redeemed ${code.campaignName}",
                "amountMinor" to 0,
                "currency" to "",
                "grantIds" to grantIds,
                "grantSignatures" to code.grantSignatures,
                "occurredAt" to serverNow,
                "createdAt" to serverNow,
                "createdBy" to userId,
            ),
        )
        // Each grant goes to userEntitlementGrants/userId/grants/grantId. grantSignatures is read
        // at the same index, so it needs at least as many entries as grants.
        code.grants.forEachIndexed { index, grant ->
            val entitlementRef = repository.firestore
                .collection("userEntitlementGrants")
                .document(userId)
                .collection("grants")
                .document(grantIds[index])
            // Example: a timed grant with durationSeconds 3600 expires 3,600,000 ms after
            // nowMillis. Any other access mode stores a null expiresAt.
            val expiresAt = if (grant.accessMode == "timed") {
                Timestamp(Date(nowMillis + grant.durationSeconds * 1000L))
            } else {
                null
            }
            transaction.set(
                entitlementRef,
                mapOf(
                    "schemaVersion" to 2,
                    "grantId" to grantIds[index],
                    "userId" to userId,
                    "itemType" to grant.itemType,
                    "itemId" to grant.itemId,
                    "itemName" to grant.itemNameSnapshot,
                    "status" to "active",
                    "accessMode" to grant.accessMode,
                    "startsAt" to serverNow,
                    "expiresAt" to expiresAt,
                    "sourceType" to "redemption",
                    "sourceId" to codeHash,
                    "redemptionCodeHash" to codeHash,
                    "redemptionTransactionId" to transactionId,
                    "grantIndex" to index,
                    "grantSignature" to code.grantSignatures[index],
                    "createdAt" to serverNow,
                    "createdBy" to userId,
                    "updatedAt" to serverNow,
                    "updatedBy" to userId,
                    "revision" to 1,
                ),
            )
        }
        return null
    }
}
