/*
 * Runs a Firestore transaction that reads one entitlement document and replaces it with the
 * document built by buildCompatibilityEntitlement, but only when compatibilityWriteNeeded says so.
 * The changed flag is set only after a write is queued, so it stays false when nothing needed
 * writing.
 */
package com.galmelix.qrtaggame.game

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.Transaction
import kotlin.jvm.internal.Ref

internal class SyncProfileCompatibilityTransaction(
    private val entitlementRef: DocumentReference,
    private val code: RedemptionCodeData,
    private val userId: String,
    private val codeHash: String,
    private val transactionId: String,
    private val changed: Ref.BooleanRef,
) : Transaction.Function<Void?> {
    override fun apply(transaction: Transaction): Void? {
        val snapshot = transaction.get(entitlementRef)
        val current = snapshot.data.orEmpty()
        val exists = snapshot.exists()
        // A missing document gives empty current data. exists is passed separately, so the helpers
        // can tell it apart from an existing empty document.
        if (!compatibilityWriteNeeded(current, exists, code)) return null
        transaction.set(
            entitlementRef,
            buildCompatibilityEntitlement(
                current,
                exists,
                code,
                userId,
                codeHash,
                transactionId,
                FieldValue.serverTimestamp(),
            )
        )
        changed.element = true
        return null
    }
}
