// In-memory stand-in for Cloud Firestore (firebase-firestore is not served): one process-wide
// database held in memory, so every caller of getInstance() shares the same documents.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore private constructor() {
    internal val store = DocumentStore()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath.trim('/'))

    /**
     * Runs [function] on the calling thread and commits its writes; when a document it read was
     * changed meanwhile, it runs again, up to five attempts, then fails with ABORTED. An exception
     * from [function] fails the Task and writes nothing.
     */
    fun <TResult> runTransaction(function: Transaction.Function<TResult>): Task<TResult> {
        repeat(MAX_TRANSACTION_ATTEMPTS) {
            val transaction = Transaction(this)
            val result = try {
                function.apply(transaction)
            } catch (error: Exception) {
                return Tasks.forException(error)
            }
            val committed = try {
                store.commit(transaction.writes, transaction.readVersions)
            } catch (error: FirebaseFirestoreException) {
                return Tasks.forException(error)
            }
            if (committed) return Tasks.forResult(result)
        }
        return Tasks.forException(
            FirebaseFirestoreException("The transaction failed after $MAX_TRANSACTION_ATTEMPTS attempts.", FirebaseFirestoreException.Code.ABORTED),
        )
    }

    companion object {
        private const val MAX_TRANSACTION_ATTEMPTS = 5
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}
