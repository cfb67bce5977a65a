// In-memory stand-in for Cloud Firestore (firebase-firestore is not served): the documents a query
// matched when it ran.
package com.google.firebase.firestore

class QuerySnapshot internal constructor(
    val documents: List<DocumentSnapshot>,
    /** What changed since the listener's previous snapshot; for the first one and for get(), every document as ADDED. */
    val documentChanges: List<DocumentChange>,
) {
    val metadata = SnapshotMetadata()

    fun size(): Int = documents.size
}
