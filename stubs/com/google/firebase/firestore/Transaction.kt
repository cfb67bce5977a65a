// In-memory stand-in for Cloud Firestore (firebase-firestore is not served): the reads and queued
// writes of one attempt of FirebaseFirestore.runTransaction.
package com.google.firebase.firestore

/**
 * Reads happen at once; writes are queued and applied together when the function returns, and
 * only if none of the documents read has changed meanwhile (else the function runs again).
 */
class Transaction internal constructor(private val firestore: FirebaseFirestore) {
    internal val readVersions = HashMap<String, Long>()
    internal val writes = ArrayList<DocumentWrite>()

    fun get(documentRef: DocumentReference): DocumentSnapshot {
        val (fields, version) = firestore.store.readWithVersion(documentRef.path)
        readVersions.putIfAbsent(documentRef.path, version)
        return DocumentSnapshot(documentRef.id, fields)
    }

    fun set(documentRef: DocumentReference, data: Map<String, Any?>, options: SetOptions = SetOptions.OVERWRITE): Transaction =
        apply { writes += DocumentWrite.set(documentRef.path, data, options) }

    /** The transaction fails with NOT_FOUND when the document does not exist at commit. */
    fun update(documentRef: DocumentReference, data: Map<String, Any?>): Transaction =
        apply { writes += DocumentWrite.update(documentRef.path, data) }

    fun delete(documentRef: DocumentReference): Transaction = apply { writes += DocumentWrite.delete(documentRef.path) }

    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }
}
